package uk.co.quaveno.elements.model;

/**
 * What the repository holds for a publication while a deposit works on it; each repository
 * implementation carries its own details.
 */
public interface ArchiveRepresentation {
}
