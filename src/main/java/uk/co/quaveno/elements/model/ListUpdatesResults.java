package uk.co.quaveno.elements.model;

import java.util.List;

import uk.co.quaveno.publications.model.Publication;

/**
 * One page of the list-updates feed.
 */
public class ListUpdatesResults {

    private final List<Publication> publications;
    private final String nextPageURI;

    /**
     * @param nextPageURI the feed's next link, or null on the last page
     */
    public ListUpdatesResults(List<Publication> publications, String nextPageURI) {
        this.publications = publications;
        this.nextPageURI = nextPageURI;
    }

    public int getPublicationsCount() {
        // Needs a list, never null. A page with no publications is an empty list and counts 0.
        return publications.size();
    }

    public List<Publication> getPublications() {
        return publications;
    }

    public String getNextPageURI() {
        return nextPageURI;
    }
}
