/*
 * Receives Firebase instance ID token refresh callbacks and logs the newly issued token under the
 * "Utils" tag, with no other handling.
 */
package in.lorverex.imagesearchkeyboard.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {


    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Utils", "Refreshed token: " + refreshedToken);
    }
}
