/*
 * Carries the outcome of a file deposit as a mutable bean: an HTTP status code, the stored file's
 * FileDetails, a treatment text and the users, each set and read on its own with no checks.
 */
package uk.co.quaveno.publications.model;

import java.util.List;

/**
 * The answer to a file deposit: HTTP status, the stored file, what was done and the users.
 */
public class FileDepositResponse {

    /**
     * Stays 0 until setHttpResponse is called, since there is no constructor that sets it.
     */
    private int httpResponse;
    private FileDetails fileDetails;
    private String treatment;
    private List<User> users;

    public int getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(int httpResponse) {
        this.httpResponse = httpResponse;
    }

    public FileDetails getFileDetails() {
        return fileDetails;
    }

    public void setFileDetails(FileDetails fileDetails) {
        this.fileDetails = fileDetails;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public List<User> getUsers() {
        return users;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getUsers.
     */
    public void setUsers(List<User> users) {
        this.users = users;
    }
}
