package uk.co.quaveno.repository.dspace.collectionmapping;

import java.util.ArrayList;
import java.util.List;

import org.dspace.content.Collection;

/**
 * A container class for holding both the list of all collections to add an item to as well as the primary collection.
 *
 */
public class TargetCollections {

	private List<Collection> otherCollections = new ArrayList<Collection>();

	private Collection primaryCollection;

	/**
	 * The primary is added last. A null other list is treated as empty, and a null primary is left
	 * out.
	 */
	public List<Collection> getAllCollections() {
		// copy so that the list of other collections is left unchanged
		List<Collection> all = new ArrayList<Collection>();
		if (otherCollections != null) {
			all.addAll(otherCollections);
		}
		if (primaryCollection != null) {
			all.add(primaryCollection);
		}

		return all;
	}

	public List<Collection> getOtherCollections() {
		return otherCollections;
	}

	public void setOtherCollections(List<Collection> otherCollections) {
		// The list is stored by reference, not copied, so later changes made by the caller are
		// seen here.
		this.otherCollections = otherCollections;
	}

	public Collection getPrimaryCollection() {
		return primaryCollection;
	}

	public void setPrimaryCollection(Collection primaryCollection) {
		this.primaryCollection = primaryCollection;
	}
}
