package uk.co.quaveno.elements.model;

import java.util.List;

import uk.co.quaveno.publications.model.User;

/**
 * Who asked for a request: the remote address, the user named in the X-On-Behalf-Of header and
 * the actors of a deposit (null when it names none).
 */
public class AuthDetails {

    private final String ip;
    private final String onBehalfOf;
    /**
     * The servlets pass actors only for a file deposit, taken from its entry; GET and DELETE give
     * null.
     */
    private final List<User> actors;

    public AuthDetails(String ip, String onBehalfOf, List<User> actors) {
        this.ip = ip;
        this.onBehalfOf = onBehalfOf;
        this.actors = actors;
    }

    public String getIp() {
        return ip;
    }

    public String getOnBehalfOf() {
        return onBehalfOf;
    }

    public List<User> getActors() {
        return actors;
    }
}
