package uk.co.quaveno.publications.repo.dspace15x.process;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Bitstream;
import org.dspace.content.Bundle;
import org.dspace.content.InProgressSubmission;
import org.dspace.content.Item;
import org.dspace.content.WorkspaceItem;
import org.dspace.core.ConfigurationManager;
import org.dspace.core.LogManager;
import org.dspace.handle.HandleManager;

import uk.co.quaveno.elements.ElementsException;
import uk.co.quaveno.publications.model.Merge;
import uk.co.quaveno.publications.model.MergeHistory;
import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.process.GetRecordRequest;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecordDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.merge.MergeDAOdsdb;
import uk.co.quaveno.publications.repo.dspace15x.merge.MergeEvent;
import uk.co.quaveno.publications.repo.dspace15x.merge.MergeResult;
import uk.co.quaveno.publications.repo.dspace15x.util.WorkflowTools;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;
import uk.co.quaveno.repository.dspace.DSpaceGetRecordRequest;
import uk.co.quaveno.repository.dspace.DSpaceSession;
import uk.co.quaveno.repository.dspace.adaptors.Adaptors;
import uk.co.quaveno.repository.dspace.model.Metadata;

/**
 * ***********************************************************************
 * Class:      MergeManager
 *
 * Description: Orchestrates the various aspects of de-duping Publications records
 * as Items.
 *************************************************************************/
public class MergeManager {

    private static final Logger log = Logger.getLogger(MergeManager.class);

    /**
     * Orchestrates the various aspects of de-duping Publications records as Items
     *
     * @param dSpaceSession
     *            context
     * @param publication
     *            latest version of the publication
     * @param record
     *            publication record for this publication
     * @return result of the various merge operations
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    public List<MergeResult> processMerges(DSpaceSession dSpaceSession, Publication publication, PublicationsRecord record) throws DSpaceElementsException {
        List<MergeEvent> froms = getMergeEvents(dSpaceSession, publication, record, true, false);
        List<MergeResult> results = new ArrayList<MergeResult>();
        if (froms != null) {
            for (MergeEvent mr : froms) {
                int publicationState = publication.getPublicationState();
                MergeResult result = process(dSpaceSession, mr.getPartnerRecord(), record, publicationState);
                results.add(result);
            }
        }
        if (publication.hasMergeTo()) {
            List<MergeEvent> tos = getMergeEvents(dSpaceSession, publication, record, false, true);
            for (MergeEvent mr : tos) {
                if (mr.getPartnerRecord() != null) {
                    prepareTarget(dSpaceSession, mr.getPartnerRecord());
                    // For a merge into a partner that has a local record, the publication state 10
                    // is passed directly. The partner is not looked up in the repository, so a
                    // deleted partner is merged as if live.
                    MergeResult result = process(dSpaceSession, record, mr.getPartnerRecord(), 10);
                    results.add(result);
                } else {
                    // With no local record for the partner, the chain of merge-to links is
                    // followed to its final publication. Its deletion date decides the state
                    // passed on. Its pid is used to find or create the target record. A newly
                    // created record has state 0, so process only re-keys the source record.
                    Publication pn = head(dSpaceSession, publication);
                    Date deleted = pn.getDeletedDate();
                    // 10 for a live publication, 11 for a deleted one
                    int publicationState = deleted == null ? 10 : 11;
                    PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
                    PublicationsRecord target = dao.getPublicationsRecord(dSpaceSession, pn.getPid());
                    if (target == null) {
                        target = new PublicationsRecord();
                        target.setPid(pn.getPid());
                        target.setState(0);
                    } else {
                        prepareTarget(dSpaceSession, target);
                    }
                    MergeResult result = process(dSpaceSession, record, target, publicationState);
                    // The final publication is attached so callers can use the latest version that
                    // was fetched over the chain of merges.
                    result.setLatestPublication(pn);
                    results.add(result);
                }
            }
        }
        return results;
    }

    private void prepareTarget(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        ItemManager im = new ItemManager();
        // The main item is attached when no working item is set or when the record state is -1.
        // State 2 additionally attaches the cloned item and completes the pending update, so the
        // merge writes into the completed item.
        if (record.getWorkingItem() == null || record.getState() == -1) {
            im.attachMainItem(dSpaceSession, record);
        }
        if (record.getState() == 2) {
            im.attachClonedItem(dSpaceSession, record);
            IngestWorkflow ingester = new IngestWorkflow();
            ingester.completeUpdate(dSpaceSession, record);
        }
    }

    /**
     * Orchestrates the various aspects of de-duping two PublicationsRecords.
     *
     * @param dSpaceSession
     *            context
     * @param sourceRecord
     *            the record that may be merged into the target publication
     * @param targetRecord
     *            the record that the source may me merged into
     * @param publicationState
     *            the state of the publication that holds the merge information
     *
     * @return result of the various merge operations
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    public MergeResult process(DSpaceSession dSpaceSession, PublicationsRecord sourceRecord, PublicationsRecord targetRecord, int publicationState) throws DSpaceElementsException {
        int sourceState = sourceRecord.getState();
        int targetState = targetRecord.getState();
        MergeResult result = new MergeResult();
        // The numeric states come from the records and the publication. Only the pairs tested here
        // cause any change, and every other combination returns an empty MergeResult. When the
        // target state is 0 the source record is only re-keyed to the target's pid, and
        // publication state 12 does nothing. A full merge of items needs both records to have a
        // non-zero state.
        if (sourceState == 0) {
            // a source in state 0 has nothing to merge
        } else if (targetState == 0) {
            if (publicationState == 10 || publicationState == 11) {
                shift(dSpaceSession, sourceRecord, targetRecord.getPid());
                result.setSurvivingRecord(sourceRecord);
            }
        } else {
            if (publicationState == 10 || publicationState == 11 || publicationState == 12) {
                result = fullMerge(dSpaceSession, sourceRecord, targetRecord);
            }
        }
        return result;
    }

    /**
     * Convenience method to link the original item, pre-merge, to the final item
     * to which the original item was merged.
     *
     * @param dSpaceSession
     *            the context
     * @param record
     *            the publiations record
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    public void postProcessMerge(DSpaceSession dSpaceSession, PublicationsRecord record) throws DSpaceElementsException {
        try {
            Item item = record.getWorkingItem();
            MergeDAOdsdb mdao = new MergeDAOdsdb();
            List<MergeEvent> events = mdao.getMergedInto(dSpaceSession, record);
            // Every source item merged into this record gets the merge-to reference to the current
            // working item, and the working item gets the merge-from reference. Each item is
            // updated after its own metadata is added.
            for (MergeEvent me : events) {
                Item originalItem = me.getSourceItem();
                if (originalItem != null) {
                    addSourceMetadata(dSpaceSession, originalItem, item);
                    originalItem.update();
                    addTargetMetadata(item , originalItem);
                    item.update();
                }
            }
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * @param dSpaceSession
     *            context
     * @param publication
     *            the latest version of the publication
     * @param pr
     *            the publications record
     * @param from
     *            merges into
     * @param to
     *            is merged into
     * @return List<MergeEvent> merged into
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    public List<MergeEvent> getMergeEvents(DSpaceSession dSpaceSession, Publication publication, PublicationsRecord pr, boolean from, boolean to) throws DSpaceElementsException {
        MergeHistory mh = publication.getMergeHistory();
        // Null rather than an empty list is returned when there is no history. processMerges
        // tolerates this only for the from list. The to list is fetched only when hasMergeTo is
        // true.
        if (mh == null)
            return null;
        List<Merge> merges = mh.getMerges();
        if (merges == null || merges.size() == 0)
            return null;
        List<MergeEvent> mergeItems = new ArrayList<MergeEvent>();
        for (Merge merge : merges) {
            // direction 2 is a merge from the partner, direction 1 a merge into it
            if (merge.getDirection() == 2 && from || merge.getDirection() == 1 && to) {
                if (merge.getDirection() == 2) {
                    String guid = merge.getPartnerId();
                    PublicationsRecord record = getPublicationsRecord(dSpaceSession, guid);
                    if (record == null || previouslyMerged(dSpaceSession, record, pr)) {
                        continue;
                    }
                    ItemManager im = new ItemManager();
                    im.attachMainItem(dSpaceSession, record);
                    MergeEvent mr = new MergeEvent();
                    mr.setMerge(merge);
                    mr.setPartnerRecord(record);
                    mr.setRecord(pr);

                    mergeItems.add(mr);
                } else if (merge.getDirection() == 1) {
                    String guid = merge.getPartnerId();
                    PublicationsRecord record = getPublicationsRecord(dSpaceSession, guid);
                    if (record != null) {
                        if (previouslyMerged(dSpaceSession, pr, record)) {
                            continue;
                        }
                        ItemManager im = new ItemManager();
                        im.attachMainItem(dSpaceSession, record);
                    }
                    MergeEvent mr = new MergeEvent();
                    mr.setMerge(merge);
                    mr.setPartnerRecord(record);
                    mr.setRecord(pr);
                    mergeItems.add(mr);
                }
            }
        }
        return mergeItems;
    }

    /**
     * Removes an occurrence of the specified element from this list,
     * if it is present
     *
     * @param publication
     *            latest version of the publication
     * @param merge
     *            to remove from the publication's merge history
     */
    public void removeMerge(Publication publication, Merge merge) {
        MergeHistory mh = publication.getMergeHistory();
        // This assumes the publication has a merge history with a non-null list of merges. Removal
        // uses the Merge object's equality.
        mh.getMerges().remove(merge);
    }

    /**
     * Convenience method that returns the latest merge event whose partner record is present.
     *
     * @param dSpaceSession
     *            context
     * @param publication
     *            latest version of the publication
     * @param direction e.g. from or to
     * @return the latest "valid" event
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    public MergeEvent getLatestPresent(DSpaceSession dSpaceSession, Publication publication, int direction) throws DSpaceElementsException {
        MergeHistory mh = publication.getMergeHistory();
        if (mh == null)
            return null;
        List<Merge> merges = mh.getMerges();
        if (merges == null || merges.size() == 0)
            return null;
        List<Merge> rejected = new ArrayList<Merge>();
        Merge latest = null;
        PublicationsRecord partnerRecord = null;
        // Each pass picks the newest merge in the given direction that has not been rejected yet.
        // It stops at the first one whose partner record exists locally. The loop is bounded by
        // the total number of merges, so rejections are counted against every merge, not only
        // those in this direction.
        while (rejected.size() < merges.size()) {
            // pick the most recent merge in the given direction that was not rejected yet
            long ctime = 0;
            for (Merge merge : merges) {
                if (merge.getMergeDate().getTime() > ctime) {
                    if (merge.getDirection() == direction && !rejected.contains(merge)) {
                        latest = merge;
                        ctime = merge.getMergeDate().getTime();
                    }
                }
            }
            // latest is null only when no merge in this direction exists at all. Otherwise the
            // loop ends either through the break on a present record or when rejected reaches
            // merges.size().
            if (latest == null)
                break;
            String pid = latest.getPartnerId();
            partnerRecord = getPublicationsRecord(dSpaceSession, pid);
            if (partnerRecord != null) {
                break;
            } else {
                rejected.add(latest);
            }
        }
        // Only the first present partner is returned, with its main item attached. The record of
        // the publication itself is not set on this event, unlike in getMergeEvents.
        if (partnerRecord != null && latest != null) {
            ItemManager im = new ItemManager();
            im.attachMainItem(dSpaceSession, partnerRecord);
            MergeEvent mr = new MergeEvent();
            mr.setMerge(latest);
            mr.setPartnerRecord(partnerRecord);
            return mr;
        }
        return null;
    }

    /**
     * @param dSpaceSession
     *            context
     * @param source
     *            the source publications record
     * @param target
     *            the target publications record
     * @return true if a merge event has already been entered, false otherwise
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    private boolean previouslyMerged(DSpaceSession dSpaceSession, PublicationsRecord source, PublicationsRecord target) throws DSpaceElementsException {
        // A missing record on either side counts as never merged.
        if (source == null || target == null)
            return false;
        MergeDAOdsdb dao = new MergeDAOdsdb();
        return dao.wasMerge(dSpaceSession, source, target);
    }

    /**
     * Registers a merge event, unless the source item was deleted during the merge.
     *
     * @param dSpaceSession
     *            context
     * @param result
     *            of the merge event
     * @param source
     *            the source publications record
     * @param target
     *            the target publications record
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    private void registerMerge(DSpaceSession dSpaceSession, MergeResult result, PublicationsRecord source, PublicationsRecord target) throws DSpaceElementsException {
        boolean deleted = result.isSourceDeleted();
        // A source whose item was deleted during the merge leaves no merge event. getMergeEvents
        // will then not filter it out again, but its record state decides whether it is processed.
        if (!deleted) {
            MergeDAOdsdb dao = new MergeDAOdsdb();
            dao.save(dSpaceSession, source, target);
        }
    }

    /**
     * Algorithm to do a full merge.
     *
     * @param dSpaceSession
     *            context
     * @param sourceRecord
     *            the source publications record
     * @param targetRecord
     *            the target publications record
     * @return result of the merge event
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    private MergeResult fullMerge(DSpaceSession dSpaceSession, PublicationsRecord sourceRecord, PublicationsRecord targetRecord) throws DSpaceElementsException {
        ItemManager im = new ItemManager();
        // The source item gets its merge-to metadata only when the target record is in state 2.
        boolean markSource = (targetRecord.getState() == 2);
        MergeResult result = mergeItems(dSpaceSession, sourceRecord.getWorkingItem(), targetRecord.getWorkingItem(), markSource);
        // The source record's state of 3 overrides any deletion reported by mergeItems, so the
        // merge is always registered. In that case the archive item is attached to the source
        // record, which is saved as its only copy since the working copy was deleted.
        if (sourceRecord.getState() == 3) {
            result.setSourceDeleted(false);
            im.attachArchiveItem(dSpaceSession, sourceRecord);
            sourceRecord.setSubmissionId(sourceRecord.getItemId());
            new PublicationsRecordDAOdsdb().save(dSpaceSession, sourceRecord);
        }
        registerMerge(dSpaceSession, result, sourceRecord, targetRecord);
        result.setSurvivingRecord(targetRecord);
        return result;
    }

    /**
     * Combines two items into a single item by adding the files, licence and
     * merge metadata of the source item to the target.
     *
     * @param dSpaceSession
     *            context
     * @param source
     *            the source item
     * @param target
     *            the target item
     * @param markSource
     *            flag to indicate if the source item should be marked as merged
     * @return result of the merge event
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    private MergeResult mergeItems(DSpaceSession dSpaceSession, Item source, Item target, boolean markSource) throws DSpaceElementsException {
        try {
            log.info(LogManager.getHeader(dSpaceSession.getContext(), "item_merge", "target_id=" + target.getID() + ", source_id=" + source.getID()));
            MergeResult result = new MergeResult();
            // Files, licence and back-references are added to the target before the source may be
            // deleted. This works because the source bitstreams are moved by reference while the
            // source still exists.
            copyFiles(target, source);
            copyLicence(target, source);
            addTargetMetadata(target, source);
            // The source is removed only when it is still a workspace item. A workflow item is
            // first aborted back, so a source in workflow is also deleted. In that case the source
            // is neither marked nor updated, and registerMerge skips recording the event.
            boolean deleted = setDeleted(dSpaceSession, source);
            result.setSourceDeleted(deleted);
            if (!deleted) {
                if (markSource) {
                    addSourceMetadata(dSpaceSession, source, target);
                }
                source.update();
            }
            // The target is always updated last, which persists the metadata added in copyLicence
            // and addTargetMetadata.
            target.update();
            return result;
        } catch (SQLException e) {
            log.error("caught exception: ", e);
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            log.error("authorisation exception; caught exception: ", e);
            throw new DSpaceElementsException(e);
        }
    }

    /**
     * Moves the publication record to the new Elements reference and removes
     * the record held under the old one.
     *
     * @param dSpaceSession
     *            context
     * @param record
     *            the publication record
     * @param newPid
     *            Elements reference for the publication
     * @throws DSpaceElementsException
     *             for all marshalling / unmarshalling errors
     */
    private void shift(DSpaceSession dSpaceSession, PublicationsRecord record, String newPid) throws DSpaceElementsException {
        // The record is saved under the new pid before the old pid is removed. A failure between
        // the two leaves both entries rather than none. The removal needs only the pid, so a fresh
        // record carrying the old pid is passed.
        PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
        String opid = record.getPid();
        record.setPid(newPid);
        record.setLastModified(new Date());
        dao.save(dSpaceSession, record);
        PublicationsRecord dummy = new PublicationsRecord();
        dummy.setPid(opid);
        dao.remove(dSpaceSession, dummy);

    }

    /**
     * This follows the merge-to links recursively through remote requests until a publication
     * without one is reached. A cycle of merge-to links would never end. It also assumes
     * getMergeTo is non-null whenever it is called, which processMerges guarantees only for the
     * first hop.
     */
    private Publication head(DSpaceSession session, Publication publication) throws DSpaceElementsException {
        try {
            Merge merge = publication.getMergeTo();
            String url = merge.getPartnerUrl();
            GetRecordRequest request = new DSpaceGetRecordRequest();
            Publication next = request.request(session, url, false);
            if (next.hasMergeTo()) {
                return head(session, next);
            } else {
                return next;
            }
        } catch (ElementsException e) {
            throw new DSpaceElementsException(e);
        }
    }

    private void copyFiles(Item target, Item source) throws SQLException, AuthorizeException {
        /*
         * Copies the ORIGINAL bitstreams of the source that the target does not
         * already hold (by checksum). Sequence ids are checked for clashes and
         * renumbered where necessary.
         */
        log.debug("merge_copy_files: target=" + target.getID() + ",source=" + source.getID());
        Bundle[] tBundles = target.getBundles("ORIGINAL");
        Map<String, Bitstream> chBs = new HashMap<String, Bitstream>();

        for (Bundle tBundle : tBundles) {
            // Put every checksum of the target in a map
            Bitstream[] bss = tBundle.getBitstreams();
            if (bss != null) {
                for (Bitstream bs : bss) {
                    chBs.put(bs.getChecksum(), bs);
                }
            }
        }
        Set<String> chs = chBs.keySet();
        
        // seqs collects every sequence id in every bundle of both items, not only ORIGINAL. A
        // renumbered bitstream therefore never takes an id still used elsewhere in the target or
        // the source.
        List<Integer> seqs = new ArrayList<Integer>();
        List<Integer> oldSeqs = new ArrayList<Integer>();
        
        Bundle[] atb = target.getBundles();
        for (Bundle bund : atb) {
            Bitstream[] bss = bund.getBitstreams();
            for (Bitstream bs : bss) {
                seqs.add(bs.getSequenceID());
            }
        }

        Bundle[] asb = source.getBundles();
        for (Bundle bund : asb) {
            Bitstream[] bss = bund.getBitstreams();
            for (Bitstream bs : bss) {
                if (!seqs.contains(bs.getSequenceID())) {
                    seqs.add(bs.getSequenceID());
                }
            }
        }

        int newSeq = 1;
        int newOldSeq = 1;

        Bundle[] sBundles = source.getBundles("ORIGINAL");
        for (Bundle sBundle : sBundles) {
            Bundle tBundle;
            // All copied files go into the target's first ORIGINAL bundle. The bundle is created
            // only when the target had none. Because tBundles is not refreshed after createBundle,
            // each further source ORIGINAL bundle would create another target bundle.
            if (tBundles.length == 0) {
                tBundle = target.createBundle("ORIGINAL");
            } else {
                tBundle = tBundles[0];
            }
            Bitstream[] bss = sBundle.getBitstreams();
            for (Bitstream bs : bss) {
                // Duplicates are detected by checksum alone. Two target bitstreams with the same
                // checksum collapse to one map entry, which is enough because only membership is
                // tested.
                if (!chs.contains(bs.getChecksum())) {
                    // need to update the sequence_id, if it exists
                    if (seqs.contains(bs.getSequenceID())) {
                        while (seqs.contains(newSeq))
                            newSeq++;
                        int theOldSequence = bs.getSequenceID();
                        bs.setSequenceID(newSeq);
                        seqs.add(newSeq);
                        // The new number is recorded in oldSeqs as well as seqs, so a later source
                        // bitstream whose checksum matches the target and which carries that same
                        // number is moved off it in the else branch below.
                        oldSeqs.add(newSeq);
                        bs.update(); // otherwise change is not persisted
                        if (log.isDebugEnabled())
                            log.debug("merge_copy_files_update_sequence: bitstream_id = " + bs.getID() + ",old_sequence=" + theOldSequence + ",new_sequence=" + bs.getSequenceID());
                    }
                    tBundle.addBitstream(bs);
                    if (log.isDebugEnabled())
                        log.debug("merge_copy_files_do_copy: target=" + target.getID() + "" + "source=" + source.getID() + "," + "bitstream=" + bs.getID());
                } else {
                    if (log.isDebugEnabled())
                        log.debug("merge_copy_files_update_version: target=" + target.getID() + ",source" + "=" + source.getID() + "," + "bitstream=" + bs.getID());
                    // This renumbers a bitstream that is not copied because the target already
                    // holds its checksum. It happens only when its sequence id equals one just
                    // handed to a copied bitstream. newOldSeq starts at 1 and skips every number
                    // in seqs, so it cannot collide with any id in either item.
                    if (oldSeqs.contains(bs.getSequenceID())) {
                        while (seqs.contains(newOldSeq))
                            newOldSeq++;
                        int theOldSequence = bs.getSequenceID();
                        bs.setSequenceID(newOldSeq);
                        oldSeqs.add(newOldSeq);
                        bs.update(); // otherwise change is not persisted
                        if (log.isDebugEnabled())
                            log.debug("merge_copy_files_update_sequence: bitstream_id = " + bs.getID() + ",old_sequence=" + theOldSequence + ",new_sequence=" + bs.getSequenceID());
                    }
                }
            }
        }
    }

    private void copyLicence(Item target, Item source) throws SQLException, AuthorizeException {
        log.debug("merge_copy_licence: target=" + target.getID() + ",source=" + source.getID());
        Bundle[] tBundles = target.getBundles("LICENSE");
        // An existing LICENSE bundle on the target always wins, and no source licence is added.
        // Otherwise an empty LICENSE bundle is still created even when the source has none.
        if (tBundles != null && tBundles.length != 0) {
            log.debug("merge_copy_licence_not_necessary: target=" + target.getID() + ",source=" + source.getID());
            return;
        }
        Bundle licence = target.createBundle("LICENSE");
        Bundle[] sBundles = source.getBundles("LICENSE");
        for (Bundle sBundle : sBundles) {
            Bitstream[] bss = sBundle.getBitstreams();
            for (Bitstream bs : bss) {
                licence.addBitstream(bs);
            }
        }
        licence.update();
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String provenance = "[" + sdf.format(date) + "] Licence copied from item " + source.getHandle() + " during merge";
        target.addMetadata("dc", "description", "provenance", null, provenance);
        // Do not update the item's Metadata, no reason to do so. Is updated after the copy of metadata.
    }

    private boolean setDeleted(DSpaceSession dSpaceSession, Item item) throws DSpaceElementsException {
        try {
            WorkflowTools wft = new WorkflowTools();
            if (wft.isItemInWorkflow(dSpaceSession, item)) {
                InProgressSubmission wfi = wft.getWorkflowItem(dSpaceSession, item);
                if (wfi != null) {
                    Adaptors.Workflow.abort(dSpaceSession.getContext(), wfi, dSpaceSession.getContext().getCurrentUser());
                }
            }
            if (wft.isItemInWorkspace(dSpaceSession, item)) {
                WorkspaceItem wsi = wft.getWorkspaceItem(dSpaceSession, item);
                wsi.deleteAll();
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            throw new DSpaceElementsException(e);
        } catch (AuthorizeException e) {
            throw new DSpaceElementsException(e);
        } catch (IOException e) {
            throw new DSpaceElementsException(e);
        }
    }

    private void addTargetMetadata(Item target, Item source) throws DSpaceElementsException {
        if (log.isDebugEnabled())
            log.debug("merge_add_target_metadata: target=" + target.getID() + "," + "source=" + source.getID());
        String minCfg = ConfigurationManager.getProperty("publications.merge.merge-from.field");
        if (minCfg == null)
            throw new DSpaceElementsException("No configuration or configuration invalid for: publications.merge.merge-from.field");
        Metadata min = MetadataManager.createMetadata(minCfg);
        String handle = source.getHandle();
        // The canonical form is computed before the null check, so a source without a handle is
        // still passed to HandleManager before the method returns. In that case no metadata is
        // added.
        String canonicalHandle = HandleManager.getCanonicalForm(handle);

        if (handle == null)
            return;
        MetadataManager mm = new MetadataManager();
        // The same Metadata object is reused for both values. addUnique is called once per value,
        // so both the plain and the canonical handle are stored without duplicates.
        min.value = handle;
        mm.addUnique(target, min);
        min.value = canonicalHandle;
        mm.addUnique(target, min);

        Metadata rel = new Metadata();
        rel.schema = "dc";
        rel.element = "relation";
        rel.qualifier = "replaces";
        rel.value = handle;
        mm.addUnique(target, rel);
        rel.value = canonicalHandle;
        mm.addUnique(target, rel);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String provenance = "[" + sdf.format(date) + "] Item " + source.getHandle() + " was merged into this item";
        target.addMetadata("dc", "description", "provenance", null, provenance);
        // No need to update item's metadata
    }

    private void addSourceMetadata(DSpaceSession dSpaceSession, Item source, Item target) throws DSpaceElementsException {
        if (log.isDebugEnabled())
            log.debug(LogManager.getHeader(dSpaceSession.getContext(), "merge_add_source_metadata", "target=" + target.getID() + "," + "source=" + source.getID()));
        MetadataManager mm = new MetadataManager();
        String minCfg = ConfigurationManager.getProperty("publications.merge.merge-to.field");
        if (minCfg == null)
            throw new DSpaceElementsException("No configuration or configuration invalid for: publications.merge.merge-to.field");
        Metadata min = MetadataManager.createMetadata(minCfg);
        // This mirrors addTargetMetadata on the source item. The target handle is recorded under
        // the merge-to field and dc.relation.isreplacedby.
        String handle = target.getHandle();
        String canonicalHandle = HandleManager.getCanonicalForm(handle);
        if (handle == null)
            return;
        min.value = handle;
        mm.addUnique(source, min);
        min.value = canonicalHandle;
        mm.addUnique(source, min);

        Metadata rel = new Metadata();
        rel.schema = "dc";
        rel.element = "relation";
        rel.qualifier = "isreplacedby";
        rel.value = handle;
        mm.addUnique(source, rel);
        rel.value = canonicalHandle;
        mm.addUnique(source, rel);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        String provenance = "[" + sdf.format(date) + "] This item was merged into item " + target.getHandle();
        source.addMetadata("dc", "description", "provenance", null, provenance);
        // No need to update item's metadata
    }

    private PublicationsRecord getPublicationsRecord(DSpaceSession dSpaceSession, String guid) throws DSpaceElementsException {
        PublicationsRecordDAOdsdb dao = new PublicationsRecordDAOdsdb();
        return dao.getPublicationsRecord(dSpaceSession, guid);
    }

}
