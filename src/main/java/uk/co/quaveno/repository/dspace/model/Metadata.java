package uk.co.quaveno.repository.dspace.model;

import org.dspace.content.authority.Choices;

/**
 * One metadata value of an item, whatever class the running DSpace version uses for it.
 */
public class Metadata {

    /**
     * Plain mutable fields with no checks. Schema, element and qualifier together name the field.
     */
    public String schema;

    public String element;

    public String qualifier;

    public String language;

    public String value;

    public String authority;

    /** DSpace's "unset" confidence unless given */
    public int confidence = Choices.CF_UNSET;
}
