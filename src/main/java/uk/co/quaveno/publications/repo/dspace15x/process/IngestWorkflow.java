package uk.co.quaveno.publications.repo.dspace15x.process;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dspace.authorize.AuthorizeException;
import org.dspace.authorize.AuthorizeManager;
import org.dspace.content.Bitstream;
import org.dspace.content.BitstreamFormat;
import org.dspace.content.Bundle;
import org.dspace.content.Collection;
import org.dspace.content.InProgressSubmission;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.PluginManager;
import org.dspace.storage.rdbms.DatabaseManager;

import uk.co.quaveno.elements.model.AuthDetails;
import uk.co.quaveno.publications.model.IncomingFile;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.model.User;
import uk.co.quaveno.publications.repo.dspace15x.compare.ChangeSet;
import uk.co.quaveno.publications.repo.dspace15x.compare.ItemComparison;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.merge.MergeEvent;
import uk.co.quaveno.publications.repo.dspace15x.merge.MergeResult;
import uk.co.quaveno.publications.repo.dspace15x.util.CollectionUtils;
import uk.co.quaveno.publications.repo.dspace15x.util.WorkflowTools;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.collectionmapping.CollectionMapper;
import uk.co.quaveno.repository.dspace.collectionmapping.TargetCollections;
import uk.co.quaveno.repository.dspace.model.Metadata;

public class IngestWorkflow
{

	private static final Logger log = Logger
			.getLogger(IngestWorkflow.class);
	
	public IngestWorkflow()
	{
	}

	/* This is the core entry method into the ingest process.  This method will do the following:
	 * 1) Refuse publications that have been deleted
	 * 2) Get a record for this pid if one exists
	 * 3) If none exists, either process an earlier merge for this pid or,
	 *    if allowed, create a new deposit item and record
	 * 4) Attach the deposit item to the record
	 * 5) Process any merges into this pid
	 */
	public PublicationsRecord getDepositItem(DSpaceSession dss, AuthDetails auth, Publication pub, boolean create) throws DSpaceElementsException
	{
		// Drop this one if it's for a deleted item
		Date deleted = pub.getDeletedDate();
		// Any publication that carries a deletion date is refused before any lookup or item
		// creation.
		if (deleted != null)
			throw new DSpaceElementsException("File deposited onto deleted item is not allowed");

		PublicationsRecordDAOdsdb DAO = new PublicationsRecordDAOdsdb();

		// If possible, get a record with this pid
		PublicationsRecord rec = DAO.getPublicationsRecord(dss, pub.getPid());
		
		MergeManager mm = new MergeManager();
		ItemManager im = new ItemManager();

		Item it = null;

		// If none was found, check to make sure this is a new pid
		if (rec == null)
		{
			// Direction 2 asks for a partner merged into this pid. A non-null event means this pid
			// was merged earlier, so a record is rebuilt from the merge partner instead of
			// creating a new item. The create flag is not consulted on this path.
			MergeEvent me = mm.getLatestPresent(dss, pub, 2);
			if (me != null)
			{
				// This pid has been seen before and was merged
				rec = new PublicationsRecord();
				rec.setFirstImported(new Date());
				rec.setLastModified(new Date());
				rec.setPid(pub.getPid());
				rec.setState(0);
			
				// Now pull out the merge partner
				PublicationsRecord otherRec = me.getPartnerRecord();
				
				// Now do the merge
				int targetState = pub.getPublicationState();

				// The surviving record may be the partner rather than the freshly built one, so
				// rec is reassigned from the result.
				MergeResult mr = mm.process(dss,  otherRec,  rec,  targetState);
				rec = mr.getSurvivingRecord();

				// This has been merged, so remove now to avoid re-processing
				mm.removeMerge(pub, me.getMerge());

			}
			else
			{
				// See whether we should create an item for this pid
				if (!create)
				{
					// Returns null with no side effects when no record exists and creation isn't
					// allowed.
					return null;
				}
				// Looks like a new publication and the caller allows creating a new deposit item
				it = im.createItem(dss, pub);

				rec = new PublicationsRecord();
				rec.setFirstImported(new Date());
				// For a newly created item, the item id and submission id are the same value.
				rec.setItemId(it.getID());
				rec.setLastModified(new Date());
				rec.setSubmissionId(it.getID());
				rec.setPid(pub.getPid());
				rec.setState(0);
				rec.setWorkingItem(it);
			}
		}
		
		// All we need now is this publication's item
		if (it == null)
		{
			// This is skipped only for a newly created item, whose working item is already set.
			// Existing and merged records load theirs here.
			im.attachDepositItem(dss, rec);
		}

		// Now check whether any other pids have been merged into this one
		mm.processMerges(dss, pub, rec);
		
		return rec;
	}

	public void updateMetadata(DSpaceSession dss, Item item, Publication pub, AuthDetails auth, boolean add) throws DSpaceElementsException
	{
		MetadataManager mm = new MetadataManager();
		// Authority metadata is cleared before the fields are re-added, so stale authority values
		// don't survive the rewrite.
		mm.clearAuthorityMetadata(item);
		addMetadata(dss, item, pub, auth, add);
		try
		{
			item.update();
		}
		catch(SQLException e)
		{
			throw new DSpaceElementsException("Unable to write metadata update", e);
		}
		catch(AuthorizeException e)
		{
			throw new DSpaceElementsException("Update not authorized", e);
		}
	}
	
	private void addMetadata(DSpaceSession dss, Item item, Publication pub, AuthDetails auth, boolean add) throws DSpaceElementsException
	{
		// We want to add a number of things to this item
		// The bibliographic metadata
		MetadataManager mm = new MetadataManager();
		mm.addBibliographicMetadata(dss, item, pub);
		
		// User and email data is written only when add is true. auth may be null, in which case
		// actors passed on are null.
		if (add)	// Only writing the user data when asked to
		{
			List<User> actors = null;
			if (auth != null) actors = auth.getActors();
			
			// User data of course
			mm.addUserMetadata(item, pub.getUsers(), actors);
			
			// Their email address for good measure
			mm.addEmailMetadata(item, pub.getUsers(), actors);
		}

		// Let's not forget the org info
		mm.addOrgMetadata(item, pub.getOrgData());

		// And the publication type data
		mm.addTypeMetadata(item, pub.getTypes());

		// Might also have some publication ID metadata to ingest
		mm.addPublicationIDMetadata(item, pub.getPid());
	}
	
	public void attachOriginal(DSpaceSession dss, Item item, Publication pub) throws DSpaceElementsException
	{
		// Defaults to true, so the raw request is archived unless it is explicitly turned off.
		boolean keep = ConfigurationManager.getBooleanProperty("publications.atom.keep", true);
		if (!keep) return;
		
		try
		{
			ItemManager im = new ItemManager();
			Bundle b = im.getBundle(item, "PUBS_DATA");
	
			Bitstream bs = b.createBitstream(new ByteArrayInputStream(pub.getOriginalRequest().getBytes("UTF-8")));
			// The 'Z' is a literal character and the formatter uses the JVM default zone, so the
			// name is not necessarily UTC. An example name is 2020-01-02T03:04:05Z.atom.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			String name = sdf.format(new Date()) + ".atom";
			bs.setName(name);

			// Removing the policies on both the bitstream and the bundle keeps the stored request
			// from being publicly readable.
			AuthorizeManager.removeAllPolicies(dss.getContext(), bs);
			
			bs.update();
			b.update();
			item.update();
			
			AuthorizeManager.removeAllPolicies(dss.getContext(), b);
		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (IOException e)
		{
			throw new DSpaceElementsException(e);		
		}
	}
	
	public Bitstream depositFile(DSpaceSession dss, Item item, IncomingFile file) throws DSpaceElementsException
	{
		return addFileToBundle(dss, item, file, "ORIGINAL");
	}

	public Bitstream depositLicence(DSpaceSession dss, Item item, IncomingFile file) throws DSpaceElementsException
	{
		return addFileToBundle(dss, item, file, "LICENSE");
	}

	public boolean deleteFile(DSpaceSession dss, Item item, Bundle bundle, Bitstream bitstream, boolean keep) throws DSpaceElementsException
	{
		try
		{
			ItemManager im = new ItemManager();

			// If we're setting to keep the bitstream, then move it to the DELETED bundle
			if (keep && !"DELETED".equals(bundle.getName()))
			{
				// Obtain the deleted bundle
				Bundle deleted = im.getBundle(item, "DELETED");
				
				// Add the bitstream to the deleted bundle
				deleted.addBitstream(bitstream);
				deleted.update();
				item.update();
				
				// The deleted bundle and the bitstream need to be private
				AuthorizeManager.removeAllPolicies(dss.getContext(), deleted);
				AuthorizeManager.removeAllPolicies(dss.getContext(), bitstream);
			}

			// If we're already in the deleted bundle then just finish here
			if ("DELETED".equals(bundle.getName())) return false;
			
			// No matter what, we'll be removing this bitstream from the bundle it came from
			bundle.removeBitstream(bitstream);
			bundle.update();
			
			return true;
		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (IOException e)
		{
			throw new DSpaceElementsException(e);
		}
	}
		
	private ChangeSet getChanges(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		try
		{
			// Get collections that this publication will reside in
			CollectionMapper colmapper = (CollectionMapper) PluginManager.getSinglePlugin(CollectionMapper.class);
			TargetCollections targets = colmapper.mapToCollections(dss.getContext(), pub);
			
			Item item = pbsrec.getWorkingItem();
	
			ItemComparison ic = new ItemComparison();
			ChangeSet cs = new ChangeSet();
			
			// Now make a virtual item based on this input to compare with
			WorkspaceItem wsi = WorkspaceItem.create(dss.getContext(), targets.getPrimaryCollection(), false);
			Item incomingItem = wsi.getItem();
			// Passing auth as null and add as false keeps user and email metadata out of the
			// comparison copy, so they never count as changes.
			addMetadata(dss, incomingItem, pub, null, false);

			List<Metadata> md = ic.compareMetadata(item, incomingItem);
			if (md != null)
			{
				// An empty list still counts as non-null and is stored, but is logged as a likely
				// comparison error.
				if (md.size() == 0)
				{
					log.error("Found empty list of metadata changes in getChanges(). Likely a problem in comparison.");
				}
				else 
				{	
					log.trace("Size of metadata changeset: " + md.size());
				}
				cs.setMetadata(md);
			}
			
			// Get rid of this temporary workspace item now we're finished with it
			wsi.deleteAll();
			
			boolean reallocate = colmapper.reallocateCollectionsOnUpdateDefault();
			// The configured property overrides the mapper's default.
			reallocate = ConfigurationManager.getBooleanProperty("publications.collectionmapper.reallocateonupdate", reallocate);
			if (reallocate)
			{
				Map<Collection, Integer> colChanges = ic.compareCollections(item, targets);
				if (colChanges != null && colChanges.size() > 0)
				{
					cs.setCollectionChanges(colChanges);
				}
			}
			
			return cs;
		}
		catch (IOException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch(AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}
	}
	
	private void reallocateCollections(DSpaceSession dss, Item item, Map<Collection, Integer> changes) throws DSpaceElementsException
	{
		try
		{
			// The owner may have been removed from the list, so we'll pick another to take the item
			// if this is the case.
			Collection owner = item.getOwningCollection();
			
			WorkflowTools wft = new WorkflowTools();
			WorkspaceItem wsi = wft.getWorkspaceItem(dss, item);
			InProgressSubmission wf = wft.getWorkflowItem(dss, item);

			if (wsi != null && owner == null) owner = wsi.getCollection();
			if (wf != null && owner == null) owner = wf.getCollection();

			CollectionUtils cu = new CollectionUtils();

			// Perform additions first so there will always be at least one collection
			for (Map.Entry<Collection, Integer> e : changes.entrySet())
			{
				if (e.getValue() == 1)
				{
					cu.uniqueAddItem(e.getKey(), item);
				}
			}

			// Now perform removals
			for (Map.Entry<Collection, Integer> e : changes.entrySet())
			{
				if (e.getValue() == 0)
				{
					Collection c = e.getKey();
					// The owning collection is skipped here and handled below, because it needs a
					// new owner before it can be dropped.
					if (!c.equals(owner))
					{
						c.removeItem(item);
						c.update();
					}
				}
			}
			
			// We now need to investigate whether the item's owning collection was removed
			// and must be changed if so, and the item removed manually otherwise
			if (changes.keySet().contains(owner))
			{
				int change = changes.get(owner);
				if (change == 0)
				{
					// Get a current collection that's left and change to owner to that
					Collection[] current = item.getCollections();
					
					// Grab the first available collection that's not the outgoing owner
					Collection newOwner = null;
					for (Collection c : current)
					{
						if (!c.equals(owner))
						{
							newOwner = c;
							break;
						}
					}
					// If we didn't find another collection, then we can safely throw an exception here
					if (newOwner == null)
					{
						// Reached only when the outgoing owner is the item's sole collection, even
						// after the additions above.
						throw new DSpaceElementsException("There are no collections left for this item to belong to, something is wrong further up the stack");
					}

					// Now change the owning collection
					if (wsi != null)
					{
						// For a workspace or workflow item, the owner is taken from the
						// submission's collection. The direct collection2item row for the new
						// owner is then deleted so the item is not also mapped there.
						wft.setWorkspaceCollection(dss, wsi, newOwner);
						// Still need to remove from workspace collection
						removeItem(dss, newOwner, item);
					}
					else if (wf != null)
					{
						wft.setWorkflowCollection(dss, wf, newOwner);
						removeItem(dss, newOwner, item);

					}
					else
					{
						// Finalise this collection owner change
						item.setOwningCollection(newOwner);
						// Also remove it from the old
						removeItem(dss, owner, item);
						owner.update();
					}
					
					item.update();
				}
			}
		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (IOException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}

	}
	
	/**
	 * Deletes the mapping row with raw SQL against collection2item, so no collection-level checks
	 * or events run. It only touches the row for this collection and item pair.
	 */
	private void removeItem(DSpaceSession dss, Collection c, Item i) throws SQLException
	{
		String sql = "DELETE FROM collection2item WHERE collection_id = ? AND item_id = ?";
		Object[] params = { c.getID(), i.getID() };
		DatabaseManager.updateQuery(dss.getContext(), sql, params);
	}

	private void update(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		try
		{
			ItemManager im = new ItemManager();
			boolean update = ConfigurationManager.getBooleanProperty("publications.metadata.update");
			if (!update)
			{
				//Nothing doing here - just go on our way
				im.attachMainItem(dss, pbsrec);
				return;
			}

			WorkflowTools wft = new WorkflowTools();
			if (wft.isItemInWorkflow(dss, pbsrec.getWorkingItem()))
			{
				String workflow = ConfigurationManager.getProperty("publications.metadata.update.workflow");
				// Items in workflow are left unchanged when the workflow policy is "ignore".
				// Workspace items are never skipped by these policies.
				if ("ignore".equals(workflow))
				{
					im.attachMainItem(dss, pbsrec);
					return;
				}
			}
			else if (!wft.isItemInWorkspace(dss, pbsrec.getWorkingItem()))
			{
				// Only check archive if this is not in workflow nor workspace
				String archive = ConfigurationManager.getProperty("publications.metadata.update.archive");
				if ("ignore".equals(archive))
				{
					im.attachMainItem(dss, pbsrec);
					return;
				}
			}

			// Now check whether we really need to update this item - no point if there are no appreciable changes
			ChangeSet diff = getChanges(dss, pbsrec, pub); 

			// Nothing to update
			if (!diff.hasChanges()) return;
	
			// Now check what to do about the updated metadata
			boolean clo = "clone".equals(ConfigurationManager.getProperty("publications.metadata.update.archive"));
			boolean res = "reset".equals(ConfigurationManager.getProperty("publications.metadata.update.workflow"));
	
			// Different states that we need to manage when ingesting updates
			if (pbsrec.getState() == 2)
			{
				// If we're cloning, then we must now attach the clone for this to work
				if (clo) im.attachClonedItem(dss, pbsrec);
				
				// Update the metadata in the working item
				if (diff.hasMetadataChanges())
				{
					updateMetadata(dss, pbsrec.getWorkingItem(), pub, null, false);
				}
				if (diff.hasCollectionChanges())
				{
					reallocateCollections(dss, pbsrec.getWorkingItem(), diff.getCollectionChanges());
				}

				attachOriginal(dss, pbsrec.getWorkingItem(), pub);
				
				// Finish off this update
				if (clo) completeUpdate(dss, pbsrec);
			}
			else if (pbsrec.getState() == 1
					|| pbsrec.getState() == 3)
			{
				if (diff.hasMetadataChanges())
				{
					// We just update the metadata and leave it to its own devices
					updateMetadata(dss, pbsrec.getWorkingItem(), pub, null, false);
				}
				if (diff.hasCollectionChanges())
				{
					reallocateCollections(dss, pbsrec.getWorkingItem(), diff.getCollectionChanges());
				}
				attachOriginal(dss, pbsrec.getWorkingItem(), pub);
				
				// Restart the workflow if we're configured to do this
				if (res) completeUpdate(dss, pbsrec);
			}
			
			pbsrec.getWorkingItem().update();
		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch(AuthorizeException e)
		{
			throw new DSpaceElementsException(e);			
		}
	}
	
	private void delete(PublicationsRecord pbsrec) throws DSpaceElementsException
	{
		try
		{
			// Update the deleted metadata if we need to
			String deleted = ConfigurationManager.getProperty("publications.metadata.deleted.field");
			if (deleted != null)
			{
				Metadata md = MetadataManager.createMetadata(deleted);
				
				Item item = pbsrec.getWorkingItem();
				
				// The timestamp comes from the record's last-modified time, not the current time.
				// Whatever values were already in the field are cleared first, so only one
				// remains.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
				String value = sdf.format(pbsrec.getLastModified());
				
				item.clearMetadata(md.schema, md.element, md.qualifier, Item.ANY);
				item.addMetadata(md.schema, md.element, md.qualifier, null, value);
				item.update();
			}

		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch(AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}

	}
	
	private void decline(PublicationsRecord pbsrec) throws DSpaceElementsException
	{
		try
		{
			// Update the declined metadata if we need to
			String declined = ConfigurationManager.getProperty("publications.metadata.declined.field");
			if (declined != null)
			{
				Metadata md = MetadataManager.createMetadata(declined);
			
				Item item = pbsrec.getWorkingItem();
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
				String value = sdf.format(pbsrec.getLastModified());
				
				item.clearMetadata(md.schema, md.element, md.qualifier, Item.ANY);
				item.addMetadata(md.schema, md.element, md.qualifier, null, value);
				item.update();
			}

		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch(AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}

	}
	
	public void updated(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		// Doesn't matter what the state was of this publication, it could have been submitted, archived or who
		// knows what else.  Just feed it to the update method for one consistent place to handle updates and
		// any associated metadata
		update(dss, pbsrec, pub);
	}

	public void deleted(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		// Setting the delete status should always be done, but an update can still occur
		// first if either the old or the new config option is set (both default to false).
		if      (  ConfigurationManager.getBooleanProperty("publication.update-deleted-metadata", false)
				|| ConfigurationManager.getBooleanProperty("publications.update-deleted-metadata", false)
				)
		{
			// An update runs only when bibliographic data is present, so an empty payload never
			// wipes existing metadata.
			if (pub.getBibData() != null && pub.getBibData().size() > 0)
			{
				update(dss, pbsrec, pub);
			}
		}
		
		// The deleted status is always set, whether or not the update ran.
		delete(pbsrec);
	}

	public void declined(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub)	throws DSpaceElementsException
	{
		// The logic is very similar to that for deletions...
		// Either the old or the new config option enables the update (both default to false).
		if      (  ConfigurationManager.getBooleanProperty("publication.update-declined-metadata", false)
				|| ConfigurationManager.getBooleanProperty("publications.update-declined-metadata", false)
				)
		{
			if (pub.getBibData() != null && pub.getBibData().size() > 0)
			{
				update(dss, pbsrec, pub);
			}
		}
		
		// Of course, we always set the status
		decline(pbsrec);		
	}
	
	/**
	 * Every merge result is updated with its latest publication, falling back to the incoming one,
	 * and then only the last surviving record is declined. With no results, the record itself is
	 * declined.
	 */
	public void declinedMerged(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		MergeManager mm = new MergeManager();
		List<MergeResult> result = mm.processMerges(dss, pub, pbsrec);
		
		PublicationsRecord declined = pbsrec;
		for (MergeResult mr : result)
		{
			Publication np = mr.getLatestPublication();
			if (np == null) np = pub;
			
			declined = mr.getSurvivingRecord();
			update(dss, mr.getSurvivingRecord(), np);
		}
		
		decline(declined);
	}
	
	public void declinedDeleted(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		if (pub.getBibData() != null && pub.getBibData().size() > 0)
		{
			update(dss, pbsrec, pub);
		}
		decline(pbsrec);
		delete(pbsrec);
	}
	
	public void declinedDeletedMerged(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		// Decline and delete are applied before the merges are processed.
		declinedDeleted(dss, pbsrec, pub);
		
		MergeManager mm = new MergeManager();
		mm.processMerges(dss, pub, pbsrec);
	}
	
	public void updatedMerged(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		update(dss, pbsrec, pub);		
		
		MergeManager mm = new MergeManager();
		mm.processMerges(dss, pub, pbsrec);
	}
	
	public void deletedMerged(DSpaceSession dss, PublicationsRecord pbsrec, Publication pub) throws DSpaceElementsException
	{
		if (pub.getBibData() != null && pub.getBibData().size() > 0)
		{
			update(dss, pbsrec, pub);
		}
		delete(pbsrec);
		
		MergeManager mm = new MergeManager();
		mm.processMerges(dss, pub, pbsrec);
	}

	public void completeUpdate(DSpaceSession dss, PublicationsRecord rec) throws DSpaceElementsException
	{
		Item item = rec.getWorkingItem();

		// Ensure that the workflow is started to allow moderation as necessary,
		// if, and only if, the item fulfils archiving requirements, else we just
		// leave it in workspace
		boolean licReq = ConfigurationManager.getBooleanProperty("publications.licence.require-for-workflow");
		boolean licHas = false;
		if (licReq)
		{
			ItemManager im = new ItemManager();
			licHas = im.itemHasLicence(item);
		}			
		
		WorkflowTools wft = new WorkflowTools();
		boolean inwf = wft.isItemInWorkflow(dss, item);
		boolean inar = item.isArchived() || item.isWithdrawn();
		// Holds when the item has a licence, or when no licence is required (licHas and licReq are
		// both false). With licReq true and no licence, licenceOk is false, so a workflow item is
		// stopped and a workspace item is left where it is.
		boolean licenceOk = licHas || (licHas == licReq);

		// Check whether we need to submit this item to the Workflow or not at all
		if (!inwf && !inar && licenceOk)
		{
			// Item is not in the workflow or archive, so make sure that it's added to the workflow
			startWorkflow(dss, item);
		}
		else if (inwf && !licenceOk)
		{
			// Item is not OK to be in workflow, so stop it
			stopWorkflow(dss, item);
		}
		else if (inwf && licenceOk)
		{
			// Item is OK and does currently exist in workflow, so restart it
			restartWorkflow(dss, item);
		}
		
		// Finally the record should be saved
		PublicationsRecordDAOdsdb DAO = new PublicationsRecordDAOdsdb();
		DAO.save(dss, rec);
	}

	private void restartWorkflow(DSpaceSession dss, Item item) throws DSpaceElementsException
	{
		// For now, just stop and restart
		stopWorkflow(dss, item);
		startWorkflow(dss, item);
	}
	
	private void startWorkflow(DSpaceSession dss, Item item) throws DSpaceElementsException
	{
		try
		{
			WorkflowTools wfht = new WorkflowTools();
			WorkspaceItem wsi = wfht.getWorkspaceItem(dss, item);

			boolean notify = ConfigurationManager.getBooleanProperty("publications.workflow.notify");
			if (notify)
			{
				// Starts from the workspace item. If the item has none, wsi is null when passed
				// on.
				Adaptors.Workflow.start(dss.getContext(), wsi);
			}
			else
			{
				Adaptors.Workflow.startWithoutNotify(dss.getContext(), wsi);
			}
		} 
		catch (Exception e)
		{
			throw new DSpaceElementsException(e);
		}
	}

	private void stopWorkflow(DSpaceSession dss, Item item) throws DSpaceElementsException
	{
		try
		{
			WorkflowTools wfht = new WorkflowTools();		
			InProgressSubmission wfi = wfht.getWorkflowItem(dss, item);
			
			if (wfi != null)
			{
				// The abort is done as the session's current user. It does nothing if there is no
				// workflow item.
				Adaptors.Workflow.abort(dss.getContext(), wfi, dss.getContext().getCurrentUser());
			}
		}
		catch (Exception e)
		{
			throw new DSpaceElementsException(e);
		}
	}

	private Bitstream addFileToBundle(DSpaceSession dss, Item item, IncomingFile file, String bname) throws DSpaceElementsException
	{
		try
		{
			// Get the bundle
			ItemManager im = new ItemManager();
			Bundle b = im.getBundle(item, bname);

			Bitstream bs = b.createBitstream(file.getInputStream());
	
			bs.setName(file.getFilename());
			// The upload version is stored as the bitstream description.
			if (file.getUploadInfo() != null) bs.setDescription(file.getUploadInfo().getVersion());
			
			// The format is looked up by the incoming MIME type, and whatever the lookup returns
			// is set without a check.
			BitstreamFormat bf = BitstreamFormat.findByMIMEType(dss.getContext(), file.getMimeType());
			bs.setFormat(bf);
	
			bs.update();
			b.update();
			item.update();
			
			return bs;
		}
		catch (SQLException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (AuthorizeException e)
		{
			throw new DSpaceElementsException(e);
		}
		catch (IOException e)
		{
			throw new DSpaceElementsException(e);
		}
	}

}
