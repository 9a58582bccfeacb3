package uk.co.quaveno.elements.atom;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.jdom.Namespace;

/**
 * Namespaces and date form of the Atom documents exchanged with the publications system.
 */
public final class Atom {

    public static final Namespace ATOM = Namespace.getNamespace("http://www.w3.org/2005/Atom");

    public static final Namespace PUBS = Namespace.getNamespace("pubs", "http://quaveno.co.uk/publications/atom");

    private Atom() {
    }

    /**
     * @return the ISO 8601 date and time (or date alone, at midnight UTC), or null for null or
     * an empty text
     * @throws java.time.format.DateTimeParseException when the text is not an ISO 8601 date
     */
    public static Date parseDate(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String trimmed = text.trim();
        // A ten-character text is read as a date alone (yyyy-MM-dd) and placed at midnight UTC.
        // Any other text must carry an offset or Z; a local date and time without one fails to
        // parse.
        if (trimmed.length() == 10) {
            return Date.from(LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant());
        }
        return Date.from(OffsetDateTime.parse(trimmed).toInstant());
    }

    /**
     * @return the date in ISO 8601 form in UTC, or null for null
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // ISO_INSTANT always writes UTC with a trailing Z, whatever the server's zone.
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }
}
