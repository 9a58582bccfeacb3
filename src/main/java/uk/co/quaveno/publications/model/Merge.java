package uk.co.quaveno.publications.model;

import java.util.Date;

/**
 * A merge of a publication with a partner: direction 1 means the publication was merged into the
 * partner, 2 that the partner was merged into it.
 */
public class Merge {

    /**
     * Publication stores whatever integer the entry carries, but getMergeTo only looks at
     * direction 1.
     */
    private int direction;
    private Date mergeDate;
    private String partnerId;
    private String partnerUrl;
    /**
     * The pid of the publication whose entry listed this merge, not the partner's.
     */
    private String publicationId;

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public Date getMergeDate() {
        return mergeDate;
    }

    public void setMergeDate(Date mergeDate) {
        this.mergeDate = mergeDate;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerUrl() {
        return partnerUrl;
    }

    public void setPartnerUrl(String partnerUrl) {
        this.partnerUrl = partnerUrl;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }
}
