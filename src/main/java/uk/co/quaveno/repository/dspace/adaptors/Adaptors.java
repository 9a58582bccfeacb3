package uk.co.quaveno.repository.dspace.adaptors;

import org.dspace.content.Item;

import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * A static entry class that allows us to perform adaption but without having
 * references to broken classes.
 *
 */
public final class Adaptors
{
	/**
	 * Returns null rather than throwing, so the static block can probe for classes that exist only
	 * in some DSpace versions.
	 */
	private static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException cfe)
		{
			return null;
		}
	}

	/**
	 * Loading by name keeps this class from linking against adaptors whose DSpace types are
	 * absent. A missing class gives null, and other reflection failures become
	 * IllegalStateException.
	 */
	private static<T> T newInstance(String className)
	{
		try
		{
			Class myClass = loadClass(className);
			if (myClass == null)
			{
				return null;
			}
			return (T)myClass.newInstance();
		}
		catch (ClassCastException e)
		{
			throw new IllegalStateException("Wrong class (" + className + ")", e);
		}
		catch (InstantiationException e)
		{
			throw new IllegalStateException("Can't instantiate class (" + className + ")", e);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException("Can't access class (" + className + ")", e);
		}
	}

	/**
	 * getField sees public fields only, including inherited ones.
	 */
	private static boolean hasField(Class clazz, String fieldName)
	{
		try
		{
			return clazz.getField(fieldName) != null;
		}
		catch (NoSuchFieldException e)
		{
			return false;
		}
	}

	/**
	 * Adapt on method calls between differing APIs for metadata.
	 */
	public static MetadataAdaptor Metadata;

	/**
	 * Adapt on method calls between differing APIs for workflow.
	 */
	public static WorkflowAdaptor Workflow;

	/**
	 * Runs once, on first use of Adaptors. DCValue is tested before Metadatum, so DCValue is
	 * chosen when both exist. The workflow adaptor is XML only when XmlWorkflowManager can be
	 * loaded.
	 */
	static
	{
		Class dcvalueClass = loadClass("org.dspace.content.DCValue");
		Class metadatumClass = loadClass("org.dspace.content.Metadatum");
		Class xmlWorkflowClass = loadClass("org.dspace.xmlworkflow.XmlWorkflowManager");

		// Load the metadata implementation, depending on present repository.
		if (dcvalueClass != null)
		{
			// The public authority field tells apart DCValue versions that carry authority and
			// confidence.
			if (hasField(dcvalueClass, "authority"))
			{
				Metadata = newInstance("uk.co.quaveno.repository.dspace.adaptors.MetadataAdaptorDCValueAuthority");
			}
			else
			{
				Metadata = newInstance("uk.co.quaveno.repository.dspace.adaptors.MetadataAdaptorDCValuePreAuthority");
			}
		}
		else
		if (metadatumClass != null)
		{
			Metadata = newInstance("uk.co.quaveno.repository.dspace.adaptors.MetadataAdaptorMetadatum");
		}
		else
		{
			// Create a stub that fails on any use when no known metadata class is present.
			Metadata = new MetadataAdaptor()
			{
				@Override
				public Metadata[] get(Item item, String field)
				{
					throw new IllegalStateException("");
				}

				@Override
				public Metadata[] get(Item item, String schema, String element, String qualifier, String language)
				{
					throw new IllegalStateException("");
				}
			};
		}

		// Load the workflow implementation, depending on present repository.
		if (xmlWorkflowClass != null)
		{
			Workflow = newInstance("uk.co.quaveno.repository.dspace.adaptors.WorkflowAdaptorXML");
		}
		else
		{
			Workflow = newInstance("uk.co.quaveno.repository.dspace.adaptors.WorkflowAdaptorBasic");
		}
	}
}
