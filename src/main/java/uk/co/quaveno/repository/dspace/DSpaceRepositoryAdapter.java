/*
 * Hands out a new DSpace-backed manager for files, items, sessions and tests on every call, so
 * callers share no manager state, and reads from DSpace configuration whether connections should
 * be forced closed, giving false when the property is not set.
 */
package uk.co.quaveno.repository.dspace;

import org.dspace.core.ConfigurationManager;

import uk.co.quaveno.elements.model.RepositoryAdapter;
import uk.co.quaveno.elements.model.RepositoryFileManager;
import uk.co.quaveno.elements.model.RepositoryItemManager;
import uk.co.quaveno.elements.model.RepositorySessionManager;
import uk.co.quaveno.elements.model.RepositoryTestManager;

/**
 * The factory of Dspace implementations of this repository API will
 * provide manager objects this way
 */
public class DSpaceRepositoryAdapter implements RepositoryAdapter {

	public RepositoryFileManager getFileManager() {
		return new DSpaceFileManager();
	}

	public RepositoryItemManager getItemManager() {
		return new DSpaceItemManager();
	}

	public RepositorySessionManager getSessionManager() {
		return new DSpaceSessionManager();
	}
	
	public RepositoryTestManager getTestManager() {
		return new DSpaceTestManager();
	}

	public boolean forceClosedConnections() {
		return ConfigurationManager.getBooleanProperty("publications.force.closed.connections", false);
	}
}
