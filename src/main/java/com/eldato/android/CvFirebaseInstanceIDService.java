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
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("CvFirebaseIIDService", "Refreshed token received");

        sendTokenToServer(refreshedToken);
    }

    /**
     * Keeps the token as the device id and, with the app running, sends the device properties
     * again so the server gets it.
     */
    private void sendTokenToServer(String token) {
        PreferencesStore.getInstance(getApplicationContext()).setLastDeviceId(token);
        if (AndroidApplicationProvider.getInstance() != null) {
            AndroidApplicationProvider.getInstance().sendDeviceProperties(getApplicationContext());
            // An open session gets them at once, off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AndroidApplicationProvider.getInstance().getConnection().sendPropertyNames();
                    } catch (Exception e) {
                        AppLog.logError("Device properties not sent: " + e);
                    }
                }
            }).start();
        }
    }

}
