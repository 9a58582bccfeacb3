/*
 * Holds the outcome of one merge: the record that remains, whether the source was deleted, and a
 * Publication, each set through plain setters with no checks.
 */
package uk.co.quaveno.publications.repo.dspace15x.merge;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;

/**
 * A MergeResult is the output from a successful merge operation
 *
 */
public class MergeResult {
    private PublicationsRecord survivingRecord;

    /**
     * Stays false unless setSourceDeleted(true) is called, so a result built without that call
     * reports the source as kept.
     */
    private boolean sourceDeleted =false;

    private Publication latestPublication;

    public PublicationsRecord getSurvivingRecord() {
        return survivingRecord;
    }

    public void setSurvivingRecord(PublicationsRecord survivingRecord) {
        this.survivingRecord = survivingRecord;
    }

    public boolean isSourceDeleted() {
        return sourceDeleted;
    }

    public void setSourceDeleted(boolean sourceDeleted) {
        this.sourceDeleted = sourceDeleted;
    }

    public Publication getLatestPublication() {
        return latestPublication;
    }

    public void setLatestPublication(Publication latestPublication) {
        this.latestPublication = latestPublication;
    }
}
