/*
 * Copies DSpace DCValue metadata entries into the program's own Metadata objects, carrying
 * authority and confidence along with schema, element, qualifier, language and value. Both get
 * overloads ask the item for its matching DCValue array and map each entry one to one, in order,
 * through convert. Adaptors instantiates this class reflectively when DCValue exists and has a
 * public authority field.
 */
package uk.co.quaveno.repository.dspace.adaptors;

import org.dspace.content.DCValue;
import org.dspace.content.Item;

import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * Implementation of metadata adaption for DSpace versions which use DCValue with 
 * authorities and confidence. 
 *
 */
public class MetadataAdaptorDCValueAuthority implements MetadataAdaptor
{
	/**
	 * The field string goes to Item.getMetadata unchanged, and the result has the same length and
	 * order as the returned DCValue array, entry i becoming toReturn[i].
	 */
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
		newVal.authority = val.authority;
		newVal.confidence = val.confidence;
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
		newVal.authority = val.authority;
		newVal.confidence = val.confidence;
		newVal.element = val.element;
		newVal.language = val.language;
		newVal.qualifier = val.qualifier;
		newVal.schema = val.schema;
		newVal.value = val.value;
		return newVal;
	}
}
