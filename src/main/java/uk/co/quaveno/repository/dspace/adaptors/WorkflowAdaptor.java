package uk.co.quaveno.repository.dspace.adaptors;

import java.io.IOException;
import java.sql.SQLException;

import org.dspace.content.Collection;
import org.dspace.content.InProgressSubmission;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;

/**
 * Interface for accessing the workflow API.
 *
 */
public interface WorkflowAdaptor
{
	/**
	 * Start the workflow.
	 * Return value can either be a WorkflowItem or XmlWorkflowItem.
	 * @param ctx the DSpace context.
	 * @param item the item to pass through the workflow.
	 */
	InProgressSubmission start(Context ctx, WorkspaceItem item) throws Exception;

	/**
	 * Start the workflow without sending notifications.
	 * Return value can either be a WorkflowItem or XmlWorkflowItem.
	 * @param ctx the DSpace context.
	 * @param item an item in the workspace to push into the workflow.
	 */
	InProgressSubmission startWithoutNotify(Context ctx, WorkspaceItem item) throws SQLException, IOException;

	/**
	 * Abort the workflow for the given submission.
	 * The submission can either be a WorkflowItem or XmlWorkflowItem.
	 * @param ctx the DSpace context.
	 * @param item an item in the workflow to abort.
	 * @param eperson the requestor.
	 */
	void abort(Context ctx, InProgressSubmission item, EPerson eperson) throws SQLException, IOException;

	/**
	 * Find the in-workflow submission for an item, or null if there is none.
	 * Return value can either be a WorkflowItem or XmlWorkflowItem.
	 * @param ctx the DSpace context.
	 * @param item the item for whom to find an in-workflow submission.
	 */
	InProgressSubmission getWorkflowItem(Context ctx, Item item) throws SQLException, IOException;

	/**
	 * Move a workflow item to another collection.
	 * Return value can either be a WorkflowItem or XmlWorkflowItem.
	 * @param ctx the DSpace context.
	 * @param item a workflow item.
	 * @param newCollection the collection to move the item to.
	 * @return the new workflow item.
	 */
	InProgressSubmission setWorkflowCollection(Context ctx, InProgressSubmission item, Collection newCollection) throws SQLException, IOException;
}
