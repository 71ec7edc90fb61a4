// Stand-in (not Google's code): a Firestore document reference. The stand-in keeps no offline cache,
// so a document that its data file lacks, or a data file that can't be read, fails the get.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInData;

import java.io.FileNotFoundException;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        try {
            Map<String, Map<String, Object>> documents = StandInData.section("firestore");
            if (documents == null || !documents.containsKey(path)) {
                // Firestore instead succeeds with a snapshot whose exists() is false.
                throw new FileNotFoundException("No document at " + path);
            }
            return Tasks.forResult(new DocumentSnapshot(documents.get(path)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
