/*
 * Read-only carrier of the description text of a failed content API reply.
 */
package com.soldavan.api;

/**
 * JSON body of an error reply of the content API.
 */
public class RequestError {
    private String description;

    public String getDescription() {
        return description;
    }
}
