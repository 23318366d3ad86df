package com.eldato.android;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CvFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Runs whenever the instance ID token changes. The new token is handed to sendTokenToServer,
     * and the log line leaves the token out.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.a().c();
        Log.d("CvFirebaseIIDService", "Refreshed token received");

        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String token) {}

}
