/*
 * Copies DSpace Metadatum entries into the program's own Metadata objects, including authority and
 * confidence. Adaptors picks this class when DCValue is absent and Metadatum is present. The
 * single-string get resolves the field through getMetadataByMetadataString, the four-part get
 * through getMetadata, and both convert each returned entry at the same index, keeping order and
 * count.
 */
package uk.co.quaveno.repository.dspace.adaptors;

import org.dspace.content.Item;
import org.dspace.content.Metadatum;

import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * Implementation of metadata adaption for DSpace versions which use the Metadatum and
 * include the authorities and confidence. 
 *
 */
public class MetadataAdaptorMetadatum implements MetadataAdaptor
{
	public Metadata[] get(Item item, String field)
	{
		Metadatum[] values = item.getMetadataByMetadataString(field);
		Metadata[] toReturn = new Metadata[values.length];
		for (int i = 0; i < values.length; i++)
		{
			toReturn[i] = convert(values[i]);
		}
		return toReturn;
	}

	public Metadata[] get(Item item, String schema, String element, String qualifier, String language)
	{
		Metadatum[] values = item.getMetadata(schema, element, qualifier, language);
		Metadata[] toReturn = new Metadata[values.length];
		for (int i = 0; i < values.length; i++)
		{
			toReturn[i] = convert(values[i]);
		}
		return toReturn;
	}
	
	/**
	 * A straight copy of all seven public fields, so an entry's authority and confidence survive
	 * the conversion.
	 */
	private Metadata convert(Metadatum val)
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

	private Metadatum convert(Metadata val)
	{
		Metadatum newVal = new Metadatum();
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
