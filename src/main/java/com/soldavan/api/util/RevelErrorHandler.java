/*
 * Turns a failed Retrofit call into a RequestException. With no response it reports that the
 * server did not reply. Otherwise it reads the status and takes the description from the JSON
 * error body.
 */
package com.soldavan.api.util;

import com.soldavan.api.RequestError;
import com.soldavan.api.RequestException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * A non-200 HTTP status code is received from the Device API.
 */
public class RevelErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
        RequestException e;
        if (cause.getResponse() == null) {
            e = new RequestException("No response from server");
        } else {
            // Error message body is JSON
            try {
                RequestError errorResponse = (RequestError)cause.getBodyAs(RequestError.class);
                e = new RequestException(cause.getResponse().getStatus(), errorResponse.getDescription());
            } catch (Exception ex) {
                // Any failure reading the body, including a null RequestError, lands here and
                // keeps the status code with the HTTP reason phrase.
                e = new RequestException(cause.getResponse().getStatus(), cause.getResponse().getReason());
            }
        }
        return e;
    }
}
