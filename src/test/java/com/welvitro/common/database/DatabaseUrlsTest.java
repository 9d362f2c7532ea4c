/*
 * Checks that file and plain H2 urls resolve to absolute normalized paths with settings dropped,
 * that other databases give null, and that non-jdbc, in-memory and remote H2 urls throw.
 */
package com.welvitro.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DatabaseUrlsTest {

    @Test
    void resolvesEmbeddedFilePathsAndRejectsOthers() throws Exception {
        String home = System.getProperty("user.home");
        // The ;MV_STORE part is cut at the first semicolon and /srv/db/../db collapses to /srv/db,
        // giving /srv/db/data.
        assertEquals("/srv/db/data", DatabaseUrls.getH2FilePath("jdbc:h2:file:/srv/db/../db/data;MV_STORE=FALSE"));
        assertEquals("/srv/data", DatabaseUrls.getH2FilePath("jdbc:h2:/srv/data"));
        // The ~ is replaced by user.home as read during the call.
        assertEquals(Path.of(home, "data").toString(), DatabaseUrls.getH2FilePath("jdbc:h2:~/data;AUTO_SERVER=TRUE"));
        // A relative path resolves against the working directory of the test JVM.
        assertEquals(Path.of("data").toAbsolutePath().toString(), DatabaseUrls.getH2FilePath("jdbc:h2:file:./data"));
        assertNull(DatabaseUrls.getH2FilePath("jdbc:postgresql://localhost/data"));
        // The url data.db fails the jdbc: check, and the other three are H2 urls that are not
        // local files.
        for (String url : new String[] {"data.db", "jdbc:h2:mem:data", "jdbc:h2:tcp://localhost/data", "jdbc:h2:ssl://host/data"}) {
            assertThrows(DatabaseUrlException.class, () -> DatabaseUrls.getH2FilePath(url), url);
        }
    }
}
