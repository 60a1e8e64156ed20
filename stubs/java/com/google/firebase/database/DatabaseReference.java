// Stand-in for Firebase Realtime Database's DatabaseReference: reads end in onCancelled on the main looper, writes are dropped.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path + "/" + name);
    }

    /**
     * Drops the write and returns nothing, while the SDK's setValue returns a Task.
     */
    public void setValue(Object value) {
        Log.w("FirebaseDatabase", "write refused at " + path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseError error = new DatabaseError("Permission denied at " + path);
        new Handler(Looper.getMainLooper()).post(() -> listener.onCancelled(error));
    }
}
