/*
 * Copies DSpace DCValue metadata entries into the program's own Metadata objects for DCValue
 * versions without authority data, so only schema, element, qualifier, language and value are
 * copied and authority and confidence keep Metadata's defaults. Adaptors picks this class when
 * DCValue exists but has no public authority field. Each get overload maps the item's matching
 * entries one to one, in order.
 */
package uk.co.quaveno.repository.dspace.adaptors;

import org.dspace.content.DCValue;
import org.dspace.content.Item;

import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * Implementation of metadata adaption for DSpace versions which use DCValue with no 
 * idea of authorities and confidence. 
 *
 */
public class MetadataAdaptorDCValuePreAuthority implements MetadataAdaptor
{
	public Metadata[] get(Item item, String field)
	{
		DCValue[] values = item.getMetadata(field);
		Metadata[] toReturn = new Metadata[values.length];
		for (int i = 0; i < values.length; i++)
		{
			toReturn[i] = convert(values[i]);
		}
		return toReturn;
	}

	/**
	 * Schema, element, qualifier and language go straight to Item.getMetadata, and each returned
	 * entry is converted at the same index.
	 */
	public Metadata[] get(Item item, String schema, String element, String qualifier, String language)
	{
		DCValue[] values = item.getMetadata(schema, element, qualifier, language);
		Metadata[] toReturn = new Metadata[values.length];
		for (int i = 0; i < values.length; i++)
		{
			toReturn[i] = convert(values[i]);
		}
		return toReturn;
	}
	
	private Metadata convert(DCValue val)
	{
		Metadata newVal = new Metadata();
		newVal.element = val.element;
		newVal.language = val.language;
		newVal.qualifier = val.qualifier;
		newVal.schema = val.schema;
		newVal.value = val.value;
		return newVal;
	}

	private DCValue convert(Metadata val)
	{
		DCValue newVal = new DCValue();
		newVal.element = val.element;
		newVal.language = val.language;
		newVal.qualifier = val.qualifier;
		newVal.schema = val.schema;
		newVal.value = val.value;
		return newVal;
	}
}
