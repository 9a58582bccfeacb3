/*
 * Tests DSpaceGetRecordRequest against the stub and the helpers shared from
 * DSpaceListUpdatesRequestTest: run returns the printed output, entry writes an entry for the
 * stub, held stores a pid's record, and queued and sql read and change tables. Each test builds
 * items titled "Old title" in the workspace, workflow or archive together with their records, and
 * writes new entries. The entries are applied either with -u or by queueing rows in
 * quaveno_updates and running without arguments, and item fields and table values are read back
 * afterwards. The queue is emptied before and after each test, and both update-mode properties are
 * reset to "update" after each.
 */
package uk.co.quaveno.repository.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.quaveno.repository.dspace.DSpaceListUpdatesRequestTest.held;
import static uk.co.quaveno.repository.dspace.DSpaceListUpdatesRequestTest.queued;
import static uk.co.quaveno.repository.dspace.DSpaceListUpdatesRequestTest.run;
import static uk.co.quaveno.repository.dspace.DSpaceListUpdatesRequestTest.sql;

import java.sql.Timestamp;

import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.InstallItem;
import org.dspace.content.Item;
import org.dspace.content.Metadatum;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.Context;
import org.dspace.eperson.Group;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.workflow.WorkflowManager;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow;
import uk.co.quaveno.publications.repo.dspace15x.process.ItemManager;

/**
 * DSpaceGetRecordRequest applying records of the publications API stand-in.
 */
public class DSpaceGetRecordRequestTest extends DSpaceTestBase {

    /**
     * USER adds one owner to an entry and NEW one scopus record titled "New title"; entries built
     * without USER have no users at all.
     */
    private static final String USER = "<pubs:user type=\"owner\" first-name=\"Ada\" last-name=\"Lovelace\" email=\"ada@example.org\"/>";
    private static final String NEW = "<pubs:record source=\"scopus\"><pubs:field name=\"title\">New title</pubs:field></pubs:record>";

    /** a collection with a workflow step, so that started workflows wait there */
    private static int workflowCollection;
    /**
     * Stays -1 unless setUp creates a default collection row. With -1, tearDown's delete by id
     * matches nothing, so a default that existed beforehand is kept.
     */
    private static int defaultRow = -1;

    @BeforeClass
    public static void setUp() throws Exception {
        DSpaceListUpdatesRequestTest.startStub();
        DSpaceSession s = openSession();
        Context c = s.getContext();
        Community community = Community.create(null, c);
        Collection wf = community.createCollection();
        Group reviewers = wf.createWorkflowGroup(1);
        // The session's current user becomes the only reviewer of step 1, so workflows started
        // here wait at that step.
        reviewers.addMember(c.getCurrentUser());
        reviewers.update();
        wf.update();
        workflowCollection = wf.getID();
        // the collection mapper needs a default collection
        if (!DatabaseManager.query(c, "SELECT id FROM quaveno_collection_default").hasNext()) {
            // A row is inserted only when the table is empty, and its generated id is kept for
            // tearDown.
            TableRow row = DatabaseManager.create(c, "quaveno_collection_default");
            row.setColumn("collection_id", collection.getID());
            DatabaseManager.update(c, row);
            defaultRow = row.getIntColumn("id");
        }
        s.complete();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        DSpaceListUpdatesRequestTest.stopStub();
        sql("DELETE FROM quaveno_collection_default WHERE id = ?", defaultRow);
        sql("DELETE FROM quaveno_pids WHERE pid LIKE ?", "gr-%");
        sql("DELETE FROM quaveno_merge WHERE source LIKE ?", "gr-%");
    }

    @Before
    @After
    public void emptyQueue() throws Exception {
        // Deletes every row of the queue, so queued() and the counts in a test see only that
        // test's rows.
        sql("DELETE FROM quaveno_updates");
    }

    @After
    public void restoreConfig() throws Exception {
        // Runs after each test whatever mode the test set, putting both properties back to
        // "update".
        for (String key : new String[] {"publications.metadata.update.archive", "publications.metadata.update.workflow"}) {
            setConfig(key, "update");
        }
    }

    /** An item of the pid titled "Old title" with its record, in the workspace (ws), workflow (wf) or archive (ar). */
    private static int item(String pid, String where) throws Exception {
        // Every item starts as a workspace item in the workflow collection. "wf" starts its
        // workflow without notifying anyone, "ar" installs it into the archive, and any other
        // value leaves it in the workspace. complete() commits before held stores the record,
        // whose date is the one the pubs.deleted and pubs.declined checks later expect to begin
        // with "2026-01-0".
        DSpaceSession s = openSession();
        WorkspaceItem wsi = WorkspaceItem.create(s.getContext(), Collection.find(s.getContext(), workflowCollection), false);
        Item item = wsi.getItem();
        item.addMetadata("dc", "title", null, null, "Old title");
        item.update();
        if ("wf".equals(where)) {
            WorkflowManager.startWithoutNotify(s.getContext(), wsi);
        } else if ("ar".equals(where)) {
            InstallItem.installItem(s.getContext(), wsi);
        }
        s.complete();
        held(pid, "2026-01-01T00:00:00Z", item.getID());
        return item.getID();
    }

    private static String url(String pid) {
        return DSpaceListUpdatesRequestTest.stub.getListUpdatesUrl() + "/" + pid;
    }

    /** Applies the record of the pid with -u, as a user does for one record. */
    private static String apply(String pid) throws Exception {
        return run(false, "-u", url(pid));
    }

    /** The values of a field of an item, joined with '|'. */
    private static String field(int id, String field) throws Exception {
        DSpaceSession s = openSession();
        try {
            StringBuilder sb = new StringBuilder();
            for (Metadatum m : Item.find(s.getContext(), id).getMetadataByMetadataString(field)) {
                // The separator is added only between values, so one value comes back unchanged
                // and none gives "".
                sb.append(sb.length() > 0 ? "|" : "").append(m.value);
            }
            return sb.toString();
        } finally {
            s.abort();
        }
    }

    /** Column v of the query's row, or null for no row. */
    private static String value(String sql, Object param) throws Exception {
        DSpaceSession s = openSession();
        // The session only reads, so it is aborted as soon as the row is fetched.
        TableRow row = DatabaseManager.querySingle(s.getContext(), sql, param);
        s.abort();
        return row == null ? null : row.getStringColumn("v");
    }

    private static int workflowId(int itemId) throws Exception {
        // The id is cast to VARCHAR because value reads a string column; an item with no
        // workflowitem row gives -1.
        String id = value("SELECT CAST(workflow_id AS VARCHAR) AS v FROM workflowitem WHERE item_id = ?", itemId);
        return id == null ? -1 : Integer.parseInt(id);
    }

    /** Writes the pid's entry for the stand-in. */
    private static void entry(String pid, String attrs, String body) throws Exception {
        DSpaceListUpdatesRequestTest.entry(pid, "2026-03-01T00:00:00Z", attrs, body);
    }

    /**
     * A pid starting with "http" is queued as given and any other as the stub URL for that pid,
     * each row stamped with the current time.
     */
    private static void queue(String... pids) throws Exception {
        for (String pid : pids) {
            sql("INSERT INTO quaveno_updates (pid, update_date, url) VALUES (?, ?, ?)",
                    pid, new Timestamp(System.currentTimeMillis()), pid.startsWith("http") ? pid : url(pid));
        }
    }

    @Test
    public void mainAppliesQueuedRecordsAndOneGivenRecord() throws Exception {
        // Three URLs are queued. gr-gone has no entry and is reported as not found, while gr-ws
        // and gr-ar have new entries to apply.
        int ws = item("gr-ws", "ws");
        int ar = item("gr-ar", "ar");
        entry("gr-ws", "", USER + NEW);
        entry("gr-ar", "", USER + NEW);
        queue("gr-gone", "gr-ws", "gr-ar");

        // Running without arguments works through the queue; the queue is checked to be empty
        // afterwards.
        String out = run(false);
        assertTrue(out, out.contains("3 URLS to process"));
        assertTrue(out, out.contains("gr-gone... not found"));
        assertTrue(out, out.contains("... done (gr-ar)"));
        assertTrue(out, out.contains("Import of updated metadata complete"));
        assertEquals("New title", field(ws, "dc.title"));
        assertEquals("New title", field(ar, "dc.title"));
        // The record's source "scopus" appears capitalised as "Scopus" in pubs.source.
        assertEquals("Scopus", field(ar, "pubs.source"));
        assertEquals("", queued());

        entry("gr-ws", "", USER + NEW.replace("New", "Newer"));
        out = apply("gr-ws");
        assertEquals("Newer title", field(ws, "dc.title"));
        // A pid with no entry in the stub is reported as "Publication not found".
        out = apply("gr-nothing");
        assertTrue(out, out.contains("Publication not found"));
    }

    @Test
    public void sixFailuresInARowAbortTheRun() throws Exception {
        item("gr-err", "ws");
        entry("gr-err", "", USER + NEW);
        String[] urls = new String[12];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = i == 5 ? "gr-err" : "http://127.0.0.1:1/publications/bad-" + i;
        }
        queue(urls);

        String out = run(false);
        // five failures, a success that resets the count, then six failures
        assertTrue(out, out.contains("... done (gr-err)"));
        // 11 failures plus the abort's closing message give 12 occurrences of the message. The
        // queue keeps the 11 failed rows, while the successful row is gone.
        assertEquals(out, 12, out.split("Unable to process requested publication").length - 1);
        assertTrue(out, out.endsWith("Too many errors - aborting execution\n"
                + "Unable to process requested publication; most likely cause is inability to connect to remote webservice\n"));
        assertEquals(11, queued().split("\n").length);
    }

    @Test
    public void archivedItemsAreIgnoredUpdatedOrCloned() throws Exception {
        int ignored = item("gr-ar-ignore", "ar");
        entry("gr-ar-ignore", "", USER + NEW);
        // With "ignore", the archived item keeps its old title.
        setConfig("publications.metadata.update.archive", "ignore");
        apply("gr-ar-ignore");
        assertEquals("Old title", field(ignored, "dc.title"));

        int original = item("gr-ar-clone", "ar");
        entry("gr-ar-clone", "", USER + NEW);
        // With "clone", the original keeps its title. The record's submission id points to a new
        // copy with the new title, a dc.relation.replaces handle and a workflowitem row; the query
        // joins the two ids with a space.
        setConfig("publications.metadata.update.archive", "clone");
        apply("gr-ar-clone");
        assertEquals("Old title", field(original, "dc.title"));
        String ids = value("SELECT item_id || ' ' || submission_id AS v FROM quaveno_pids WHERE pid = ?", "gr-ar-clone");
        int copy = Integer.parseInt(ids.split(" ")[1]);
        assertTrue(ids, ids.startsWith(original + " ") && copy != original);
        assertEquals("New title", field(copy, "dc.title"));
        assertTrue(field(copy, "dc.relation.replaces").contains("123456789/"));
        assertTrue(workflowId(copy) > 0);
    }

    @Test
    public void workflowItemsAreIgnoredUpdatedOrReset() throws Exception {
        int ignored = item("gr-wf-ignore", "wf");
        entry("gr-wf-ignore", "", USER + NEW);
        setConfig("publications.metadata.update.workflow", "ignore");
        apply("gr-wf-ignore");
        assertEquals("Old title", field(ignored, "dc.title"));

        // With "update", the workflow item is changed in place and keeps its workflow id.
        int updated = item("gr-wf-update", "wf");
        int before = workflowId(updated);
        entry("gr-wf-update", "", USER + NEW);
        setConfig("publications.metadata.update.workflow", "update");
        apply("gr-wf-update");
        assertEquals("New title", field(updated, "dc.title"));
        assertEquals(before, workflowId(updated));

        int reset = item("gr-wf-reset", "wf");
        before = workflowId(reset);
        entry("gr-wf-reset", "", USER + NEW);
        // With "reset", the title is updated and the item gets a new workflow id.
        setConfig("publications.metadata.update.workflow", "reset");
        apply("gr-wf-reset");
        assertEquals("New title", field(reset, "dc.title"));
        int after = workflowId(reset);
        assertTrue(before + " " + after, after > 0 && after != before);
    }

    @Test
    public void declinedAndWithdrawnWithAndWithoutMerges() throws Exception {
        String del = " deleted=\"2026-03-01T00:00:00Z\"";
        // Example: gr-m-del is deleted, has a user and uses direction 1, so the expected row is
        // "gr-m-del>gr-m-del-p", the title becomes "New title", pubs.deleted is set and
        // pubs.declined is not.
        String[][] cases = {
                // pid, publication attributes, users, merge direction (2: partner into pid, 1: pid into partner), title after
                {"gr-decl", "", "", "", "Old title"},
                {"gr-del", del, USER, "", "Old title"},
                {"gr-decl-del", del, "", "", "New title"},
                {"gr-m-upd", "", USER, "2", "New title"},
                {"gr-m-decl", "", "", "2", "New title"},
                {"gr-m-del", del, USER, "1", "New title"},
                {"gr-m-decl-del", del, "", "1", "New title"}};
        // Each case archives its own item and a partner item, and the partner's entry always has a
        // user and the new title.
        for (String[] c : cases) {
            String partner = c[0] + "-p";
            int own = item(c[0], "ar");
            item(partner, "ar");
            entry(c[0], c[1], c[2] + (c[3].isEmpty() ? "" : "<pubs:merge direction=\"" + c[3] + "\" partner-id=\"" + partner
                    + "\" partner-url=\"" + url(partner) + "\" date=\"2026-02-01T00:00:00Z\"/>") + NEW);
            entry(partner, "", USER + NEW);
            String out = apply(c[0]);
            // Finds the merge row in which the pid is either source or target. No merge expects
            // null, direction 1 expects pid>partner, and direction 2 expects partner>pid.
            String merge = value("SELECT source || '>' || target AS v FROM quaveno_merge WHERE ? IN (source, target)", c[0]);
            assertEquals(c[0] + out, c[3].isEmpty() ? null : "1".equals(c[3]) ? c[0] + ">" + partner : partner + ">" + c[0], merge);
            assertEquals(c[0], c[4], field(own, "dc.title"));
            // the date fields take the date the record was last modified
            assertEquals(c[0], !c[1].isEmpty(), field(own, "pubs.deleted").startsWith("2026-01-0"));
            // pubs.deleted must be set exactly when the case has attributes, and pubs.declined
            // exactly when it has no users.
            assertEquals(c[0], c[2].isEmpty(), field(own, "pubs.declined").startsWith("2026-01-0"));
        }

        // declined with merges that are already done: the record itself is declined
        int own = item("gr-m-decl-done", "ar");
        // The record is read and its main item attached before declinedMerged is called directly
        // with a bare Publication; complete() commits so the field check can see pubs.declined.
        DSpaceSession s = openSession();
        PublicationsRecord record = new PublicationsRecordDAOdsdb().getPublicationsRecord(s, "gr-m-decl-done");
        new ItemManager().attachMainItem(s, record);
        new IngestWorkflow().declinedMerged(s, record, new Publication("gr-m-decl-done"));
        s.complete();
        assertTrue(field(own, "pubs.declined").startsWith("2026-01-0"));
    }
}
