package uk.co.quaveno.publications.model;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.Atom;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.BibliographicData;

/**
 * A publication of the publications system, read from its Atom entry.
 */
public class Publication {

    /**
     * Null when the entry has no pid attribute; the pid-only constructor takes any value.
     */
    private final String pid;
    private Document document;
    private Date lastModified;
    private Date deletedDate;
    private URL retrieveURL;
    /**
     * Always a list, empty when the entry names no users, which getPublicationState reads as
     * declined.
     */
    private final List<User> users = new ArrayList<User>();
    /**
     * Stays null until the first actor is read, so a caller can tell whether the entry had any
     * actors.
     */
    private List<User> actors;
    private final List<String> groups = new ArrayList<String>();
    private final List<PublicationType> types = new ArrayList<PublicationType>();
    private final List<BibliographicData> bibData = new ArrayList<BibliographicData>();
    private final MergeHistory mergeHistory = new MergeHistory();

    /**
     * A publication known only by its pid.
     */
    public Publication(String pid) {
        this.pid = pid;
    }

    /**
     * Reads a publication entry. The entry is copied into a document of its own.
     * @throws ElementsException as a bad request when it is not a publication entry
     */
    public Publication(Element entry) throws ElementsException {
        // Checked before anything is read, so an entry that is not a publication never gets a
        // partly built object.
        Element publication = entry.getChild("publication", Atom.PUBS);
        if (!"entry".equals(entry.getName()) || publication == null) {
            throw new ElementsException("Not a publication entry", AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
        // Set before the merges are read, since each merge records this pid.
        this.pid = publication.getAttributeValue("pid");
        // The entry is cloned because a JDOM element that still has a parent, such as an entry in
        // a feed, cannot become the root of a new document. The source entry is left as it was.
        this.document = new Document((Element) entry.clone());
        try {
            this.lastModified = Atom.parseDate(entry.getChildText("updated", Atom.ATOM));
            this.deletedDate = Atom.parseDate(publication.getAttributeValue("deleted"));
            for (Object o : entry.getChildren("link", Atom.ATOM)) {
                Element link = (Element) o;
                // If there are several self links, the last one wins. A self link without an href
                // fails as a bad request.
                if ("self".equals(link.getAttributeValue("rel"))) {
                    this.retrieveURL = new URL(link.getAttributeValue("href"));
                }
            }
            for (Object o : publication.getChildren("user", Atom.PUBS)) {
                users.add(toUser((Element) o));
            }
            for (Object o : publication.getChildren("actor", Atom.PUBS)) {
                if (actors == null) {
                    actors = new ArrayList<User>();
                }
                actors.add(toUser((Element) o));
            }
            for (Object o : publication.getChildren("group", Atom.PUBS)) {
                groups.add(((Element) o).getTextTrim());
            }
            for (Object o : publication.getChildren("type", Atom.PUBS)) {
                types.add(new PublicationType(((Element) o).getAttributeValue("term")));
            }
            for (Object o : publication.getChildren("record", Atom.PUBS)) {
                bibData.add(new BibliographicData((Element) o));
            }
            // A missing or non-numeric direction makes parseInt throw, which the RuntimeException
            // catch turns into a bad request.
            for (Object o : publication.getChildren("merge", Atom.PUBS)) {
                Element m = (Element) o;
                Merge merge = new Merge();
                merge.setDirection(Integer.parseInt(m.getAttributeValue("direction")));
                merge.setPartnerId(m.getAttributeValue("partner-id"));
                merge.setPartnerUrl(m.getAttributeValue("partner-url"));
                merge.setMergeDate(Atom.parseDate(m.getAttributeValue("date")));
                merge.setPublicationId(pid);
                mergeHistory.getMerges().add(merge);
            }
        } catch (MalformedURLException e) {
            throw new ElementsException(e, AtomErrorMarkup.SWORD_BAD_REQUEST);
        } catch (RuntimeException e) {
            // a date or number that does not parse
            throw new ElementsException(e, AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
    }

    /**
     * Reads a publication entry from its XML text.
     * @throws ElementsException as a bad request when the text is not a publication entry
     */
    public static Publication parse(String xml) throws ElementsException {
        try {
            // Malformed XML and read failures are both reported as a bad request, the same as a
            // well-formed entry of the wrong kind.
            Document doc = new SAXBuilder().build(new StringReader(xml));
            return new Publication(doc.getRootElement());
        } catch (JDOMException e) {
            throw new ElementsException(e, AtomErrorMarkup.SWORD_BAD_REQUEST);
        } catch (IOException e) {
            throw new ElementsException(e, AtomErrorMarkup.SWORD_BAD_REQUEST);
        }
    }

    private static User toUser(Element e) {
        // Visible unless the attribute is exactly "false", so an absent attribute means visible.
        return new User(e.getAttributeValue("type"), e.getAttributeValue("first-name"), e.getAttributeValue("last-name"),
                e.getAttributeValue("email"), !"false".equals(e.getAttributeValue("visible")));
    }

    public String getPid() {
        return pid;
    }

    /**
     * @return the entry, or null for a publication known only by its pid
     */
    public Document getDocument() {
        return document;
    }

    /**
     * @return the entry's XML text, or null for a publication known only by its pid
     */
    public String getOriginalRequest() {
        // Serialises the copied entry on every call, so the text comes from the document, not from
        // the bytes received.
        return document == null ? null : new XMLOutputter().outputString(document);
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    /**
     * @return the entry's self link
     */
    public URL getRetrieveURL() {
        return retrieveURL;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * @return the actors of a deposit, or null when the entry names none
     */
    public List<User> getActors() {
        return actors;
    }

    /**
     * Wraps the live groups list, so groups read later from this object appear in the OrgData.
     */
    public OrgData getOrgData() {
        return new OrgData(groups);
    }

    public List<PublicationType> getTypes() {
        return types;
    }

    public List<BibliographicData> getBibData() {
        return bibData;
    }

    public MergeHistory getMergeHistory() {
        return mergeHistory;
    }

    /**
     * @return 11 (deleted) when it has a deleted date, else 12 (declined) when it has no users,
     * else 10 (live)
     */
    public int getPublicationState() {
        // Deleted is tested first, so a deleted publication reads 11 even when it has no users.
        if (deletedDate != null) {
            return 11;
        }
        return users.isEmpty() ? 12 : 10;
    }

    public boolean hasMergeTo() {
        return getMergeTo() != null;
    }

    /**
     * @return the latest merge of this publication into a partner (direction 1), or null
     */
    public Merge getMergeTo() {
        // The first direction-1 merge is kept. It is replaced only by a dated merge that is later
        // than it, or by any dated merge when the kept one has no date. Undated merges never
        // replace one. For example, with merges [undated A, dated B, undated C], the result is B.
        Merge latest = null;
        for (Merge merge : mergeHistory.getMerges()) {
            if (merge.getDirection() == 1 && (latest == null
                    || (merge.getMergeDate() != null && (latest.getMergeDate() == null || merge.getMergeDate().after(latest.getMergeDate()))))) {
                latest = merge;
            }
        }
        return latest;
    }
}
