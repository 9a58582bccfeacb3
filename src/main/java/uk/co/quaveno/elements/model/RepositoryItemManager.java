package uk.co.quaveno.elements.model;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.publications.model.HoldingsList;
import uk.co.quaveno.publications.model.Publication;

public interface RepositoryItemManager {

    /**
     * @return the item, or null when the repository holds nothing for the URL
     */
    RepositoryItem retrieveItemByURL(RepositorySession session, String url) throws ElementsException;

    /**
     * @param page the page, or null for the whole list
     */
    HoldingsList listHoldings(Integer page) throws ElementsException;

    /**
     * FileServlet calls this in the same session as the file deposit and passes the result
     * straight to RepositoryFileManager.deposit.
     */
    ArchiveRepresentation getDepositRepresentation(RepositorySession session, Publication publication) throws ElementsException;

    void update(RepositorySession session, Publication publication) throws ElementsException;
}
