/*
 * Drives merges end to end. setUp starts a publications API stub given a temporary folder and maps
 * the two group keys to collections, one of which has a workflow step. depositCreated posts files
 * to the web app and expects 201, while update writes an entry into the stub's folder and runs
 * DSpaceGetRecordRequest.main on its URL. Assertions read quaveno_pids through
 * PublicationsRecordDAOdsdb, bundle and metadata contents of items, and counts of quaveno_merge
 * rows. tearDown stops the stub and deletes the mappings, records and merge rows whose keys start
 * with "mg-".
 */
package uk.co.quaveno.publications.repo.dspace15x.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dspace.authorize.AuthorizeManager;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.content.Metadatum;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;
import org.dspace.eperson.Group;
import org.dspace.handle.HandleManager;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.workflow.WorkflowItem;
import org.dspace.workflow.WorkflowManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PublicationsApiStub;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.repository.dspace.DSpaceGetRecordRequest;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.WebAppTestBase;

/**
 * Merges of duplicate publications, through a deposit (POST {base}/file) and through an update
 * (DSpaceGetRecordRequest main), and the post-processing of archived items by ElementsConsumer.
 * Publications of the group mg-wf go to a collection with a workflow step (they stay in
 * workflow), those of mg-ar to the base's collection (archived at once).
 */
public class MergeTest extends WebAppTestBase {

    /**
     * These group values go into each entry's pubs:group; setUp maps WF to the Reviewed collection
     * and AR to the shared test collection.
     */
    private static final String WF = "mg-wf";
    private static final String AR = "mg-ar";

    private static PublicationsApiStub api;
    private static File folder;

    @BeforeClass
    public static void setUp() throws Exception {
        // serve writes each entry as pid.xml into this folder, which is the folder handed to the
        // stub.
        folder = Files.createTempDirectory("mg").toFile();
        api = PublicationsApiStub.start(0, folder);
        Context c = new Context();
        // Authorisation is turned off so that this context can create the community, the
        // collection and its workflow group.
        c.turnOffAuthorisationSystem();
        Community community = Community.create(null, c);
        community.setMetadata("name", "Merge tests");
        community.update();
        Collection reviewed = community.createCollection();
        reviewed.setMetadata("name", "Reviewed");
        // Step 1 of Reviewed gets the configured publications user as its only member, so items
        // sent there wait in workflow until archive() advances them.
        Group reviewers = reviewed.createWorkflowGroup(1);
        reviewers.addMember(EPerson.findByEmail(c, ConfigurationManager.getProperty("publications.username")));
        reviewers.update();
        reviewed.update();
        // Each mapping row takes its id from the table's sequence. Entries whose group is mg-ar
        // map to the base collection, which has no workflow step.
        String sql = "INSERT INTO quaveno_collection_mapping (id, key_text, collection_id) VALUES (nextval('quaveno_collection_mapping_seq'), ?, ?)";
        DatabaseManager.updateQuery(c, sql, WF, reviewed.getID());
        DatabaseManager.updateQuery(c, sql, AR, collection.getID());
        c.complete();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        api.stop();
        Context c = new Context();
        DatabaseManager.updateQuery(c, "DELETE FROM quaveno_collection_mapping WHERE key_text IN (?, ?)", WF, AR);
        // the records go too: other tests may empty the workflow under them
        DatabaseManager.updateQuery(c, "DELETE FROM quaveno_pids WHERE pid LIKE ?", "mg-%");
        // Merge rows with an mg- source are removed as well, so a rerun starts with no recorded
        // merges.
        DatabaseManager.updateQuery(c, "DELETE FROM quaveno_merge WHERE source LIKE ?", "mg-%");
        c.complete();
    }

    /**
     * Builds an Atom entry with id urn:pid:pid, a self link at the stub's URL for the pid, one
     * owner user, the group that picks the collection, any extra elements, and one scopus record
     * carrying the title. The updated time is fixed, so every version of a pid carries the same
     * date.
     */
    private static String entry(String pid, String group, String extra) {
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pubs=\"http://quaveno.co.uk/publications/atom\">"
                + "<id>urn:pid:" + pid + "</id><title>Paper " + pid + "</title><updated>2026-11-30T10:00:00Z</updated>"
                + "<link rel=\"self\" href=\"" + api.getListUpdatesUrl() + "/" + pid + "\"/><pubs:publication pid=\"" + pid + "\">"
                + "<pubs:user type=\"owner\" visible=\"true\" first-name=\"Ada\" last-name=\"Lovelace\" email=\"ada@example.org\"/>"
                + "<pubs:group>" + group + "</pubs:group>" + extra
                + "<pubs:record source=\"scopus\"><pubs:field name=\"title\">Paper " + pid + "</pubs:field></pubs:record>"
                + "</pubs:publication></entry>";
    }

    /**
     * As used here, direction 2 on b's entry with partner a means a was merged into b. Direction 1
     * on a deleted entry means this pid was merged into the partner. The partner URL points at the
     * stub, so the partner's own entry can be fetched from there.
     */
    private static String merge(int direction, String partner) {
        return "<pubs:merge direction=\"" + direction + "\" partner-id=\"" + partner + "\" partner-url=\""
                + api.getListUpdatesUrl() + "/" + partner + "\" date=\"2026-11-29T10:00:00Z\"/>";
    }

    /**
     * Inserts the deleted attribute by plain text replacement, which works only on the
     * "<pubs:publication " text that entry() produces.
     */
    private static String deleted(String entry) {
        return entry.replace("<pubs:publication ", "<pubs:publication deleted=\"2026-11-30T09:00:00Z\" ");
    }

    /** deposits a file (type content or licence) as the publications system does */
    private static void depositCreated(String entry, String type, String name, String content) throws Exception {
        // The response body becomes the failure message, so a status other than 201 shows what the
        // server answered.
        HttpURLConnection conn = deposit(entry, type, name, content);
        assertEquals(body(conn), 201, conn.getResponseCode());
    }

    /** serves the entry from the publications API stand-in and applies it as DSpaceGetRecordRequest does */
    private static void update(String pid, String entry) throws Exception {
        serve(pid, entry);
        // The -u option applies the single record at this URL, which the stub serves from the file
        // serve() has just written.
        DSpaceGetRecordRequest.main(new String[] {"-u", api.getListUpdatesUrl() + "/" + pid});
    }

    private static void serve(String pid, String entry) throws Exception {
        Files.write(new File(folder, pid + ".xml").toPath(), entry.getBytes(StandardCharsets.UTF_8));
    }

    /** approves the publication's working item in DSpace's workflow, which archives it, and commits */
    private static void archive(String pid) throws Exception {
        DSpaceSession s = openSession();
        Context c = s.getContext();
        // The workflow item is found through the record's submission id, so the pid must have a
        // copy in workflow. Claim followed by advance by the current user completes the single
        // step, and complete() commits the result.
        WorkflowItem wfi = WorkflowItem.findByItem(c, Item.find(c, record(s, pid).getSubmissionId()));
        WorkflowManager.claim(c, wfi, c.getCurrentUser());
        WorkflowManager.advance(c, wfi, c.getCurrentUser());
        c.complete();
    }

    private static PublicationsRecord record(DSpaceSession s, String pid) throws Exception {
        return new PublicationsRecordDAOdsdb().getPublicationsRecord(s, pid);
    }

    /**
     * Returns the item named by the submission id, which is the copy being worked on; the archived
     * main item is held in the item id.
     */
    private static Item item(DSpaceSession s, String pid) throws Exception {
        return Item.find(s.getContext(), record(s, pid).getSubmissionId());
    }

    /**
     * Collects bitstream names from every bundle of that name and sorts them, so comparisons do
     * not depend on upload order; an item with no such bundle gives "".
     */
    private static String names(Item item, String bundle) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Bundle b : item.getBundles(bundle)) {
            for (Bitstream bs : b.getBitstreams()) {
                names.add(bs.getName());
            }
        }
        Collections.sort(names);
        return String.join(", ", names);
    }

    /**
     * Joins every value of the field with ", "; a field with no values gives "", which is how the
     * consumer test shows that no merge mark is present yet.
     */
    private static String values(Item item, String field) {
        List<String> values = new ArrayList<String>();
        for (Metadatum m : item.getMetadataByMetadataString(field)) {
            values.add(m.value);
        }
        return String.join(", ", values);
    }

    /**
     * Gives the handle followed by its canonical form, the pair of values the merge fields are
     * expected to hold.
     */
    private static String handles(Item item) {
        return item.getHandle() + ", " + HandleManager.getCanonicalForm(item.getHandle());
    }

    private static long mergeRows(DSpaceSession s, String source) throws Exception {
        return DatabaseManager.querySingle(s.getContext(), "SELECT count(*) AS n FROM quaveno_merge WHERE source = ?", source)
                .getLongColumn("n");
    }

    @Test
    public void mergeThroughDeposit() throws Exception {
        // All four publications go to Reviewed and stay in workflow. a also gets a licence, to
        // show that licences move with a merge.
        depositCreated(entry("mg-a", WF, ""), "content", "a.txt", "file of a");
        depositCreated(entry("mg-a", WF, ""), "licence", "licence.txt", "licence of a");
        depositCreated(entry("mg-b", WF, ""), "content", "b.txt", "file of b");
        depositCreated(entry("mg-c", WF, ""), "content", "c.txt", "file of c");
        // Item ids are read now because mg-a's record is removed by the merge and mg-c's record is
        // taken over by mg-n.
        DSpaceSession s = openSession();
        int a = record(s, "mg-a").getItemId();
        int c = record(s, "mg-c").getItemId();
        s.abort();

        // a was merged into b: the next deposit onto b merges it, a later one finds it done
        depositCreated(entry("mg-b", WF, merge(2, "mg-a")), "content", "b2.txt", "second file of b");
        // The assertion below expects a.txt only once, so this repeated merge adds only b3.txt.
        depositCreated(entry("mg-b", WF, merge(2, "mg-a")), "content", "b3.txt", "third file of b");
        // c was merged into n, which the repository has not seen: n takes over c's record and item
        depositCreated(entry("mg-n", WF, merge(2, "mg-c")), "content", "n.txt", "file of n");

        s = openSession();
        try {
            Item b = item(s, "mg-b");
            // a's content file and its licence have both moved into b's bundles.
            assertEquals("a.txt, b.txt, b2.txt, b3.txt", names(b, "ORIGINAL"));
            assertEquals("licence.txt", names(b, "LICENSE"));
            // a was still in workflow: its item and its record are gone, no merge is recorded
            assertNull(Item.find(s.getContext(), a));
            assertNull(record(s, "mg-a"));
            assertEquals(0, mergeRows(s, "mg-a"));

            // n has replaced c under its own pid: mg-c has no record, mg-n's record holds c's item
            // id, and that item keeps c.txt next to n.txt.
            assertNull(record(s, "mg-c"));
            assertEquals(c, record(s, "mg-n").getItemId());
            assertEquals("c.txt, n.txt", names(Item.find(s.getContext(), c), "ORIGINAL"));
        } finally {
            s.abort();
        }
    }

    @Test
    public void mergeThroughUpdate() throws Exception {
        // Both publications are in AR, so d and e are archived as soon as they are deposited.
        depositCreated(entry("mg-d", AR, ""), "content", "d.txt", "file of d");
        depositCreated(entry("mg-d", AR, ""), "licence", "licence-d.txt", "licence of d");
        depositCreated(entry("mg-e", AR, ""), "content", "e.txt", "file of e");
        // d was merged into e; the same record applied twice merges once
        update("mg-e", entry("mg-e", AR, merge(2, "mg-d")));
        update("mg-e", entry("mg-e", AR, merge(2, "mg-d")));

        // f was merged into x, which was merged into y; neither is in the repository
        depositCreated(entry("mg-f", AR, ""), "content", "f.txt", "file of f");
        // The chain is f into x into y: x's served entry is deleted and points on to y, while y is
        // live. Applying f's deleted entry removes f's record and leaves f.txt in y's item.
        serve("mg-x", deleted(entry("mg-x", AR, merge(1, "mg-y"))));
        serve("mg-y", entry("mg-y", AR, ""));
        update("mg-f", deleted(entry("mg-f", AR, merge(1, "mg-x"))));

        DSpaceSession s = openSession();
        try {
            Item d = item(s, "mg-d");
            Item e = item(s, "mg-e");
            assertEquals("d.txt, e.txt", names(e, "ORIGINAL"));
            assertEquals("licence-d.txt", names(e, "LICENSE"));
            // The target is marked with the source's handle pair in both pubs.merge.from and
            // dc.relation.replaces.
            assertEquals(handles(d), values(e, "pubs.merge.from"));
            assertEquals(handles(d), values(e, "dc.relation.replaces"));
            assertTrue(values(e, "dc.description.provenance").contains("Item " + d.getHandle() + " was merged into this item"));
            // e is archived, so d is marked at once and stays
            assertEquals(handles(e), values(d, "pubs.merge.to"));
            assertEquals(handles(e), values(d, "dc.relation.isreplacedby"));
            assertTrue(values(d, "dc.description.provenance").contains("This item was merged into item " + e.getHandle()));
            // There is only one merge row, even though the record was applied twice.
            assertEquals(1, mergeRows(s, "mg-d"));

            assertNull(record(s, "mg-f"));
            assertEquals("f.txt", names(item(s, "mg-y"), "ORIGINAL"));
        } finally {
            s.abort();
        }
    }

    @Test
    public void consumerPostProcessesArchivedItems() throws Exception {
        // g is archived and h waits in workflow. The merge of g into h is therefore applied while
        // its target is not yet archived.
        depositCreated(entry("mg-g", AR, ""), "content", "g.txt", "file of g");
        depositCreated(entry("mg-h", WF, ""), "content", "h.txt", "file of h");
        update("mg-h", entry("mg-h", WF, merge(2, "mg-g")));
        DSpaceSession s = openSession();
        // Unlike d in mergeThroughUpdate, g is not marked yet, because h is not archived.
        assertEquals("", values(item(s, "mg-g"), "pubs.merge.to"));
        s.abort();

        // the workflow archives h; DSpace's commit runs the consumer configured in dspace.cfg
        archive("mg-h");
        s = openSession();
        try {
            Item g = item(s, "mg-g");
            Item h = item(s, "mg-h");
            assertEquals(handles(h), values(g, "pubs.merge.to"));
            assertEquals(handles(h), values(g, "dc.relation.isreplacedby"));
            assertTrue(values(g, "dc.description.provenance").contains("This item was merged into item " + h.getHandle()));
            assertEquals(handles(g), values(h, "pubs.merge.from"));
            // After archiving, h's PUBS_DATA bundle and its first bitstream carry no resource
            // policies.
            Bundle data = h.getBundles("PUBS_DATA")[0];
            assertTrue(AuthorizeManager.getPolicies(s.getContext(), data).isEmpty());
            assertTrue(AuthorizeManager.getPolicies(s.getContext(), data.getBitstreams()[0]).isEmpty());
        } finally {
            s.abort();
        }

        // a new version of h (the deposit clones it into workflow), archived in its turn
        depositCreated(entry("mg-h", WF, ""), "content", "h2.txt", "second file of h");
        // Taken before the clone is archived: old is h's archived item, clone is its working copy,
        // and oldG is g's current archived item.
        s = openSession();
        int old = record(s, "mg-h").getItemId();
        int clone = record(s, "mg-h").getSubmissionId();
        int oldG = record(s, "mg-g").getItemId();
        s.abort();
        archive("mg-h");
        // an update making a new version of g (clone) archives it in the same commit that touches g
        String archiveUpdate = ConfigurationManager.getProperty("publications.metadata.update.archive");
        // The previous value is put back in finally, so a failed update does not leave "clone" in
        // place for later tests.
        setConfig("publications.metadata.update.archive", "clone");
        try {
            // The extra element adds a second group to g's entry.
            update("mg-g", entry("mg-g", AR, "<pubs:group>mg-other</pubs:group>"));
        } finally {
            setConfig("publications.metadata.update.archive", archiveUpdate);
        }
        s = openSession();
        try {
            PublicationsRecord h = record(s, "mg-h");
            // Once archived, the clone is both the main item and the submission of h.
            assertEquals(clone, h.getItemId());
            assertEquals(clone, h.getSubmissionId());
            Item oldH = Item.find(s.getContext(), old);
            assertEquals(handles(Item.find(s.getContext(), clone)), values(oldH, "dc.relation.isreplacedby"));
            assertTrue(values(oldH, "dc.description.provenance").contains("a new version of this item was made available"));

            PublicationsRecord g = record(s, "mg-g");
            assertEquals(g.getItemId(), g.getSubmissionId());
            Item newG = Item.find(s.getContext(), g.getItemId());
            assertTrue(newG.isArchived() && g.getItemId() != oldG);
            // endsWith is used because oldG's dc.relation.isreplacedby already holds h's handle
            // pair from the merge, ahead of the new version's pair.
            assertTrue(values(Item.find(s.getContext(), oldG), "dc.relation.isreplacedby").endsWith(handles(newG)));
        } finally {
            s.abort();
        }
    }

    @Test
    public void mergeRules() throws Exception {
        // files by checksum, clashing sequence ids renumbered, the target's licence kept
        depositCreated(entry("mg-p", AR, ""), "content", "p.txt", "same content");
        // p.txt and q.txt share the content "same content", so after the merge only p2.txt comes
        // across from p and q keeps its own licence.
        depositCreated(entry("mg-p", AR, ""), "content", "p2.txt", "other content of p");
        depositCreated(entry("mg-p", AR, ""), "licence", "licence-p.txt", "licence of p");
        depositCreated(entry("mg-q", AR, ""), "content", "q.txt", "same content");
        depositCreated(entry("mg-q", AR, ""), "licence", "licence-q.txt", "licence of q");
        update("mg-q", entry("mg-q", AR, merge(2, "mg-p")));

        // a source with an archived copy and a working copy in workflow loses only the working copy
        depositCreated(entry("mg-s", WF, ""), "content", "s.txt", "file of s");
        // After this, s has an archived item; the next deposit puts a working copy of it into
        // workflow.
        archive("mg-s");
        depositCreated(entry("mg-s", WF, ""), "content", "s2.txt", "second file of s");
        depositCreated(entry("mg-t", WF, ""), "content", "t.txt", "file of t");
        DSpaceSession s = openSession();
        // archived and working are read before the merge, which removes the working copy.
        int archived = record(s, "mg-s").getItemId();
        int working = record(s, "mg-s").getSubmissionId();
        s.abort();
        update("mg-t", entry("mg-t", WF, merge(2, "mg-s")));
        // s, merged away, is then deleted in the publications system
        update("mg-s", deleted(entry("mg-s", WF, merge(1, "mg-t"))));

        s = openSession();
        try {
            Item q = item(s, "mg-q");
            assertEquals("p2.txt, q.txt", names(q, "ORIGINAL"));
            assertEquals("licence-q.txt", names(q, "LICENSE"));
            // A sequence id seen twice across all of q's bundles fails here, naming the repeated
            // id.
            Set<Integer> seqs = new HashSet<Integer>();
            for (Bundle b : q.getBundles()) {
                for (Bitstream bs : b.getBitstreams()) {
                    assertTrue("sequence id " + bs.getSequenceID() + " twice", seqs.add(bs.getSequenceID()));
                }
            }

            // t receives s.txt from s's archived item and s2.txt from its working copy. That
            // working copy is gone, and s's record points both ids back at the archived item,
            // which now carries pubs.deleted. One merge row is recorded for mg-s.
            assertEquals("s.txt, s2.txt, t.txt", names(item(s, "mg-t"), "ORIGINAL"));
            assertNull(Item.find(s.getContext(), working));
            PublicationsRecord sr = record(s, "mg-s");
            assertEquals(archived, sr.getItemId());
            assertEquals(archived, sr.getSubmissionId());
            assertTrue(values(Item.find(s.getContext(), archived), "pubs.deleted").length() > 0);
            assertEquals(1, mergeRows(s, "mg-s"));
        } finally {
            s.abort();
        }
    }
}
