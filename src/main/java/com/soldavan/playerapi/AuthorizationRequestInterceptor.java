package com.soldavan.playerapi;

import retrofit.RequestInterceptor;

/**
 * Adds an authorization header to all requests.
 */
public class AuthorizationRequestInterceptor implements RequestInterceptor {

    /**
     * Fixed at construction with no setter, so a new key needs a new interceptor.
     */
    private String authKey;

    /**
     * Creates an instance of authorization header injector.
     *
     * @param authKey Authorization key.
     */
    public AuthorizationRequestInterceptor(String authKey) {
        this.authKey = authKey;
    }
    

    @Override
    public void intercept(RequestFacade requestFacade) {
        // Added to every request this adapter sends.
        requestFacade.addHeader("Authorization", "Revel " + authKey);
    }
}
