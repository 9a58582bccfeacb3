/*
 * Turns a HoldingsList into a ROME Atom 1.0 feed. The feed's id and self link are the list's
 * repository URL, and a next link is added when a page is given. Each toFeed call builds a fresh
 * feed: it stamps updated with the current time and adds a pubs:org-id element. It then adds one
 * entry per holding through entry, which uses PubsElements so the elements match the item and
 * deposit entries.
 */
package uk.co.quaveno.elements.atom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

import com.sun.syndication.feed.WireFeed;
import com.sun.syndication.feed.atom.Entry;
import com.sun.syndication.feed.atom.Feed;
import com.sun.syndication.feed.atom.Link;

import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.Holding;
import uk.co.quaveno.publications.model.HoldingsList;

/**
 * Builds the Atom 1.0 holdings feed of a holdings list: one entry per holding, carrying its
 * pubs:holding and pubs:file elements.
 */
public class RepositoryHoldingsFeedBuilder {

    /**
     * Kept as the reference passed in and read again on each toFeed call, so later changes to the
     * list show in later feeds.
     */
    private final HoldingsList list;

    public RepositoryHoldingsFeedBuilder(HoldingsList list) {
        this.list = list;
    }

    /**
     * @return the feed with no next page
     */
    public WireFeed toFeed() {
        return toFeed(null);
    }

    /**
     * @param nextPage the page the feed's next link names, or null on the last page
     * @return the Atom 1.0 feed
     */
    public WireFeed toFeed(Integer nextPage) {
        String url = list.getRepositoryUrl();
        Feed feed = new Feed("atom_1.0");
        feed.setId(url);
        feed.setTitle("Repository holdings");
        feed.setUpdated(new Date());

        List<Link> links = new ArrayList<Link>();
        links.add(link("self", url));
        if (nextPage != null) {
            links.add(link("next", url + "?page=" + nextPage));
        }
        feed.setOtherLinks(links);

        List<Element> markup = new ArrayList<Element>();
        markup.add(new Element("org-id", Atom.PUBS).setText(list.getOrgId()));
        feed.setForeignMarkup(markup);

        List<Entry> entries = new ArrayList<Entry>();
        // A null holdings list gives a feed with an empty entry list rather than failing.
        if (list.getHoldings() != null) {
            for (Holding holding : list.getHoldings()) {
                entries.add(entry(holding));
            }
        }
        feed.setEntries(entries);
        return feed;
    }

    private Entry entry(Holding holding) {
        Entry entry = new Entry();
        // The entry's id is the publication URL and its title the pid, so a holding is named by
        // its pid even when it has a title elsewhere.
        entry.setId(holding.getPublicationUrl());
        entry.setTitle(holding.getPid());
        entry.setUpdated(holding.getLastModified());

        List<Element> markup = new ArrayList<Element>();
        markup.add(PubsElements.holding(holding));
        // A holding with null file details gets only its pubs:holding element.
        if (holding.getFileDetails() != null) {
            for (FileDetails details : holding.getFileDetails()) {
                markup.add(PubsElements.file(details));
            }
        }
        entry.setForeignMarkup(markup);
        return entry;
    }

    private static Link link(String rel, String href) {
        Link link = new Link();
        link.setRel(rel);
        link.setHref(href);
        return link;
    }
}
