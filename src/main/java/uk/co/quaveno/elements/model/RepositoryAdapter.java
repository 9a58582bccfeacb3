package uk.co.quaveno.elements.model;

/**
 * Factory of a repository's implementations of the managers.
 */
public interface RepositoryAdapter {

    /**
     * respond reads forceClosedConnections before each request and sets the header again after an
     * error resets the response.
     */
    RepositoryFileManager getFileManager();

    RepositoryItemManager getItemManager();

    RepositorySessionManager getSessionManager();

    RepositoryTestManager getTestManager();

    /**
     * @return true when every response should close its connection
     */
    boolean forceClosedConnections();
}
