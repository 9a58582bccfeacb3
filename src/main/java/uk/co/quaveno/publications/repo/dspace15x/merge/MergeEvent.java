/*
 * Bundles one merge as seen from a record: the record, its partner record and the Merge between
 * them. getMergedInto fills it through the setters, setting direction 2 with the target as record
 * and the source as partner. getSourceItem reads the direction to choose which side's working item
 * is the source.
 */
package uk.co.quaveno.publications.repo.dspace15x.merge;

import org.dspace.content.Item;

import uk.co.quaveno.publications.model.Merge;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;

/**
 * A MergeEvent object ties a PublicationsRecord to its partner record and the Merge between them.
 *
 */
public class MergeEvent {


    private Merge merge;
    private PublicationsRecord partnerRecord;

    public PublicationsRecord getRecord() {
        return record;
    }

    public void setRecord(PublicationsRecord record) {
        this.record = record;
    }

    private PublicationsRecord record;

    public Merge getMerge() {
        return merge;
    }

    public void setMerge(Merge merge) {
        this.merge = merge;
    }

    public PublicationsRecord getPartnerRecord() {
        return partnerRecord;
    }

    public void setPartnerRecord(PublicationsRecord partnerRecord) {
        this.partnerRecord = partnerRecord;
    }

    /**
     * Direction 1 treats the held record as the source and throws if that record is unset;
     * direction 2 returns the partner's working item. A null merge, any other direction, or a null
     * partner under direction 2 gives null.
     */
    public Item getSourceItem() throws DSpaceElementsException {
       if (merge != null) {
           if (merge.getDirection() == 1) {
               if (record == null) {
                   throw new DSpaceElementsException("the merge does not currently have a record set from which to obtain the item");
               }
               return record.getWorkingItem();
           } else {
               if (merge.getDirection() == 2) {
                   if (partnerRecord != null) {
                       return partnerRecord.getWorkingItem();
                   }
               }
           }
       }
       return null;
    }

}
