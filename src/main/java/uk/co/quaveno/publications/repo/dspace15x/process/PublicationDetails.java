package uk.co.quaveno.publications.repo.dspace15x.process;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;

import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.util.BitstreamUtils;
import uk.co.quaveno.publications.repo.dspace15x.util.UrlManager;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;

/**
 * This class provides common methods for obtaining access to items
 * needed to determine the original version of the item, or the current version if the
 * original was rejected, as well as gathering up information about files
 * known to be in the item.
 */
public class PublicationDetails {

    /**
     * Returns null when the publication has no record; otherwise the record is returned with its
     * main item attached.
     */
    public PublicationsRecord getReadItem(DSpaceSession session, Publication publication) throws DSpaceElementsException {
        PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
        PublicationsRecord record = dao.getPublicationsRecord(session, publication.getPid());
        if (record == null) {
            return null;
        }

        ItemManager im = new ItemManager();
        im.attachMainItem(session, record);
        return record;
    }

    /**
     * Get the file details for a given publication
     *
     * @param record the publication record
     * @return a list of corresponding file details
     * @throws DSpaceElementsException if the item's bundles cannot be read
     */
    public List<FileDetails> getFileDetails(RepositorySession session, PublicationsRecord record) throws DSpaceElementsException {
        try {
            List<String> allowed = getAllowedBundles();
            Item item = record.getWorkingItem();
            List<FileDetails> details = new ArrayList<>();
            for (Bundle bundle : item.getBundles()) {
                // Only bundles named in publications.bundles.allowed are reported; the match is
                // exact and case-sensitive.
                if (allowed.contains(bundle.getName())) {
                    for (Bitstream bs : bundle.getBitstreams()) {
                        FileDetails fd = fileDetails(session, bs, record, item.isArchived());
                        addType(fd, bundle);
                        details.add(fd);
                    }
                }
            }
            return details;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Returns a short-lived url that can be used to retrieve and view the bitstream from the repository
     * This 'view Url' can be stored by the publications system to allow approvers to view the latest file,
     * regardless of approval status.
     * A 'delete URL' is created when the item initially enters the repository for each file contained within
     * the item. Publications should store this URL, as it can be used to remove files from the repository
     * should the submission fail (e.g. if a departmental approval is rejected)
     * If the item is archived then we provide a DSpace URL that allows access to the item directly.
     *
     * @param bitstream    the DSpace bitstream to build a private url for.
     * @return a short-lived url for viewing the bitstream and details for it.
     */
    private FileDetails fileDetails(RepositorySession session, Bitstream bitstream, PublicationsRecord record, boolean archived) throws DSpaceElementsException {
        UrlManager um = new UrlManager();
        FileDetails fd = new FileDetails();
        fd.setDeleteUrl(um.getDeleteUrl(bitstream, record));
        fd.setFilename(bitstream.getName());
        fd.setLocation(um.getViewUrl(bitstream));
        fd.setDescription(bitstream.getDescription());
        // A public DSpace link exists only once the item is archived; before that, only the view
        // and delete URLs are set.
        if (archived) {
            fd.setPublicUrl(um.getDSpaceUrl(bitstream));
        }
        // A bitstream with no known format is reported as generic binary data.
        fd.setMimeType(bitstream.getFormat() != null ? bitstream.getFormat().getMIMEType() : "application/octet-stream");

        // get access details
        BitstreamUtils.setAccessDetails(session, bitstream, fd);

        return fd;
    }

    private void addType(FileDetails fd, Bundle bundle) {
        // Type codes: 1 for ORIGINAL, 2 for LICENSE, 3 for DELETED; any other allowed bundle is
        // reported as 1, the same as ORIGINAL.
        if (bundle.getName().equals("ORIGINAL")) {
            fd.setType(1);
        } else if (bundle.getName().equals("LICENSE")) {
            fd.setType(2);
        } else if (bundle.getName().equals("DELETED")) {
            fd.setType(3);
        }
        else {
            fd.setType(1);
        }

    }

    private List<String> getAllowedBundles() {
        String cfg = ConfigurationManager.getProperty("publications.bundles.allowed");
        // Entries are trimmed, so "ORIGINAL, LICENSE" matches both bundle names.
        String[] bits = cfg.split(",");

        List<String> allowed = new ArrayList<>();

        for (String bit : bits) {
            allowed.add(bit.trim());
        }

        return allowed;
    }
}
