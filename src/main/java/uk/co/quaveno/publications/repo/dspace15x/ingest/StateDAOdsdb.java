package uk.co.quaveno.publications.repo.dspace15x.ingest;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;

import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * The DAO class for access to the database table used to store the
 * last update time. This provides the Date used as the basis for
 * incremental updates.
 *
 */
public class StateDAOdsdb {

	/** The Constant select. */
	private static final String select = "SELECT * FROM quaveno_state";
	
	/** The Constant update. */
	private static final String update = "UPDATE quaveno_state SET last_update = ?";
	
	/** The Constant insert. */
	private static final String insert = "INSERT INTO quaveno_state (last_update) VALUES (?)";

	/**
	 * Returns the Date of the last update done. This is the basis
	 * for comparing when incrementally updating.
	 *
	 * @param dSpaceSession the d space session
	 * @return the last update
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public Date getLastUpdate(DSpaceSession dSpaceSession) throws DSpaceElementsException {
		try {
			// Only the first row is read, because this table is expected to hold a single state
			// row.
			TableRowIterator tri = DatabaseManager.query(dSpaceSession.getContext(), select);
			try {
				if (!tri.hasNext()) {
					return null;
				}
				TableRow row = tri.next(); 
				// If this returns null, touch inserts the row. A stored null date would make touch
				// insert a second row.
				return row.getDateColumn("last_update");
			} finally {
				tri.close();
			}
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Sets the latest last update date.
	 *
	 * @param dSpaceSession the d space session
	 * @param lastUpdate the last update
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public void saveLastUpdate(DSpaceSession dSpaceSession, Date lastUpdate) throws DSpaceElementsException {
		try {
			// touch must run first, since the UPDATE has no WHERE clause and does nothing on an
			// empty table.
			touch(dSpaceSession);
			// lastUpdate must be non-null.
			Timestamp sqlDate = new Timestamp(lastUpdate.getTime());
			DatabaseManager.updateQuery(dSpaceSession.getContext(), update, sqlDate);
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}
	
	/**
	 * Called to make sure the database is set up and ready for saving
	 * updates. Calling this method will initialise the database table if it
	 * has not been initialised before.
	 *
	 * @param dSpaceSession the d space session
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	private void touch(DSpaceSession dSpaceSession) throws DSpaceElementsException {
		Date lastUpdate = getLastUpdate(dSpaceSession);
		if (lastUpdate != null) {
			return;
		} else {
			init(dSpaceSession);
		}
	}

	/**
	 * Initialise the loader state database table. 
	 *
	 * @param dSpaceSession the d space session
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	private void init(DSpaceSession dSpaceSession) throws DSpaceElementsException {
		try {
			// The epoch, Timestamp 0, is used as the starting point, so the first incremental run
			// covers everything.
			Timestamp sqlDate = new Timestamp(0l);
			DatabaseManager.updateQuery(dSpaceSession.getContext(), insert, sqlDate);
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}
}
