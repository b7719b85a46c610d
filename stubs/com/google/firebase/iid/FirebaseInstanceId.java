// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): the served library cannot start
// here, as no FirebaseApp is configured, so this host service is a plain stand-in. getInstanceId()
// gives a completed Task (the served play-services-tasks) with a token made once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> token);
    }
}
