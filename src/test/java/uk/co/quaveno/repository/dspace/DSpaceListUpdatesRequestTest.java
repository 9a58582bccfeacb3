/*
 * Exercises the list-updates command and its filters against the real DSpace test database. Each
 * test writes Atom entry files into a temp folder handed to PublicationsApiStub, records held pids
 * in quaveno_pids and runs DSpaceListUpdatesRequest.main with System.out captured. It then checks
 * the printed log, the rows queued in quaveno_updates and the last-run date kept by StateDAOdsdb.
 * Class setup points the list-updates URL at the stub and asks for one publication per page, so
 * three entries come back as three pages; class teardown puts both settings back. Before and after
 * every test, the folder, the update queue, the run state and the lu- pids are cleared.
 */
package uk.co.quaveno.repository.dspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dspace.core.ConfigurationManager;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PublicationsApiStub;
import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.StateDAOdsdb;
import uk.co.quaveno.repository.dspace.filters.DefaultUpdatesFilter;
import uk.co.quaveno.repository.dspace.filters.NullUpdatesFilter;
import uk.co.quaveno.repository.dspace.filters.RedoUpdatesFilter;

/**
 * DSpaceListUpdatesRequest against the publications API stand-in.
 */
public class DSpaceListUpdatesRequestTest extends DSpaceTestBase {

    /**
     * Entry files written here by entry() are what the list-updates runs receive; clean() empties
     * it around each test.
     */
    static File folder;
    static PublicationsApiStub stub;
    /**
     * Read before the overrides so stopStub can restore them; if a key was unset, setConfig with
     * null removes it again.
     */
    private static String configuredUrl;
    private static String perPage;

    @BeforeClass
    public static void startStub() throws Exception {
        folder = Files.createTempDirectory("pubs").toFile();
        stub = PublicationsApiStub.start(0, folder);
        configuredUrl = ConfigurationManager.getProperty("publications.url.list-updates");
        perPage = ConfigurationManager.getProperty("pubs.list-update.per-page");
        setConfig("publications.url.list-updates", stub.getListUpdatesUrl());
        // With one publication per page, the first test can count one "Received update
        // notifications" line per entry.
        setConfig("pubs.list-update.per-page", "1");
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.stop();
        setConfig("publications.url.list-updates", configuredUrl);
        setConfig("pubs.list-update.per-page", perPage);
    }

    /**
     * Runs both before and after each test, so leftovers from a failed test can't reach the next
     * one; only lu- pids are deleted from quaveno_pids, so rows other tests rely on stay.
     */
    @Before
    @After
    public void clean() throws Exception {
        for (File f : folder.listFiles()) {
            f.delete();
        }
        sql("DELETE FROM quaveno_updates");
        sql("DELETE FROM quaveno_state");
        sql("DELETE FROM quaveno_pids WHERE pid LIKE ?", "lu-%");
    }

    /** Runs an SQL update in a session of its own. */
    static void sql(String sql, Object... params) throws Exception {
        // Each call commits its own session, so the rows are visible to sessions opened later by
        // main.
        DSpaceSession s = openSession();
        DatabaseManager.updateQuery(s.getContext(), sql, params);
        s.complete();
    }

    /** Writes a publication entry for the stand-in; body goes inside pubs:publication. */
    static void entry(String pid, String updated, String attrs, String body) throws Exception {
        // Values are concatenated without escaping, so pid, updated, attrs and body must already
        // be valid XML text, and attrs needs its own leading space.
        String xml = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:pubs=\"http://quaveno.co.uk/publications/atom\">"
                + "<id>urn:pid:" + pid + "</id><title>" + pid + "</title><updated>" + updated + "</updated>"
                + "<pubs:publication pid=\"" + pid + "\"" + attrs + ">" + body + "</pubs:publication></entry>";
        // The file is named pid.xml, so writing the same pid again replaces its earlier entry.
        Files.write(new File(folder, pid + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Records the pid as held in the item, last modified at the date. */
    static void held(String pid, String lastModified, int itemId) throws Exception {
        // item_id and submission_id both get itemId; last_modified is the held date the filters
        // compare an entry's updated against.
        sql("INSERT INTO quaveno_pids (pid, last_modified, item_id, submission_id) VALUES (?, ?, ?, ?)",
                pid, new Timestamp(Atom.parseDate(lastModified).getTime()), itemId, itemId);
    }

    /** Runs main with System.out captured. */
    static String run(boolean list, String... args) throws Exception {
        // The old stream is restored in finally, so a main that throws doesn't leave later output
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            // true runs DSpaceListUpdatesRequest; false runs DSpaceGetRecordRequest with the same
            // args.
            if (list) {
                DSpaceListUpdatesRequest.main(args);
            } else {
                DSpaceGetRecordRequest.main(args);
            }
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }

    /** The queued pids and their URLs. */
    static String queued() throws Exception {
        DSpaceSession s = openSession();
        StringBuilder sb = new StringBuilder();
        // Ordered by pid so the text can be compared with q(), which lists pids in the order they
        // are given.
        TableRowIterator tri = DatabaseManager.query(s.getContext(), "SELECT pid, url FROM quaveno_updates ORDER BY pid");
        while (tri.hasNext()) {
            TableRow row = tri.next();
            sb.append(row.getStringColumn("pid")).append(' ').append(row.getStringColumn("url")).append('\n');
        }
        // Only read, so the session is aborted rather than completed.
        s.abort();
        return sb.toString();
    }

    /**
     * Builds the expected queued() text: q("lu-a") gives "lu-a <list-updates URL>/lu-a" and a
     * newline.
     */
    private static String q(String... pids) {
        StringBuilder sb = new StringBuilder();
        for (String pid : pids) {
            sb.append(pid).append(' ').append(stub.getListUpdatesUrl()).append('/').append(pid).append('\n');
        }
        return sb.toString();
    }

    private static Date lastRun() throws Exception {
        DSpaceSession s = openSession();
        // The stored last-run date, which the next run without -f starts from.
        Date d = new StateDAOdsdb().getLastUpdate(s);
        s.abort();
        return d;
    }

    @Test
    public void mainQueuesHeldNewerPublicationsPageByPageAndStoresTheRun() throws Exception {
        // lu-a is held older than its March entry and lu-b newer; lu-c is not held, so only lu-a
        // should be queued.
        held("lu-a", "2026-01-01T00:00:00Z", 1);
        held("lu-b", "2026-06-01T00:00:00Z", 1);
        entry("lu-a", "2026-03-01T00:00:00Z", "", "");
        entry("lu-b", "2026-03-01T00:00:00Z", "", "");
        entry("lu-c", "2026-03-01T00:00:00Z", "", "");

        Date before = new Date();
        String out = run(true);
        // With no stored run yet, the window starts at the epoch.
        assertTrue(out, out.contains("From: 1970-01-01"));
        // three pages of one
        assertEquals(out, 3, out.split("Received update notifications on 1 publications").length - 1);
        assertTrue(out, out.contains("Processing Complete"));
        assertEquals(q("lu-a"), queued());
        Date stored = lastRun();
        // The stored date lies between the start of the run and the moment it is checked.
        assertTrue(stored + " " + before, !stored.before(before) && !stored.after(new Date()));

        // the next run asks from the stored date; a changed entry is queued once per pid
        entry("lu-a", Atom.formatDate(new Date(System.currentTimeMillis() + 60000)), "", "");
        // Only lu-a was updated after the stored date (a minute ahead of now), so one page
        // arrives, and the queue still holds a single lu-a row.
        out = run(true);
        assertTrue(out, out.contains("Received update notifications on 1 publications"));
        assertEquals(q("lu-a"), queued());
    }

    @Test
    public void filtersKeepWhatTheirRulesSay() throws Exception {
        // Held dates of January, March and June against entries all updated in March, plus
        // lu-none, which isn't held.
        held("lu-old", "2026-01-01T00:00:00Z", 1);
        held("lu-same", "2026-03-01T00:00:00Z", 1);
        held("lu-new", "2026-06-01T00:00:00Z", 1);
        DSpaceSession s = openSession();
        try {
            List<Publication> in = new ArrayList<Publication>();
            for (String pid : new String[] {"lu-old", "lu-same", "lu-new", "lu-none"}) {
                entry(pid, "2026-03-01T00:00:00Z", "", "");
                in.add(Publication.parse(new String(Files.readAllBytes(new File(folder, pid + ".xml").toPath()), "UTF-8")));
            }
            // Default keeps only lu-old, whose entry is newer than its held date; Redo keeps the
            // three held pids whatever the dates; Null returns every publication, lu-none
            // included.
            assertEquals(in.subList(0, 1), new DefaultUpdatesFilter().filter(s, in));
            assertEquals(in.subList(0, 3), new RedoUpdatesFilter().filter(s, in));
            assertEquals(in, new NullUpdatesFilter().filter(s, in));
        } finally {
            s.abort();
        }
    }

    @Test
    public void untilStopsTheRunAndFromUntilUrlDecideWhatIsStored() throws Exception {
        // All three are held long before their entries, so each is queued if the run reaches it.
        held("lu-1", "2020-01-01T00:00:00Z", 1);
        held("lu-2", "2020-01-01T00:00:00Z", 1);
        held("lu-3", "2020-01-01T00:00:00Z", 1);
        entry("lu-1", "2026-02-01T00:00:00Z", "", "");
        entry("lu-2", "2026-04-01T00:00:00Z", "", "");
        entry("lu-3", "2026-05-01T00:00:00Z", "", "");

        // -t stops at the first publication after it; the window ends there, so that is stored
        String out = run(true, "-t", "2026-03-01T00:00:00Z");
        assertTrue(out, out.contains("To: "));
        assertEquals(q("lu-1"), queued());
        assertEquals(Atom.parseDate("2026-03-01T00:00:00Z"), lastRun());

        // an until before the stored from leaves the stored date alone
        out = run(true, "-f", "2026-01-01T00:00:00Z", "-t", "2026-01-15T00:00:00Z");
        assertEquals(Atom.parseDate("2026-03-01T00:00:00Z"), lastRun());
        // -f moves the start of the window; the start of the run is stored
        out = run(true, "-f", "2026-04-15T00:00:00Z");
        // Only lu-3 (May) is after 15 April; lu-1 stays queued from the first run, since the table
        // is cleared only between tests.
        assertTrue(out, out.contains("Received update notifications on 1 publications"));
        assertEquals(q("lu-1", "lu-3"), queued());
        Date stored = lastRun();
        // The stored value is when this run began, later than the March date stored before.
        assertTrue(stored.after(Atom.parseDate("2026-03-01T00:00:00Z")));

        // another URL is not stored; an unreachable one says so and keeps the date
        out = run(true, "-u", stub.getListUpdatesUrl() + "/", "-f", "1970-01-01T00:00:00Z");
        assertEquals(q("lu-1", "lu-2", "lu-3"), queued());
        assertEquals(stored, lastRun());
        // The fetch fails; main prints the message instead of throwing and the stored date is
        // unchanged.
        out = run(true, "-u", "http://127.0.0.1:1/publications");
        assertTrue(out, out.contains("Unable to retrieveByURL notifications on updates"));
        assertEquals(stored, lastRun());
    }
}
