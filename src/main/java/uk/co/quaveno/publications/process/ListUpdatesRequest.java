package uk.co.quaveno.publications.process;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.jdom.Element;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.elements.model.ListUpdatesResults;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.publications.model.Publication;

/**
 * Asks the publications system which publications changed in a window of time, one page of its
 * list-updates feed at a time. Subclasses set the window and the feed's URL, or take them from
 * the command line.
 */
public class ListUpdatesRequest {

    protected final RepositoryAdapter adapter;

    /** Publications modified after this date are requested; must be set before makeRequestUri. */
    protected Date since;

    /** End of the window, or null for none; applied by the caller. */
    protected Date until;

    /** URL of the list-updates feed. */
    protected String url;

    /**
     * @param adapter the repository the updates are for
     */
    public ListUpdatesRequest(RepositoryAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Reads the command line: {@code -f/--from} and {@code -t/--until} (ISO 8601 dates) and
     * {@code -u/--url}. Options not given leave their field as it is.
     *
     * @param args the command-line arguments
     * @throws IllegalArgumentException when the arguments do not parse or a date is not ISO 8601
     */
    protected void cli(String[] args) {
        Options options = new Options();
        options.addOption("f", "from", true, "request publications modified since this ISO 8601 date");
        options.addOption("t", "until", true, "stop at publications modified after this ISO 8601 date");
        options.addOption("u", "url", true, "URL of the list-updates feed");
        try {
            CommandLine line = new PosixParser().parse(options, args);
            if (line.hasOption("f")) {
                since = Atom.parseDate(line.getOptionValue("f"));
            }
            if (line.hasOption("t")) {
                until = Atom.parseDate(line.getOptionValue("t"));
            }
            if (line.hasOption("u")) {
                url = line.getOptionValue("u");
            }
        } catch (ParseException e) {
            // Any other runtime failure is taken as a date that does not parse.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (RuntimeException e) {
            // a date that does not parse
            throw new IllegalArgumentException("-f/--from and -t/--until need ISO 8601 dates: " + e.getMessage(), e);
        }
    }

    /**
     * @param perPage the number of publications per page
     * @return the URI of the first page of updates since {@link #since}
     */
    protected String makeRequestUri(int perPage) {
        try {
            // The date is percent-encoded because characters such as ':' and '+' change meaning in
            // a query. Because the query is appended with '?', the feed URL must not already have
            // one. For example, with perPage 25 the result is url + "?modified-since=<encoded
            // date>&per-page=25".
            return url + "?modified-since=" + URLEncoder.encode(Atom.formatDate(since), "UTF-8") + "&per-page=" + perPage;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this does not occur in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Requests one page of the list-updates feed.
     *
     * @param uri the page's URI
     * @return the page's publications and the URI of the next page (null on the last page)
     * @throws ElementsException when the request fails, the page is not found, or the answer is
     *             not a feed of publication entries
     */
    protected ListUpdatesResults request(String uri) throws ElementsException {
        Element feed = AtomReader.get(uri);
        // Unlike a single record, a missing feed page is an error, since the page URI came from
        // the feed itself or from the configuration.
        if (feed == null) {
            throw new ElementsException("List-updates feed not found: " + uri);
        }
        if (!"feed".equals(feed.getName()) || !Atom.ATOM.equals(feed.getNamespace())) {
            throw new ElementsException("Not an Atom feed: " + uri);
        }
        List<Publication> publications = new ArrayList<Publication>();
        // Each entry must be a publication entry. One bad entry fails the whole page, and none of
        // its publications are returned.
        for (Object o : feed.getChildren("entry", Atom.ATOM)) {
            publications.add(new Publication((Element) o));
        }
        String next = null;
        for (Object o : feed.getChildren("link", Atom.ATOM)) {
            Element link = (Element) o;
            // Links without an href are skipped. If several next links exist, the last one wins. A
            // null result ends the paging.
            if ("next".equals(link.getAttributeValue("rel")) && link.getAttributeValue("href") != null) {
                try {
                    // Resolved against the page's URI, so a relative next link still gives an
                    // absolute URL.
                    next = new URL(new URL(uri), link.getAttributeValue("href")).toString();
                } catch (MalformedURLException e) {
                    throw new ElementsException("Bad next link in " + uri, e);
                }
            }
        }
        return new ListUpdatesResults(publications, next);
    }
}
