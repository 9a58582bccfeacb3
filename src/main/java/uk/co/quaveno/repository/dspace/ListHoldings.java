/*
 * Command-line tool that writes the repository's holdings as Atom feeds into a cache directory.
 * main takes the directory from -c or from publications.cache.dir, then generate loads every
 * publications record and turns each into a Holding through getHolding. It writes
 * listholdings.atom.xml with all holdings, then numbered page files of at most PAGE_SIZE holdings,
 * each pointing to the next. getHolding reads the record's working item, or the item with the
 * record's item id when there is none, and derives URLs, file and licence counts, status and any
 * rejection details from it.
 */
package uk.co.quaveno.repository.dspace;

import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.WireFeedOutput;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.DCDate;
import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;
import org.dspace.handle.HandleManager;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.atom.RepositoryHoldingsFeedBuilder;
import uk.co.quaveno.publications.model.Holding;
import uk.co.quaveno.publications.model.HoldingsList;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.process.ItemManager;
import uk.co.quaveno.publications.repo.dspace15x.process.PublicationDetails;
import uk.co.quaveno.publications.repo.dspace15x.util.UrlManager;
import uk.co.quaveno.publications.repo.dspace15x.util.WorkflowTools;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.model.Metadata;

public class ListHoldings {

    /**
     * Holdings per page file; 2500 holdings give page files 1, 2 and 3 with 1000, 1000 and 500
     * holdings.
     */
    private static final int PAGE_SIZE = 1000;

    private static final Logger log = Logger.getLogger(ListHoldings.class);

    /**
     * Directory path that generate writes the feed files into; main sets it before calling
     * generate.
     */
    private String cache;

    private String getCache() {
        return cache;
    }

    private void setCache(String cache) {
        this.cache = cache;
    }

    /**
     * Any exception is logged and not thrown on, so main returns normally even when generation
     * fails.
     */
    public static void main(String[] args) {
        try {
            Options options = new Options();
            options.addOption("c", "cache", true, "cache directory as per dspace configuration");
            CommandLineParser parser = new PosixParser();
            CommandLine line = parser.parse(options, args);
            ListHoldings cli = new ListHoldings();
            if(line.hasOption("c")){
                cli.setCache(line.getOptionValue("c"));
            } else {

                if(ConfigurationManager.getProperty("publications.cache.dir") == null){
                    System.out.println("Please add publications.cache.dir to your dspace.cfg, or specify a cache directory with the option -c [cache dir]");
                    return;
                }
                String cacheDir = ConfigurationManager.getProperty("publications.cache.dir");
                File dir = new File(cacheDir);
                // If the configured directory cannot be created, only a message is printed and the
                // path is still used as the cache.
                if (!dir.exists()) {
                    if(!dir.mkdirs()){
                        System.out.println("Directory configured as publications.cache.dir (" + cacheDir + ") does not exist and can't be created");
                    }
                }
                cli.setCache(cacheDir);
            }
            cli.generate();
            System.out.println("Holdings list has been generated in cache directory "+cli.getCache());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * All holdings are built before the org id is checked, so a missing org id is only reported
     * after every record has been read.
     */
    private void generate() throws ElementsException {


        try{
            DSpaceSession session = DSpaceSessionManager.createDSpaceSession();
            UrlManager um = new UrlManager();
            List<Holding>  holdings = new ArrayList<Holding>();
            PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
            List<PublicationsRecord> records = dao.getAll(session);
            for(PublicationsRecord record : records) {
                Holding holding = getHolding(session, record);
                holdings.add(holding);
                session.clearCache();
            }

            /*
             * Now write out these holdings to a file
             */


            String orgId = ConfigurationManager.getProperty("publications.atom.org-id");
            // A missing or empty org id stops generation before any feed file is written.
            if (orgId == null || "".equals(orgId)) {
                throw new ElementsException("No org id specified in configuration");
            }
            String rurl = um.getRepositoryUrl();

            //Write first page, which is the whole lot
            HoldingsList list = new HoldingsList();
            list.setHoldings(holdings);
            list.setRepositoryUrl(rurl);
            list.setOrgId(orgId);

            //Generate filename
            String fn = getCache() + File.separator + "listholdings.atom.xml";
            // This file holds every holding in one feed, built with no next-page argument.
            OutputStream os = new FileOutputStream(fn);
            BufferedWriter writer = null;

            try {
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                RepositoryHoldingsFeedBuilder builder = new RepositoryHoldingsFeedBuilder(list);
                WireFeedOutput out = new WireFeedOutput();
                try {
                    out.output(builder.toFeed(), writer);
                } catch (FeedException ex) {
                    throw new ElementsException("Unable to generate atom feed",ex);
                }
            } finally {
                if (writer != null) {
                    writer.close();
                } 
                os.close();
            }

            //Now write out in chunks:
            int start = 0;
            int page = 1;
            do {
                HoldingsList pageList = new HoldingsList();
                int end = Math.min(start + PAGE_SIZE, holdings.size());
                pageList.setHoldings(holdings.subList(start, end));
                pageList.setRepositoryUrl(rurl);
                pageList.setOrgId(orgId);

                //Generate filename
                String pageFn = getCache() + File.separator + "listholdings."+page+".atom.xml";
                OutputStream pageOs = new FileOutputStream(pageFn);
                BufferedWriter pageWriter = null;

                try {
                    pageWriter = new BufferedWriter(new OutputStreamWriter(pageOs, "UTF-8"));
                    RepositoryHoldingsFeedBuilder builder = new RepositoryHoldingsFeedBuilder(pageList);
                    WireFeedOutput out = new WireFeedOutput();
                    try {
                        // The next page number is passed only while holdings remain beyond this
                        // page's end; the last page gets null.
                        out.output(builder.toFeed((end < holdings.size()) ? ++page : null), pageWriter);
                    } catch (FeedException ex) {
                        throw new ElementsException("Unable to generate atom feed", ex);
                    }
                    
                } finally {
                    if (pageWriter != null) {
                        pageWriter.close();
                    }
                    pageOs.close();
                }
                // Start advances by PAGE_SIZE, in step with page, which was already advanced in
                // the toFeed call above.
                start += PAGE_SIZE;
            } while(start < holdings.size());


        }catch(DSpaceElementsException e){
            // Both session failures and file write failures reach the caller as ElementsException
            // marked as an operational error.
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        } catch (IOException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * The working item is preferred. When the record has none, the item with the record's item id
     * is used for the handle, the counts and the status, and the main item is attached to the
     * record before its file details are read.
     */
    public Holding getHolding(DSpaceSession session, PublicationsRecord record)
            throws DSpaceElementsException {
        try{

            UrlManager um = new UrlManager();
            Item item = record.getWorkingItem();

            //No working item attached to the record
            if(item == null){
                //Also, get main item rather than working item
                item = Item.find(session.getContext(),record.getItemId());
            }

            Holding holding = new Holding();
            holding.setPid(record.getPid());
            holding.setCreated(record.getFirstImported());
            holding.setLastModified(record.getLastModified());
            holding.setPublicationUrl(um.getMediaLink(record));
            // The public URL is set only for an item that has a handle, in the canonical form
            // built by HandleManager.
            String hdl = item.getHandle();
            if (hdl != null) {
                holding.setPublicUrl(HandleManager.getCanonicalForm(hdl));
            }


            // Only the first dc.date.accessioned value is used as the published date, parsed
            // through DCDate.
            Metadata[] dcvs = Adaptors.Metadata.get(item,"dc.date.accessioned");

            if(dcvs != null && dcvs.length > 0){
                DCDate published = new DCDate(dcvs[0].value);
                holding.setPublished(published.toDate());
            }

            holding.setFileCount(getFileCount(item));
            
            holding.setLicenceCount(getLicenceCount(item));

            if(item != null) {
                // Set the status of the holding
                WorkflowTools wft = new WorkflowTools();
                boolean inwf = wft.isItemInWorkflow(session, item);
                // Status has this precedence: workspace when the item is neither in workflow nor
                // archived or withdrawn, then workflow, then withdrawn, then archive.
                boolean inarch = item.isArchived() || item.isWithdrawn();
                boolean inws = !inwf && !inarch;

                if (inws) {
                    holding.setStatus(Holding.Status.IN_WORKSPACE);

                    //In workspace, look for rejection details
                    if ((record != null) && (item != null)) {
                        Metadata[] provenance = Adaptors.Metadata.get(item, "dc.description.provenance");
                        if (provenance != null) {
                            SimpleDateFormat sdfDSpaceISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                            sdfDSpaceISO.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // Provenance is scanned from the last value back and stops at the
                            // first entry starting with Rejected by or Submitted by. A rejection
                            // is therefore reported only when no submission entry comes after it.
                            for (int idx = provenance.length - 1; idx > -1; idx--) {
                                if (provenance[idx].value != null) {
                                    if (provenance[idx].value.startsWith("Rejected by")) {
                                        int reasonIdx = provenance[idx].value.indexOf(", reason: ");
                                        int dateIdx = provenance[idx].value.lastIndexOf(" on ");
                                        // For a value like "Rejected by A, reason: bad scan on T
                                        // (GMT)", the ten characters of ", reason: " are skipped,
                                        // the reason is "bad scan" up to the last " on ", and the
                                        // date text T runs from four characters past that point. A
                                        // value without both markers in that order sets nothing,
                                        // yet still ends the scan.
                                        if ((reasonIdx > 0) && (dateIdx > reasonIdx)) {
                                            holding.setRejectedReason(provenance[idx].value.substring(reasonIdx + 10, dateIdx));
                                            String date = provenance[idx].value.substring(dateIdx + 4);
                                            // A date without the " (GMT)" suffix is not parsed; a
                                            // date that fails to parse is logged at info level,
                                            // and the reason already set is kept.
                                            if (date.indexOf(" (GMT)") > -1) {
                                                date = date.substring(0, date.indexOf(" (GMT)"));
                                                try {
                                                    holding.setRejectedWhen(sdfDSpaceISO.parse(date));
                                                } catch (ParseException e) {
                                                    log.info("Unable to parse the rejection date", e);
                                                }
                                            }
                                        }
                                        // The scan stops at the first rejection entry whatever the
                                        // outcome of parsing it.
                                        break;
                                    }
                                    if (provenance[idx].value.startsWith("Submitted by")) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (inwf) {
                    holding.setStatus(Holding.Status.IN_WORKFLOW);
                } else if (item.isWithdrawn()) {
                    holding.setStatus(Holding.Status.WITHDRAWN);
                } else {
                    holding.setStatus(Holding.Status.IN_ARCHIVE);
                }
            }
            PublicationDetails pd = new PublicationDetails();
            if(record.getWorkingItem() == null){
                ItemManager im = new ItemManager();
                im.attachMainItem(session,record);
            }
            holding.setFileDetails(pd.getFileDetails(session,record));
            return holding;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Sums bitstreams over every bundle named ORIGINAL and gives 0 when there is none; two files
     * in one ORIGINAL bundle give 2.
     */
    private int getFileCount(Item item) throws SQLException {
        Bundle[] bundles = item.getBundles("ORIGINAL");
        int fc = 0;
        for(Bundle original : bundles){
            Bitstream[] bss = original.getBitstreams();
            fc+=bss.length;
        }
        return fc;
    }

    /**
     * Counts bitstreams in LICENSE bundles the same way as getFileCount does for ORIGINAL.
     */
    private int getLicenceCount(Item item) throws SQLException {
        Bundle[] bundles = item.getBundles("LICENSE");
        int lc = 0;
        for(Bundle licence : bundles){
            Bitstream[] bss = licence.getBitstreams();
            lc+=bss.length;
        }
        return lc;
    }

}
