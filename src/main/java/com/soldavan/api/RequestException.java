/*
 * Unchecked, so service methods need no throws clause. The one-argument constructor fixes the
 * status at 0, and the two-argument one records the reply's code.
 */
package com.soldavan.api;

/**
 * Error of a content API call: the HTTP status (0 when no reply came) and its message.
 */
public class RequestException extends RuntimeException {
    private final int status;

    public RequestException(String message) {
        super(message);
        this.status = 0;
    }

    public RequestException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
