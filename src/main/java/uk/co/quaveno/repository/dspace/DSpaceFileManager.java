package uk.co.quaveno.repository.dspace;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Item;
import org.dspace.core.ConfigurationManager;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.elements.atom.AtomErrorMarkup;
import uk.co.quaveno.elements.model.ArchiveRepresentation;
import uk.co.quaveno.elements.model.RepositoryFile;
import uk.co.quaveno.elements.model.RepositoryFileManager;
import uk.co.quaveno.elements.model.RepositorySession;
import uk.co.quaveno.publications.model.FileDepositResponse;
import uk.co.quaveno.publications.model.FileDetails;
import uk.co.quaveno.publications.model.IncomingFile;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.process.SynchroniseLock;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow;
import uk.co.quaveno.publications.repo.dspace15x.util.BitstreamUtils;
import uk.co.quaveno.publications.repo.dspace15x.util.UrlManager;
import uk.co.quaveno.repository.dspace.model.DSpaceArchiveRepresentation;

/**
 * DSpaceFileManager is the implementation of the RepositoryFileManager model that provides the functionality to
 * deposit, retrieve and delete files associated with a Publication record.
 * <p>The core class is the IngestWorkflow found in the uk.co.quaveno.publications.repo.dspace15x.process
 * package, along with PublicationDetails in the same package. These classes take care of utilising the backend business
 * logic and the low level persistence implementations to apply the requested actions to the DSpace deposit item.</p>
 * @see uk.co.quaveno.publications.repo.dspace15x.process.PublicationDetails
 * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow
 *******************************************************************************
 */
public class DSpaceFileManager implements RepositoryFileManager{

    /**
     * Process a request to delete a file within the archive. Utilises the delete behaviour within IngestWorkflow
     * based on the setting within the configuration file.
     * @param repositorySession Active session with the repository
     * @param fileDeleteUrl A delete URL for a file within the repository
     * @return DeleteStatus indicating whether the file was deleted
     * @throws ElementsException Thrown if the delete could not be processed
     * @see uk.co.quaveno.elements.model.RepositoryFileManager#deleteByURL(uk.co.quaveno.elements.model.RepositorySession, java.lang.String)
     * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow#deleteFile(DSpaceSession, Item, Bundle, Bitstream, boolean)
     */
    public DeleteStatus deleteByURL(RepositorySession repositorySession, String fileDeleteUrl) throws ElementsException {
        try {
            if (repositorySession instanceof DSpaceSession) {
                DSpaceSession dSpaceSession = (DSpaceSession) repositorySession;
                UrlManager um = new UrlManager();
                Map<String, Bitstream> params = um.extractDeleteBitstream(dSpaceSession, fileDeleteUrl);
                if (params == null) {
                    // then either the file was already deleted, or wasn't in this service (so definitely not our responsibility)
                    return DeleteStatus.NOT_FOUND;
                }

                // Only the first entry is read: its key is the publication pid and its value is
                // the bitstream. An empty but non-null map makes next() throw
                // NoSuchElementException.
                Map.Entry<String, Bitstream> param = params.entrySet().iterator().next();
                String pid = param.getKey();
                Bitstream bitstream = param.getValue();
                boolean keep = ConfigurationManager.getBooleanProperty("publications.bitstream.delete.keep-file");
                // This setting picks one of the three strategies below. Any other value, including
                // an unset property, ends in the configuration exception, which is thrown after
                // the lock has been taken.
                String behaviour = ConfigurationManager.getProperty("publications.bitstream.delete.if-published");
                // This stays true only if every bundle holding the bitstream is named LICENSE. A
                // bitstream in no bundle at all therefore also counts as a licence.
                boolean isLicence = true;
                for (Bundle bundle : bitstream.getBundles()) {
                    if (!"LICENSE".equals(bundle.getName())) {
                        isLicence = false;
                        break;
                    }
                }
                boolean success;
                // The lock is taken inside the try, so the finally releases it on every path. That
                // includes the configuration exception and a failure inside obtainLock itself.
                try {
                    // obtain lock on the publication as necessary
                    SynchroniseLock.obtainLock(pid);
                    if ("delete".equals(behaviour)) {
                        // delete in situ
                        // but don't retain if a licence (we never retain/throw out licences automatically)
                        success = deleteInPlace(dSpaceSession, bitstream, keep && !isLicence);
                    } else if ("workflow".equals(behaviour)) {
                        // find the workflow item and delete
                        success = deleteByWorkflow(dSpaceSession, bitstream, pid, keep && !isLicence);
                    } else if ("workspace".equals(behaviour)) {
                        // All three strategies get the same keep flag, forced to false for
                        // licences. A licence is therefore never retained, whatever
                        // publications.bitstream.delete.keep-file says.
                        success = deleteByWorkspace(dSpaceSession, bitstream, pid, keep && !isLicence);
                    } else {
                        throw new ElementsException("Illegal configuration in publications.bitstream.delete.if-published");
                    }
                } finally {
                    // The release must stay in finally. Otherwise a failed delete would leave this
                    // pid locked for later requests.
                    SynchroniseLock.release(pid);
                }

                // A false result from a strategy is reported the same way as an unresolvable URL,
                // so the caller cannot tell the two apart.
                if (success) {
                    return DeleteStatus.DELETED;
                } else {
                    return DeleteStatus.NOT_FOUND;
                }
            } else {
                // This is unchecked, so it is not wrapped by the catch blocks below and reaches
                // the caller as is.
                throw new IllegalArgumentException("");
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        } catch (SQLException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * Process a request to deposit a file within the archive.
     * @param repositorySession Active session with the repository
     * @param publication Associated publication
     * @param representation Current archive representation of the publication
     * @param incomingFile Incoming file to deposit
     * @return FileDepositResponse which indicates the success of the deposit
     * @throws ElementsException Thrown if the deposit could not be processed
     * @see uk.co.quaveno.elements.model.RepositoryFileManager#deposit(RepositorySession, Publication, ArchiveRepresentation, IncomingFile)
     * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow#depositFile(DSpaceSession, Item, IncomingFile)
     * @see uk.co.quaveno.publications.repo.dspace15x.process.IngestWorkflow#depositLicence(DSpaceSession, Item, IncomingFile)
     */
    public FileDepositResponse deposit(RepositorySession repositorySession, Publication publication, ArchiveRepresentation representation, IncomingFile incomingFile) throws ElementsException {
        try {
            if (repositorySession instanceof DSpaceSession) {
                DSpaceSession dSpaceSession = (DSpaceSession) repositorySession;
                // The cast requires a representation built by
                // DSpaceItemManager.getDepositRepresentation. Any other ArchiveRepresentation
                // fails here with ClassCastException.
                PublicationsRecord pr = ((DSpaceArchiveRepresentation) representation).getPublicationsRecord();
                Item item = pr.getWorkingItem();

                IngestWorkflow ingester = new IngestWorkflow();
                // deposit as necessary
                Bitstream bitstream;
                // Only "content" and "licence" are accepted. Any other type, including null, is
                // rejected as a bad request before anything is deposited or completeUpdate runs.
                if ("content".equals(incomingFile.getContentType())) {
                    bitstream = ingester.depositFile(dSpaceSession, item, incomingFile);
                } else if ("licence".equals(incomingFile.getContentType())) {
                    bitstream = ingester.depositLicence(dSpaceSession, item, incomingFile);
                } else {
                    throw new ElementsException("Unknown incoming content type: " + incomingFile.getContentType(), AtomErrorMarkup.SWORD_BAD_REQUEST);
                }
                // This runs once for either deposit branch and before the response is built. If it
                // fails, no URLs or details are produced.
                ingester.completeUpdate(dSpaceSession, pr);

                // build a FileDepositResponse
                UrlManager urlManager = new UrlManager();

                FileDepositResponse fdr = new FileDepositResponse();
                FileDetails details = new FileDetails();
                details.setFilename(incomingFile.getFilename());
                details.setDeleteUrl(urlManager.getDeleteUrl(bitstream, pr));
                details.setLocation(urlManager.getViewUrl(bitstream));
                details.setDescription(bitstream.getDescription());
                // Only archived items get a public URL. Items still in a workspace or workflow
                // return details without one.
                if (item.isArchived()) {
                    details.setPublicUrl(urlManager.getDSpaceUrl(bitstream));
                }
                details.setMimeType(bitstream.getFormat().getMIMEType());
                // set other attributes based on what we know
                BitstreamUtils.setAccessDetails(repositorySession, bitstream, details);

                // The type codes are 1 for content and 2 for licence. No other value can reach
                // here, because the branch above has already thrown.
                if (incomingFile.getContentType().equals("content")) {
                    details.setType(1);
                } else if (incomingFile.getContentType().equals("licence")) {
                    details.setType(2);
                }
                // The HTTP Created status is returned for every successful ingest.
                fdr.setHttpResponse(HttpServletResponse.SC_CREATED);
                fdr.setFileDetails(details);
                fdr.setTreatment("File has been ingested");
                fdr.setUsers(publication.getUsers());

                return fdr;
            } else {
                throw new IllegalArgumentException("");
            }
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        }
    }

    /**
     * Process a request to retrieve a file from the archive.
     * @param repositorySession Active session with the repository
     * @param fileRetrieveUrl A URL for a file within the repository
     * @return RepositoryFile representation of the file retrieved from the archive
     * @throws ElementsException Thrown if the file could not be found or read
     * @see uk.co.quaveno.elements.model.RepositoryFileManager#retrieveByURL(RepositorySession, String)
     * @see uk.co.quaveno.publications.repo.dspace15x.util.UrlManager#extractRetrieveBitstream(DSpaceSession, String)
     */
    public RepositoryFile retrieveByURL(RepositorySession repositorySession, String fileRetrieveUrl) throws ElementsException {
        try {
            // The type check comes before the cast so that a foreign session fails with a clear
            // message rather than ClassCastException.
            if (!(repositorySession instanceof DSpaceSession)) {
                throw new IllegalArgumentException("Invalid Session type passed");
            }
            DSpaceSession dSpaceSession = (DSpaceSession) repositorySession;
            UrlManager um = new UrlManager();
            Bitstream bs = um.extractRetrieveBitstream(dSpaceSession, fileRetrieveUrl);
            if (bs == null) {
                // This failure carries only a message, unlike the wrapped failures below, which
                // each get an error markup code.
                throw new ElementsException("Could not find the bitstream for " + fileRetrieveUrl);
            }
            RepositoryFile response = new RepositoryFile();
            response.setContent(bs.retrieve());
            response.setMimeType(bs.getFormat().getMIMEType());
            response.setContentLength(bs.getSize());
            return response;
        } catch (DSpaceElementsException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        } catch (IOException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        } catch (SQLException e) {
            throw new ElementsException(e, AtomErrorMarkup.IMPLEMENTATION_OPERATIONAL_ERROR);
        } catch (AuthorizeException e) {
            // Authorisation failures are the only ones reported as an authentication error.
            // Everything else is an operational error.
            throw new ElementsException(e, AtomErrorMarkup.SERVICE_AUTHENTICATION_ERROR);
        }
    }

    /**
     * Delete a file in situ
     */
    private boolean deleteInPlace(DSpaceSession dSpaceSession, Bitstream bitstream, boolean keep) throws DSpaceElementsException {
        try {
            IngestWorkflow ingester = new IngestWorkflow();
            boolean deletedAtLeastOne = false;

            // delete in situ
            for (Bundle bundle : bitstream.getBundles()) {
                // A bitstream may sit in several bundles, and a bundle in several items. The file
                // is removed from every one, and the method returns true if any removal succeeded.
                for (Item item : bundle.getItems()) {
                    boolean deleted = ingester.deleteFile(dSpaceSession, item, bundle, bitstream, keep);
                    if (deleted) {
                        deletedAtLeastOne = true;
                        // save it if it's in the database
                        PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                        // Only items with a publications record, looked up by submission id, are
                        // saved through completeUpdate. Other items are still changed by
                        // deleteFile.
                        PublicationsRecord pr = dao.getBySubmissionId(dSpaceSession, item.getID());
                        if (pr != null) {
                            pr.setWorkingItem(item);
                            ingester.completeUpdate(dSpaceSession, pr);
                        }
                    }
                }
            }

            return deletedAtLeastOne;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Delete a file found in the workflow
     */
    private boolean deleteByWorkflow(DSpaceSession dSpaceSession, Bitstream bitstream, String pid, boolean keep) throws DSpaceElementsException {
        try {
            Publication publication = new Publication(pid);
            // there will only be a single item in the workflow - so no need to go through them all
            IngestWorkflow ingester = new IngestWorkflow();
            // A null record means no deposit item exists for this pid, so false is returned and
            // the caller reports NOT_FOUND. This passes false as the last argument, where
            // getDepositRepresentation passes true.
            PublicationsRecord pr = ingester.getDepositItem(dSpaceSession, null, publication, false);
            if (pr == null) {
                return false;
            }
            boolean deleted = false;
            // locate the bitstream within the bundles of the working item
            Item item = pr.getWorkingItem();
            for (Bundle bundle : item.getBundles()) {
                for (Bitstream bs : bundle.getBitstreams()) {
                    // Bitstreams are matched by ID because the one resolved from the URL and the
                    // one in the bundle may be separate objects.
                    if (bs.getID() == bitstream.getID()) {
                        // The result is overwritten on each match. If the bitstream sits in
                        // several bundles, the last deleteFile result decides the return value.
                        deleted = ingester.deleteFile(dSpaceSession, item, bundle, bitstream, keep);
                    }
                }
            }
            // Nothing is saved when no match was deleted, so the working item is left as it was.
            if (deleted) {
                ingester.completeUpdate(dSpaceSession, pr);
            }
            return deleted;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Delete a file found in the workspace
     */
    private boolean deleteByWorkspace(DSpaceSession dSpaceSession, Bitstream bitstream, String pid, boolean keep) throws DSpaceElementsException {
        try {
            Publication publication = new Publication(pid);
            // there will only be a single item in the workspace - so no need to go through them all
            IngestWorkflow ingester = new IngestWorkflow();
            PublicationsRecord pr = ingester.getDepositItem(dSpaceSession, null, publication, false);
            if (pr == null) {
                return false;
            }
            boolean deleted = false;
            // locate the bitstream within the bundles of the working item, removing any licences as well
            Item item = pr.getWorkingItem();
            for (Bundle bundle : item.getBundles()) {
                for (Bitstream bs : bundle.getBitstreams()) {
                    // The same ID match as in deleteByWorkflow is used, and the last match again
                    // decides the result.
                    if (bs.getID() == bitstream.getID()) {
                        deleted = ingester.deleteFile(dSpaceSession, item, bundle, bitstream, keep);
                    } else if ("LICENSE".equals(bundle.getName())) {
                        // Every other bitstream in a LICENSE bundle is removed outright, never
                        // kept, and its result is ignored. This happens even when the target
                        // bitstream is not found, though completeUpdate then does not run.
                        ingester.deleteFile(dSpaceSession, item, bundle, bs, false);
                    }
                }
            }
            if (deleted) {
                ingester.completeUpdate(dSpaceSession, pr);
            }
            return deleted;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }
}
