/*
 * Runs ListHoldings.main in-process to write the holdings cache into a fresh temporary folder,
 * then expects GET /repository to return those files byte for byte. Each page number maps to
 * listholdings.<page>.atom.xml, and a request without a page maps to listholdings.atom.xml.
 */
package uk.co.quaveno.repository.dspace.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dspace.core.ConfigurationManager;
import org.junit.After;
import org.junit.Test;

import uk.co.quaveno.repository.dspace.ListHoldings;
import uk.co.quaveno.repository.dspace.WebAppTestBase;

/**
 * GET {base}/repository: the holdings cache ListHoldings wrote in publications.cache.dir.
 */
public class DSpaceRepositoryServletTest extends WebAppTestBase {

    private final String cacheDir = ConfigurationManager.getProperty("publications.cache.dir");

    @After
    public void restoreCacheDir() throws Exception {
        setConfig("publications.cache.dir", cacheDir);
    }

    @Test
    public void servesTheCachedListAndPagesAndAnErrorForAMissingPage() throws Exception {
        // A folder inside the new temporary directory; nothing here creates it before ListHoldings
        // runs.
        File dir = new File(Files.createTempDirectory("cache").toFile(), "holdings");
        setConfig("publications.cache.dir", dir.getPath());
        ListHoldings.main(new String[0]);

        HttpURLConnection conn = open("GET", "/repository");
        assertEquals(200, conn.getResponseCode());
        assertTrue(conn.getContentType().startsWith("application/atom+xml"));
        assertEquals(read(new File(dir, "listholdings.atom.xml")), body(conn));

        conn = open("GET", "/repository?page=1");
        assertEquals(200, conn.getResponseCode());
        assertEquals(read(new File(dir, "listholdings.1.atom.xml")), body(conn));

        conn = open("GET", "/repository?page=99");
        // Page 99 has no cached file, so the response is 500. It is a sword:error that names the
        // missing file and contains no stack-trace lines (tab + "at ").
        assertEquals(500, conn.getResponseCode());
        String error = body(conn);
        assertTrue(error, error.contains("<sword:error") && error.contains("listholdings.99.atom.xml"));
        assertFalse(error, error.contains("\tat "));

        conn = open("GET", "/repository?page=two");
        // A page that is not a number is a bad request (400), not a missing file.
        assertEquals(400, conn.getResponseCode());
        assertTrue(body(conn).contains("ErrorBadRequest"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
