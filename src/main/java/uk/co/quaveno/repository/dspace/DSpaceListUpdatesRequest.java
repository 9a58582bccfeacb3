/*
 * Pulls update notifications for publications from a paged web service and stores the ones kept by
 * the configured UpdatesFilter for later processing, then records how far it got so the next run
 * can resume. execute loads the default start date and URL from stored state, lets command-line
 * arguments override them, and fetches pages until there is no next page or a publication modified
 * after the until date appears. Each kept publication is saved with its own commit. The inherited
 * fields since, until and url are shared by loadParameters, cli, printParameters and the request
 * building, so loadParameters must run before cli or the overrides would be lost.
 */
package uk.co.quaveno.repository.dspace;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.PluginManager;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.model.ListUpdatesResults;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.process.ListUpdatesRequest;
import uk.co.quaveno.publications.repo.dspace15x.ingest.StateDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.ingest.UpdatesDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.util.UrlManager;
import uk.co.quaveno.repository.dspace.filters.UpdatesFilter;

public class DSpaceListUpdatesRequest extends ListUpdatesRequest {

    private static final Logger log = Logger.getLogger(DSpaceListUpdatesRequest.class);

    public DSpaceListUpdatesRequest() {
        // Superclass sets itself up with DSpaceRepositoryAdapter
        super(new DSpaceRepositoryAdapter());
    }


    /**
     * Arguments go to execute unchanged; the session is completed only after execute returns
     * normally, and any exception is logged rather than rethrown.
     */
    public static void main(String[] args) {
        try {
            DSpaceListUpdatesRequest me = new DSpaceListUpdatesRequest();
            DSpaceSession session = DSpaceSessionManager.createDSpaceSession();
            me.execute(session, System.out, args);
            session.complete();
        } catch (Exception e) {
            log.error(e);
        }
    }



    /**
     * @param session A DSpaceSession
     * @param out A printstream handle for text output
     * @param args The command line arguments
     * @throws DSpaceElementsException If there is something DSpace-side that goes wrong (e.g. authentication issues)
     */
    public void execute(DSpaceSession session, PrintStream out, String[] args) throws DSpaceElementsException {

        try {
            Date now = new Date();
            // Starts true and is cleared when the arguments narrow the window or point elsewhere,
            // so a one-off manual run does not move the stored resume date.
            boolean storeLastRun = true;
            out.println("Requesting Updates from Publications");

            loadParameters(session);
            // The loaded values are kept because cli overwrites the shared fields and they must be
            // compared afterwards.
            Date loadedFrom = since;
            String loadedUrl = url;
            if(args != null && args.length > 0) {
                cli(args);
                // Example: a stored since of day 10 with an until of day 5 from the arguments
                // gives until before since, so nothing is saved at the end; the same happens for
                // any URL that differs, ignoring case, from the configured one.
                if((loadedFrom != null && until != null && until.before(loadedFrom)) || (url != null && !url.equalsIgnoreCase(loadedUrl))) {
                    storeLastRun = false;
                }
            }

            printParameters(out);

            // Page size defaults to 100; a blank property keeps it, a non-numeric one is logged
            // and also keeps 100, and a value such as " 50 " is trimmed and parsed as 50.
            int perPage = 100;
            String perPageStr = ConfigurationManager.getProperty("pubs.list-update.per-page");
            if(!StringUtils.isEmpty(perPageStr)) {
                try{
                    perPage =  Integer.parseInt(perPageStr.trim(), 10);
                } catch (NumberFormatException nfe) {
                    log.warn("Warning: Number format error in property: pubs.list-update.per-page");
                }
            }

            boolean reachedUntil = false;
            String uri = makeRequestUri(perPage);

            do {
                ListUpdatesResults results = null;

                // A null result ends the loop quietly, while an ElementsException prints a message
                // and returns before any last-run date is stored.
                try {
                    results = request(uri);
                    if(results == null) break;
                } catch (ElementsException e) {
                    log.error("Unable to retrieveByURL notifications on updates", e);
                    out.println("Unable to retrieveByURL notifications on updates; most likely cause is inability to connect to webservice url");
                    return;
                }

                out.println("Received update notifications on " + results.getPublicationsCount() + " publications");

                // The filter plugin is looked up again for every page.
                UpdatesFilter filter = (UpdatesFilter) PluginManager.getSinglePlugin(UpdatesFilter.class);
                List<Publication> filtered = filter.filter(session, results.getPublications());
                out.println("Filtered list of potential updates contains " + filtered.size() + " publications");
                
                UpdatesDAOdsdb dao = new UpdatesDAOdsdb();
                for(Publication publication : filtered) {

                    // Once a kept publication is modified after until, reachedUntil stays true, so
                    // that publication and every later one on the page are skipped and no further
                    // page is requested.
                    if(publication.getLastModified() != null && until != null && publication.getLastModified().after(until)) {
                        reachedUntil = true;
                    }
                    
                    if(!reachedUntil) {
                        // Each publication is committed on its own and the cache cleared, so those
                        // saved before a later failure stay stored and cached objects are released
                        // between saves.
                        dao.save(session, publication);
                        session.commit();
                        session.clearCache();
                    }
                }

                if(filtered.size() > 0) {
                    out.println("Potential updates saved to the database for later processing");
                } else {
                    out.println("No updates necessary");
                }

                // An empty or missing next-page URI ends the loop.
                uri = results.getNextPageURI();

            } while (!StringUtils.isEmpty(uri) && !reachedUntil);


            // When the until date stopped the run, until is stored as the resume point so the next
            // run starts from it; otherwise the start time of this run is stored.
            if(storeLastRun) {
                if(until != null && reachedUntil) {
                    saveParameters(session, until);
                } else {
                    saveParameters(session, now);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                out.println("Update parameters saved.  Next default run will use 'from' date as " + sdf.format(now));
            }

            out.println("Processing Complete");

        } catch (ElementsException e) {
            throw new DSpaceElementsException(e);
        }
    }


    /**
     * Resets until, takes the URL from UrlManager and the since date from stored state, falling
     * back to time zero when nothing is stored so the first run starts from the beginning.
     */
    private void loadParameters(DSpaceSession session) throws DSpaceElementsException {
        until = null;
        UrlManager um = new UrlManager();
        url = um.getListUpdatesUrl();

        StateDAOdsdb dao = new StateDAOdsdb();
        since = dao.getLastUpdate(session);
        if(since == null) {
            since = new Date(0l);
        }
    }

    private void printParameters(PrintStream out) {
        // since is never null here because loadParameters sets it; until is printed only when it
        // was given.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        out.println("Using Parameters:");
        out.println("From: " + sdf.format(since));
        if(until != null) {
            out.println("To: " + sdf.format(until));
        }
        out.println("Update URL: " + url);
    }

    /**
     * Saves whatever date it is given as the last update.
     */
    private void saveParameters(DSpaceSession session, Date lastUpdate) throws DSpaceElementsException {
        StateDAOdsdb dao = new StateDAOdsdb();
        dao.saveLastUpdate(session, lastUpdate);
    }
}
