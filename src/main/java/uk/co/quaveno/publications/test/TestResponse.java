package uk.co.quaveno.publications.test;

import java.util.List;
import java.util.Map;

import uk.co.quaveno.publications.model.Holding;

/**
 * The outcome of a test operation. A status of 0 means none was set (the servlet answers 200).
 */
public class TestResponse {

    /**
     * Any non-zero value becomes both the HTTP status and the status attribute of the document.
     */
    private int status;
    private String repoId;
    private String publicUrl;
    private String text;
    private Holding holding;
    /**
     * Each key becomes one field element, with one value element per list entry in list order.
     * Null leaves out the metadata element, and an empty map gives an empty one.
     */
    private Map<String, List<String>> metadata;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Holding getHolding() {
        return holding;
    }

    public void setHolding(Holding holding) {
        this.holding = holding;
    }

    /**
     * @return values by metadata field name, or null when none were read
     */
    public Map<String, List<String>> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, List<String>> metadata) {
        this.metadata = metadata;
    }
}
