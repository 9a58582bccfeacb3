package uk.co.quaveno.elements.atom;

import javax.servlet.http.HttpServletResponse;

/**
 * The kinds of error document a request can be answered with, each with its error URI and the
 * HTTP status that goes with it.
 */
public enum AtomErrorMarkup {
    /**
     * Each status is what respond sends for an ElementsException with this markup, and the URI
     * becomes the href of the sword:error document. Both 403 kinds share a status, so only the
     * href tells them apart.
     */
    SWORD_BAD_REQUEST("http://purl.org/net/sword/error/ErrorBadRequest", HttpServletResponse.SC_BAD_REQUEST),
    SWORD_TARGET_OWNER_UNKNOWN("http://purl.org/net/sword/error/TargetOwnerUnknown", HttpServletResponse.SC_FORBIDDEN),
    SERVICE_AUTHENTICATION_ERROR("http://quaveno.co.uk/publications/error/AuthenticationError", HttpServletResponse.SC_FORBIDDEN),
    SERVICE_TRANSACTION_ERROR("http://quaveno.co.uk/publications/error/TransactionError", HttpServletResponse.SC_INTERNAL_SERVER_ERROR),
    IMPLEMENTATION_OPERATIONAL_ERROR("http://quaveno.co.uk/publications/error/OperationalError", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    private final String uri;
    private final int status;

    AtomErrorMarkup(String uri, int status) {
        this.uri = uri;
        this.status = status;
    }

    public String getUri() {
        return uri;
    }

    public int getStatus() {
        return status;
    }
}
