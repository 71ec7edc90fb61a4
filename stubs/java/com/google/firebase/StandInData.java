// Stand-in (not Google's code): the Firebase stand-ins' one data file, named by the system property
// "freebooks.standInData". It holds Remote Config's server values ("remoteConfig"), Firestore documents
// by path ("firestore") and the sign-in accounts ("accounts"). It plays the part of Google's servers.
package com.google.firebase;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class StandInData {
    public static final String PROPERTY = "freebooks.standInData";

    private StandInData() {
    }

    /** The data file's section, read afresh; throws when no file is set or it can't be read. */
    @SuppressWarnings("unchecked")
    public static <T> T section(String name) throws IOException {
        String path = System.getProperty(PROPERTY);
        if (path == null) {
            throw new IOException("No stand-in data file: set the system property " + PROPERTY);
        }
        Map<String, Object> data = new ObjectMapper().readValue(new File(path), Map.class);
        return (T) data.get(name);
    }
}
