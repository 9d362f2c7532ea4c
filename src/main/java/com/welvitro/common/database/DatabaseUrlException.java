/*
 * Checked error that DatabaseUrls throws for a non-jdbc url or a non-file H2 database.
 */
package com.welvitro.common.database;

public class DatabaseUrlException extends Exception {

    public DatabaseUrlException(String message) {
        super(message);
    }
}
