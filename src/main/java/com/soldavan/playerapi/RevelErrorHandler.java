package com.soldavan.playerapi;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A non-2xx HTTP status code is received from the API server.
 */
public class RevelErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
        Response r = cause.getResponse();
        // Any error carrying a response becomes PlayerApiException; network failures come back as
        // the original RetrofitError.
        if (r != null)
            return new PlayerApiException(r.getStatus(), r.getReason());
        return cause;
    }
}
