// Stand-in for Firebase's token service base class: Google's push service is not rebuilt here.
// The push service calls onTokenRefresh when it issues a new token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
