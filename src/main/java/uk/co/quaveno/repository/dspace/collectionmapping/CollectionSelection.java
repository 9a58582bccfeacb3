package uk.co.quaveno.repository.dspace.collectionmapping;

import org.dspace.content.Collection;
import org.dspace.content.DSpaceObject;
import org.dspace.core.Context;

/**
 * An interface defining the methods necessary to mechanically determine the target collections
 * for the incoming repository items.  Whilst implementations of this interface will vary in how they 
 * perform these tasks, they will all provide a common set of outputs for some inputs.  Namely:
 * <ul>
 * <li> A String 'key' for finding the colelctions.  This is implementation specific.
 * <li> A set of mappings from the implementation specific source object (passed in as the second parameter) to the DSpace target.
 * </ul>
 *
 */
public interface CollectionSelection
{
    /**
     * This method must find the target collections for the supplied key.
     * @param context The current DSpace context
     * @param key The key to find collections for
     * @return an array of collections identified by finding based upon the supplied key, may be null or empty indicating 
     * no collections found.
     * @throws CollectionMappingException
     */
    public Collection[] getTargetCollections(Context context, String key) throws CollectionMappingException;
	
    /**
     * This method should find the collection mappings for the supplied DSpace object, which will be originating from
     * some arbritrary external system.  However, as they are destined for a DSpace system, they will be serialized to
     * the DSpace model equivalent also.
     * 
     * @param context The DSpace context
     * @param dso The dso as retrieved from DSpace having been derived from an original from source system 
     * @return an array of collection mappings, may be null or empty
     * @throws CollectionMappingException Thrown if there is 1 or more problems mapping this deserialized object to a set of DSpace collections
     */
    public CollectionMapping[] getCollectionMappings(Context context, DSpaceObject dso) throws CollectionMappingException;
}
