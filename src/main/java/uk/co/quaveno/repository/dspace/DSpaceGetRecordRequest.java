package uk.co.quaveno.repository.dspace;

import java.io.PrintStream;
import java.util.List;

import org.apache.log4j.Logger;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.process.GetRecordRequest;
import uk.co.quaveno.publications.repo.dspace15x.ingest.UpdatesDAOdsdb;

/**
 * DSpaceGetRecordRequest imports updated publication metadata into the DSpace repository, either for a single
 * requested record or for all updates pending in the database.
 *******************************************************************************
 */
public class DSpaceGetRecordRequest extends GetRecordRequest {
	private static final Logger log = Logger.getLogger(DSpaceGetRecordRequest.class);
    public DSpaceGetRecordRequest() {
        super(new DSpaceRepositoryAdapter());
    }

	/**
	 * Main method which can be called to run the import of updated metadata, whether this be a single publication record
	 * that has been requested on the commandline, or a run of whatever publications are pending update within the
	 * database.
	 *
	 * @param args commandline arguments; if they identify a single record only that record is requested, otherwise
	 *             a complete run of whatever is waiting to be imported is triggered
	 */
	public static void main(String[] args) {
		DSpaceSession session = null;
		try {
			session = DSpaceSessionManager.createDSpaceSession();
			DSpaceGetRecordRequest me = new DSpaceGetRecordRequest();

			// Without arguments nothing is parsed, so hasUrl() decides between a single request
			// and a full run.
			if (args != null && args.length > 0) {
				me.cli(args);
			}

			if (me.hasUrl()) {
				try {
					// A null result is only reported. The session is still completed below.
					if (me.request(session) == null) {
						System.out.println("Publication not found");
					}
				} catch (ElementsException e) {
					log.error("Unable to retrieveByURL notifications on updates", e);
					System.out.println("Unable to retrieveByURL notifications on updates");
					// the session is aborted below, so nothing of a failed update is kept
					throw e;
				}
			} else {
				me.processAll(session, System.out);
			}
			// The session is completed only when every step before it succeeded. Any exception is
			// caught below and aborts the session instead.
			session.complete();

			System.out.println("Import of updated metadata complete");
		} catch (Exception e) {
			try {
				if (session != null) {
					session.abort();
				}
			} catch (ElementsException pe) {
				log.error("Unable to abort session with repository - this may cause database connection problems if not resolved");
				System.out.println("Unable to abort session with repository - this may cause database connection problems if not resolved");
				// If the abort fails, the method returns here, after logging the original exception.
				log.error("Unable to process requested publication", e);
				return;
			}
			log.error("Unable to process requested publication; most likely cause is inability to connect to remote webservice", e);
			System.out.println("Unable to process requested publication; most likely cause is inability to connect to remote webservice");
		}
	}

	public void processAll(DSpaceSession dSpaceSession, PrintStream out) throws DSpaceElementsException, ElementsException {
		int consecutiveErrorCount = 0;
		// get all updates
		UpdatesDAOdsdb dao = new UpdatesDAOdsdb();
		// The batch is capped at maxUrlsToTry() URLs per run.
		List<String> urls = dao.getAll(dSpaceSession, maxUrlsToTry());
		if (out != null) {
			out.println(urls.size() + " URLS to process");
		}
		for (String url : urls) {
			if (out != null) {
				out.print("Processing " + url);
			}
			try {
				Publication publication = request(dSpaceSession, url);
				// Each URL is removed from the queue and committed on its own. A failure rolls
				// back only that URL, which stays queued for a later run.
				dao.remove(dSpaceSession, url);
				dSpaceSession.commit();
				// The cache is cleared after each commit so that memory does not grow across a
				// long batch.
				dSpaceSession.clearCache();
				consecutiveErrorCount = 0;
				if (out != null) {
					// a record that is no longer there (404) is taken off the queue too
					out.println(publication == null ? "... not found" : "... done (" + publication.getPid() + ")");
				}
			} catch (ElementsException e) {
				log.error("Unable to retrieveByURL notifications on updates", e);
				if (out != null) {
					out.println("Unable to process requested publication; most likely cause is inability to connect to remote webservice");
				}
				try {
					dSpaceSession.rollback();
				} catch (ElementsException ee) {
					log.error("Unable to rollback transaction", ee);
					if (out != null) {
						out.println("Unable to rollback transaction");
					}
					// If the rollback fails, the whole run stops, because later URLs would share a
					// broken transaction.
					throw new DSpaceElementsException(e);
				}
				consecutiveErrorCount++;
				// Any success resets the count, so only the sixth failure in a row, not the sixth
				// overall, stops the run.
				if (consecutiveErrorCount > 5) {
					log.error("Too many errors - aborting execution");
					if (out != null) {
						out.println("Too many errors - aborting execution");
					}
					throw new DSpaceElementsException(e);
				}
			}
		}
	}
}
