/*
 * Mutable holder of what retrieveItemByURL returns for one publication; only the pid is fixed at
 * construction, and every other field may stay null. ItemServlet turns it into an Atom entry. The
 * resource URL becomes both the id and the edit-media link. Null authors, view URL, file details
 * or holding data leave their elements out of that entry.
 */
package uk.co.quaveno.elements.model;

import java.util.Date;
import java.util.List;

import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.Holding;

/**
 * What the repository holds for one publication.
 */
public class RepositoryItem {

    private final String pid;
    /**
     * When null, ItemServlet uses the pid as the entry title.
     */
    private String title;
    private List<String> authors;
    private Date lastModified;
    /**
     * When set, this becomes the entry's alternate link.
     */
    private String viewUrl;
    private String resourceUrl;
    private List<FileDetails> fileDetails;
    private Holding holdingData;

    public RepositoryItem(String pid) {
        this.pid = pid;
    }

    public String getPid() {
        return pid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public List<FileDetails> getFileDetails() {
        return fileDetails;
    }

    public void setFileDetails(List<FileDetails> fileDetails) {
        this.fileDetails = fileDetails;
    }

    public Holding getHoldingData() {
        return holdingData;
    }

    public void setHoldingData(Holding holdingData) {
        this.holdingData = holdingData;
    }
}
