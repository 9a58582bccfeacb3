/*
 * Checks the Atom feed files that ListHoldings.main writes into the directory given with -c: a
 * full listing, listholdings.atom.xml, plus numbered pages, listholdings.N.atom.xml. Each test
 * saves PublicationsRecords with lh- pids that link to items built in the states it needs, runs
 * main, then parses the files with JDOM and reads entries by their title, which is the pid. The
 * first test covers status, dates, counts and file elements for a holding in each state. The
 * second fills quaveno_pids past a thousand rows to check paging and next links. The lh- rows are
 * deleted after each test; the items themselves stay.
 */
package uk.co.quaveno.repository.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dspace.content.Collection;
import org.dspace.content.InstallItem;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.Context;
import org.dspace.eperson.Group;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.workflow.WorkflowItem;
import org.dspace.workflow.WorkflowManager;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Test;

import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;

/**
 * ListHoldings run as DSpace's launcher runs it: through its main, writing the cache files.
 */
public class ListHoldingsTest extends DSpaceTestBase {

    /**
     * Only records with the lh- prefix are removed, in a context committed here.
     */
    @After
    public void removeRecords() throws Exception {
        Context context = new Context();
        DatabaseManager.updateQuery(context, "DELETE FROM quaveno_pids WHERE pid LIKE ?", "lh-%");
        context.complete();
    }

    /** a workspace item of the collection, with a file and a licence when archived */
    private static Item item(DSpaceSession session, Collection coll, String pid, boolean archive) throws Exception {
        // Uses the caller's session context, so nothing is committed until the caller completes
        // the session.
        Context context = session.getContext();
        WorkspaceItem wsi = WorkspaceItem.create(context, Collection.find(context, coll.getID()), false);
        Item item = wsi.getItem();
        if (archive) {
            // One ORIGINAL and one LICENSE bitstream; the archived holding reports file-count 1
            // and licence-count 1 and lists both as file elements.
            item.createSingleBitstream(new ByteArrayInputStream("text".getBytes()), "ORIGINAL").setName("paper.txt");
            item.createSingleBitstream(new ByteArrayInputStream("licence".getBytes()), "LICENSE").setName("licence.txt");
            // installItem returns the archived item, which replaces the workspace one.
            item = InstallItem.installItem(context, wsi);
        }
        item.update();
        record(session, pid, item);
        return item;
    }

    private static void record(DSpaceSession session, String pid, Item item) throws Exception {
        PublicationsRecord pr = new PublicationsRecord();
        pr.setPid(pid);
        pr.setItemId(item.getID());
        pr.setSubmissionId(item.getID());
        // Fixed dates so the feed values can be asserted exactly.
        pr.setFirstImported(new Date(0));
        pr.setLastModified(new Date(1000));
        new PublicationsRecordDAOdsdb().save(session, pr);
    }

    /** the entries of a feed file by title (the pid) */
    @SuppressWarnings("unchecked")
    private static Map<String, Element> entries(Element feed) {
        Map<String, Element> entries = new HashMap<String, Element>();
        // Keyed by title; a repeated title would keep only the last entry.
        for (Element entry : (List<Element>) feed.getChildren("entry", Atom.ATOM)) {
            entries.put(entry.getChildText("title", Atom.ATOM), entry);
        }
        return entries;
    }

    private static Element feed(File file) throws Exception {
        return new SAXBuilder().build(file).getRootElement();
    }

    /**
     * The href of the link whose rel is next, or null when there is none, as on the last page.
     */
    private static String next(Element feed) {
        for (Object link : feed.getChildren("link", Atom.ATOM)) {
            if ("next".equals(((Element) link).getAttributeValue("rel"))) {
                return ((Element) link).getAttributeValue("href");
            }
        }
        return null;
    }

    @Test
    public void holdingsInEveryStateAreWritten() throws Exception {
        // The current time cut to whole seconds, since feed dates carry no milliseconds; a
        // published date in the same second then isn't before start.
        Date start = new Date(System.currentTimeMillis() / 1000 * 1000);
        DSpaceSession session = openSession();
        Context context = session.getContext();
        // A second collection in the same community, with a step-1 workflow group holding the
        // session's user, so items started there enter workflow and can be rejected by that user.
        Collection reviewed = ((org.dspace.content.Community) Collection.find(context, collection.getID()).getParentObject()).createCollection();
        Group reviewers = reviewed.createWorkflowGroup(1);
        reviewers.addMember(context.getCurrentUser());
        reviewers.update();
        reviewed.update();

        item(session, collection, "lh-archived", true);
        // Withdrawn after archiving, which gives the WITHDRAWN state.
        item(session, collection, "lh-withdrawn", true).withdraw();
        item(session, collection, "lh-workspace", false);
        Item wf = item(session, reviewed, "lh-workflow", false);
        WorkflowManager.start(context, WorkspaceItem.findByItem(context, wf));
        Item rej = item(session, reviewed, "lh-rejected", false);
        // lh-rejected is started into workflow and rejected by the same user, returning it to the
        // workspace with the reason.
        WorkflowItem wfi = WorkflowManager.start(context, WorkspaceItem.findByItem(context, rej));
        WorkflowManager.reject(context, wfi, context.getCurrentUser(), "Wrong version");
        // One commit for all items and records, before main reads them.
        session.complete();

        File dir = Files.createTempDirectory("holdings").toFile();
        ListHoldings.main(new String[] {"-c", dir.getPath()});

        Element feed = feed(new File(dir, "listholdings.atom.xml"));
        assertEquals(base() + "/repository", feed.getChildText("id", Atom.ATOM));
        assertEquals("example", feed.getChildText("org-id", Atom.PUBS));
        Map<String, Element> entries = entries(feed);
        // With only these few records, page 1 holds the same pids as the full listing.
        assertEquals(entries.keySet(), entries(feed(new File(dir, "listholdings.1.atom.xml"))).keySet());

        Element archived = entries.get("lh-archived");
        assertEquals(base() + "/publication/lh-archived", archived.getChildText("id", Atom.ATOM));
        // updated comes from last_modified (1000 ms, so 00:00:01) and created from first_imported
        // (0, the epoch).
        assertEquals("1970-01-01T00:00:01Z", archived.getChildText("updated", Atom.ATOM));
        Element holding = archived.getChild("holding", Atom.PUBS);
        assertEquals("IN_ARCHIVE", holding.getAttributeValue("status"));
        assertEquals("1970-01-01T00:00:00Z", holding.getAttributeValue("created"));
        // The public URL is a handle URL.
        assertTrue(holding.getAttributeValue("public-url").startsWith("http://hdl.handle.net/123456789/"));
        // published is the install time, so it is not before start.
        assertFalse(Atom.parseDate(holding.getAttributeValue("published")).before(start));
        assertEquals("1", holding.getAttributeValue("file-count"));
        assertEquals("1", holding.getAttributeValue("licence-count"));
        assertEquals(2, archived.getChildren("file", Atom.PUBS).size());
        Element file = archived.getChild("file", Atom.PUBS);
        assertEquals("paper.txt", file.getAttributeValue("filename"));
        assertEquals("1", file.getAttributeValue("type"));

        assertEquals("WITHDRAWN", entries.get("lh-withdrawn").getChild("holding", Atom.PUBS).getAttributeValue("status"));
        assertEquals("IN_WORKFLOW", entries.get("lh-workflow").getChild("holding", Atom.PUBS).getAttributeValue("status"));
        holding = entries.get("lh-workspace").getChild("holding", Atom.PUBS);
        assertEquals("IN_WORKSPACE", holding.getAttributeValue("status"));
        // A workspace item that was never rejected has neither a public URL nor a rejection
        // reason.
        assertNull(holding.getAttributeValue("public-url"));
        assertNull(holding.getAttributeValue("rejected-reason"));

        // a reviewer's rejection back to the workspace, read from the item's provenance
        holding = entries.get("lh-rejected").getChild("holding", Atom.PUBS);
        // The status alone can't tell it from lh-workspace; the rejected- attributes do.
        assertEquals("IN_WORKSPACE", holding.getAttributeValue("status"));
        assertEquals("Wrong version", holding.getAttributeValue("rejected-reason"));
        Date when = Atom.parseDate(holding.getAttributeValue("rejected-when"));
        // rejected-when falls within the test run.
        assertFalse(when.before(start) || when.after(new Date()));
    }

    @Test
    public void pagesHoldAThousandHoldingsAndLinkTheNext() throws Exception {
        DSpaceSession session = openSession();
        // One workspace item backs every row: lh-page-0 plus the thousand generated pids makes at
        // least 1001 records.
        Item item = item(session, collection, "lh-page-0", false);
        // generate_series is PostgreSQL; it adds lh-page-1 to lh-page-1000, all naming the same
        // item.
        DatabaseManager.updateQuery(session.getContext(), "INSERT INTO quaveno_pids (pid, first_imported, last_modified, item_id, submission_id)"
                + " SELECT 'lh-page-' || n, now(), now(), ?, ? FROM generate_series(1, 1000) n", item.getID(), item.getID());
        // Counts every row, including any left by other tests, so the expected sizes follow
        // whatever is present.
        long total = DatabaseManager.querySingle(session.getContext(), "SELECT count(*) AS n FROM quaveno_pids").getLongColumn("n");
        session.complete();

        File dir = Files.createTempDirectory("holdings").toFile();
        ListHoldings.main(new String[] {"-c", dir.getPath()});

        // The full listing holds every record; page 1 holds exactly 1000 and links to page 2 as
        // the base URL plus /repository?page=2.
        assertEquals(total, entries(feed(new File(dir, "listholdings.atom.xml"))).size());
        Element page1 = feed(new File(dir, "listholdings.1.atom.xml"));
        assertEquals(1000, entries(page1).size());
        assertEquals(base() + "/repository?page=2", next(page1));
        Element page2 = feed(new File(dir, "listholdings.2.atom.xml"));
        // Page 2 holds the remaining total - 1000 and, as the last page, has no next link; no
        // third file is written.
        assertEquals(total - 1000, entries(page2).size());
        assertNull(next(page2));
        assertFalse(new File(dir, "listholdings.3.atom.xml").exists());
    }

    private static String base() {
        return org.dspace.core.ConfigurationManager.getProperty("publications.url.base");
    }
}
