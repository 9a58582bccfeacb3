package uk.co.quaveno.publications.repo.dspace15x;

import java.sql.SQLException;

import org.dspace.authorize.AuthorizeManager;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Item;

import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.process.MergeManager;
import uk.co.quaveno.publications.repo.dspace15x.process.MetadataManager;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * The Class PublicationsHooks.
 */
public class PublicationsHooks {

	/**
	 * Checks if the item is finalized (archived) and requires post processing in the
	 * publications module. Returns true if finalized and requiring post processing.
	 *
	 * @param session the session
	 * @param item the item
	 * @return true, if is finalized
	 * @throws SQLException the SQL exception
	 */
	public static boolean isFinalizedAndNeedsPostProcess(DSpaceSession session, Item item) throws SQLException {
		// Items that are not yet archived are still in workflow, so they never need post
		// processing and the database is not queried for them.
		boolean isFinalized = item.isArchived();
		if (!isFinalized) {
			return false;
		}
		try {
			PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
			// The lookup is by submission id, because the record for a new version points at the
			// workflow item's id until the item is finalized.
			PublicationsRecord record = dao.getBySubmissionId(session, item.getID());
			if (record == null) {
				return false;
			} else {
				return true;
			}
		} catch (DSpaceElementsException e) {
			// DSpaceElementsException is wrapped so that callers only need to handle the
			// SQLException in the method signature.
			throw new SQLException(e);
		}
	}

	/**
	 * Runs any post processing required on the item. The appropriate
	 * PublicationsRecord is looked up using the item, the item id and version
	 * provenance are updated if the item is a new version, the merge is
	 * post processed and the policies on the DELETED and PUBS_DATA bundles
	 * are removed.
	 *
	 * @param session the session
	 * @param item the item
	 * @throws SQLException the SQL exception
	 */
	public void postProcessDeposit(DSpaceSession session, Item item) throws SQLException {
		try {
			PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
			PublicationsRecord record = dao.getBySubmissionId(session, item.getID());
			if (record == null) {
				return;
			}
			// The working item must be set before the merge is post processed, since
			// postProcessMerge receives only the record.
			record.setWorkingItem(item);			
			// A differing item id means this deposit is a new version of an existing item.
			// Provenance is copied from the old item, and the record is then repointed at the new
			// item and saved.
			if (record.getItemId() != record.getSubmissionId()) {
				Item oldItem = Item.find(session.getContext(), record.getItemId());
				MetadataManager mdm = new MetadataManager();
				mdm.addVersionProvenance(oldItem, item);
				record.setItemId(item.getID());
				dao.save(session, record);
			}			
			MergeManager mm = new MergeManager();
			mm.postProcessMerge(session, record);

			// Policies are removed from the DELETED and PUBS_DATA bundles only after the merge has
			// run.
			removePolicies(session, item, "DELETED");
			removePolicies(session, item, "PUBS_DATA");
		} catch (DSpaceElementsException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	
	/**
	 * Removes the policies from all bitstreams and the bundle for the 
	 * given item and bundle name.
	 *
	 * @param session the session
	 * @param item the item
	 * @param bname the bundle name
	 * @throws SQLException the SQL exception
	 */
	private void removePolicies(DSpaceSession session, Item item, String bname) throws SQLException {
		// When the item has no bundle with this name, the loop does nothing.
		Bundle[] bundles = item.getBundles(bname);
		for (Bundle bundle : bundles) {
			Bitstream[] bss = bundle.getBitstreams();
			for (Bitstream bs : bss) {
				// Each bitstream is cleared first and then the bundle itself, so nothing in the
				// bundle keeps a policy.
				AuthorizeManager.removeAllPolicies(session.getContext(), bs);
			}
			AuthorizeManager.removeAllPolicies(session.getContext(), bundle);
		}
	}
}
