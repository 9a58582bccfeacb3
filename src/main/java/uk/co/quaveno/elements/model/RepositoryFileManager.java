/*
 * File operations, each run in a session the caller opens; FileServlet answers DELETED with 200
 * and NOT_FOUND with 404.
 */
package uk.co.quaveno.elements.model;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.publications.model.FileDepositResponse;
import uk.co.quaveno.publications.model.IncomingFile;
import uk.co.quaveno.publications.model.Publication;

public interface RepositoryFileManager {

    enum DeleteStatus { DELETED, NOT_FOUND }

    DeleteStatus deleteByURL(RepositorySession session, String url) throws ElementsException;

    /**
     * The representation comes from getDepositRepresentation in the same session.
     */
    FileDepositResponse deposit(RepositorySession session, Publication publication, ArchiveRepresentation representation, IncomingFile incomingFile) throws ElementsException;

    RepositoryFile retrieveByURL(RepositorySession session, String url) throws ElementsException;
}
