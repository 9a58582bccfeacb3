/*
 * Checks PublicationsRecordDAOdsdb against the DSpace database. Two records are saved for two new
 * workspace items, then read back by pid, by item id and by submission id, and an unknown pid
 * reads as null. A count on quaveno_pids in the same session confirms that exactly the two rows
 * were written. The session is aborted rather than completed at the end.
 */
package uk.co.quaveno.publications.repo.dspace15x.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.dspace.content.Collection;
import org.dspace.content.WorkspaceItem;
import org.dspace.storage.rdbms.DatabaseManager;
import org.junit.Test;

import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.DSpaceTestBase;

public class PublicationsRecordDAOdsdbTest extends DSpaceTestBase {

    /**
     * Both dates are set to now, while id and state keep their defaults; the records rely only on
     * pid, item id and submission id.
     */
    private static PublicationsRecord record(String pid, int itemId, int submissionId) {
        PublicationsRecord pr = new PublicationsRecord();
        pr.setPid(pid);
        pr.setItemId(itemId);
        pr.setSubmissionId(submissionId);
        pr.setFirstImported(new Date());
        pr.setLastModified(new Date());
        return pr;
    }

    @Test
    public void recordIsReadBackByPidItemAndSubmission() throws Exception {
        DSpaceSession session = openSession();
        try {
            Collection col = Collection.find(session.getContext(), collection.getID());
            // dao-1 gets item as its main item and copy as its submission. copy is also dao-2's
            // main item, with -1 stored as its submission.
            int item = WorkspaceItem.create(session.getContext(), col, false).getItem().getID();
            int copy = WorkspaceItem.create(session.getContext(), col, false).getItem().getID();
            PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
            dao.save(session, record("dao-1", item, copy));
            dao.save(session, record("dao-2", copy, -1));

            // The same record, dao-1, must be reachable three ways: by its pid, by its main item
            // and by its submission item.
            assertEquals(item, dao.getPublicationsRecord(session, "dao-1").getItemId());
            assertEquals("dao-1", dao.getByItemId(session, item).getPid());
            assertEquals("dao-1", dao.getBySubmissionId(session, copy).getPid());
            // a stored submission id of -1 reads back as the item id
            assertEquals(copy, dao.getPublicationsRecord(session, "dao-2").getSubmissionId());
            assertNull(dao.getPublicationsRecord(session, "dao-unknown"));
            // the table is the add-on's own, made by Flyway from the home's etc/postgres
            assertEquals(2, DatabaseManager.querySingle(session.getContext(),
                    "SELECT count(*) AS n FROM quaveno_pids WHERE pid LIKE ?", "dao-%").getLongColumn("n"));
        } finally {
            // The abort sits in finally, so the session is ended even when an assertion fails.
            session.abort();
        }
    }
}
