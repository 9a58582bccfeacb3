package uk.co.quaveno.publications.repo.dspace15x.util;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Collection;
import org.dspace.content.Item;

/**
 * Helper class containing common methods implementing additional operations on DSpace collections.
 */
public class CollectionUtils {

    private final static Logger log = Logger.getLogger(CollectionUtils.class);

    /**
     * Adds an item to a collection. No action will be taken if the item is already in the collection.
     * <br>
     * <em>WARNING: This class assumes AuthorizeManager.authorizeAction has already been run.</em>
     *
     * @param addToCol The {@link org.dspace.content.Collection} to add the item to.
     * @param itemToAdd The {@link org.dspace.content.Item} to add to the collection.
     * @throws SQLException If there was a problem interacting with the database to record the addition.
     * @throws AuthorizeException If the current user does not have sufficient privileges to add the item to the collection.
     */
    public void uniqueAddItem(Collection addToCol, Item itemToAdd) throws SQLException, AuthorizeException {
        // Collects the item's current collection IDs only for the log messages below.
        StringBuilder colIDs = new StringBuilder();
        boolean doAdd = true;
                // A null collection array is treated as "in no collections", so the add goes
                // ahead.
                Collection[] currentCols = itemToAdd.getCollections();
                if (currentCols != null) {
                    for (Collection currentCol : currentCols) {
                        colIDs.append(colIDs.length() > 0 ? ", " : "").append(currentCol.getID());
                        // Matching is by ID, so two Collection objects for the same row count as a
                        // duplicate.
                        if (currentCol.getID() == addToCol.getID()) {
                            doAdd = false;
                        }
                    }
                }
                if (doAdd) {
                    log.debug("[Repository Tools] Adding to collection: " + addToCol.getID() + ". [Already in: " + colIDs.toString() + "]");
                    // Runs only when no current collection shares the target ID, so calling this
                    // twice adds the item once.
                    addToCol.addItem(itemToAdd);
                } else {
                    log.debug("[Repository Tools] Not adding to collection: " + addToCol.getID() + ". [Already in: " + colIDs.toString() + "]");
                }
            }        

}
