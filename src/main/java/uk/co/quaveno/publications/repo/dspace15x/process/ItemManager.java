/*
 * Picks, creates or clones the DSpace item that a publications record works on, and stores it on
 * the record with setWorkingItem. The record's shape is read from two ids. If the item id equals
 * the submission id and that item is archived or withdrawn, there is one archived copy. If the ids
 * are equal and the item is neither archived nor withdrawn, there is one copy in workflow. If the
 * ids differ, there are two copies. The attach methods set state 2, 1 or 3 for these three cases.
 * SQL, authorize and IO exceptions are rethrown as DSpaceElementsException.
 */
package uk.co.quaveno.publications.repo.dspace15x.process;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.Collection;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.LogManager;
import org.dspace.core.PluginManager;
import org.dspace.handle.HandleManager;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.util.CollectionUtils;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.collectionmapping.CollectionMapper;
import uk.co.quaveno.repository.dspace.collectionmapping.TargetCollections;
import uk.co.quaveno.repository.dspace.model.Metadata;

public class ItemManager {

    private static final Logger log = Logger.getLogger(ItemManager.class);

    /**
     * Always clones the item at the record's item id, without checking the record's shape. The
     * clone's id becomes the submission id, so the two ids differ afterwards and later calls treat
     * the record as two copies.
     */
    public void attachClonedItem(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        Item item = cloneItemToWorkspace(dSpaceSession, record);
        record.setLastModified(new Date());
        record.setSubmissionId(item.getID());
        record.setWorkingItem(item);
        // This is read before setState(3) overwrites it, so that the prior state can be kept as
        // the previous state.
        int previousState = record.getState();
        record.setState(3);
        record.setPreviousState(previousState);
    }

    /**
     * Fails for a single copy still in workflow. Otherwise it returns the item at the item id,
     * which in the two-copy case is the original rather than the clone.
     */
    public void attachArchiveItem(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        if (oneCopyWorkflow(dSpaceSession, record)) throw new DSpaceElementsException("there is no copy of this item in the archive");
        Item item = getItem(dSpaceSession, record);
        record.setWorkingItem(item);
    }

    /**
     * Chooses the item that a deposit goes into. A lone archived copy is cloned and gets state 3
     * with previous state 2. A lone workflow copy is used as it is, with state 1. An existing
     * second copy is found by submission id and gets state 3.
     */
    public void attachDepositItem(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        Item item;
        if (oneCopyArchived(dSpaceSession, record)) {
            item = cloneItemToWorkspace(dSpaceSession, record);
            record.setLastModified(new Date());
            record.setSubmissionId(item.getID());
            record.setState(3);
            record.setPreviousState(2);
        } else if (oneCopyWorkflow(dSpaceSession, record)) {
            item = getWorkflowItem(dSpaceSession, record);
            record.setLastModified(new Date());
            record.setState(1);
            record.setPreviousState(1);
        } else if (twoCopies(record)) {
            item = getWorkflowItem(dSpaceSession, record);
            record.setLastModified(new Date());
            record.setState(3);
            record.setPreviousState(3);
        } else {
            throw new DSpaceElementsException("invalid publications record in database");
        }
        record.setWorkingItem(item);
    }

    /**
     * Makes the same three-way choice as attachDepositItem but never clones. It leaves the
     * last-modified time and the previous state untouched, and in the archived case it returns the
     * original item.
     */
    public void attachMainItem(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        Item item;
        if (oneCopyArchived(dSpaceSession, record)) {
            item = getItem(dSpaceSession, record);
            record.setState(2);
        } else if (oneCopyWorkflow(dSpaceSession, record)) {
            item = getWorkflowItem(dSpaceSession, record);
            record.setState(1);
        } else if (twoCopies(record)) {
            item = getWorkflowItem(dSpaceSession, record);
            record.setState(3);
        } else {
            throw new DSpaceElementsException("invalid publications record in database");
        }
        record.setWorkingItem(item);
    }

    /**
     * Example: item 7 with submission 7 gives true if item 7 is archived or withdrawn. Item 7 with
     * submission 9 gives false without any lookup, because the id check runs first.
     */
    private boolean oneCopyArchived(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        try {
            if (record.getItemId() != record.getSubmissionId()) return false;
            Item item = Item.find(dSpaceSession.getContext(), record.getItemId());
            if (item.isArchived() || item.isWithdrawn()) return true;
            return false;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * This is the complement of oneCopyArchived for equal ids. With differing ids both methods
     * give false, which leaves the case to twoCopies.
     */
    private boolean oneCopyWorkflow(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        try {
            if (record.getItemId() != record.getSubmissionId()) return false;
            Item item = Item.find(dSpaceSession.getContext(), record.getItemId());
            if (item.isArchived() || item.isWithdrawn()) return false;
            return true;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    private boolean twoCopies(PublicationsRecord record) {
        if (record.getItemId() != record.getSubmissionId()) return true;
        return false;
    }

    /**
     * Gives true as soon as any LICENSE bundle holds at least one bitstream. An item with no
     * LICENSE bundle, or with only empty ones, gives false.
     */
    public boolean itemHasLicence(Item item) throws DSpaceElementsException {
        try {
            boolean licence = false;
            Bundle[] lbs = item.getBundles("LICENSE");
            for (Bundle lb : lbs) {
                Bitstream[] bss = lb.getBitstreams();
                if (bss.length > 0) {
                    licence = true;
                    break;
                }
            }
            return licence;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * The CollectionMapper plugin chooses the collections, and a primary collection is required.
     * The workspace item is created in the primary collection with the template flag set to true,
     * and the mapper then attaches the other collections. The item is not updated here.
     */
    public Item createItem(DSpaceSession dSpaceSession, Publication publication) throws DSpaceElementsException {
        try {
            CollectionMapper mapper = (CollectionMapper)PluginManager.getSinglePlugin(CollectionMapper.class);

            TargetCollections collections = mapper.mapToCollections(dSpaceSession.getContext(), publication);
            Collection primary = collections.getPrimaryCollection();
            if (primary == null) {
                throw new DSpaceElementsException("No primary collection for submission specified");
            }

            WorkspaceItem wsi = WorkspaceItem.create(dSpaceSession.getContext(), primary, true);
            Item item = wsi.getItem();

            mapper.setNonPrimaryCollections(collections, item);

            return item;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        } catch (IOException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Builds a workspace copy of the item at the record's item id inside its owning collection,
     * with the template flag set to false. The copy gets the original's other collections, its
     * metadata except its own handle URI, replaces links, a provenance note and its bundles.
     */
    private Item cloneItemToWorkspace(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException{
        try {
            // get the item
            Item originalItem = Item.find(dSpaceSession.getContext(), record.getItemId());
            // create a new workspace item
            Collection oc = originalItem.getOwningCollection();
            WorkspaceItem wsi = WorkspaceItem.create(dSpaceSession.getContext(), oc, false);
            Item item = wsi.getItem();
            // copy the collections
            CollectionUtils colUtils = new CollectionUtils();
            Collection[] collections = originalItem.getCollections();
            for (Collection collection : collections) {
                // The workspace item is created in the owning collection, so only the other
                // collections are added, and uniqueAddItem is used to add each one.
                if (collection.getID() != oc.getID()) {
                    colUtils.uniqueAddItem(collection, item);
                }
            }
            // copy the metadata
            Metadata[] allmd = Adaptors.Metadata.get(originalItem,"*","*","*","*");
            for (Metadata dcv : allmd) {
                // A dc.identifier.uri equal to the original's canonical handle is dropped, so the
                // copy does not list the original's handle as its own identifier.
                if (!isHandle(dcv, originalItem.getHandle())) {
                    item.addMetadata(dcv.schema,dcv.element,dcv.qualifier,dcv.language,dcv.value);
                }
            }
            // add replaces item statements and update provenance
            String canonicalHandle = HandleManager.getCanonicalForm(originalItem.getHandle());
            // The canonical form of the handle is recorded here and the raw handle on the next
            // line, giving two dc.relation.replaces values.
            item.addMetadata("dc", "relation", "replaces", null, canonicalHandle);
            item.addMetadata("dc","relation","replaces",null,originalItem.getHandle());
            StringBuilder sb = new StringBuilder();
            // The timestamp uses the JVM's default time zone and carries milliseconds but no zone
            // offset.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sb.append("[").append(sdf.format(new Date())).append("] ");
            sb.append("this item replaces another item with handle ").append(canonicalHandle);
            item.addMetadata("dc", "description", "provenance", null, sb.toString());
            // copy the bundles
            String licenceTreatment = ConfigurationManager.getProperty("publications.licence.if-published");
            // A missing or empty property counts as "keep". Any value other than exactly "remove"
            // keeps the LICENSE bundle.
            if (licenceTreatment == null || "".equals(licenceTreatment)) licenceTreatment = "keep";
            boolean keepLicence = !"remove".equals(licenceTreatment);
            Bundle[] bundles = originalItem.getBundles();
            for(Bundle bundle : bundles) {
                // A LICENSE bundle is skipped only when removal is configured. Each other bundle
                // gets a same-named bundle on the copy, and the same Bitstream objects are added
                // to it.
                if (keepLicence || !bundle.getName().equals("LICENSE")) {
                    Bundle nb = item.createBundle(bundle.getName());
                    Bitstream[] bss = bundle.getBitstreams();
                    for (Bitstream bs : bss) {
                        nb.addBitstream(bs);
                    }
                    // Each new bundle is saved here, and the item itself is saved after the loop,
                    // once all metadata and bundles are in place.
                    nb.update();
                } else {
                    log.info(LogManager.getHeader(dSpaceSession.getContext(), "clone-to-workspace", "Licence omitted by configuration"));
                }
            }
            // update the item
            item.update();
            return item;

        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (IOException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Looks up the record's item id, which may be the archived original.
     */
    private Item getItem(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        try {
            return Item.find(dSpaceSession.getContext(), record.getItemId());
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Looks up the record's submission id, which is the working copy when the ids differ.
     */
    private Item getWorkflowItem(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        try {
            return Item.find(dSpaceSession.getContext(), record.getSubmissionId());
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Returns the first bundle with the given name, or creates one when none exists. If several
     * share the name, the first one returned by getBundles is used.
     */
    public Bundle getBundle(Item item, String bname) throws DSpaceElementsException {
        try {
            Bundle[] pds = item.getBundles(bname);
            Bundle bundle;
            if (pds.length > 0) {
                bundle = pds[0];
            } else {
                bundle = item.createBundle(bname);
            }
            return bundle;
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Matches only dc.identifier.uri values equal to the canonical form of the given handle. A raw
     * handle stored in that field does not match.
     */
    private boolean isHandle(Metadata dcv, String handle) {
        if ("dc".equals(dcv.schema) && "identifier".equals(dcv.element) && "uri".equals(dcv.qualifier)) {
            String cf = HandleManager.getCanonicalForm(handle);
            if (dcv.value.equals(cf)) return true;
        }
        return false;
    }
}
