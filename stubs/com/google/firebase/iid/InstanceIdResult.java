// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase:firebase-iid, which cannot
// start here): the token the app saves and registers.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
