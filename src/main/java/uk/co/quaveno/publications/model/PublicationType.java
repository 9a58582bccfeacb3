package uk.co.quaveno.publications.model;

/**
 * A type of a publication, such as journal-article.
 */
public class PublicationType {

    private final String term;

    public PublicationType(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }
}
