/*
 * Starts the migrator with the command-line arguments, the tool name and the settings file name.
 */
package com.welvitro.h2migrator;

public class Main {

    public static void main(String[] args) {
        new H2Migrator().migrate(args, "h2-migrator", "config.yaml");
    }
}
