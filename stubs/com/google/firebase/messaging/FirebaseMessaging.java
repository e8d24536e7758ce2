// Stand-in for Firebase Cloud Messaging's registration: the device's token is issued here once and
// kept, and getToken answers with it through a real Play services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token = null;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // Made up locally; a real token comes from Firebase's servers and is not in this form.
            token = "fcm-" + UUID.randomUUID();
        }
        return Tasks.forResult(token);
    }
}
