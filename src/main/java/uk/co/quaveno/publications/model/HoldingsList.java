package uk.co.quaveno.publications.model;

import java.io.InputStream;
import java.util.List;

/**
 * The repository's holdings: either the holdings themselves, to be written as a feed, or the
 * body of a feed already written, to be sent as it is.
 */
public class HoldingsList {

    /**
     * Nothing enforces that only one of holdings and body is set; a reader has to check which one
     * is present.
     */
    private List<Holding> holdings;
    private String repositoryUrl;
    private String orgId;
    private InputStream body;

    public List<Holding> getHoldings() {
        return holdings;
    }

    public void setHoldings(List<Holding> holdings) {
        this.holdings = holdings;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * The same stream is returned every time, so its bytes can be read only once.
     */
    public InputStream getBody() {
        return body;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }
}
