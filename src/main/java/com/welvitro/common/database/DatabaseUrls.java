package com.welvitro.common.database;

public final class DatabaseUrls {

    private static final String H2_PREFIX = "jdbc:h2:";

    private DatabaseUrls() {
    }

    /**
     * The absolute path of an embedded H2 file database, without its settings, or null when the
     * url names another database.
     */
    public static String getH2FilePath(String url) throws DatabaseUrlException {
        // Checked before the H2 prefix, so a bare path such as data.db throws instead of returning
        // null.
        if (!url.startsWith("jdbc:")) {
            throw new DatabaseUrlException("Not a jdbc url: " + url);
        }
        if (!url.startsWith(H2_PREFIX)) {
            return null;
        }

        // Settings after the first ';' are dropped: "jdbc:h2:~/data;AUTO_SERVER=TRUE" gives
        // "~/data".
        String path = url.substring(H2_PREFIX.length()).split(";", 2)[0];
        // These forms have no local file to rewrite.
        if (path.startsWith("mem:") || path.startsWith("tcp:") || path.startsWith("ssl:")) {
            throw new DatabaseUrlException("H2 database is not a local file, no migration possible: " + url);
        }
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        return PathUtil.normalize(path);
    }
}
