/*
 * Drives InitialMatcher.main in export (-e) and import (-i) modes against items archived in the
 * shared test collection. Export writes a repository-items XML file with one item element per
 * repository item: its id comes first, and the other children are named by a properties map from
 * element name to metadata field. Import reads match elements that pair an elements-id with a
 * repo-id, prints a line for each and saves a PublicationsRecord. For an item removed from its
 * collection it prints a warning and saves nothing, then carries on with the remaining matches.
 */
package uk.co.quaveno.repository.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dspace.content.Collection;
import org.dspace.content.InstallItem;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.Context;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;

/**
 * InitialMatcher run as dsrun runs its main.
 */
public class InitialMatcherTest extends DSpaceTestBase {

    /** @return the id of a new archived item with the given title and authors, removed again if asked */
    private static int archivedItem(boolean remove, String title, String... authors) throws Exception {
        // A context of its own with authorisation off, committed at the end so main sees the item.
        Context c = new Context();
        c.turnOffAuthorisationSystem();
        // Looked up again by id so the collection belongs to this context.
        Collection coll = Collection.find(c, collection.getID());
        WorkspaceItem wi = WorkspaceItem.create(c, coll, false);
        Item item = wi.getItem();
        item.addMetadata("dc", "title", null, null, title);
        // All authors go in one addMetadata call, in the order given, which the export test
        // checks.
        item.addMetadata("dc", "contributor", "author", null, authors);
        item.update();
        InstallItem.installItem(c, wi);
        // Removing it from the collection makes this the gone item for the import test.
        if (remove) {
            coll.removeItem(item);
        }
        c.complete();
        // The id is still readable from the item after the context completes.
        return item.getID();
    }

    /** @return what main printed */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            InitialMatcher.main(args);
        } finally {
            System.setOut(out);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void exportWritesOneItemPerRepositoryItemWithMappedFields() throws Exception {
        // The accented title checks that the written file keeps non-ASCII text.
        int id = archivedItem(false, "Matcher \u00e9t\u00e9", "Lovelace, Ada", "Byron, George");
        File map = File.createTempFile("map", ".properties");
        File out = File.createTempFile("items", ".xml");
        // Each map line is element=metadata field: title from dc.title, author from
        // dc.contributor.author.
        Files.write(map.toPath(), "title=dc.title\nauthor=dc.contributor.author\n".getBytes(StandardCharsets.UTF_8));

        run("-e", "-f", out.getPath(), "-m", map.getPath());

        Element root = new SAXBuilder().build(out).getRootElement();
        assertEquals("repository-items", root.getName());
        Element mine = null;
        // Items from other tests may be listed too, so this test's item is found by its id text.
        for (Object o : root.getChildren("item")) {
            Element e = (Element) o;
            if (e.getChildText("id").equals(Integer.toString(id))) {
                mine = e;
            }
        }
        // The id element comes before the mapped fields.
        assertEquals("id", ((Element) mine.getChildren().get(0)).getName());
        assertEquals("Matcher \u00e9t\u00e9", mine.getChildText("title"));
        List<String> authors = new ArrayList<String>();
        for (Object o : mine.getChildren("author")) {
            authors.add(((Element) o).getText());
        }
        // Each author value becomes its own author element, in the order added.
        assertEquals("[Lovelace, Ada, Byron, George]", authors.toString());
    }

    @Test
    public void importSavesMatchesAndWarnsForAGoneItem() throws Exception {
        int kept = archivedItem(false, "Matched");
        int gone = archivedItem(true, "Removed");
        File matches = File.createTempFile("matches", ".xml");
        // im-1 and im-2 both point at the kept item, so one item can match several publications;
        // im-gone sits between them to show a failed match doesn't stop the rest.
        Files.write(matches.toPath(), ("<matches><match elements-id=\"im-1\" repo-id=\"" + kept + "\"/>"
                + "<match elements-id=\"im-gone\" repo-id=\"" + gone + "\"/>"
                + "<match elements-id=\"im-2\" repo-id=\"" + kept + "\"/></matches>").getBytes(StandardCharsets.UTF_8));

        String printed = run("-i", "-f", matches.getPath());

        assertTrue(printed, printed.contains("Matching repository item " + kept + " to publication im-1"));
        assertTrue(printed, printed.contains("WARNING: Unable to record match for publication im-gone, suspect repository item " + gone + " no longer exists"));
        assertTrue(printed, printed.contains("Matching repository item " + kept + " to publication im-2"));
        DSpaceSession session = openSession();
        try {
            PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
            PublicationsRecord record = dao.getPublicationsRecord(session, "im-1");
            // Import sets both item and submission ids to the repo-id.
            assertEquals(kept, record.getItemId());
            assertEquals(kept, record.getSubmissionId());
            // No record is saved for the gone item.
            assertNull(dao.getPublicationsRecord(session, "im-gone"));
            assertEquals(kept, dao.getPublicationsRecord(session, "im-2").getItemId());
        } finally {
            session.abort();
        }
    }
}
