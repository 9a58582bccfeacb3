package uk.co.quaveno.publications.repo.dspace15x.ingest;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;

import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * The DAO is the class responsible for access to the database table
 * which records the correspondence between records in the repository
 * and records in Publications.
 *
 */
public class PublicationsRecordDAOdsdb {

	/** The Constant idSelect. */
	/* Prepared statements */
	private static final String idSelect = "SELECT item_id FROM quaveno_pids WHERE pid = ?";
	
	/** The Constant select. */
	private static final String select = "SELECT * FROM quaveno_pids WHERE pid = ?";
	
	/** The Constant submissionSelect. */
	private static final String submissionSelect = "SELECT * FROM quaveno_pids WHERE submission_id = ?";
	
	/** The Constant itemSelect. */
	private static final String itemSelect = "SELECT * FROM quaveno_pids WHERE item_id = ?";	
	
	/** The Constant insert. */
	private static final String insert = "INSERT INTO quaveno_pids (pid, first_imported, last_modified, item_id, submission_id) VALUES (?, ?, ?, ?, ?)";
	
	/** The Constant update. */
	private static final String update = "UPDATE quaveno_pids SET last_modified = ?, item_id = ?, submission_id = ? WHERE pid = ?";
	
	/** The Constant delete. */
	private static final String delete = "DELETE FROM quaveno_pids WHERE pid = ?";
	
	/** The Constant idquery. */
	private static final String idquery = "SELECT import_id FROM quaveno_pids WHERE pid = ?";
	
	/** The Constant all. */
	private static final String all = "SELECT * FROM quaveno_pids";
	
	/** The Constant lastUpdated. */
	private static final String lastUpdated = "SELECT last_modified FROM quaveno_pids WHERE pid = ?";
	
	/**
	 * Gets the publications record using the submission_id value.
	 *
	 * @param session the session
	 * @param id the id
	 * @return the by submission id
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public PublicationsRecord getBySubmissionId(DSpaceSession session, int id) throws DSpaceElementsException {
		try {
			TableRowIterator tri;
			// DSpace shows a workflow item's id here. populateRecord substitutes item_id when
			// submission_id is -1.
			tri = DatabaseManager.query(session.getContext(), submissionSelect, id);
			// When no row matches, the method returns without closing the iterator. Only the first
			// matching row is read.
			if (!tri.hasNext()) {
				return null;
			}
			TableRow row = tri.next();
			PublicationsRecord record = populateRecord(row);			
			tri.close();
			return record;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}
	
	/**
	 * Gets the publications record using the item_id value.
	 *
	 * @param session the session
	 * @param id the id
	 * @return the by item id
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public PublicationsRecord getByItemId(DSpaceSession session, int id) throws DSpaceElementsException {
		try {
			TableRowIterator tri;
			tri = DatabaseManager.query(session.getContext(), itemSelect, id);
			if (!tri.hasNext()) {
				return null;
			}
			TableRow row = tri.next();
			PublicationsRecord record = populateRecord(row);			
			tri.close();
			return record;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Returns the PublicationsRecord object for the record with the given
	 * Quaveno Elements identifier. The identifier refers to the Elements
	 * publication and is used to look up the mapping of Elements publications 
	 * to repository items.
	 *
	 * @param session the session
	 * @param pid the pid
	 * @return the publications record
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public PublicationsRecord getPublicationsRecord(DSpaceSession session, String pid) throws DSpaceElementsException {
		try {
			TableRowIterator tri;
			tri = DatabaseManager.query(session.getContext(), select, pid);
			if (!tri.hasNext()) {
				return null;
			}
			TableRow row = tri.next();
			PublicationsRecord record = populateRecord(row);			
			tri.close();
			return record;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * The last modified date stored for the item with the given identifier.
	 *
	 * @param session the session
	 * @param pid the pid
	 * @return the last modified
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public Date getLastModified(DSpaceSession session, String pid) throws DSpaceElementsException {
		try {
			TableRowIterator tri;
			tri = DatabaseManager.query(session.getContext(), lastUpdated, pid);
			if (!tri.hasNext()) {
				return null;
			}
			TableRow row = tri.next();
			Date lm = row.getDateColumn("last_modified");
			tri.close();
			return lm;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Save.
	 *
	 * @param session the session
	 * @param pr the publications record
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public void save(DSpaceSession session, PublicationsRecord pr) throws DSpaceElementsException {
		try {
			// A row counts as existing when its pid is present. Updating a row never changes
			// first_imported.
			if (exists(session, pr.getPid())) {
				update(session, pr);
			} else {			
				insert(session, pr);
				// After an insert the import_id generated by the database is read back by pid and
				// stored on the record.
				long id = getId(session, pr.getPid());
				pr.setId(id);
			}
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Remove.
	 *
	 * @param session the session
	 * @param pr the publications record
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public void remove(DSpaceSession session, PublicationsRecord pr) throws DSpaceElementsException {
		try {
			if (exists(session, pr.getPid())) {
				// The delete runs only when a row exists, so removing an unknown pid does nothing.
				DatabaseManager.updateQuery(session.getContext(), delete, new Object[] {pr.getPid()});
			}
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Does the database entry for the given record identifier already exist?
	 *
	 * @param session the session
	 * @param pid the pid
	 * @return true, if successful
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	private boolean exists(DSpaceSession session, String pid) throws DSpaceElementsException {
		try {
			TableRowIterator tri;
			// exists selects only item_id, so the check does not depend on the other columns.
			tri = DatabaseManager.query(session.getContext(), idSelect, pid);
			if (!tri.hasNext()) {
				return false;
			} else {
				tri.close();
				return true;
			}
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Returns a list of PublicationsRecord objects from the database.
	 *
	 * @param session the session
	 * @return the all
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public List<PublicationsRecord> getAll(DSpaceSession session) throws DSpaceElementsException {
		try {
			TableRowIterator tri = DatabaseManager.query(session.getContext(), all);
			List<PublicationsRecord> records = new ArrayList<PublicationsRecord>();
			while (tri.hasNext()) {
				TableRow row = tri.next();
				PublicationsRecord record = populateRecord(row);
				records.add(record);
			}
			tri.close();
			return records;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Gets the id.
	 *
	 * @param session the session
	 * @param pid the pid
	 * @return the id
	 * @throws SQLException the SQL exception
	 */
	private long getId(DSpaceSession session, String pid) throws SQLException {

		TableRowIterator tri = DatabaseManager.query(session.getContext(), idquery, pid);
		if (tri.hasNext()) {
			TableRow row = tri.next();
			// This returns 0 if the row just inserted cannot be found again by its pid.
			long id = row.getLongColumn("import_id");
			tri.close();
			return id;
		} else {
			// we should never get here
			return 0;
		}
	}

	/**
	 * Insert entry for the given record.
	 *
	 * @param session the session
	 * @param pr the publications record
	 * @throws SQLException the SQL exception
	 */
	private void insert(DSpaceSession session, PublicationsRecord pr) throws SQLException {
		// firstImported and lastModified must both be non-null, or getTime throws a
		// NullPointerException.
		Timestamp sqlInsert = new Timestamp(pr.getFirstImported().getTime());
		Timestamp sqlUpdate = new Timestamp(pr.getLastModified().getTime());
		DatabaseManager.updateQuery(session.getContext(), insert, pr.getPid(), sqlInsert, sqlUpdate, pr.getItemId(), pr.getSubmissionId());
	}

	/**
	 * Update the last_modified date, item_id and submission_id.
	 *
	 * @param session the session
	 * @param pr the publications record
	 * @throws SQLException the SQL exception
	 */
	private void update(DSpaceSession session, PublicationsRecord pr) throws SQLException {
		Timestamp sqlUpdate = new Timestamp(pr.getLastModified().getTime());
		DatabaseManager.updateQuery(session.getContext(), update,  sqlUpdate, pr.getItemId(), pr.getSubmissionId(), pr.getPid());
	}

	/**
	 * Populate record.
	 *
	 * @param row the row
	 * @return the publications record
	 */
	private PublicationsRecord populateRecord(TableRow row) {
		// A submission_id of -1 means the row has no separate submission, so item_id stands in for
		// it. Callers can then always look up by submission_id.
		int sid = row.getIntColumn("submission_id");
		if (sid == -1) {
			sid = row.getIntColumn("item_id");
		}
		PublicationsRecord record = new PublicationsRecord();
		record.setFirstImported(row.getDateColumn("first_imported"));
		record.setItemId(row.getIntColumn("item_id"));
		record.setLastModified(row.getDateColumn("last_modified"));
		record.setSubmissionId(sid);	
		record.setPid(row.getStringColumn("pid"));
		return record;
	}
}
