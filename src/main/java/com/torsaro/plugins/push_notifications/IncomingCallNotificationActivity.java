/*
 * Screen-less activity that the incoming-call notification's PendingIntents open. The decline
 * action only stops IncomingCallNotificationService and finishes. Any other action (accept or a
 * tap on the notification) brings up the app's launch activity, then stops the service and
 * finishes. Stopping the service removes the call notification through its onDestroy.
 */
package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class IncomingCallNotificationActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallNotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent calleeIntent = getIntent();
        if (IncomingCallNotificationService.DECLINE_ACTION.equals(calleeIntent.getAction())) {
            IncomingCallNotificationService.stopService(getApplicationContext());
            finish();
            return;
        }

        Log.d(TAG, "Phone call notification activity");
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // When the package has no launch activity it returns here, before the service is stopped
        // or this activity is finished.
        if (intent == null) return;

        // NEW_TASK is needed because the start comes from the application context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance of the launch activity instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (!IncomingCallNotificationService.DECLINE_ACTION.equals(calleeIntent.getAction())) {
            context.startActivity(intent);
        }

        IncomingCallNotificationService.stopService(context);
        finish();
    }
}
