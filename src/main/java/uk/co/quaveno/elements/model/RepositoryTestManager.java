/*
 * Each operation runs in a session the caller passes and answers with a TestResponse.
 * progressWorkflow, doArchive and getState also take one publication; the other three take only
 * the session.
 */
package uk.co.quaveno.elements.model;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.test.TestResponse;

/**
 * Operations that drive the repository from a test harness.
 */
public interface RepositoryTestManager {

    TestResponse progressWorkflow(RepositorySession session, Publication publication) throws ElementsException;

    TestResponse doArchive(RepositorySession session, Publication publication) throws ElementsException;

    TestResponse emptyWorkspace(RepositorySession session) throws ElementsException;

    TestResponse listUpdates(RepositorySession session) throws ElementsException;

    TestResponse getRecords(RepositorySession session) throws ElementsException;

    TestResponse getState(RepositorySession session, Publication publication) throws ElementsException;
}
