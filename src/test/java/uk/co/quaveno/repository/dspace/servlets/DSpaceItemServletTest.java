/*
 * Each test drives the running web application over HTTP through WebAppTestBase's open, deposit,
 * body and setConfig helpers, and reuses the entry and attr helpers of DSpaceFileServletTest. A
 * deposit made first is then read back with GET. The media-link check runs in-process through
 * DSpaceItemManager on its own session. Every configuration change is reset in a finally block, so
 * later tests see the default address, user and media-link base.
 */
package uk.co.quaveno.repository.dspace.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.quaveno.repository.dspace.servlets.DSpaceFileServletTest.attr;
import static uk.co.quaveno.repository.dspace.servlets.DSpaceFileServletTest.entry;

import java.net.HttpURLConnection;

import org.dspace.core.ConfigurationManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.quaveno.repository.dspace.DSpaceItemManager;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.WebAppTestBase;

/**
 * Reading a publication's holding (GET {base}/publication/{pid}) through the web application, and
 * the refusal of requests that the add-on does not serve.
 */
public class DSpaceItemServletTest extends WebAppTestBase {

    @BeforeClass
    public static void defaultCollection() throws Exception {
        // Borrows the class setup of DSpaceFileServletTest, whose entry() builds the deposits made
        // here; noDefaultCollection undoes it once every test has run.
        DSpaceFileServletTest.defaultCollection();
    }

    @AfterClass
    public static void noDefaultCollection() throws Exception {
        DSpaceFileServletTest.noDefaultCollection();
    }

    @Test
    public void readAnswersTitleAuthorsFilesAndHolding() throws Exception {
        // The deposit's response is kept so that the file location it reports can be compared with
        // the one the read gives.
        String deposited = body(deposit(entry("read-1", ""), "content", "a.txt", "one"));
        HttpURLConnection conn = open("GET", "/publication/read-1");
        assertEquals(200, conn.getResponseCode());
        String xml = body(conn);
        // entry() names the publication "On engines <pid>", and the read puts that title straight
        // after the id, which is the publication URL under base.
        assertTrue(xml, xml.contains("<id>" + base + "/publication/read-1</id><title>On engines read-1</title>"));
        assertTrue(xml, xml.contains("<author><name>Lovelace, Ada</name></author>"));
        // Only the prefix of the handle URL is checked, because DSpace assigns the handle number
        // itself.
        assertTrue(xml, xml.contains("<link rel=\"alternate\" href=\"http://hdl.handle.net/"));
        // the file deposited, not the stored entry (bundle PUBS_DATA is not allowed)
        assertEquals(attr(deposited, "location"), attr(xml, "location"));
        assertFalse(xml, xml.contains(".atom"));
        assertEquals("IN_ARCHIVE", attr(xml, "status"));
        // One file was deposited and no licence, so the counts are 1 and 0.
        assertEquals("1", attr(xml, "file-count"));
        assertEquals("0", attr(xml, "licence-count"));

        // An unknown pid gives 404, and the summary quotes the full URL that was asked for.
        conn = open("GET", "/publication/read-unknown");
        assertEquals(404, conn.getResponseCode());
        assertTrue(body(conn).contains("<summary>No item in the repository for " + base + "/publication/read-unknown</summary>"));

        // a media-link base of its own: the resource URL given out is read back
        setConfig("publications.url.media-link.base", "http://repo.example.org/items/");
        // The base is set before the session opens. The resource URL is then base plus pid, and
        // retrieveItemByURL resolves that URL back to the same pid, so both URL forms find the
        // item.
        DSpaceSession s = openSession();
        try {
            DSpaceItemManager items = new DSpaceItemManager();
            String link = items.retrieveItemByURL(s, base + "/publication/read-1").getResourceUrl();
            assertEquals("http://repo.example.org/items/read-1", link);
            assertEquals("read-1", items.retrieveItemByURL(s, link).getPid());
        } finally {
            // The session only read, so it is aborted rather than committed; setting the base to
            // null restores the default.
            s.abort();
            setConfig("publications.url.media-link.base", null);
        }
    }

    @Test
    public void requestsFromAnotherAddressOrForAnUnknownUserAreRefused() throws Exception {
        setConfig("publications.ip", "10.20.30.40");
        try {
            HttpURLConnection conn = open("GET", "/publication/read-unknown");
            assertEquals(403, conn.getResponseCode());
            assertEquals("http://quaveno.co.uk/publications/error/AuthenticationError", attr(body(conn), "href"));
            assertEquals(403, deposit(entry("ip-1", ""), "content", "a.txt", "one").getResponseCode());
            setConfig("publications.ip", "127.0.0.1");
            // Once the client's address is allowed again, ip-1 is still unknown (404), which shows
            // that the refused deposit stored nothing.
            assertEquals(404, open("GET", "/publication/ip-1").getResponseCode());
        } finally {
            setConfig("publications.ip", null);
        }

        // more refusals than the database pool has connections: none may keep its connection
        String user = ConfigurationManager.getProperty("publications.username");
        // Refusing db.maxconnections + 1 requests would drain the pool if any refusal kept its
        // connection. The 404 at the end shows that a request can still reach the database.
        int refusals = ConfigurationManager.getIntProperty("db.maxconnections") + 1;
        try {
            for (int i = 0; i < refusals; i++) {
                HttpURLConnection conn = open("GET", "/publication/read-unknown");
                // An X-On-Behalf-Of user that is not known gives TargetOwnerUnknown. The second
                // loop checks the same refusal when the configured user itself is unknown.
                conn.setRequestProperty("X-On-Behalf-Of", "nobody@example.org");
                assertEquals(403, conn.getResponseCode());
                assertEquals("http://purl.org/net/sword/error/TargetOwnerUnknown", attr(body(conn), "href"));
            }
            setConfig("publications.username", "nobody@example.org");
            for (int i = 0; i < refusals; i++) {
                assertEquals(403, open("GET", "/publication/read-unknown").getResponseCode());
            }
        } finally {
            setConfig("publications.username", user);
        }
        assertEquals(404, open("GET", "/publication/read-unknown").getResponseCode());
    }
}
