// Stand-in for Firebase Realtime Database's DataSnapshot: the refusing database holds no data, so a snapshot holds none.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        // A plain cast, where the SDK maps the data onto the class.
        return type.cast(value);
    }
}
