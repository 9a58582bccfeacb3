/*
 * Reports whether a DSpace item is at the workspace or workflow stage, fetches the matching
 * submission object, and moves either kind to another collection. Presence checks and workspace
 * lookups and updates run SQL directly against the workflowitem and workspaceitem tables through
 * the session's context. Workflow lookups and moves go through Adaptors.Workflow instead. Each
 * method wraps SQLException, and the adaptor's IOException, in DSpaceElementsException.
 */
package uk.co.quaveno.publications.repo.dspace15x.util;

import java.io.IOException;
import java.sql.SQLException;

import org.dspace.content.Collection;
import org.dspace.content.InProgressSubmission;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;

import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;

public class WorkflowTools {

    public boolean isItemInWorkflow(DSpaceSession dSpaceSession, Item item) throws DSpaceElementsException {
        try {
            String query = "SELECT workflow_id FROM workflowitem WHERE item_id = ?";
            Object[] params = {item.getID()};
            TableRowIterator tri = DatabaseManager.query(dSpaceSession.getContext(), query, params);

            // Any matching row means the item is in workflow; the iterator is closed on every
            // path.
            try {
                return tri.hasNext();
            } finally {
                tri.close();
            }

        } catch( SQLException e ) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Returns true when at least one workspaceitem row references the item; the row's contents are
     * never read.
     */
    public boolean isItemInWorkspace(DSpaceSession dSpaceSession, Item item) throws DSpaceElementsException {
        try {
            String query = "SELECT workspace_item_id FROM workspaceitem WHERE item_id = ?";
            Object[] params = {item.getID()};
            TableRowIterator tri = DatabaseManager.query(dSpaceSession.getContext(), query, params);

            try {
                return tri.hasNext();
            } finally {
                tri.close();
            }

        } catch( SQLException e ) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * The lookup is delegated to Adaptors.Workflow, so how a workflow item is found depends on
     * that adaptor rather than on the SQL used elsewhere in this class.
     */
    public InProgressSubmission getWorkflowItem(DSpaceSession dSpaceSession, Item item) throws DSpaceElementsException {
        try {
            return Adaptors.Workflow.getWorkflowItem(dSpaceSession.getContext(), item);
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (IOException e) {
            throw new DSpaceElementsException(e);
        }
    }

    public WorkspaceItem getWorkspaceItem(DSpaceSession dSpaceSession, Item item) throws DSpaceElementsException {
        try {
            String query = "SELECT workspace_item_id FROM workspaceitem WHERE item_id = ?";
            Object[] params = {item.getID()};
            TableRowIterator tri = DatabaseManager.query(dSpaceSession.getContext(), query, params);

            try {
                // When no row is found the item is not in the workspace, and null is returned
                // instead of an exception.
                if (!tri.hasNext()) {
                    return null;
                }

                // Only the first row is read; any further rows for the same item are ignored.
                TableRow row = tri.next();
                int wsid = row.getIntColumn("workspace_item_id");

                return WorkspaceItem.find(dSpaceSession.getContext(), wsid);
            } finally {
                tri.close();
            }

       } catch (SQLException e) {
           throw new DSpaceElementsException(e);
       }
   }

    /**
     * The update matches on item id rather than workspace item id, so every workspaceitem row for
     * that item is pointed at the new collection.
     */
    public WorkspaceItem setWorkspaceCollection(DSpaceSession dSpaceSession, WorkspaceItem wsi, Collection collection) throws DSpaceElementsException {
        try {
            String query = "UPDATE workspaceitem SET collection_id = ? WHERE item_id = ?";
            Object[] params = {collection.getID(), wsi.getItem().getID()};
            DatabaseManager.updateQuery(dSpaceSession.getContext(), query, params);

            // The cached WorkspaceItem still holds the old collection. Evicting it makes find
            // reload the row written above instead of returning the outdated object.
            dSpaceSession.getContext().removeCached(wsi, wsi.getID());
            return WorkspaceItem.find(dSpaceSession.getContext(), wsi.getID());

        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Unlike the workspace move, this one is left to the adaptor, which returns the updated
     * submission.
     */
    public InProgressSubmission setWorkflowCollection(DSpaceSession dSpaceSession, InProgressSubmission wfi, Collection collection) throws DSpaceElementsException {
        try {
            return Adaptors.Workflow.setWorkflowCollection(dSpaceSession.getContext(), wfi, collection);
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (IOException e) {
            throw new DSpaceElementsException(e);
        }
    }
}
