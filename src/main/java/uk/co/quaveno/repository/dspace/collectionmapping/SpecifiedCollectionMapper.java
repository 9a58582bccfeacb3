/*
 * Sends every publication to one collection, whose handle is read from a configuration property;
 * the publication itself is never consulted. mapToCollections resolves the handle, requires it to
 * be a Collection, and returns it as the only primary collection. The other-collections list keeps
 * its initial empty value, so setNonPrimaryCollections adds the item to nothing unless that list
 * was replaced elsewhere.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import java.sql.SQLException;
import java.util.List;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Collection;
import org.dspace.content.DSpaceObject;
import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.handle.HandleManager;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.util.CollectionUtils;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;

public class SpecifiedCollectionMapper implements CollectionMapper {

	@Override
	public TargetCollections mapToCollections(Context context,
			Publication publication) throws DSpaceElementsException {
		try{
		// If the property is unset, getProperty returns null and trim throws a
		// NullPointerException, which the SQLException catch does not wrap.
		String handle = ConfigurationManager.getProperty("publications.specifiedcollectionmapper.collection").trim();
		DSpaceObject dso = HandleManager.resolveToObject(context, handle);
		// resolveToObject returns null for a handle that is not registered, and that case gets its
		// own message.
		if(dso == null ){
			throw new DSpaceElementsException("Configured collection handle "+handle+" does not resolve to a anything in the DSpace archive");
		}
		if(!(dso instanceof Collection)){
			throw new DSpaceElementsException("Configured collection handle "+handle+" does not resolve to a DSpace Collection, but to a "+dso.getClass().getName() );
		}
		TargetCollections tcs = new TargetCollections();
		// No other collections are set, so the TargetCollections keeps its empty list.
		tcs.setPrimaryCollection((Collection)dso);
		return tcs;
	} catch(SQLException e){
		throw new DSpaceElementsException(e);
	}
		
	}

	@Override
	public void setNonPrimaryCollections(TargetCollections collections,
			Item item) throws DSpaceElementsException {
		try{
			CollectionUtils colUtils = new CollectionUtils();
			List<Collection> other = collections.getOtherCollections();
			// The null check covers a list that was replaced with null through
			// setOtherCollections.
			if(other!=null){
				for(Collection col : other){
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
		// Returns false, while OrgDataMapper returns true.
		return false;
	}
}
