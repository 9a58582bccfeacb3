package uk.co.quaveno.repository.dspace.adaptors;

import org.dspace.content.Item;

import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * Interface for accessing metadata.
 *
 */
public interface MetadataAdaptor
{
	/**
	 * Return all metadata fields matching the given pattern.
	 * @param field The field to match against (dc.metadata.x)
	 * @return All matching fields.
	 */
	Metadata[] get(Item item, String field);

	/**
	 * Return all metadata fields matching the given schema, element, qualifier and language.
	 * @return All matching fields.
	 */
	Metadata[] get(Item item, String schema, String elem, String qualif, String lang);
}
