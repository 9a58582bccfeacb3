package uk.co.quaveno.repository.dspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;
import org.dspace.handle.HandleManager;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.ArchiveRepresentation;
import uk.co.quaveno.elements.model.RepositoryItem;
import uk.co.quaveno.elements.model.RepositoryItemManager;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.HoldingsList;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.merge.MergeEvent;
import uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow;
import uk.co.quaveno.publications.repo.dspace15x.process.ItemManager;
import uk.co.quaveno.publications.repo.dspace15x.process.MergeManager;
import uk.co.quaveno.publications.repo.dspace15x.process.PublicationDetails;
import uk.co.quaveno.publications.repo.dspace15x.util.UrlManager;
import uk.co.quaveno.publications.repo.dspace15x.util.WorkflowTools;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.model.DSpaceArchiveRepresentation;
import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * DSpaceItemManager is the implementation of the RepositoryItemManager model that provides the functionality to
 * query the repository for the contents of the DSpace implementation. This is provided in a number of ways
 * depending on what is being requested:
 * <dl><dt>Retrieve an item</dt>
 * <dd>Uses PublicationDetails to query the details for a given publication.</dd>
 * <dt>Retrieve listing for all items marked as being held</dt>
 * <dd>This utilises the local cached copies of the list receiving functionality to access the listing from disk</dd>
 * <dt>Retrieve representation of an item</dt>
 * <dd>This utilises functionality from the IngestWorkflow to extract the original Publication data from the bitstreams
 * within the deposit item</dd>
 * <dt>Update an item</dt>
 * <dd>This utilises the received Publication to update or withdraw records from within the DSpace archive using the
 * IngestWorkflow to apply updates.</dd>
 * </dl>
 * @see uk.co.quaveno.publications.repo.dspace15x.process.ItemManager
 * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow
 * @see uk.co.quaveno.publications.repo.dspace15x.process.PublicationDetails
 *******************************************************************************
 */
public class DSpaceItemManager implements RepositoryItemManager {

    /**
     * Retrieves item based on URL details.
     * Creates a publication based on url and gets details.
     * @param repositorySession Active session with the repository
     * @param resourceRetrieveUrl URL of the publication resource within the repository
     * @return RepositoryItem representing a publication item within the repository
     * @throws uk.co.quaveno.elements.ElementsException Thrown if an error occurs retrieving representation
     * of publication in the repository
     * @see uk.co.quaveno.elements.model.RepositoryItemManager#retrieveItemByURL(uk.co.quaveno.elements.model.RepositorySession , java.lang.String)
     * @see uk.co.quaveno.publications.repo.dspace15x.process.PublicationDetails#getReadItem(uk.co.quaveno.repository.dspace.DSpaceSession, uk.co.quaveno.publications.model.Publication)
     * @see #getPidFromUrl(String)
     */
    public RepositoryItem retrieveItemByURL(RepositorySession repositorySession, String resourceRetrieveUrl) throws ElementsException {
        //create publication based of url.
        String pid = getPidFromUrl(resourceRetrieveUrl);
        // The pid is taken from the URL before the session type is checked.
        Publication publication = new Publication(pid);
        try {
            if (repositorySession instanceof DSpaceSession) {
                DSpaceSession dspaceSession = (DSpaceSession) repositorySession;
                // look in database
                PublicationDetails pd = new PublicationDetails();
                PublicationsRecord pr = pd.getReadItem(dspaceSession, publication);
                // A missing record returns null rather than throwing, so callers must handle a
                // null item.
                if (pr == null) {
                	return null;
                }
                List<FileDetails> details = pd.getFileDetails(repositorySession, pr);


                RepositoryItem pub = new RepositoryItem(publication.getPid());
                pub.setFileDetails(details);

                Item item = pr.getWorkingItem();

                // Authors are copied in the order the item's dc.contributor.author values are
                // returned.
                Metadata[] authors = Adaptors.Metadata.get(item, "dc.contributor.author");
                List<String> al = new ArrayList<String>();
                for (Metadata dc : authors) {
                    al.add(dc.value);
                }
                pub.setAuthors(al);

                pub.setLastModified(pr.getLastModified());

                // A view URL is set only when the item has a handle. Items without one are
                // returned with no view URL.
                if (item.getHandle() != null) {
                    pub.setViewUrl(HandleManager.getCanonicalForm(item.getHandle()));
                }
                UrlManager um = new UrlManager();
                pub.setResourceUrl(um.getMediaLink(pr));

                Metadata[] t = Adaptors.Metadata.get(item, "dc.title");
                if (t != null && t.length > 0) {
                    // Only the first dc.title value is used. Items with no title keep the default.
                    pub.setTitle(t[0].value);
                }

                // add the holding data
                ListHoldings lh = new ListHoldings();
                // The holding data is attached for every record found, using the same session.
                pub.setHoldingData(lh.getHolding(dspaceSession, pr));

                return pub;
            } else {// Reject sessions that are not the DSpace Session implementation.
                // Sessions that are not DSpaceSession are rejected with an unchecked exception,
                // which the catch below does not wrap.
                throw new IllegalArgumentException("");
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * Retrieve the list of items that are marked as being held
     * @param page The page of items marked as being held to access
     * @return HoldingsList representing the archive items marked as being held
     * @throws uk.co.quaveno.elements.ElementsException Thrown if a cached copy cannot be discovered
     * @see uk.co.quaveno.elements.model.RepositoryItemManager#listHoldings(Integer)
     */
    public HoldingsList listHoldings(Integer page) throws ElementsException {
        try {
	    	File file;
	    	// Page 3 reads listholdings.3.atom.xml from the cache directory, and a null page reads
	    	// listholdings.atom.xml.
	    	if (page != null) {
	    		//If page exists get file for specified page number else get file with no page number
	    		String cachedir = ConfigurationManager.getProperty("publications.cache.dir");
	    		file = new File(cachedir + File.separator + "listholdings." + page + ".atom.xml");
	    	} else {
	    		String cachedir = ConfigurationManager.getProperty("publications.cache.dir");
	    		file = new File(cachedir + File.separator + "listholdings.atom.xml");
	    	}
            // The stream is opened here and handed to HoldingsList without being closed, so
            // whoever reads the body owns it.
            FileInputStream fis = new FileInputStream(file);
            // stuff it in the object
            HoldingsList list = new HoldingsList();
            list.setBody(fis);

            return list;
        } catch (FileNotFoundException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        } catch (IOException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * Get the representation of a publication in the repository
     * @param repositorySession Active session with the repository
     * @param publication Publication whose deposit representation is requested
     * @return ArchiveRepresentation which provides for the access of the current repository representation of
     * a publication
     * @throws uk.co.quaveno.elements.ElementsException Thrown if an error occurs accessing the representation of
     * the publication in the repository
     * @see uk.co.quaveno.elements.model.RepositoryItemManager#getDepositRepresentation(RepositorySession, Publication)
     * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow
     */
    public ArchiveRepresentation getDepositRepresentation(RepositorySession repositorySession, Publication publication) throws ElementsException {
        try {
            if (repositorySession instanceof DSpaceSession) {
                DSpaceSession dspaceSession = (DSpaceSession) repositorySession;

                IngestWorkflow ingester = new IngestWorkflow();
                PublicationsRecord pr = ingester.getDepositItem(dspaceSession, dspaceSession.getAuthDetails(), publication, true);
                boolean mdUpdate = ConfigurationManager.getBooleanProperty("publications.metadata.update");
                // update MD as necessary
                if (pr.isFresh()) {
                    // Freshly created records always get metadata. Existing records are updated
                    // only when publications.metadata.update is true.
                    ingester.updateMetadata(dspaceSession, pr.getWorkingItem(), publication, dspaceSession.getAuthDetails(), true);
                } else if (mdUpdate) {
                    // Items in workflow and in the archive each follow their own setting, where
                    // only the exact value "ignore" skips the update. Workspace items are always
                    // updated.
                    WorkflowTools wft = new WorkflowTools();
                    if (wft.isItemInWorkflow(dspaceSession, pr.getWorkingItem())) {
                        // is item is in the workflow update metadata using the configured behaviour
                        if (!"ignore".equals(ConfigurationManager.getProperty("publications.metadata.update.workflow"))) {
                            ingester.updateMetadata(dspaceSession, pr.getWorkingItem(), publication, dspaceSession.getAuthDetails(), true);
                        }
                    } else if (!wft.isItemInWorkspace(dspaceSession, pr.getWorkingItem())) {
                        // and anything in the archive follows a different approach
                        if (!"ignore".equals(ConfigurationManager.getProperty("publications.metadata.update.archive"))) {
                            ingester.updateMetadata(dspaceSession, pr.getWorkingItem(), publication, dspaceSession.getAuthDetails(), true);
                        }
                    } else {
                        // otherwise items inside a workspace always update metadata
                        ingester.updateMetadata(dspaceSession, pr.getWorkingItem(), publication, dspaceSession.getAuthDetails(), true);
                    }
                }
                // The original publication data is attached on every path, whether or not the
                // metadata was updated.
                ingester.attachOriginal(dspaceSession, pr.getWorkingItem(), publication);

                DSpaceArchiveRepresentation rep = new DSpaceArchiveRepresentation();
                rep.setPublicationsRecord(pr);

                return rep;

            } else {
                throw new IllegalArgumentException("");
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * Update a publication in the repository
     * @param repositorySession Active session with the repository
     * @param publication Publication carrying the updated details
     * @throws uk.co.quaveno.elements.ElementsException Thrown if an error occurs updating the publication in
     * the repository
     * @see uk.co.quaveno.elements.model.RepositoryItemManager#update(RepositorySession, Publication)
     * @see uk.co.quaveno.publications.repo.dspace15x.process.ItemManager
     * @see uk.co.quaveno.publications.repo.dspace15x.process.MergeManager
     * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow
     */
    public void update(RepositorySession repositorySession, Publication publication) throws ElementsException {
        try {
            if (repositorySession instanceof DSpaceSession) {
                DSpaceSession dSpaceSession = (DSpaceSession) repositorySession;

                PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                PublicationsRecord pr = dao.getPublicationsRecord(dSpaceSession, publication.getPid());
                // A publication with no record here is skipped silently, with no error.
                if (pr == null) {
                    return;
                }

                MergeManager mm = new MergeManager();
                IngestWorkflow updater = new IngestWorkflow();

                // A publication counts as declined when it has no users, whether the list is null
                // or empty.
                boolean declined = (publication.getUsers() == null || publication.getUsers().size() == 0);
                // check if its withdrawn
                Date deleted = publication.getDeletedDate(); 

                ItemManager im = new ItemManager();
                // The main item is attached before the original data is attached and before any of
                // the four branches below runs.
                im.attachMainItem(dSpaceSession, pr);

                // attach the original publication data to the working item
                updater.attachOriginal(dSpaceSession, pr.getWorkingItem(), publication);

                // then update appropriately
                if (declined) {
                    // its a decline
                    if (deleted == null) {
                        // its a full decline
                        List<MergeEvent> froms = mm.getMergeEvents(dSpaceSession, publication, pr, true, false);
                        // Non-deleted cases query merge events with (true, false), and withdrawals
                        // query with (false, true). A non-empty list selects the merged variant of
                        // each call.
                        if (froms != null && froms.size() != 0) {
                            updater.declinedMerged(dSpaceSession, pr, publication);
                        } else {
                            updater.declined(dSpaceSession, pr, publication);
                        }
                    } else {
                        // its a full decline & withdrawal
                        List<MergeEvent> tos = mm.getMergeEvents(dSpaceSession, publication, pr, false, true);
                        // This is a decline that also carries a deleted date, handled as a merged
                        // variant when merge events exist.
                        if (tos != null && tos.size() != 0) {
                            updater.declinedDeletedMerged(dSpaceSession, pr, publication);
                        } else {
                            updater.declinedDeleted(dSpaceSession, pr, publication);
                        }
                    }
                } else {
                    // With users present, a null deleted date means an ordinary update, and a set
                    // date means a withdrawal.
                    if (deleted == null) {
                        // its a normal update
                        List<MergeEvent> froms = mm.getMergeEvents(dSpaceSession, publication, pr, true, false);
                        if (froms != null && froms.size() != 0) {
                            updater.updatedMerged(dSpaceSession, pr, publication);
                        } else {
                            updater.updated(dSpaceSession, pr, publication);
                        }
                    } else {
                        // its a withdrawal update
                        List<MergeEvent> tos = mm.getMergeEvents(dSpaceSession, publication, pr, false, true);
                        if (tos != null && tos.size() != 0) {
                            updater.deletedMerged(dSpaceSession, pr, publication);
                        } else {
                            updater.deleted(dSpaceSession, pr, publication);
                        }
                    }
                }
            } else {
                // Sessions that are not DSpaceSession are rejected with an unchecked exception,
                // which bypasses the DSpaceElementsException wrapping.
                throw new IllegalArgumentException("");
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * Retrieve PID from a URL for a publication object.
     * @param resourceRetrieveUrl URL of the publication resource within the repository
     * @return String represent the publication PID from URL
     * @see uk.co.quaveno.elements.model.RepositoryItemManager#retrieveItemByURL(uk.co.quaveno.elements.model.RepositorySession, java.lang.String)
     * @see uk.co.quaveno.publications.repo.dspace15x.util.UrlManager
     */
    private String getPidFromUrl(String resourceRetrieveUrl) {
        UrlManager um = new UrlManager();
        return um.getPidFromUrl(resourceRetrieveUrl);
    }
}
