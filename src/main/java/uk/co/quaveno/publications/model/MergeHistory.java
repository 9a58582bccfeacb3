package uk.co.quaveno.publications.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The merges a publication took part in.
 */
public class MergeHistory {

    /**
     * Final, so it is always this one list, which callers fill directly.
     */
    private final List<Merge> merges = new ArrayList<Merge>();

    /**
     * @return the merges; the list may be changed
     */
    public List<Merge> getMerges() {
        return merges;
    }
}
