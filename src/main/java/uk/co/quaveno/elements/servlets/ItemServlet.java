/*
 * Looks up the item at the full request URL in one session. When the manager returns null it
 * answers 404 with no error markup; otherwise it answers 200 with an Atom entry built by toEntry.
 * The entry takes id, title and updated from ServletSupport.entry, and its file and holding
 * elements from PubsElements, so they match the holdings feed.
 */
package uk.co.quaveno.elements.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.elements.atom.PubsElements;
import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.model.RepositoryItem;
import uk.co.quaveno.publications.model.FileDetails;

/**
 * Answers GET {base}/publication/{pid} with an Atom entry of what the repository holds for the
 * publication, or 404 when it holds nothing.
 */
public abstract class ItemServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected abstract RepositoryAdapter getRepositoryAdapter();

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        final RepositoryAdapter adapter = getRepositoryAdapter();
        ServletSupport.respond(response, adapter, () -> {
            final String url = ServletSupport.requestUrl(request);
            // The session has completed before the answer is written, so a failure while writing
            // the entry does not abort the lookup.
            RepositoryItem item = ServletSupport.inSession(adapter, ServletSupport.authDetails(request, null),
                    session -> adapter.getItemManager().retrieveItemByURL(session, url));
            if (item == null) {
                ServletSupport.sendError(response, HttpServletResponse.SC_NOT_FOUND, null, "No item in the repository for " + url);
            } else {
                ServletSupport.sendXml(response, HttpServletResponse.SC_OK, "application/atom+xml", toEntry(item));
            }
        });
    }

    /**
     * @return the entry: id, title, authors, updated, alternate and edit-media links, the files
     * and the holding
     */
    private static Element toEntry(RepositoryItem item) {
        // An item with pid "pid-7" and no title gets the title "pid-7".
        String title = item.getTitle() != null ? item.getTitle() : item.getPid();
        Element entry = ServletSupport.entry(item.getResourceUrl(), title, item.getLastModified());
        if (item.getAuthors() != null) {
            for (String author : item.getAuthors()) {
                // Each author string becomes atom:author/atom:name, in list order.
                Element name = new Element("name", Atom.ATOM).setText(author);
                entry.addContent(new Element("author", Atom.ATOM).addContent(name));
            }
        }
        if (item.getViewUrl() != null) {
            entry.addContent(link("alternate", item.getViewUrl()));
        }
        // Unlike the alternate link, edit-media is always added, naming the same resource URL as
        // the id.
        entry.addContent(link("edit-media", item.getResourceUrl()));
        if (item.getFileDetails() != null) {
            for (FileDetails details : item.getFileDetails()) {
                entry.addContent(PubsElements.file(details));
            }
        }
        // The holding comes after the files, so it is the entry's last element.
        if (item.getHoldingData() != null) {
            entry.addContent(PubsElements.holding(item.getHoldingData()));
        }
        return entry;
    }

    private static Element link(String rel, String href) {
        return new Element("link", Atom.ATOM).setAttribute("rel", rel).setAttribute("href", href);
    }
}
