package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID's result: the token it made. */
public interface InstanceIdResult {

    /**
     * Only the token here; Firebase's InstanceIdResult also has getId.
     */
    String getToken();
}
