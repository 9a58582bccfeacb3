/*
 * Records the repository's holding of one publication as a mutable bean: its pid, URLs, lifecycle
 * dates, a Status, counts of files and licences, rejection details and the files' FileDetails.
 * Each field is set on its own through its setter, and nothing here checks that related fields
 * agree.
 */
package uk.co.quaveno.publications.model;

import java.util.Date;
import java.util.List;

/**
 * The repository's holding of one publication.
 */
public class Holding {

    /**
     * The holding's place in its lifecycle; getStatus returns null until setStatus is called.
     */
    public enum Status { IN_WORKSPACE, IN_WORKFLOW, IN_ARCHIVE, WITHDRAWN }

    private String pid;
    private String publicationUrl;
    private String publicUrl;
    private Date created;
    private Date lastModified;
    private Date published;
    /**
     * Held apart from fileDetails: neither count is worked out from the list, so a caller that
     * changes the list must set fileCount and licenceCount itself to keep them in step.
     */
    private int fileCount;
    private int licenceCount;
    private Status status;
    /**
     * Rejection text and time are set separately; nothing ties them to each other or to status.
     */
    private String rejectedReason;
    private Date rejectedWhen;
    private List<FileDetails> fileDetails;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPublicationUrl() {
        return publicationUrl;
    }

    public void setPublicationUrl(String publicationUrl) {
        this.publicationUrl = publicationUrl;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getPublished() {
        return published;
    }

    public void setPublished(Date published) {
        this.published = published;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public int getLicenceCount() {
        return licenceCount;
    }

    public void setLicenceCount(int licenceCount) {
        this.licenceCount = licenceCount;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getRejectedReason() {
        return rejectedReason;
    }

    public void setRejectedReason(String rejectedReason) {
        this.rejectedReason = rejectedReason;
    }

    public Date getRejectedWhen() {
        return rejectedWhen;
    }

    public void setRejectedWhen(Date rejectedWhen) {
        this.rejectedWhen = rejectedWhen;
    }

    public List<FileDetails> getFileDetails() {
        return fileDetails;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getFileDetails.
     */
    public void setFileDetails(List<FileDetails> fileDetails) {
        this.fileDetails = fileDetails;
    }
}
