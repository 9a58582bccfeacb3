/*
 * Tests deposit, fetch and delete of files through the web application started by the base, then
 * checks the resulting items through DSpace's API, mostly in fresh contexts that are aborted after
 * reading. The test collection is made a default collection for the whole class, so a deposit
 * whose groups map nowhere lands in it. The helpers build Atom entries, read attributes out of the
 * XML answers with a regular expression, find the publications record for a pid and list file
 * names per bundle. A record links a pid to its item and to the item being edited, which differ
 * once an archived item is changed through a workspace copy. restoreConfig puts the deposit
 * options back to fixed values after each test.
 */
package uk.co.quaveno.repository.dspace.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Collection;
import org.dspace.content.Item;
import org.dspace.content.Metadatum;
import org.dspace.core.Context;
import org.dspace.storage.rdbms.DatabaseManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.util.WorkflowTools;
import uk.co.quaveno.repository.dspace.DSpaceSessionManager;
import uk.co.quaveno.repository.dspace.WebAppTestBase;
import uk.co.quaveno.repository.dspace.collectionmapping.CollectionMapping;
import uk.co.quaveno.repository.dspace.collectionmapping.CollectionMappingDAOdsdb;

/**
 * Deposit (POST {base}/file), fetch (GET on the file's location) and delete (DELETE on its delete
 * URL) through the web application, as the publications system uses them. The test collection
 * has no workflow steps, so an item whose workflow starts is archived at once.
 */
public class DSpaceFileServletTest extends WebAppTestBase {

    /**
     * Gives deposits whose groups map nowhere a target; the refusal test also calls it to put the
     * default back.
     */
    @BeforeClass
    public static void defaultCollection() throws Exception {
        Context context = new Context();
        new CollectionMappingDAOdsdb().commitDefault(context, collection);
        context.complete();
    }

    /**
     * Also called inside the refusal test to show what a deposit does when there are no default
     * collections.
     */
    @AfterClass
    public static void noDefaultCollection() throws Exception {
        Context context = new Context();
        new CollectionMappingDAOdsdb().deleteDefault(context, collection.getID());
        context.complete();
    }

    @After
    public void restoreConfig() throws Exception {
        // Fixed values rather than saved ones: after each test the licence is not required, a
        // published file is deleted outright and no copy of it is kept.
        setConfig("publications.licence.require-for-workflow", "false");
        setConfig("publications.bitstream.delete.if-published", "delete");
        setConfig("publications.bitstream.delete.keep-file", "false");
    }

    /**
     * @param extra attributes of pubs:publication, then (after a "&gt;") its first children
     */
    static String entry(String pid, String extra) {
        // The text passed as extra goes inside the opening tag of pubs:publication: it can add
        // attributes, or, by starting with ">" and leaving off the last ">", close the tag and add
        // children. For example, "><pubs:group>Unmapped</pubs:group" gives
        // pid="x"><pubs:group>Unmapped</pubs:group><pubs:type ...; the title field is "On engines
        // " followed by the pid.
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pubs=\"http://quaveno.co.uk/publications/atom\">"
                + "<id>urn:pid:" + pid + "</id><title>T</title><updated>2026-11-30T10:00:00Z</updated>"
                + "<pubs:publication pid=\"" + pid + "\"" + extra + "><pubs:type term=\"journal-article\"/>"
                + "<pubs:user type=\"owner\" visible=\"true\" first-name=\"Ada\" last-name=\"Lovelace\" email=\"ada@example.org\"/>"
                + "<pubs:actor type=\"owner\" first-name=\"Ada\" last-name=\"Lovelace\" email=\"ada@example.org\"/>"
                + "<pubs:record source=\"scopus\"><pubs:field name=\"title\">On engines " + pid + "</pubs:field>"
                + "<pubs:field name=\"author\">Lovelace, Ada</pubs:field></pubs:record></pubs:publication></entry>";
    }

    /**
     * @return the value of the first attribute of that name in the XML, or null
     */
    static String attr(String xml, String name) {
        // The leading space means the name must start a whole attribute name, so asking for type
        // skips mime-type="text/plain", where a hyphen comes before the name.
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static PublicationsRecord record(Context context, String pid) throws Exception {
        // The DSpace context is wrapped before the DAO gets it; a pid that was never deposited
        // gives null.
        return new PublicationsRecordDAOdsdb().getPublicationsRecord(DSpaceSessionManager.wrapContext(context), pid);
    }

    /**
     * @return the names of the files in the item's bundles of that name
     */
    static List<String> names(Item item, String bundle) throws Exception {
        List<String> names = new ArrayList<String>();
        // Goes through each bundle of that name and lists its files' names in the order the API
        // returns them.
        for (Bundle b : item.getBundles(bundle)) {
            for (Bitstream bs : b.getBitstreams()) {
                names.add(bs.getName());
            }
        }
        return names;
    }

    static String value(Item item, String field) {
        Metadatum[] values = item.getMetadataByMetadataString(field);
        // Only the first value is returned, or null when the field has none.
        return values.length > 0 ? values[0].value : null;
    }

    @Test
    public void depositCreatesTheItemAndASecondDepositGoesIntoIt() throws Exception {
        // With a licence required the item cannot start its workflow, so it stays in the workspace
        // where its collection can be checked.
        setConfig("publications.licence.require-for-workflow", "true");
        // The space in "a b.txt" comes back as '+' in the location, which the pattern below
        // matches with an escaped plus.
        HttpURLConnection conn = deposit(entry("dep-1", "><pubs:group>Unmapped</pubs:group"), "content", "a b.txt", "hello");
        assertEquals(201, conn.getResponseCode());
        String xml = body(conn);
        // The Location header and the location attribute of the answer must give the same URL.
        assertEquals(conn.getHeaderField("Location"), attr(xml, "location"));
        assertTrue(attr(xml, "location"), attr(xml, "location").matches(base + "/file/\\d+/a\\+b.txt"));
        assertTrue(attr(xml, "delete-url"), attr(xml, "delete-url").matches(base + "/file/dep-1/\\d+"));
        assertEquals("text/plain", attr(xml, "mime-type"));
        // The answer's type is 1 for a content file and 2 for a licence.
        assertEquals("1", attr(xml, "type"));

        Context context = new Context();
        try {
            PublicationsRecord pr = record(context, "dep-1");
            // While no archived item is being changed, the record's item and the item being
            // submitted are the same item.
            assertEquals(pr.getItemId(), pr.getSubmissionId());
            Item item = Item.find(context, pr.getItemId());
            // without a licence the item waits in the workspace of the default collection
            assertEquals(collection.getID(), new WorkflowTools().getWorkspaceItem(DSpaceSessionManager.wrapContext(context), item)
                    .getCollection().getID());
            assertEquals("On engines dep-1", value(item, "dc.title"));
            assertEquals("Lovelace, Ada", value(item, "dc.contributor.author"));
            assertEquals("Journal Article", value(item, "dc.type"));
            assertEquals("dep-1", value(item, "pubs.pid"));
            assertEquals("Lovelace, Ada <ada@example.org>", value(item, "pubs.owner"));
            assertEquals("Unmapped", value(item, "pubs.group"));
            // PUBS_DATA gains one file for each deposit: 1 here, and 2 once the licence has been
            // deposited.
            assertEquals(1, names(item, "PUBS_DATA").size());
            assertEquals("[a b.txt]", names(item, "ORIGINAL").toString());
        } finally {
            context.abort();
        }

        // the licence goes into the same item, and with it the workflow starts
        conn = deposit(entry("dep-1", ""), "licence", "licence.txt", "terms");
        assertEquals(201, conn.getResponseCode());
        assertEquals("2", attr(body(conn), "type"));
        context = new Context();
        try {
            PublicationsRecord pr = record(context, "dep-1");
            Item item = Item.find(context, pr.getItemId());
            assertTrue(item.isArchived());
            assertEquals("[licence.txt]", names(item, "LICENSE").toString());
            assertEquals("[a b.txt]", names(item, "ORIGINAL").toString());
            assertEquals(2, names(item, "PUBS_DATA").size());
        } finally {
            context.abort();
        }
    }

    @Test
    public void depositForAnArchivedItemWorksOnAWorkspaceCopy() throws Exception {
        // A licence is not required yet, so this first deposit archives its item at once.
        assertEquals(201, deposit(entry("dep-2", ""), "content", "a.txt", "one").getResponseCode());
        setConfig("publications.licence.require-for-workflow", "true");
        // A deposit for an item that is already archived goes into a copy that waits in the
        // workspace, while the archived item keeps only its first file.
        assertEquals(201, deposit(entry("dep-2", ""), "content", "b.txt", "two").getResponseCode());
        Context context = new Context();
        try {
            PublicationsRecord pr = record(context, "dep-2");
            assertNotEquals(pr.getItemId(), pr.getSubmissionId());
            Item archived = Item.find(context, pr.getItemId());
            Item copy = Item.find(context, pr.getSubmissionId());
            assertTrue(archived.isArchived());
            assertEquals("[a.txt]", names(archived, "ORIGINAL").toString());
            assertTrue(new WorkflowTools().isItemInWorkspace(DSpaceSessionManager.wrapContext(context), copy));
            assertEquals("[a.txt, b.txt]", names(copy, "ORIGINAL").toString());
        } finally {
            context.abort();
        }
    }

    @Test
    public void depositsThatCannotBeTakenAreRefusedAndCreateNothing() throws Exception {
        // Items are counted first, so the end of the test can check that none of the three refused
        // deposits left an item behind.
        long items = count("item");
        HttpURLConnection conn = deposit(entry("bad-1", ""), "thesis", "a.txt", "one");
        // An unknown type is a bad request: status 400 with a SWORD error document whose href
        // names the kind of error.
        assertEquals(400, conn.getResponseCode());
        String xml = body(conn);
        assertTrue(xml, xml.contains("sword:error") && xml.contains("Unknown incoming content type: thesis"));
        assertEquals("http://purl.org/net/sword/error/ErrorBadRequest", attr(xml, "href"));

        // An entry whose publication carries a deleted attribute is refused with status 500.
        conn = deposit(entry("bad-2", " deleted=\"2026-12-01T00:00:00Z\""), "content", "a.txt", "one");
        assertEquals(500, conn.getResponseCode());
        assertTrue(body(conn).contains("deleted item is not allowed"));

        // The default is removed so that an unmapped group has nowhere to go; the finally block
        // puts it back even if a check fails.
        noDefaultCollection();
        try {
            conn = deposit(entry("bad-3", "><pubs:group>Unmapped</pubs:group"), "content", "a.txt", "one");
            assertEquals(500, conn.getResponseCode());
            assertTrue(body(conn).contains("no default collections set"));
        } finally {
            defaultCollection();
        }
        assertEquals(items, count("item"));
        Context context = new Context();
        try {
            assertNull(record(context, "bad-1"));
            assertNull(record(context, "bad-2"));
            assertNull(record(context, "bad-3"));
        } finally {
            context.abort();
        }
    }

    private static long count(String table) throws Exception {
        Context context = new Context();
        try {
            // The table name is joined straight into the SQL, so this is only called with fixed
            // names; the count is read back under the alias n.
            return DatabaseManager.querySingle(context, "SELECT count(*) AS n FROM " + table).getLongColumn("n");
        } finally {
            context.abort();
        }
    }

    @Test
    public void groupMappingPicksTheCollection() throws Exception {
        Context context = new Context();
        context.turnOffAuthorisationSystem();
        // The new collection is mapped to the key Physics; it is not deleted afterwards, only its
        // mapping is.
        Collection physics = Collection.find(context, collection.getID()).getCommunities()[0].createCollection();
        CollectionMapping mapping = new CollectionMapping();
        mapping.setKeyText("Physics");
        mapping.setCollection(physics);
        new CollectionMappingDAOdsdb().commit(context, mapping);
        context.complete();
        // A licence is required, so the item stays in a workspace whose collection can be checked.
        setConfig("publications.licence.require-for-workflow", "true");
        context = new Context();
        try {
            // The first group maps nowhere and the second is mapped, so the item lands in the
            // mapped collection and not in the default one.
            String groups = "><pubs:group>Unmapped</pubs:group><pubs:group>Physics</pubs:group";
            assertEquals(201, deposit(entry("map-1", groups), "content", "a.txt", "one").getResponseCode());
            Item item = Item.find(context, record(context, "map-1").getItemId());
            assertEquals(physics.getID(), new WorkflowTools().getWorkspaceItem(DSpaceSessionManager.wrapContext(context), item)
                    .getCollection().getID());
        } finally {
            new CollectionMappingDAOdsdb().delete(context, mapping);
            context.complete();
        }
    }

    @Test
    public void fetchAnswersTheDepositedBytes() throws Exception {
        HttpURLConnection conn = deposit(entry("get-1", ""), "content", "notes.txt", "Notes on the engine");
        assertEquals(201, conn.getResponseCode());
        conn = open("GET", conn.getHeaderField("Location"));
        assertEquals(200, conn.getResponseCode());
        assertEquals("text/plain", conn.getContentType());
        // 19 is the number of bytes in "Notes on the engine", which is plain ASCII text.
        assertEquals(19, conn.getContentLength());
        assertArrayEquals("Notes on the engine".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(conn.getInputStream()));

        // An id that names no bitstream gives status 500 with a summary and no stack frames from
        // this code's packages.
        conn = open("GET", "/file/999999/notes.txt");
        assertEquals(500, conn.getResponseCode());
        String xml = body(conn);
        assertTrue(xml, xml.contains("<summary>Could not find the bitstream") && !xml.contains("at uk.co."));
    }

    @Test
    public void deleteRemovesTheFileUnderEachStrategy() throws Exception {
        // The three values tried for publications.bitstream.delete.if-published, each with its own
        // pid so that the runs stay apart.
        for (String strategy : new String[] { "delete", "workflow", "workspace" }) {
            setConfig("publications.licence.require-for-workflow", "false");
            String pid = "del-" + strategy;
            // The licence is not required for this deposit, so the item is archived at once.
            String deleteUrl = attr(body(deposit(entry(pid, ""), "content", "a.txt", "one")), "delete-url");
            // the item is archived; a copy made now waits in the workspace
            setConfig("publications.licence.require-for-workflow", "true");
            setConfig("publications.bitstream.delete.if-published", strategy);
            assertEquals(strategy, 200, open("DELETE", deleteUrl).getResponseCode());
            Context context = new Context();
            try {
                PublicationsRecord pr = record(context, pid);
                // delete works on the archived item itself, workflow and workspace on a copy
                assertEquals(strategy, !"delete".equals(strategy), names(Item.find(context, pr.getItemId()), "ORIGINAL").contains("a.txt"));
                // For delete the record's item and submission are the same item, so this checks
                // the archived item again.
                assertEquals(strategy, "[]", names(Item.find(context, pr.getSubmissionId()), "ORIGINAL").toString());
            } finally {
                context.abort();
            }
            HttpURLConnection again = open("DELETE", deleteUrl);
            // Once the file is gone, its delete URL answers 404 with a message saying there is no
            // such file.
            assertEquals(strategy, 404, again.getResponseCode());
            assertTrue(body(again).contains("No file in the repository"));
        }
    }

    @Test
    public void keepFileMovesAFileToDeletedButNeverALicence() throws Exception {
        setConfig("publications.licence.require-for-workflow", "true");
        String file = attr(body(deposit(entry("keep-1", ""), "content", "a.txt", "one")), "delete-url");
        // The licence deposit goes into the same item as the content file, and both delete URLs
        // are kept for the deletes below.
        String licence = attr(body(deposit(entry("keep-1", ""), "licence", "l.txt", "terms")), "delete-url");
        // With keep-file on, a deleted content file is moved into the DELETED bundle instead of
        // being removed.
        setConfig("publications.bitstream.delete.keep-file", "true");
        assertEquals(200, open("DELETE", file).getResponseCode());
        assertEquals(200, open("DELETE", licence).getResponseCode());
        Context context = new Context();
        try {
            Item item = Item.find(context, record(context, "keep-1").getItemId());
            assertEquals("[]", names(item, "ORIGINAL").toString());
            assertEquals("[]", names(item, "LICENSE").toString());
            // Only the content file is kept; the licence is removed even with keep-file on, so
            // DELETED holds a.txt alone.
            assertEquals("[a.txt]", names(item, "DELETED").toString());
        } finally {
            context.abort();
        }
        // A file kept in DELETED no longer counts as being in the repository, so its delete URL
        // answers 404.
        assertEquals(404, open("DELETE", file).getResponseCode());
    }
}
