package uk.co.quaveno.publications.process;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.jdom.Element;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.publications.model.Publication;

/**
 * Retrieves a publication record from the publications system and, unless told otherwise, hands
 * it to the repository's item manager to update the repository's copy.
 */
public class GetRecordRequest {

    private final RepositoryAdapter adapter;

    private String url;

    /**
     * 0 means no limit. A negative value from the command line is stored as given.
     */
    private int maxUrls = 0;

    /**
     * @param adapter the repository the records are imported into
     */
    public GetRecordRequest(RepositoryAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Reads the command line: {@code -u/--url <record url>} names a single record to request,
     * {@code -m/--max <n>} caps the number of queued URLs a full run tries.
     *
     * @param args the command-line arguments
     * @throws IllegalArgumentException when the arguments do not parse or the maximum is not a number
     */
    public void cli(String[] args) {
        Options options = new Options();
        options.addOption("u", "url", true, "URL of a single publication record to request");
        options.addOption("m", "max", true, "maximum number of queued URLs to process (0 for all)");
        try {
            CommandLine line = new PosixParser().parse(options, args);
            if (line.hasOption("u")) {
                // Stored untrimmed. hasUrl and request trim it when it is used.
                url = line.getOptionValue("u");
            }
            if (line.hasOption("m")) {
                // Whitespace around the number is tolerated. Anything else that is not an int
                // makes this throw.
                maxUrls = Integer.parseInt(line.getOptionValue("m").trim());
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (NumberFormatException e) {
            // NumberFormatException is itself an IllegalArgumentException. It is re-wrapped here
            // to name the option in the message.
            throw new IllegalArgumentException("-m/--max needs a number: " + e.getMessage(), e);
        }
    }

    /**
     * @return true when the command line named a single record
     */
    public boolean hasUrl() {
        // A blank value counts as no URL, so "-u ' '" goes to a full run rather than a request for
        // an empty URL.
        return url != null && url.trim().length() > 0;
    }

    /**
     * @return the maximum number of queued URLs a run tries; 0 means no limit
     */
    public int maxUrlsToTry() {
        return maxUrls;
    }

    /**
     * Requests the record named on the command line and updates the repository with it.
     *
     * @return the publication, or null when the publications system does not know the record
     * @throws ElementsException when no record was named, or the request or the update fails
     */
    public Publication request(RepositorySession session) throws ElementsException {
        if (!hasUrl()) {
            throw new ElementsException("No record URL given (-u/--url)");
        }
        return request(session, url.trim());
    }

    /**
     * Requests a record and updates the repository with it.
     *
     * @return the publication, or null when the publications system does not know the record
     * @throws ElementsException when the request or the update fails
     */
    public Publication request(RepositorySession session, String url) throws ElementsException {
        return request(session, url, true);
    }

    /**
     * Requests a record.
     *
     * @param session the repository session the update runs in
     * @param url the record's URL
     * @param update true to hand the publication to the item manager's update
     * @return the publication, or null when the publications system answers 404
     * @throws ElementsException when the request fails, the answer is not a publication entry,
     *             or the update fails
     */
    public Publication request(RepositorySession session, String url, boolean update) throws ElementsException {
        // A failed GET, a non-200 answer other than 404, or bad XML throws here, before the
        // repository is touched.
        Element entry = AtomReader.get(url);
        if (entry == null) {
            return null;
        }
        // Throws on an entry that is not a publication, so update is never called with a bad
        // record.
        Publication publication = new Publication(entry);
        // With false the record is only read, and the repository stays unchanged.
        if (update) {
            adapter.getItemManager().update(session, publication);
        }
        return publication;
    }
}
