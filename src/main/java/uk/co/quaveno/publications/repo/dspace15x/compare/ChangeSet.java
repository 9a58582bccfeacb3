package uk.co.quaveno.publications.repo.dspace15x.compare;

import java.util.List;
import java.util.Map;

import org.dspace.content.Collection;

import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * An instance of this class represents a set of differences between an item
 * currently in the repository and the same item at the source. The differences can
 * be in metadata or target collections or both. 
 *
 */
public class ChangeSet {
	
	/** The metadata. */
	private List<Metadata> metadata = null;
	
	/** The collection changes. */
	private Map<Collection,Integer> collectionChanges = null;
	
	/**
	 *  Returns true if there are any differences in the metadata or target collections.
	 *
	 * @return true, if successful
	 */
	public boolean hasChanges() {
		// A null list or map counts as "no changes", so a fresh ChangeSet reports false.
		return hasMetadataChanges() || hasCollectionChanges();
	}
	
	/**
	 *  Returns true if there are differences in the metadata for this item.
	 *
	 * @return true, if successful
	 */
	public boolean hasMetadataChanges() {
		// Both a null list and an empty list mean the metadata matched. Only a non-empty list
		// signals a difference.
		if (metadata != null && metadata.size() > 0) {
			return true;
		} else if (metadata == null) {
			// if no metadata has been added then the 
			// metadata is the same
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 *  Returns true if there are differences in the collection targets for this item.
	 *
	 * @return true, if successful
	 */
	public boolean hasCollectionChanges() {
		// Null and empty maps are treated alike as no collection change.
		if (collectionChanges != null && collectionChanges.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the current set of collection mappings. These are the
	 * differences in the collection targets for this item. The Collections
	 * are the DSpace collections that are involved in the changes, either
	 * as targets or current collections in the item.
	 * A value of 0 means that the item is no longer in that collection
	 * and should be removed. A value of 1 means that the item is now
	 * in that collection, either as a target that needs adding or as
	 * a primary collection that was changed.
	 *
	 * @return the collection changes
	 */
	public Map<Collection,Integer> getCollectionChanges() {
		// This may return null if no collection changes were ever set, so callers should check for
		// null before iterating.
		return collectionChanges;
	}
	
	/**
	 * Sets the collection mappings of the change set. The Collection
	 * is a DSpace collection and the int value indicates the change in mapping.
	 * A value of 0 means that the item is no longer in that collection
	 * and should be removed. A value of 1 means that the item is now 
	 * in that collection, either as a target that needs adding or as
	 * a primary collection that was changed.
	 *
	 * @param collectionChanges the new collection changes
	 */
	public void setCollectionChanges(Map<Collection, Integer> collectionChanges) {
		this.collectionChanges = collectionChanges;
	}
	
	/**
	 * Returns the current set of metadata differences.
	 *
	 * @return the metadata
	 */
	public List<Metadata> getMetadata() {
		// This may return null, which is the value compareMetadata gives when the metadata
		// matched.
		return metadata;
	}
	
	/**
	 * Sets the metadata for the differences in the metadata.
	 *
	 * @param metadata the new metadata
	 */
	public void setMetadata(List<Metadata> metadata) {
		this.metadata = metadata;
	}
}
