/*
 * Implements the workflow operations for DSpace installs that include the XML workflow, choosing
 * between XML and classic workflow at each call. Start and lookup read the workflow.framework
 * property of the workflow module and use XmlWorkflowManager and cwf_workflowitem when it is
 * xmlworkflow, else WorkflowManager and workflowitem; abort and collection changes decide instead
 * by the submission's runtime class. Checked workflow, messaging and authorization exceptions are
 * wrapped in IllegalStateException, leaving SQLException and IOException as the declared failures.
 */
package uk.co.quaveno.repository.dspace.adaptors;

import java.io.IOException;
import java.sql.SQLException;

import javax.mail.MessagingException;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Collection;
import org.dspace.content.InProgressSubmission;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.eperson.EPerson;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;
import org.dspace.workflow.WorkflowItem;
import org.dspace.workflow.WorkflowManager;
import org.dspace.xmlworkflow.WorkflowConfigurationException;
import org.dspace.xmlworkflow.WorkflowException;
import org.dspace.xmlworkflow.XmlWorkflowManager;
import org.dspace.xmlworkflow.storedcomponents.XmlWorkflowItem;

/**
 * Implementation of workflow API for DSpace versions which have XML workflow. 
 *
 */
public class WorkflowAdaptorXML implements WorkflowAdaptor
{
	public InProgressSubmission start(Context ctx, WorkspaceItem item) throws SQLException, IOException
	{
		try
		{
			// Any framework value other than xmlworkflow selects the classic WorkflowManager.
			if (ConfigurationManager.getProperty("workflow", "workflow.framework").equals("xmlworkflow"))
			{
				return XmlWorkflowManager.start(ctx, item);
			}
			else
			{
				return WorkflowManager.start(ctx, item);
			}
		}
		catch (AuthorizeException ae)
		{
			// Each checked failure is wrapped with a short label naming its kind, keeping the
			// original as the cause.
			throw new IllegalStateException("Unable to authorize", ae);
		}
		catch (MessagingException e)
		{
			throw new IllegalStateException("Messaging", e);
		}
		catch (WorkflowConfigurationException e)
		{
			throw new IllegalStateException("Configuration", e);
		}
		catch (WorkflowException e)
		{
			throw new IllegalStateException("Workflow", e);
		}
	}

	public InProgressSubmission startWithoutNotify(Context context, WorkspaceItem item) throws SQLException, IOException
	{
		try
		{
			// Same framework switch as start, but neither manager is asked to send notifications.
			if (ConfigurationManager.getProperty("workflow", "workflow.framework").equals("xmlworkflow"))
			{
				return XmlWorkflowManager.startWithoutNotify(context, item);
			}
			else
			{
				return WorkflowManager.startWithoutNotify(context, item);
			}
		}
		catch (AuthorizeException ae)
		{
			throw new IllegalStateException("Unable to authorize", ae);
		}
		catch (MessagingException e)
		{
			throw new IllegalStateException("Messaging", e);
		}
		catch (WorkflowConfigurationException e)
		{
			throw new IllegalStateException("Configuration", e);
		}
		catch (WorkflowException e)
		{
			throw new IllegalStateException("Workflow", e);
		}
	}

	public void abort(Context ctx, InProgressSubmission ips, EPerson user) throws SQLException, IOException
	{
		try
		{
			// The path depends on the object's class, not on configuration, so an item started
			// under either framework can be aborted.
			if (ips instanceof XmlWorkflowItem)
			{
				XmlWorkflowManager.abort(ctx, (XmlWorkflowItem)ips, user);
			}
			else
			if (ips instanceof WorkflowItem)
			{
				WorkflowManager.abort(ctx, (WorkflowItem)ips, user);
			}
			else
			{
				// Any other InProgressSubmission, such as a WorkspaceItem, is rejected.
				throw new IllegalStateException("Could not handle InprogressSubmission");
			}
		}
		catch (AuthorizeException ae)
		{
			throw new IllegalStateException("Unable to authorize", ae);
		}
	}

	public InProgressSubmission getWorkflowItem(Context ctx, Item item) throws SQLException, IOException
	{
		// Table and id column differ per framework: cwf_workflowitem.workflowitem_id for XML,
		// workflowitem.workflow_id for classic, each keyed by item_id.
		if (ConfigurationManager.getProperty("workflow", "workflow.framework").equals("xmlworkflow"))
		{
			String query = "SELECT workflowitem_id FROM cwf_workflowitem WHERE item_id = ?";
			Object[] params = new Object[] { item.getID() };

			TableRowIterator tri = DatabaseManager.query(ctx, query, params);

			try
			{
				// Only the first matching row is read; with none the try falls through to the
				// shared return null.
				if (tri.hasNext())
				{

					TableRow row = tri.next();

					int wfid = row.getIntColumn("workflowitem_id");

					return XmlWorkflowItem.find(ctx, wfid);
				}
			}
			catch (AuthorizeException e)
			{
				throw new IllegalStateException("Unable to authorize", e);
			}
			finally
			{
				// The finally block closes the iterator on every path, a row or none.
				tri.close();
			}
		}
		else
		{
			String query = "SELECT workflow_id FROM workflowitem WHERE item_id = ?";
			Object[] params = new Object[] { item.getID() };

			TableRowIterator tri = DatabaseManager.query(ctx, query, params);

			try
			{
				if (tri.hasNext())
				{

					TableRow row = tri.next();

					int wfid = row.getIntColumn("workflow_id");

					return WorkflowItem.find(ctx, wfid);

				}
			}
			finally
			{
				tri.close();
			}
		}
		// Reached when no row matches.
		return null;
	}

	public InProgressSubmission setWorkflowCollection(Context ctx, InProgressSubmission wfi, Collection collection) throws SQLException
	{
		// An XmlWorkflowItem updates cwf_workflowitem; anything else is treated as a classic item
		// and updates workflowitem.
		if (wfi instanceof XmlWorkflowItem)
		{
			String query = "UPDATE cwf_workflowitem SET collection_id = ? WHERE item_id = ?";
			Object[] params = new Object[] { collection.getID(), wfi.getItem().getID() };
			DatabaseManager.updateQuery(ctx, query, params);
			// The row is matched by item id; evicting the cached item makes the find below rebuild
			// it from the updated row, so the returned object carries the new collection.
			ctx.removeCached(wfi, wfi.getID());
			try
			{
				return XmlWorkflowItem.find(ctx, wfi.getID());
			}
			catch (AuthorizeException e) { }
			catch (IOException e) { }
			return null;
		}
		else
		{
			String query = "UPDATE workflowitem SET collection_id = ? WHERE item_id = ?";
			Object[] params = new Object[] { collection.getID(), wfi.getItem().getID() };
			DatabaseManager.updateQuery(ctx, query, params);
			// Same evict-then-reload sequence as the XML branch, against the classic table.
			ctx.removeCached(wfi, wfi.getID());
			return WorkflowItem.find(ctx, wfi.getID());
		}
	}
}
