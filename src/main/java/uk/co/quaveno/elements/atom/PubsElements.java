package uk.co.quaveno.elements.atom;

import org.jdom.Element;

import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.Holding;
import uk.co.quaveno.publications.model.User;

/**
 * Writes the pubs:file, pubs:holding and pubs:user elements, the same way for the holdings feed,
 * the item and deposit entries and the test responses. Attributes whose value is not known are left out; dates are
 * ISO 8601 UTC.
 */
public final class PubsElements {

    private PubsElements() {
    }

    /**
     * @return a pubs:file element for the file; type is 1 content, 2 licence, 3 deleted
     */
    public static Element file(FileDetails details) {
        // The element is in the pubs namespace. The servlets declare that prefix on the entry
        // root, so it is not repeated on each element.
        Element file = new Element("file", Atom.PUBS);
        attribute(file, "filename", details.getFilename());
        attribute(file, "location", details.getLocation());
        attribute(file, "delete-url", details.getDeleteUrl());
        attribute(file, "public-url", details.getPublicUrl());
        attribute(file, "mime-type", details.getMimeType());
        attribute(file, "type", details.getType());
        attribute(file, "description", details.getDescription());
        // formatDate turns a null date into null, so an unknown date drops the attribute.
        attribute(file, "made-public", Atom.formatDate(details.getMadePublic()));
        attribute(file, "public-access", details.hasPublicAccess());
        return file;
    }

    /**
     * @return a pubs:holding element for the holding; the status is the name of its constant
     */
    public static Element holding(Holding holding) {
        Element element = new Element("holding", Atom.PUBS);
        attribute(element, "pid", holding.getPid());
        // The constant's name is written, not toString. A null status leaves the attribute out.
        attribute(element, "status", holding.getStatus() != null ? holding.getStatus().name() : null);
        attribute(element, "public-url", holding.getPublicUrl());
        attribute(element, "created", Atom.formatDate(holding.getCreated()));
        attribute(element, "published", Atom.formatDate(holding.getPublished()));
        attribute(element, "file-count", holding.getFileCount());
        attribute(element, "licence-count", holding.getLicenceCount());
        attribute(element, "rejected-reason", holding.getRejectedReason());
        attribute(element, "rejected-when", Atom.formatDate(holding.getRejectedWhen()));
        return element;
    }

    /**
     * @return a pubs:user element for the user, as a publication entry names its users
     */
    public static Element user(User user) {
        Element element = new Element("user", Atom.PUBS);
        attribute(element, "type", user.getType());
        attribute(element, "visible", user.isVisible());
        attribute(element, "first-name", user.getFirstName());
        attribute(element, "last-name", user.getLastName());
        attribute(element, "email", user.getEmailAddress());
        return element;
    }

    /**
     * A null value leaves the attribute out rather than writing it empty. Any other value is
     * written by toString, so a count of 3 appears as "3" and a flag as "true".
     */
    private static void attribute(Element element, String name, Object value) {
        if (value != null) {
            element.setAttribute(name, value.toString());
        }
    }
}
