/*
 * Fetched FCM token and the differing stored token; null marks failure or no change.
 */
package com.torsaro.plugins.push_notifications;

public record TokenData(String token, String oldToken) {}
