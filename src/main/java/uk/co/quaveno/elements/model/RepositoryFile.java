/*
 * Carries a file's stream, MIME type and length from the file manager to FileServlet.doGet. That
 * handler sends the MIME type, or application/octet-stream when it is null, sets the length as
 * Content-Length, then copies and closes the stream.
 */
package uk.co.quaveno.elements.model;

import java.io.InputStream;

/**
 * A file read from the repository, to be sent as it is.
 */
public class RepositoryFile {

    private InputStream content;
    private String mimeType;
    private long contentLength;

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
