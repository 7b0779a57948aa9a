/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google's servers and the
 * maker's Firebase project. It only notes the topics the app subscribes to; no message arrives.
 * Written for this project from the app's calls; compiled with the app from stubs/android.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only adds to topics; the real method returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
