package dna.db;

import java.io.Serializable;

/**
 * A user as the web service sends it in JSON; Serializable so that it can travel in an Intent.
 */
public class user implements Serializable {
    /**
     * Gson fills these fields from the JSON keys of the same names.
     */
    String uid;
    String name;
    String pp;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getPp() {
        return pp;
    }
}
