/*
 * Carries a single PublicationsRecord as the DSpace form of an ArchiveRepresentation; the record
 * stays null until set.
 */
package uk.co.quaveno.repository.dspace.model;

import uk.co.quaveno.elements.model.ArchiveRepresentation;
import uk.co.quaveno.publications.repo.dspace15x.ingest.PublicationsRecord;

public class DSpaceArchiveRepresentation implements ArchiveRepresentation {
    
    private PublicationsRecord publicationsRecord;
    
    public PublicationsRecord getPublicationsRecord() { return this.publicationsRecord; }
    
    public void setPublicationsRecord(PublicationsRecord pr) { this.publicationsRecord = pr; }
    
}
