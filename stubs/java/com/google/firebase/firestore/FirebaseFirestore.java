// Stand-in (not Google's code): Cloud Firestore, reading the "firestore" section of the stand-ins'
// data file (StandInData: document path -> fields) in place of Google's servers.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public DocumentReference document(String path) {
        // No path check here; Firestore throws when the path has an odd number of segments.
        return new DocumentReference(path);
    }
}
