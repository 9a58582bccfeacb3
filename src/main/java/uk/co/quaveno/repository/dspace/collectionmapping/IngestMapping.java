/*
 * Reads an XML file in the shape ExportMapping writes and stores each mapping and default
 * collection through the DAO. main parses the -f option and calls importFromFile. importFromFile
 * opens a context and turns authorisation off. It parses the file with loadXML, then resolves each
 * mapping's target handle and commits the mapping, and does the same for the default handles.
 * context.complete is reached only when no exception escapes; otherwise the outer finally aborts
 * the context.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.dspace.content.Collection;
import org.dspace.content.DSpaceObject;
import org.dspace.core.Context;
import org.dspace.handle.HandleManager;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

import uk.co.quaveno.repository.dspace.util.DSpaceContextUtil;

public class IngestMapping
{
	private static final Logger log = Logger.getLogger(IngestMapping.class);
	
	public static void main(String[] argv) throws Exception {
		try
		{
			CommandLineParser parser = new PosixParser();
			Options options = new Options();
			IngestMapping imb = new IngestMapping();
			
			// The third argument true means -f must be followed by the path of the XML file.
			options.addOption("f","file",true,"file");
			CommandLine line = parser.parse(options, argv);
			
			if(line.hasOption('f'))
			{
				imb.importFromFile(line.getOptionValue('f'));
			}
			else
			{
				usage();
				// Without -f only the usage line is printed, and the exit status is still 0.
				System.exit(0);
			}
		}
		catch (Exception e)
		{
			// Logged and thrown on, so that the launcher ends with a failure status.
			log.error(e);
			throw e;
		}
	}
	
	
	/**
	 * Imports the collection mappings and default collections from the given XML file
	 * @param filePath
	 * @throws SQLException
	 * @throws JDOMException
	 * @throws IOException
	 * @throws CollectionMappingException
	 */
	private void importFromFile(String filePath) throws SQLException, JDOMException, IOException, CollectionMappingException
	{
		Context context = new Context();

		try
		{
			DSpaceContextUtil.turnOffAuthorisationSystem(context);

			try
			{
				Document document = loadXML(filePath);
				Element root = document.getRootElement();
				// The namespace is taken from the root, so child lookups work whether the file
				// declares a namespace or not. ExportMapping's output has none.
				Namespace ns = root.getNamespace();
				// JDOM returns a raw List, which is why each entry is cast to Element below.
				List mappings = root.getChildren("mapping", ns);
				for (Object mappingEntry : mappings)
				{
					Element mapping = (Element) mappingEntry;
					CollectionMapping cm = new CollectionMapping();
					Element keyTextElement = mapping.getChild("key-text", ns);
					// If a mapping has no key-text child, getChild returns null and this call
					// fails, which ends the whole run. The same holds for target below.
					String keyText = keyTextElement.getTextTrim();
					Element handleElement = mapping.getChild("target", ns);
					String handle = handleElement.getTextTrim();
					// This uses print, not println, so the skip or success message that follows
					// finishes the same console line.
					System.out.print("Ingesting mapping: Key: "+keyText+","+", Target: "+handle+" ... ");
					// A handle that does not resolve to a collection is skipped, as a duplicate is.
					DSpaceObject target = HandleManager.resolveToObject(context, handle);
					// instanceof is false for null, so an unknown handle is skipped here in the
					// same way as a handle for a non-collection object.
					if (!(target instanceof Collection))
					{
						System.out.println("target is not a collection ... skipping");
						continue;
					}
					Collection collection = (Collection) target;
					System.out.println("target collection is: " + collection.getMetadata("name"));
					cm.setCollection(collection);
					cm.setKeyText(keyText);
					
					try{
							CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
							// Only DuplicateMappingException is caught, so a duplicate skips just
							// that mapping. Any other failure propagates and aborts the context.
							dao.commit(context, cm);
						}
					catch(DuplicateMappingException e)
					{
						System.out.println("Mapping already exists ... skipping");
					}
				}
				
				//Now import defaults
				List defaults = root.getChildren("default", ns);
				for(Object defaultsEntry :defaults)
				{
					Element def = (Element)defaultsEntry;
					String handle = def.getTextTrim();
					DSpaceObject target = HandleManager.resolveToObject(context, handle);
					if (!(target instanceof Collection))
					{
						System.out.println("Default " + handle + " is not a collection ... skipping");
						continue;
					}
					Collection collection = (Collection) target;
					CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
					dao.commitDefault(context, collection);
					System.out.println("Setting default collection: "+collection.getMetadata("name")+ " ("+handle+")");
				}
			}
			finally
			{
				// Authorisation is restored before complete is called, and also on any exception.
				DSpaceContextUtil.restoreAuthSystemState(context);
			}
			// After complete the context is no longer valid, so the abort in the outer finally is
			// skipped.
			context.complete();
		}
		finally
		{
			if (context.isValid())
			{
				context.abort();
			}
		}

	}

	/**
	 * Once passed the path to an XML document, this will load it using the JDOM builder
	 * @param filePath
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	private Document loadXML(String filePath) throws JDOMException, IOException
	{
		SAXBuilder sax = new SAXBuilder();
		// do not resolve external entities or DTDs
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A relative path is resolved against the process's working directory.
		File file = new File(filePath);
		return sax.build(file);

	}

	/**
	 * This defines the usage for the class
	 */
	private static void usage()
	{
		System.out.println("Usage: java IngestMapping -f <source XML file>");
	}
}
