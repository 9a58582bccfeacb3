package uk.co.quaveno.elements.model;

import org.jdom.Element;

/**
 * One bibliographic record of a publication: a pubs:record element and its source.
 */
public class BibliographicData {

    private final Element record;

    public BibliographicData(Element record) {
        this.record = record;
    }

    /**
     * Each getter reads the record's attribute on every call, so changes to the element show
     * through. An absent attribute gives null.
     */
    public String getSource() {
        return record.getAttributeValue("source");
    }

    /**
     * @return the pubs:record element itself
     */
    public Element getRecord() {
        return record;
    }

    public String getAuthorUrl() {
        return record.getAttributeValue("author-url");
    }

    public String getPublisherUrl() {
        return record.getAttributeValue("publisher-url");
    }
}
