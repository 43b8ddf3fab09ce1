package com.syvavio.zahrat_althaloth;

/**
 * The state of a SHOUTcast server, as the one line of its /7.html page gives it:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class ShoutcastInfo {

    /**
     * The fields are mutable, so changing this instance changes every empty() result.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    /** 0 when the server has no source (offline). */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The shared instance that stands for "no server information". */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html body; tags around the line (html, body) are dropped.
     *
     * @return the server's state, or null when the body is not such a line
     */
    static ShoutcastInfo parse(String body) {
        // For example, "<html><body>3,1,10,100,5,128,A - B</body></html>" becomes
        // "3,1,10,100,5,128,A - B".
        String line = body.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps commas of the title in the last field: "…,128,A, B" gives the title
        // "A, B".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = unescape(fields[6].trim());
        return info;
    }

    /** Decodes the character entities a server writes into a title. */
    private static String unescape(String s) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
