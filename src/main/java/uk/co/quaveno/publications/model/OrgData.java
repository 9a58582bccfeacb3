package uk.co.quaveno.publications.model;

import java.util.List;

/**
 * The organisation groups a publication belongs to.
 */
public class OrgData {

    /**
     * The list passed in, stored as given with no copy.
     */
    private final List<String> groups;

    public OrgData(List<String> groups) {
        this.groups = groups;
    }

    public List<String> getGroups() {
        return groups;
    }
}
