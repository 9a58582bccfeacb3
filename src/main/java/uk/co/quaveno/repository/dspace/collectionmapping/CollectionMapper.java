package uk.co.quaveno.repository.dspace.collectionmapping;

import org.dspace.content.Item;
import org.dspace.core.Context;

import uk.co.quaveno.publications.model.Publication;
import uk.co.quaveno.repository.dspace.DSpaceElementsException;

/**
 * 
 * Interface for allocating a publication to Collections in the system.
 * 
 * The method, mapToCollections, is given an abstract publication object and decides
 * which Collections from the system are the correct places to deposit this item.
 * The result is a TargetCollections object describing those allocation decisions.
 * 
 * The method, setNonPrimaryCollections, applies the non-primary Collection membership
 * described by a TargetCollections object to an item.
 * 
 * The method, reallocateCollectionsOnUpdateDefault, tells the caller whether Collection
 * membership should be reallocated when an item is updated.
 *
 */
public interface CollectionMapper {
    /**
     * Identifies the collections an item should be placed into.
     * 
     * @param context the current context
     * @param publication a Publication DTO with the publications metadata
     * @return a TargetCollections object describing the Collections an item should be placed into.
     * @throws DSpaceElementsException thrown if an error occurs while mapping.
     */
    public TargetCollections mapToCollections(Context context, Publication publication) throws DSpaceElementsException;
    
    /** Changes the non-primary Collection membership of a publication to match that of the supplied targetCollections, 
     * and removes any which the item should not be part of any longer. This is subject to the primary Collection of the
     * publication not being altered.
     * 
     * @param targetCollections the TargetCollections object returned by mapToCollections().
     * 
     * @param item the publication object to apply the changes to.
     * 
     * @throws DSpaceElementsException thrown if an error occurs during the processing of the tranfer.
     */
    public void setNonPrimaryCollections(TargetCollections targetCollections, Item item) throws DSpaceElementsException;
    
    /** Should this item have its Collections reallocated on changes to its record.
     * 
     * @return true if the Collections should be reallocated, false otherwise.
     */
    public boolean reallocateCollectionsOnUpdateDefault();
}
