/*
 * Reads every stored collection mapping and default collection through the DAO and writes them to
 * an XML file named by the -o option. main parses the options and calls exportToFile. exportToFile
 * opens a DSpace context and builds a JDOM tree under a mappings root, with one mapping element
 * (key-text and target handle) per mapping and one default element per default collection. It then
 * closes the context without saving anything and writes the tree out. The element names match what
 * IngestMapping reads back.
 */
package uk.co.quaveno.repository.dspace.collectionmapping;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.dspace.content.Collection;
import org.dspace.core.Context;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import uk.co.quaveno.repository.dspace.util.DSpaceContextUtil;

public class ExportMapping
{
	private static final Logger log = Logger.getLogger(ExportMapping.class);

	public static void main(String[] args) throws Exception
	{
		try
		{
			// create an Options object and populate it with valid options
			CommandLineParser parser = new PosixParser();
			Options options = new Options();
			ExportMapping ex = new ExportMapping();
			// The third argument true means -o must be followed by a value, which becomes the
			// output path.
			options.addOption("o", "out", true, "file to output mapping to");

			CommandLine line = parser.parse(options, args);

			if (line.hasOption('o'))
			{
				ex.exportToFile(line.getOptionValue('o'));
			}
			else
			{
				usage();
				// Without -o only the usage line is printed, and the exit status is still 0.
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

	private static void usage()
	{
		System.out.println("Usage: java ExportMapping -o <output filename>");
	}

	/**
	 * Dumps all the collection mappings and default collections (if any) to XML, and writes this to the file specified
	 * @param filename
	 * @throws SQLException
	 * @throws CollectionMappingException
	 * @throws IOException
	 */
	private void exportToFile(String filename) throws SQLException, CollectionMappingException, IOException
	{
		// If there are no mappings and no defaults, the file holds just an empty mappings element.
		Element root = new Element("mappings");
		Context context = new Context();

		try
		{
			DSpaceContextUtil.turnOffAuthorisationSystem(context);

			try
			{
				CollectionMappingDAO dao = new CollectionMappingDAOdsdb();
				CollectionMapping[] mappings = dao.findAll(context);
				if (mappings != null)
				{
					for (CollectionMapping mapping : mappings)
					{
						Element mappingElement = new Element("mapping");
						Element keyTextElement = new Element("key-text");
						Element targetElement = new Element("target");
						keyTextElement.addContent(mapping.getKeyText());
						// The handle is written instead of the collection itself so that
						// IngestMapping can resolve it back to a collection.
						targetElement.addContent(mapping.getCollection().getHandle());
						mappingElement.addContent(keyTextElement);
						mappingElement.addContent(targetElement);
						root.addContent(mappingElement);
					}
				}
				//Now add defaults to doc
				Collection[] defaults = dao.getDefault(context);
				if (defaults != null)
				{
					for (Collection col : defaults)
					{
						Element def = new Element("default");
						def.addContent(col.getHandle());
						root.addContent(def);
					}
				}	
			}
			finally
			{
				// This sits in a finally block, so the authorisation state is restored even when a
				// DAO call throws.
				DSpaceContextUtil.restoreAuthSystemState(context);
			}
		}
		finally
		{
			if (context.isValid())
			{
				// The context is only read, so it is aborted rather than completed; the isValid
				// check skips contexts that are already closed.
				context.abort();
			}
		}

		// The file is written only after the context is closed, so an output failure cannot affect
		// the database.
		Document doc = new Document(root);
		XMLOutputter outputter = new XMLOutputter();
		// Creating the FileOutputStream truncates any existing file before the XML is written;
		// UTF-8 is set explicitly so key text is encoded the same way on every platform.
		Writer writer = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
		try
		{
			outputter.output(doc, writer);
		}
		finally
		{
			writer.close();
		}
	}
}
