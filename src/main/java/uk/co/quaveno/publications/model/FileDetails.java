/*
 * Describes one stored file of a publication as a mutable bean: its name, storage location, delete
 * and public URLs, MIME type, a numeric type code, a description and its public-access facts.
 * Fields are set one by one with no validation, so any of them may be null or unset when read.
 */
package uk.co.quaveno.publications.model;

import java.util.Date;

/**
 * A file the repository holds for a publication. Type 1 is content, 2 a licence.
 */
public class FileDetails {

    private String filename;
    private String location;
    private String deleteUrl;
    private String publicUrl;
    private String mimeType;
    /**
     * Defaults to 0 until set, which matches neither the content code (1) nor the licence code
     * (2).
     */
    private int type;
    private String description;
    /**
     * Null until set; setMadePublic keeps the caller's Date object rather than a copy, so changing
     * that Date later changes this value.
     */
    private Date madePublic;
    private boolean hasPublicAccess;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDeleteUrl() {
        return deleteUrl;
    }

    public void setDeleteUrl(String deleteUrl) {
        this.deleteUrl = deleteUrl;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getMadePublic() {
        return madePublic;
    }

    public void setMadePublic(Date madePublic) {
        this.madePublic = madePublic;
    }

    /**
     * Reads the public-access flag, which is false until setHasPublicAccess(true) is called.
     */
    public boolean hasPublicAccess() {
        return hasPublicAccess;
    }

    public void setHasPublicAccess(boolean hasPublicAccess) {
        this.hasPublicAccess = hasPublicAccess;
    }
}
