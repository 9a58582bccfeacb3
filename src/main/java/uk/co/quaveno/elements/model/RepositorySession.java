package uk.co.quaveno.elements.model;

import uk.co.quaveno.elements.ElementsException;

/**
 * A unit of work against the repository.
 */
public interface RepositorySession {

    /**
     * ServletSupport.inSession calls complete after the work succeeds and abort on any failure,
     * including a failed complete.
     */
    void commit() throws ElementsException;

    /**
     * Commits and closes the session.
     */
    void complete() throws ElementsException;

    /**
     * Discards the work and closes the session.
     */
    void abort() throws ElementsException;

    void rollback() throws ElementsException;

    boolean validate() throws ElementsException;

    void clearCache();
}
