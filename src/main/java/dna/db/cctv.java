package dna.db;

/**
 * One CCTV stream link as the web service sends it in JSON.
 */
public class cctv {
    /**
     * Gson fills these fields from the JSON keys of the same names.
     */
    String tvid;
    String name;
    String url;
    String img;

    public String getTvid() {
        return tvid;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }
}
