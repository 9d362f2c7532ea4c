package com.welvitro.common.database;

import java.nio.file.Paths;

public final class PathUtil {

    private PathUtil() {
    }

    /**
     * A leading ~ stands for user.home, read at each call so that an overridden home counts.
     */
    public static String normalize(String path) {
        String expanded = path.startsWith("~") ? System.getProperty("user.home") + path.substring(1) : path;
        // A relative path resolves against the working directory, so "./data" becomes <cwd>/data,
        // and ".." segments collapse.
        return Paths.get(expanded).toAbsolutePath().normalize().toString();
    }
}
