package com.evrira.pharmacy.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Holds the push token and the topic subscription; a new token is announced with the
 * "FirebaseTokenRefresh" local broadcast, on which the start screen uploads it.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final String TOPIC = "pharmacy";

    private static String mToken = null;

    public static void setToken(String token) {
        mToken = token;
    }

    public static void subscribe() {
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC);
    }

    public static void unsubscribe() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC);
    }

    @Override
    public void onTokenRefresh() {
        setToken(FirebaseInstanceId.getInstance().getToken());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("FirebaseTokenRefresh"));
    }
}
