/*
 * Command-line tool that moves matches between repository items and publication identifiers
 * through an XML file. Export walks every item in a session with authorisation turned off and
 * writes, for each item, its numeric id plus one element per metadata value found under each
 * dspace field named in the map file, with the element named after the map key. Import reads match
 * elements carrying elements-id and repo-id attributes and saves one publications record per
 * match, committing after each one. The file, and for export the map, are set on an instance
 * before export or ingest runs, and each of those methods opens and closes its own session.
 */
package uk.co.quaveno.repository.dspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.dspace.content.Item;
import org.dspace.content.ItemIterator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.model.Metadata;
import uk.co.quaveno.repository.dspace.util.DSpaceContextUtil;

public class InitialMatcher {

    private static final Logger log = Logger.getLogger(InitialMatcher.class);

    /**
     * Target of export or source of import, taken from -f before either method runs.
     */
    private File file;

    /**
     * Keys are the element names written by export and values are the dspace field names passed to
     * Adaptors.Metadata.get; ingest does not read it.
     */
    private Properties map;

    /**
     * -f is always required and -m only for export. If both -e and -i are given, export runs.
     * Missing options exit with status 0; an exception is logged and thrown on, so that the
     * launcher ends with a failure status.
     */
    public static void main(String[] args) throws Exception {
        try {
            Options options = new Options();
            options.addOption("e", "export", false, "export data");
            options.addOption("i", "import", false, "import match");
            options.addOption("f", "file", true, "output file if -e, import file if -i");
            options.addOption("m","map",true,"map file from elements values to dspace values");

            CommandLineParser parser = new PosixParser();

            CommandLine line = parser.parse(options, args);

            if(!(line.hasOption("f"))){
                System.out.println("Please specify an input/output file using the -f [file] option");
                System.exit(0);
            }

            // The map is demanded only when -e is present, so -i without -m passes this check.
            if(!(line.hasOption("m")) && line.hasOption("e")){
                System.out.println("Please specify a map file using the -m [file] option");
                System.exit(0);
            }

            if(!(line.hasOption("e")) && !(line.hasOption("i"))){
                System.out.println("Please specify either -e (for export) or -i (for import)");
                System.exit(0);
            }

            InitialMatcher im = new InitialMatcher();
            im.setFile(new File(line.getOptionValue("f")));
            if (line.hasOption("e")){

                Properties properties = new Properties();
                // The map file is read as Java properties, and the stream is closed even when load
                // fails.
                FileInputStream in = new FileInputStream(new File(line.getOptionValue("m")));
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                im.setMap(properties);
                im.export();
            }else if (line.hasOption("i")){
                im.ingest();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    private void setFile(File file){
        this.file = file;

    }

    private void setMap(Properties map){
        this.map = map;
    }

    /**
     * Builds the whole document in memory before writing it. For example, a map line
     * title=dc.title and an item with id 5 holding two dc.title values gives an item element with
     * id 5 followed by two title elements. An item with no value for a mapped field gets no
     * element for that key.
     */
    private void export() throws ElementsException {
        DSpaceSession dSpaceSession = DSpaceSessionManager.createDSpaceSession();
        DSpaceContextUtil.turnOffAuthorisationSystem(dSpaceSession.getContext());
        try {
            Element ris = new Element("repository-items");
            ItemIterator itr = Item.findAll(dSpaceSession.getContext());
            while(itr.hasNext()){
                Element ri = new Element("item");
                Item item = itr.next();
                Element id = new Element("id");
                id.addContent(Integer.toString(item.getID()));
                ri.addContent(id);
                // Properties is a hash table, so the order of elements inside each item need not
                // follow the order of lines in the map file.
                for(Object key : map.keySet()){
                    String elements = (String)key;
                    String dspace = (String)map.get(key);
                    Metadata[] dcvs = Adaptors.Metadata.get(item,dspace);
                    for(Metadata dcv : dcvs){
                        Element el = new Element(elements);
                        el.addContent(dcv.value);
                        ri.addContent(el);
                    }
                }
                ris.addContent(ri);
            }

            Document document = new Document(ris);
            XMLOutputter xout = new XMLOutputter(Format.getPrettyFormat());

            // The output file is opened only after every item has been read, so a failure while
            // reading items leaves any existing file as it was.
            OutputStream os = new FileOutputStream(file);
            try {
                xout.output(document, new OutputStreamWriter(os,"UTF-8"));
            } finally {
                os.close();
            }
        } catch (UnsupportedEncodingException e) {
            throw new ElementsException(e);
        } catch (SQLException e) {
            throw new ElementsException(e);
        } catch (FileNotFoundException e) {
            throw new ElementsException(e);
        } catch (IOException e) {
            throw new ElementsException(e);
        } finally{
            // Authorisation is restored while the context is still open, and the session is then
            // aborted rather than completed, since export only reads.
            DSpaceContextUtil.restoreAuthSystemState(dSpaceSession.getContext());
            dSpaceSession.abort();
        }
    }

    /**
     * Each match is saved and committed on its own, so matches stored before a failure stay
     * stored. When saving throws DSpaceElementsException, the failing session is completed and
     * replaced by a fresh one with authorisation off, and the loop moves on to the next match.
     */
    private void ingest() throws ElementsException {

        DSpaceSession session = DSpaceSessionManager.createDSpaceSession();
        DSpaceContextUtil.turnOffAuthorisationSystem(session.getContext());
        try{
            SAXBuilder builder =  new SAXBuilder();
            // Do not resolve external entities or DTDs in the match file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(file);
            PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();

            // The root element's name is not checked; only its direct children named match are
            // read and any other children are ignored. For example, a match with elements-id 123
            // and repo-id 45 saves a record with pid 123 and item id 45.
            Element matches = document.getRootElement();
            List<Element> elements = matches.getChildren("match");
            for(Element element : elements){

                String elementsId = element.getAttributeValue("elements-id");
                String repoId = element.getAttributeValue("repo-id");
                try{

                    // A missing or non-numeric repo-id throws NumberFormatException, which is not
                    // caught here. The remaining matches are skipped and main logs and throws it on.
                    int rid = Integer.parseInt(repoId);
                    PublicationsRecord record = new PublicationsRecord();
                    record.setPid(elementsId);                 
                    record.setItemId(rid);
                    // The submission id is given the same number as the item id.
                    record.setSubmissionId(rid);
                    record.setFirstImported(new Date());
                    record.setLastModified(new Date());

                    System.out.println("Matching repository item "+repoId+" to publication "+elementsId);
                    dao.save(session,record);
                    session.commit();
                }catch (DSpaceElementsException ex){   //Can happen if repository item no longer exists.
                    String msg = "Unable to record match for publication "+elementsId+", suspect repository item "+repoId+" no longer exists";
                    System.out.println("WARNING: " + msg);
                    System.out.println("Attempting to continue");
                    log.error(msg,ex);
                    session.complete();
                    session = DSpaceSessionManager.createDSpaceSession();
                    DSpaceContextUtil.turnOffAuthorisationSystem(session.getContext());
                    //Do not rethrow.
                }
            }
        } catch (JDOMException e) {
            System.out.println("ERROR: Serious problem encountered, aborting.");
            log.error("Serious error encountered, aborting.",e);
            throw new ElementsException(e);
        } catch (IOException e) {
            System.out.println("ERROR: Serious problem encountered, aborting.");
            log.error("Serious error encountered, aborting.",e);
            throw new ElementsException(e);
        } finally {
            // Completes whichever session is current at this point, the first one or a replacement
            // made after a failed match, and this also runs when parsing the file fails.
            session.complete();
            DSpaceContextUtil.restoreAuthSystemState(session.getContext());
        }
    }
}
