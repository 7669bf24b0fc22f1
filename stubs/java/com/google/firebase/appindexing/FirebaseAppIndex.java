// Stand-in for Firebase App Indexing's on-device index, which no registry here serves: one
// index for the app, keyed by each entry's URL. Only the members the app calls.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {

    private static FirebaseAppIndex instance;

    /** The entries by URL, in the order they were first added. */
    public final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public synchronized Task<Void> removeAll() {
        index.clear();
        return Tasks.forResult(null);
    }

    /** Adds each entry, replacing one with the same URL. */
    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            index.put(indexable.url, indexable);
        }
        // The task is already complete here; Firebase's own index completes it asynchronously.
        return Tasks.forResult(null);
    }
}
