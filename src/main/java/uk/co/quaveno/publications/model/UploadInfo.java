package uk.co.quaveno.publications.model;

/**
 * Details sent with an uploaded file.
 */
public class UploadInfo {

    private final String version;

    public UploadInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
