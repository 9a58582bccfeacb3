package uk.co.quaveno.publications.repo.dspace15x.compare;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.dspace.content.Collection;
import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;

import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.collectionmapping.TargetCollections;
import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * This class is used to compare versions of a publication.
 *
 */
public class ItemComparison {

	/** The log. */
	private static final Logger log = Logger.getLogger(ItemComparison.class);

	/** The metadata. */
	private final List<Metadata> metadata = new ArrayList<Metadata>();
	
	/**
	 * Compare the metadata for two items.
	 * Both items are reduced to canonicalised strings so that
	 * differences in metadata cause the strings to differ. If they
	 * are equal null is returned, otherwise the collected metadata
	 * of the updated item.
	 *
	 * @param original the original item or item to be upgraded.
	 * @param updated the updated version to be compared.
	 * @return the list
	 */
	public List<Metadata> compareMetadata(Item original, Item updated) {
		// Only the updated item stores its values in the metadata list. Canonicalising the
		// original leaves that list untouched.
		String c1 = canonicalise(original, false);
		String c2 = canonicalise(updated, true);
		// The returned list is the instance field, so calling this again on the same object
		// appends further values to it.
		if (c1.equals(c2)) {
			return null;
		} else {
			return metadata;
		}
	}

	/**
	 * Compare the set of collections represented by the target
	 * collection map to the collections the item is already in.
	 * <p>
	 * The return is a Map of Integers to DSpace collections.
	 * The integers represent changes on collection mapping. A
	 * value of 0 means that the item is no longer in that
	 * collection and should be removed. A value of 1 means that
	 * the item is now in that collection, either as a target
	 * that needs adding or as a primary collection that was changed.
	 * Collections with no change in relationship to the item are not
	 * included in the output.
	 *
	 * @param item the item.
	 * @param targets the desired collection targets for the item.
	 * @return the comparison result.
	 * @throws DSpaceElementsException the DSpace elements exception
	 */
	public Map<Collection, Integer> compareCollections(Item item, TargetCollections targets)
			throws DSpaceElementsException {
		try {
			Map<Collection, Integer> map = new HashMap<Collection, Integer>();

			// primaryTarget is reassigned to null once it is found among the current collections,
			// so it is not added again later.
			Collection primaryTarget = targets.getPrimaryCollection();
			List<Collection> otherTargets = targets.getOtherCollections();

			Collection[] currentCols = item.getCollections();
			// check the current collections find those that don't appear in
			// our target list
			if (currentCols != null) {
				// Collections are matched by ID, not by object identity.
				for (Collection currentCol : currentCols) {
					boolean found = false;
					if (otherTargets != null) {
						for (Collection targetCol : otherTargets) {
							if (currentCol.getID() == targetCol.getID()) {
								found = true;								
								break;
							}
						}
					}
					// The primary target is checked only after no match was found among the other
					// targets.
					if (!found) {
						// if it is the primary collection and we haven't
						// matched yet then check it. If the primary is unchanged
						// set it to null so it isn't added back later.
						if (primaryTarget != null) {
							if (currentCol.getID() == primaryTarget.getID()) {
								found = true;
								primaryTarget = null;
							}
						}
					}
					if (!found) {
						// entry for current collection not found in targets so it must
						// be removed
						map.put(currentCol, 0);
					}
				}
				// This runs only when currentCols is non-null, so a null array yields an empty map
				// with no additions.
				if (otherTargets != null) {
					for (Collection targetCol : otherTargets) {
						boolean found = false;
						for (Collection currentCol : currentCols) {
							if (currentCol.getID() == targetCol.getID()) {
								found = true;
								break;
							}
						}
						if (!found) {
							// entry for target not found in current collections
							// so it must be added
							map.put(targetCol, 1);
						}
					}
				}
				// if the primary target has not been cleared above then 
				// add it to the map. The primaryTarget will be null if it
				// was found in the list of current collections. 
				if (primaryTarget != null) {
					// only added once the item is archived or withdrawn
					if (item.isArchived() || item.isWithdrawn()) {
						// A primary target that is new is added only when the item is archived or
						// withdrawn. For an item in workflow it is left out of the map.
						map.put(primaryTarget, 1);
					}
				}
			}
			return map;
		} catch (SQLException e) {
			throw new DSpaceElementsException(e);
		}
	}

	/**
	 * Canonicalise.
	 *
	 * @param item the item
	 * @param storeDC the store dc
	 * @return the string
	 */
	private String canonicalise(Item item, boolean storeDC) {

		// Unset, the property adds no fields.
		String authMdList = ConfigurationManager.getProperty("publications.metadata.authority-list");
		// The split trims whitespace around commas, so for example "dc.title , dc.date" gives the
		// fields "dc.title" and "dc.date".
		List<String> fieldList = new ArrayList<String>();
		if (authMdList != null) {
			fieldList.addAll(Arrays.asList(authMdList.split("\\s*,\\s*")));
		}
		List<String> used = new ArrayList<String>();
		if (ConfigurationManager.getProperty("publications.metadata.pub-type.field") != null) {
			fieldList.add(ConfigurationManager.getProperty("publications.metadata.pub-type.field"));
		}
		if (ConfigurationManager.getProperty("publications.metadata.org-data.field") != null) {
			fieldList.add(ConfigurationManager.getProperty("publications.metadata.org-data.field"));
		}
		if (ConfigurationManager.getProperty("publications.metadata.author-url.field") != null) {
			fieldList.add(ConfigurationManager.getProperty("publications.metadata.author-url.field"));
		}
		if (ConfigurationManager.getProperty("publications.metadata.publisher-url.field") != null) {
			fieldList.add(ConfigurationManager.getProperty("publications.metadata.publisher-url.field"));
		}

		TreeMap<String, String> tree = new TreeMap<String, String>();
		for (String field : fieldList) {
			// Each field is processed only once, even when configuration lists it twice, so its
			// values are never stored twice.
			if (used.contains(field)) {
				continue;
			}
			Metadata[] dcvs = Adaptors.Metadata.get(item, field);
			StringBuilder sb = new StringBuilder();
			String[] values = new String[dcvs.length];
			for (int i = 0; i < dcvs.length; i++) {
				values[i] = dcvs[i].value;
				if (storeDC) {
					metadata.add(dcvs[i]);
				}
			}
			// Values are sorted so that the order of the values does not affect the comparison, and
			// each ends with a NUL (which stored values cannot hold), so that "ab","c" and "a","bc"
			// differ.
			Arrays.sort(values);
			for (String value : values) {
				sb.append(value).append('\0');
			}
			tree.put(field, sb.toString());
			used.add(field);
		}

		// Now canonicalise
		StringBuilder sb = new StringBuilder();
		// TreeMap iterates with its keys in sorted order, so the output does not depend on the
		// configured field order.
		for (Map.Entry<String, String> entry : tree.entrySet()) {
			sb.append(entry.getKey());
			sb.append(entry.getValue());
		}
		return sb.toString();
	}
}
