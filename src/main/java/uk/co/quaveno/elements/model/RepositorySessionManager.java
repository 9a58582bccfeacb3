/*
 * Opens sessions for a requester; ServletSupport.inSession completes or aborts each.
 */
package uk.co.quaveno.elements.model;

import uk.co.quaveno.elements.ElementsException;

public interface RepositorySessionManager {

    RepositorySession createSession(AuthDetails auth) throws ElementsException;
}
