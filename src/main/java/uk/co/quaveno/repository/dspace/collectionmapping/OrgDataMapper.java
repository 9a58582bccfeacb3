/*
 * Maps a publication to collections based on its organisational groups. Each group string is used
 * as a key for RTCollectionSelection, and the collections found are merged in order without
 * duplicates by CollectionSelector. Default collections are used only when no group yields a
 * collection. If the list is still empty, an exception is thrown. The first collection becomes the
 * primary and the rest become the other collections, to which setNonPrimaryCollections later adds
 * the item.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Collection;
import org.dspace.content.Item;
import org.dspace.core.Context;

import uk.co.quaveno.publications.model.OrgData;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.util.CollectionUtils;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;

public class OrgDataMapper implements CollectionMapper {

	@Override
	public TargetCollections mapToCollections(Context context,
			Publication publication) throws DSpaceElementsException {
		try {

			// Insertion order matters here, because the first entry becomes the primary
			// collection.
			List<Collection> fullList = new ArrayList<Collection>();
			CollectionSelection cs = new RTCollectionSelection();
			CollectionSelector collectionSelector = new CollectionSelector();
			OrgData od = publication.getOrgData();

			if (od != null) {
				List<String> groups = od.getGroups();
				if (groups != null) {
					// For example, groups [A, B] with A mapped to [c1, c2] and B mapped to [c2,
					// c3] give [c1, c2, c3]. That makes c1 the primary and [c2, c3] the other
					// collections.
					for (String key : groups) {
						Collection[] cols = cs.getTargetCollections(context,
								key);
						collectionSelector.mergeCollections(cols, fullList);
					}
				}
			}

			// Defaults are a fallback only. They are never added alongside collections found from
			// groups.
			if (fullList.size() == 0) {
				Collection[] defaults = collectionSelector
						.getDefaultCollections(context);
				if (defaults != null) {
					collectionSelector.mergeCollections(defaults, fullList);
				}
			}
			if (fullList.size() == 0) {
				throw new DSpaceElementsException(
						"No collection mappings found, and no default collections set");
			}

			// Set the values on the Target Collection List
			TargetCollections targets = new TargetCollections();
			// Get the primary now we have determined all mappings and defaults
			targets.setPrimaryCollection(fullList.get(0));
			// The primary is removed after it is stored, and the same list object then becomes the
			// other collections.
			fullList.remove(0);// remove the primary from the list
			targets.setOtherCollections(fullList);

			return targets;
		} catch (CollectionMappingException e) {
			// A lookup failure is rethrown as the exception type that the CollectionMapper methods
			// declare.
			throw new DSpaceElementsException(e);
		}

	}

	@Override
	public void setNonPrimaryCollections(TargetCollections collections,
			Item item) throws DSpaceElementsException {
		try{
		CollectionUtils colUtils = new CollectionUtils();
		List<Collection> other = collections.getOtherCollections();
		if(other!=null){
			for(Collection col : other){
			// Only the other collections are handled here; the primary collection is not touched
			// by this method.
			colUtils.uniqueAddItem(col, item);
			}
		}
		} catch(SQLException e){
				throw new DSpaceElementsException(e);
		}catch ( AuthorizeException e ){
				throw new DSpaceElementsException(e);
		}
	}

	@Override
	public boolean reallocateCollectionsOnUpdateDefault() {
		// Returns true, while SpecifiedCollectionMapper returns false.
		return true;
	}

}
