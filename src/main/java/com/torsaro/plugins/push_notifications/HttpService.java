package com.torsaro.plugins.push_notifications;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpService {
    private static final OkHttpClient client = new OkHttpClient();
    private final static MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static void updateToken(Context context, String deviceId, String oldToken, String newToken) {

        // The blocking OkHttp call runs on its own single-thread executor, so updateToken returns
        // before the request is sent. The token is stored as the backend's once the PUT completes.
        // The executor is shut down right away: its thread ends once the queued update has run.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            JsonObject json = new JsonObject();
            json.addProperty("device_id", deviceId);
            json.addProperty("old_token", oldToken);
            json.addProperty("new_token", newToken);


            String apiServer = StorageService.getApiUrl(context);

            // With no stored API URL the update is skipped and nothing is reported.
            if(apiServer == null || apiServer.isEmpty()){
                return;
            }

            // The path is appended as is, so the stored URL must end with a slash.
            apiServer += "devices/update_token";

            RequestBody body = RequestBody.create(json.toString(), JSON);
            Request request = new Request.Builder()
                    .url(apiServer)
                    .put(body)
                    .build();

            // The response is closed unread. A transport failure is logged and leaves the previous
            // token, which is sent as oldToken next time.
            try (Response response = client.newCall(request).execute()) {
                TokenService.tokenUpdatedOnBackend(context, newToken);
            } catch (IOException e) {
                Log.e("PushNotifications", "HttpService updateToken error: " + e.getMessage());
            }
        });
        service.shutdown();

    }

}
