package uk.co.quaveno.publications.repo.dspace15x.merge;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dspace.content.Item;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;

import uk.co.quaveno.publications.model.Merge;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * This class retrieves merge information related to an item from the DSpace database
 *
 */
public class MergeDAOdsdb {
    /**
     * Lookup by the pair of Elements ids; wasMerge only checks whether any row comes back, so
     * duplicate rows for one pair are tolerated.
     */
    private static final String sourceTarget = "SELECT * FROM quaveno_merge WHERE source = ? AND target = ?";
    /**
     * Stores both the Elements ids and the DSpace item ids, so a later lookup can find the items
     * without going through the records.
     */
    private static final String insert = "INSERT INTO quaveno_merge (source, source_item, target, target_item, merge_date) VALUES (?, ?, ?, ?, ?)";

    /**
     * Every row whose target is the given Elements id, one per record merged into it.
     */
    private static final String mergeInto = "SELECT * FROM quaveno_merge WHERE target = ?";

    /**
     * This get a list of records that have been merged into the specified item.  Each MergeEvent in this list
     * corresponds to one record merged into this one.  The MergeEvent will contain a Merge object that indicates
     * its source id, a PublicationsRecord corresponding to the source record details, and an Item object
     * corresponding to the source item (if it hasn't been deleted)
     *
     * @param session the DSpace Session to run with
     * @param record the working Elements record
     * @return the list of merge events that represent the merges from the source items
     * @throws DSpaceElementsException if there is an SQL exception
     */
    public List<MergeEvent> getMergedInto(DSpaceSession session, PublicationsRecord record) throws DSpaceElementsException {
        try {
            List<MergeEvent> events = new ArrayList<MergeEvent>();
            // Matched against the target column, so this returns merges into the record, not
            // merges out of it.
            Object[] params = {record.getPid()};
            TableRowIterator tri = DatabaseManager.query(session.getContext(), mergeInto, params);
            try {
                while(tri.hasNext()) {
                    TableRow row = tri.next();
                    MergeEvent me = new MergeEvent();
                    Merge merge = new Merge();
                    // Direction 2 means the partner is the source; MergeEvent.getSourceItem relies on
                    // this to return the partner's item.
                    merge.setDirection(2);  // merged into here

                    int sourceID = row.getIntColumn("source_item");
                    int targetID = row.getIntColumn("target_item");
                    String sourcePID = row.getStringColumn("source");

                    Date mergeDate = row.getDateColumn("merge_date");
                    merge.setMergeDate(mergeDate);

                    // The working item is filled in at most once: the first row sets it, and a later
                    // row naming another item (a merge into an earlier version) is skipped.
                    Item wi = record.getWorkingItem();
                    if (wi == null) {
                        // i.e. if called for a new object
                        wi = Item.find(session.getContext(), targetID);
                        record.setWorkingItem(wi);
                    } else {
                        // make sure they are the same
                        if (wi.getID() != targetID) {
                            continue;
                        }
                    }

                    // The source item may have been deleted, so the partner record can be left with no
                    // working item.
                    Item source = Item.find(session.getContext(), sourceID);
                    PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                    // The source is looked up by its Elements id rather than its item id.
                    PublicationsRecord partnerRecord = dao.getPublicationsRecord(session, sourcePID);
                    partnerRecord.setWorkingItem(source);
                    merge.setPartnerId(sourcePID);
                    merge.setPublicationId(record.getPid());
                    me.setRecord(record);
                    me.setPartnerRecord(partnerRecord);
                    me.setMerge(merge);
                    events.add(me);
                }
            } finally {
                tri.close();
            }

            return events;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }


    /**
     * Query the merge table in the database to see if a merge has previously
     * been executed from the source to the target (by their Elements ids).
     * @param dSpaceSession the session in which to run the query
     * @param source the source (by id) to check
     * @param target the target (by id)  to check
     * @return true if a merge has previously been executed in this direction
     * @throws DSpaceElementsException if there is an SQL exception
     */
    public boolean wasMerge(DSpaceSession dSpaceSession, PublicationsRecord source, PublicationsRecord target) throws DSpaceElementsException {
        try {
            Object[] params = {source.getPid(), target.getPid()};
            TableRowIterator tri = DatabaseManager.query(dSpaceSession.getContext(), sourceTarget, params);
            // A single row is enough; the rest of the result is not read.
            if (tri.hasNext()) {
                tri.close();
                return true;
            }
            else {
                // no existing
                tri.close();
                return false;
            }
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }


    /**
     * Save a merge event to the database.
     *
     * @param dSpaceSession the session in which to run the query
     * @param source the source (by id) to insert
     * @param target the target (by id)  to insert
     * @throws DSpaceElementsException if there is an SQL exception
     */
    public void save(DSpaceSession dSpaceSession, PublicationsRecord source, PublicationsRecord target) throws DSpaceElementsException {
        try {
            // Order must match the column list in the insert statement. Both records need a
            // working item, or reading its id fails before anything is written.
            Object[] params = {
                    source.getPid(),
                    source.getWorkingItem().getID(),
                    target.getPid(),
                    target.getWorkingItem().getID(),
                    new Timestamp((new Date()).getTime())};
            // No check for an existing row; call wasMerge first to avoid saving the same merge
            // twice.
            DatabaseManager.updateQuery(dSpaceSession.getContext(), insert, params);
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }
}
