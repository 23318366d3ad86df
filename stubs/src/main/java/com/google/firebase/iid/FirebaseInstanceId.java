// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): FirebaseInstanceId.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out the device's instance token. The token is made on the device on first use and kept
 * for the life of the process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /**
     * Drops the token; the next getToken makes a new one (the app is told through
     * FirebaseInstanceIdService.onTokenRefresh).
     */
    public synchronized void deleteInstanceId() {
        token = null;
    }

}
