/*
 * Implements the workflow operations on the classic workflow: starting and aborting go through
 * WorkflowManager, while lookup and collection changes run SQL directly on the workflowitem table
 * through DatabaseManager. A checked AuthorizeException is rethrown as IllegalStateException, so
 * callers see only SQLException and IOException, except from start, which declares Exception.
 * Adaptors picks this class when XmlWorkflowManager cannot be loaded.
 */
package uk.co.quaveno.repository.dspace.adaptors;

import java.io.IOException;
import java.sql.SQLException;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Collection;
import org.dspace.content.InProgressSubmission;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;
import org.dspace.workflow.WorkflowItem;
import org.dspace.workflow.WorkflowManager;

/**
 * Implementation of workflow API for DSpace versions which have no XML workflow. 
 *
 */
public class WorkflowAdaptorBasic implements WorkflowAdaptor
{
	public InProgressSubmission start(Context ctx, WorkspaceItem item) throws Exception
	{
		return WorkflowManager.start(ctx, item);
	}

	public InProgressSubmission startWithoutNotify(Context context, WorkspaceItem item) throws SQLException, IOException
	{
		try
		{
			return WorkflowManager.startWithoutNotify(context, item);
		}
		catch (AuthorizeException ae)
		{
			throw new IllegalStateException("Unable to authorize", ae);
		}
	}

	public void abort(Context ctx, InProgressSubmission ips, EPerson user) throws SQLException, IOException
	{
		try
		{
			// Only classic WorkflowItem instances can be aborted here; anything else fails before
			// WorkflowManager is called.
			if (!(ips instanceof WorkflowItem))
			{
				throw new IllegalStateException("Did not get a WorkflowItem");
			}
			WorkflowManager.abort(ctx, (WorkflowItem)ips, user);
		}
		catch (AuthorizeException ae)
		{
			throw new IllegalStateException("Unable to authorize", ae);
		}
	}

	public InProgressSubmission getWorkflowItem(Context ctx, Item item) throws SQLException, IOException
	{
		String query = "SELECT workflow_id FROM workflowitem WHERE item_id = ?";
		Object[] params = new Object[] { item.getID() };

		// Looks up by item id; only the first row is used, and null is returned when none matches.
		TableRowIterator tri = DatabaseManager.query(ctx, query, params);

		try
		{
			if (tri.hasNext())
			{
				TableRow row = tri.next();

				int wfid = row.getIntColumn("workflow_id");

				return WorkflowItem.find(ctx, wfid);

			}
			return null;
		}
		finally
		{
			// Closing in finally releases the iterator whether a row was found, none was, or find
			// threw.
			tri.close();
		}
	}

	public InProgressSubmission setWorkflowCollection(Context ctx, InProgressSubmission wfi, Collection collection) throws SQLException, IOException
	{
		// The update matches on the item id, then the cached workflow item is evicted so the find
		// below builds a fresh object carrying the new collection.
		String query = "UPDATE workflowitem SET collection_id = ? WHERE item_id = ?";
		Object[] params = new Object[] { collection.getID(), wfi.getItem().getID() };
		DatabaseManager.updateQuery(ctx, query, params);
		ctx.removeCached(wfi, wfi.getID());
		return WorkflowItem.find(ctx, wfi.getID());
	}
}
