package uk.co.quaveno.elements.atom;

/**
 * The kinds of error document a request can be answered with, each with its error URI and the
 * HTTP status that goes with it.
 */
public enum AtomErrorMarkup {
    SWORD_BAD_REQUEST("http://purl.org/net/sword/error/ErrorBadRequest", 400),
    SWORD_TARGET_OWNER_UNKNOWN("http://purl.org/net/sword/error/TargetOwnerUnknown", 403),
    SERVICE_AUTHENTICATION_ERROR("http://quaveno.co.uk/publications/error/AuthenticationError", 403),
    SERVICE_TRANSACTION_ERROR("http://quaveno.co.uk/publications/error/TransactionError", 500),
    IMPLEMENTATION_OPERATIONAL_ERROR("http://quaveno.co.uk/publications/error/OperationalError", 500);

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
