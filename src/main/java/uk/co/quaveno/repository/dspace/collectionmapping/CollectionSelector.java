package uk.co.quaveno.repository.dspace.collectionmapping;

import java.util.List;

import org.dspace.content.Collection;
import org.dspace.core.Context;

/**
 * A class providing many of the common methods needed in collection selection.
 *
 */
class CollectionSelector {
	
	/**
	 * Thin wrapper around DAO layer to get default collections.
	 * 
	 * @param context
	 *            The DSpace Context
	 * @return An array of default collections
	 * @throws CollectionMappingException
	 *             Thrown if a problem occurs retrieving the default collections
	 */
	public Collection[] getDefaultCollections(Context context) throws CollectionMappingException {
		// A new DAO is created on every call, so no state is kept between lookups.
		CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
		return dao.getDefault(context);
	}

	/**
	 * Utility method to merge a new collection array with an existing list of
	 * collections.
	 * 
	 * @param incoming
	 *            The incoming new collections, may be null or empty
	 * @param existing
	 *            The current list of collections
	 */
	public void mergeCollections(Collection[] incoming, List<Collection> existing) {
		// A null array means nothing was found, so the list is left as it is.
		if (incoming == null) {
			return;
		}
		for (Collection col : incoming) {
			// Each collection is added only once, and the order of first arrival is kept, so the
			// first collection merged stays at index zero.
			if (!existing.contains(col)) {
				existing.add(col);
			}
		}
	}
}
