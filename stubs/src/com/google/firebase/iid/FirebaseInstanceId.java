// Stand-in for Firebase Instance ID (not served here): the token is an id made once for this
// install and kept in the app's preferences.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.Context;

import java.util.UUID;

public class FirebaseInstanceId {
    private final Application app;

    private FirebaseInstanceId(Application app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }

    public String getToken() {
        SharedPreferences prefs = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
