package uk.co.quaveno.repository.dspace.collectionmapping;

import org.dspace.content.Collection;
import org.dspace.core.Context;

/**
 * Lookups return null rather than an empty array when nothing matches, so callers must null-check.
 */
public interface CollectionMappingDAO {
	/* the following methods perform a database query looking for a collection mapping based on various parameters*/
	public CollectionMapping find(Context context, int id) throws CollectionMappingException;
	/**
	 * Several rows may share one key text, each pointing to a different Collection, so an array is
	 * returned.
	 */
	public CollectionMapping[] find(Context context, String key) throws CollectionMappingException;
	public Collection[] findCollections(Context context, String key) throws CollectionMappingException;
	public CollectionMapping[] findAll(Context context) throws CollectionMappingException;
	public Collection[] getDefault(Context context) throws CollectionMappingException;
	
	/* store the mapping to the datastore. this will add the record if it does not exist or update if it does */
	public void commit(Context context, CollectionMapping map) throws CollectionMappingException, DuplicateMappingException;
	/* delete a mapping from the datastore*/
	public void delete(Context context, CollectionMapping map) throws CollectionMappingException;
	
	/* manage the default collection table */
	public void commitDefault(Context context, Collection collection) throws CollectionMappingException;
	/**
	 * Takes a collection ID rather than a row ID; an ID with no default row is ignored silently.
	 */
	public void deleteDefault(Context context, int cid) throws CollectionMappingException;

}
