package uk.co.quaveno.publications.repo.dspace15x.ingest;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * This class provides the methods for accessing the database table used
 * to store the update notifications (retrieveURL values) for later
 * processing.
 *
 */
public class UpdatesDAOdsdb {

	/** The Constant insert. */
	private static final String insert = "INSERT INTO quaveno_updates (pid, update_date, url) VALUES (?, ?, ?)";
	
	/** The Constant exists. */
	private static final String exists = "SELECT * FROM quaveno_updates WHERE pid = ?";
	
	/** The Constant all. */
	private static final String all = "SELECT * FROM quaveno_updates";
	
	/** The Constant remove. */
	private static final String remove = "DELETE FROM quaveno_updates WHERE url = ?";
	
	/**
	 * Save.
	 *
	 * @param dSpaceSession the d space session
	 * @param publication the publication
	 * @throws DSpaceElementsException the element exception
	 */
	public void save(DSpaceSession dSpaceSession, Publication publication) throws DSpaceElementsException {
		// Only one pending notification is kept per pid. A second notification for a pid that
		// already exists is dropped, even if its URL differs.
		if (exists(dSpaceSession, publication)) {
			return;
		}
		try {
			// update_date records when the notification was stored, not when the publication
			// changed.
			Timestamp sqlDate = new Timestamp(new Date().getTime());
			DatabaseManager.updateQuery(dSpaceSession.getContext(), insert, 
					publication.getPid(), sqlDate, publication.getRetrieveURL().toString());
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}
	
	/**
	 * Exists.
	 *
	 * @param dSpaceSession the d space session
	 * @param publication the publication
	 * @return true, if successful
	 * @throws DSpaceElementsException the element exception
	 */
	private boolean exists(DSpaceSession dSpaceSession, Publication publication) throws DSpaceElementsException {
		try {
			TableRowIterator tri = DatabaseManager.query(dSpaceSession.getContext(), exists, publication.getPid());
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
	 * Returns a list of the stored update URLs, at most max of them
	 * when max is greater than 0.
	 *
	 * @param dSpaceSession the d space session
	 * @param max the max
	 * @return the all
	 * @throws DSpaceElementsException the element exception
	 */
	public List<String> getAll(DSpaceSession dSpaceSession, int max) throws DSpaceElementsException {
		TableRowIterator tri = null;
		try {
			List<String> urls = new ArrayList<String>();
			tri = DatabaseManager.query(dSpaceSession.getContext(), all);
			// A max of 0 or less means no limit. For example, max=5 returns at most 5 URLs.
			for (int count = 0; tri.hasNext() && (max < 1 || count < max); count++) {
				TableRow row = tri.next();
				urls.add(row.getStringColumn("url"));
			}
			return urls;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		} finally {
			// The finally block closes the iterator even when the loop stops early or a query
			// fails.
			if (tri != null) {
				tri.close();
			}
		}
	}
	
	/**
	 * Removes the notification for the given URL from the database table.
	 *
	 * @param dSpaceSession the d space session
	 * @param url the url string to be removed
	 * @throws DSpaceElementsException the element exception
	 */
	public void remove(DSpaceSession dSpaceSession, String url) throws DSpaceElementsException {
		try {
			// Rows are removed by URL, not by pid, so every row with this URL is deleted.
			DatabaseManager.updateQuery(dSpaceSession.getContext(), remove, url);
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}
}
