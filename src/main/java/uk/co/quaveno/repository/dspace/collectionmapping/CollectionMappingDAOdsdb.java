/*
 * Stores and looks up mappings from a key text to DSpace Collections, and a separate list of
 * default Collections, in two database tables reached through DSpace's DatabaseManager. The
 * class's static block picks both table names from the configured database, and all query strings
 * are built from them. Finders turn each row into a CollectionMapping or Collection by resolving
 * collection_id with Collection.find. The finders return null when nothing matches, so callers
 * must check for null before treating the result as an array. commit inserts or updates depending
 * on whether the mapping already has an id, and rejects a key and Collection pair that is already
 * stored.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dspace.content.Collection;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.Context;
import org.dspace.storage.rdbms.DatabaseManager;
import org.dspace.storage.rdbms.TableRow;
import org.dspace.storage.rdbms.TableRowIterator;

public class CollectionMappingDAOdsdb implements CollectionMappingDAO {
	private static final Logger log = Logger.getLogger(CollectionMappingDAOdsdb.class);
	
	/**
	 * Both table names are set only in the static block below, from the db.name property.
	 */
	private static String collection_mapping_table;
	private static String collection_default_table;
	
	static {
		// The block has to stay above the query strings, because they are not compile-time
		// constants and are built in textual order; if moved below, they would be built with null
		// table names.
		String s = ConfigurationManager.getProperty("db.name");
		if ("oracle".equalsIgnoreCase(s)) {
			collection_mapping_table = "quaveno_coll_map";
			collection_default_table = "quaveno_coll_def";
		} else {
			collection_mapping_table = "quaveno_collection_mapping";
			collection_default_table = "quaveno_collection_default";
			
		}
	}

	/* collection_mapping queries */
	private static final String findByID = "SELECT * FROM " + collection_mapping_table + " WHERE id = ?";
	private static final String findByKeyText = "SELECT * FROM "  + collection_mapping_table + " WHERE key_text = ?";
	private static final String findAll = "SELECT * FROM "  + collection_mapping_table;
	/**
	 * Appended only by findAll, so key-text lookups come back in database order while the full
	 * list is sorted alphabetically by key.
	 */
	private static final String orderByKeyText = " ORDER BY key_text ASC";
	
	/* collection_default queries */
	private static final String findDefault = "SELECT * FROM " + collection_default_table;
	private static final String findDefaultCollection = "SELECT * FROM " + collection_default_table +
	          " WHERE collection_id = ?";
	
	/* counting queries */
	private static final String count = "SELECT COUNT(*) AS amount FROM "  + collection_mapping_table + " WHERE key_text = ? AND collection_id = ?" ;
	
	/**
	 * Looks up a single mapping by its primary key and resolves its collection_id to a Collection.
	 * It returns null when no row has that id, and throws when more than one row does.
	 */
	public CollectionMapping find(Context context, int id) throws CollectionMappingException {
		try {
			/* 
			 * does this break encapsulation, the DAO finder is still in charge of what we can do with the mapping object,
			 * it doesn't leave the finder/DAO after its constructed.
			 */
			CollectionMapping cm = new CollectionMapping();
			TableRowIterator tri = DatabaseManager.query(context, findByID, new Object[]{id});
		
		// the current record
		TableRow tr;
		// Returning here keeps the "not found" case as null rather than an empty mapping with id
		// -1.
		if(!tri.hasNext()){
			/* there wasn't a result with the given id */
			tri.close();
			return null;
		}
		while(tri.hasNext()){
			tr = tri.next();
			// A second row after the current one means the id is not unique, so the method fails
			// instead of silently keeping the last row.
			if(tri.hasNext()){
				tri.close();
				throw new CollectionMappingException("there is more than one record with the id: " + Integer.toString(id));
			}
			cm.setID(tr.getIntColumn("id"));
			cm.setKeyText(tr.getStringColumn("key_text"));
			// Collection.find may give null if the stored collection_id no longer exists, and the
			// mapping is returned with that null Collection.
			cm.setCollection(Collection.find(context, tr.getIntColumn("collection_id")));
		}
		tri.close();
		return cm;
		} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException(e);
		}
	}
	
	/**
	 * Returns every mapping whose key_text equals the key exactly, so several Collections can
	 * share one key; it returns null when there are none, never an empty array.
	 */
	public CollectionMapping[] find(Context context, String key) throws CollectionMappingException {
		try {
			ArrayList<CollectionMapping> mappings = new ArrayList<CollectionMapping>();
			CollectionMapping cm;
			TableRowIterator tri = queryOnKeyText(context, key);
			try {
		  		// The finally block still closes the iterator on this early return.
		  		if(!tri.hasNext())
			  		return null;
		  		while(tri.hasNext()) {
		  			/* TODO: check this, it probably breaks the DAO encapsulation as these objects will exist outside of the DAO */
		  			cm = new CollectionMapping();
		  			TableRow tr = tri.next();
		  			cm.setID(tr.getIntColumn("id"));
		  			cm.setKeyText(tr.getStringColumn("key_text"));
		  			cm.setCollection(Collection.find(context, tr.getIntColumn("collection_id")));
		  			mappings.add(cm);
		  		}
		  	} finally {
			  	tri.close();
		  	}
		  		
		  	// Sizing the target array to the list makes toArray fill it rather than allocate a new
		  	// one.
		  	return mappings.toArray(new CollectionMapping[mappings.size()]);
		  	
		  	} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException(e);
		}
		
		
	}
	
	/**
	 * Same lookup as find(Context, String), but it keeps only the resolved Collections, so callers
	 * that just need destinations skip the mapping ids and keys.
	 */
	public Collection[] findCollections(Context context, String key)
			throws CollectionMappingException {
		try {
			ArrayList<Collection> collections = new ArrayList<Collection>();
			TableRowIterator tri = queryOnKeyText(context, key);
			try {
				if(!tri.hasNext())
					return null;
				while(tri.hasNext()) {
					TableRow tr = tri.next();
					Collection col = Collection.find(context, tr.getIntColumn("collection_id"));
					collections.add(col);
				}
			} finally {
				tri.close();
			}
			return collections.toArray(new Collection[collections.size()]);
			
		} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException(e);
		}
	}
	
	/**
	 * Lists every stored mapping sorted by key_text for display, or returns null when the table is
	 * empty.
	 */
	public CollectionMapping[] findAll(Context context)
			throws CollectionMappingException {
		try {
			ArrayList<CollectionMapping> mappings = new ArrayList<CollectionMapping>();
			// The empty parameter array is needed because this query has no placeholders.
			TableRowIterator tri = DatabaseManager.query(context, findAll + orderByKeyText, new Object[]{});
		  	try {
		  		if(!tri.hasNext())
			  		return null;
		  		while(tri.hasNext()) {
		  			CollectionMapping cm = new CollectionMapping();
		  			TableRow tr = tri.next();
		  			cm.setID(tr.getIntColumn("id"));
		  			cm.setKeyText(tr.getStringColumn("key_text"));
		  			cm.setCollection(Collection.find(context, tr.getIntColumn("collection_id")));
		  			mappings.add(cm);
		  		}
		  	} finally {
			  	tri.close();
		  	}
		  		
		  	return mappings.toArray(new CollectionMapping[mappings.size()]);

		} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException(e);
		}

	}
	
	/**
	 * Resolves every row of the default table to a Collection, or returns null when no defaults
	 * are set.
	 */
	public Collection[] getDefault(Context context)
	            throws CollectionMappingException {
		try {
			ArrayList<Collection> cols = new ArrayList<Collection>();
			TableRowIterator tri = DatabaseManager.query(context, findDefault, new Object[]{});
			try {
				if(!tri.hasNext())
					return null;
				while(tri.hasNext()) {
					TableRow tr = tri.next();
					Collection collection = Collection.find(context, tr.getIntColumn("collection_id"));
					cols.add(collection);
				}
			} finally {
				tri.close();
			}
			return cols.toArray(new Collection[cols.size()]);
			
		} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException(e);
		}
	}

	/**
	 * Saves a mapping: an id below zero inserts a new row and writes the generated id back into
	 * the mapping, while any other id updates the existing row with that id.
	 */
	public void commit(Context context, CollectionMapping map)
			throws CollectionMappingException, DuplicateMappingException {
	    /* check for duplicate rows in database */
	    try {
	        // The duplicate test compares only key_text and collection_id and runs before both
	        // branches, so a pair already in the table is refused whether the call is an insert or
	        // an update.
	        if (this.isMapping(context, map)) {
	        	throw new DuplicateMappingException("This is a duplicate mapping");
	        }
	    } catch (SQLException e1) {
	        throw new CollectionMappingException(e1);
	    }
		
		int id = map.getID();
		
		// CollectionMapping starts with id -1, so a freshly built mapping always takes the insert
		// branch.
		if(id < 0) {
			/* its a new record, create it */
			try {
				TableRow row = DatabaseManager.create(context, collection_mapping_table);
				
				row.setColumn("key_text", map.getKeyText());
				row.setColumn("collection_id", map.getCollection().getID());
				DatabaseManager.update(context, row);
				
				// Copying the generated id back means a second commit of the same object updates
				// this row instead of inserting another.
				map.setID(row.getIntColumn("id"));
				
			} catch (SQLException e) {
				throw new CollectionMappingException(e);
			}
		} else {
			// For an update, the row must exist exactly once; a missing id or a repeated id throws
			// CollectionMappingException and nothing is written.
			try {
				TableRowIterator tri = DatabaseManager.query(context, findByID, new Object[]{id});
				try {
					if(!tri.hasNext()) {
						throw new CollectionMappingException("unable to commit; failed to find an entry with the given id: " + Integer.toString(id));
					}
					
					TableRow row = tri.next();
					if(tri.hasNext()) {
						throw new CollectionMappingException("there is more than one record with the id: " + Integer.toString(id));
					}
					/* update the record */
					row.setColumn("key_text", map.getKeyText());
					row.setColumn("collection_id", map.getCollection().getID());
					DatabaseManager.update(context,row);
				} finally {
					tri.close();
				}
			} catch (SQLException e) {
				log.error(e);
				throw new CollectionMappingException(e);
			}
		}
		
	}

	/**
	 * Removes the row whose primary key is the mapping's id; the key text and Collection held in
	 * the object are not consulted.
	 */
	public void delete(Context context, CollectionMapping map)
			throws CollectionMappingException {
		try {
			DatabaseManager.delete(context, collection_mapping_table, map.getID());			
		} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException("There was a problem deleting the mapping",e);
		}

	}
	
	/**
	 * Adds a Collection to the default table unless a row for its id is already there, in which
	 * case it only logs and returns, so repeated calls leave one row.
	 */
	public void commitDefault(Context context, Collection collection) throws CollectionMappingException {
	    try {
	        TableRowIterator tri = DatabaseManager.query(context,findDefaultCollection,new Object[]{collection.getID()});
	        // Any row found for this collection_id counts as already present.
	        if (tri.hasNext()) {
	            log.info("Collection " +collection.getID() + ":" + collection.getMetadata("name") + "(" + collection.getHandle() + ") is already set as default");
	            tri.close();
	            return;
	        }
	        
	        TableRow row = DatabaseManager.create(context, collection_default_table);
	        row.setColumn("collection_id", collection.getID());
	        DatabaseManager.update(context, row);
	        tri.close();
	    } catch (SQLException e) {
	        log.error(e);
	        throw new CollectionMappingException(e);
	    }          
	}
	
	/**
	 * Deletes the default row for the Collection id cid. It does nothing when there is none, and
	 * throws when there are several rather than choosing one.
	 */
	public void deleteDefault(Context context, int cid)
            throws CollectionMappingException {
        try {            
            TableRowIterator tri = DatabaseManager.query(context,findDefaultCollection,new Object[]{cid});
            try {
                // The finally block still closes the iterator on this early return.
                if (!tri.hasNext())
                    return;
                TableRow row = tri.next();
                if (tri.hasNext()) {
                    throw new CollectionMappingException("there is more than one default collection record for id: " + Integer.toString(cid));
                }
                // The delete goes by the row's own id column, not by collection_id, so the row
                // found above is the one removed.
                DatabaseManager.delete(context, collection_default_table, row.getIntColumn("id"));
            } finally {
                tri.close();
            }
        } catch (SQLException e) {
            log.error(e);
            throw new CollectionMappingException("There was a problem deleting the default collection", e);
        }
	}
	
	/**
	 * Shared by both key-text finders, turning the SQL failure into the DAO's own exception.
	 */
	private TableRowIterator queryOnKeyText(Context context, String key) throws CollectionMappingException {
		Object[] params = new Object[]{key};
		try {
			return DatabaseManager.query(context, findByKeyText, params);
		} catch (SQLException e) {
			log.error(e);
			throw new CollectionMappingException(e);
		}
	}
	
	/* checks for a duplicate mapping in the database */
	private boolean isMapping(Context context, CollectionMapping map) throws SQLException {	    
	    // Counts rows with this exact key and Collection id; map.getCollection() must be set,
	    // since its id is read here.
	    Object[] params = {map.getKeyText(),map.getCollection().getID()};
	    TableRowIterator tri = DatabaseManager.query(context,count,params);
	    log.info("querying for mapping");
	    if(tri.hasNext()) {
	        log.info("found mapping");
	        TableRow row = tri.next();
	        long count = row.getLongColumn("amount");
	        // Any count above zero counts as a duplicate, so two matching rows and one give the
	        // same answer.
	        if (count > 0) {
	            log.info("true");
	            tri.close();
	            return true;
	        }
	    }
        log.info("false");
        tri.close();
        return false;
	}

}
