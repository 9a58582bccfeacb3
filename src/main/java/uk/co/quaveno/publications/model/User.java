/*
 * Holds one person named in a publication entry as an immutable value; Publication builds each one
 * from a pubs:user or pubs:actor element's attributes, so any text field is null when its
 * attribute is absent.
 */
package uk.co.quaveno.publications.model;

/**
 * A user of a publication (pubs:user) or an actor of a deposit (pubs:actor).
 */
public class User {

    private final String type;
    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    /**
     * True unless the element's visible attribute is exactly "false".
     */
    private final boolean visible;

    public User(String type, String firstName, String lastName, String emailAddress, boolean visible) {
        this.type = type;
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.visible = visible;
    }

    public String getType() {
        return type;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isVisible() {
        return visible;
    }
}
