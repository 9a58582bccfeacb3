package uk.co.quaveno.publications.model;

import java.io.InputStream;

/**
 * A file sent for deposit. The content type is the kind of deposit ("content" or "licence"),
 * the MIME type that of the file itself.
 */
public class IncomingFile {

    /**
     * All fields are final and set once; the values are stored exactly as passed.
     */
    private final String filename;
    private final String mimeType;
    private final String contentType;
    private final InputStream inputStream;
    private final UploadInfo uploadInfo;

    public IncomingFile(String filename, String mimeType, String contentType, InputStream inputStream, UploadInfo uploadInfo) {
        this.filename = filename;
        this.mimeType = mimeType;
        this.contentType = contentType;
        this.inputStream = inputStream;
        this.uploadInfo = uploadInfo;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The same stream on every call, so reading it consumes the file.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @return the upload's details, or null when none were sent
     */
    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }
}
