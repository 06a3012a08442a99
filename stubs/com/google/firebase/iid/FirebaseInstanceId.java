package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, whose token service lives in Google Play services and
 * Google's servers: it makes a random token and keeps it until deleteInstanceId. Like the real
 * service, it answers later, here through the main thread's queue.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            String result = token();
            source.setResult(() -> result);
        });
        return source.getTask();
    }

    /**
     * Here this only forgets the token; Firebase's version is a blocking network call that throws
     * IOException when the request fails.
     */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }

    private synchronized String token() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }
}
