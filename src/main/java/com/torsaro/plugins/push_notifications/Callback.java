/*
 * Generic single-method callback that hands a result of type T to its caller.
 */
package com.torsaro.plugins.push_notifications;

public interface Callback<T> {
    void onComplete(T result);
}
