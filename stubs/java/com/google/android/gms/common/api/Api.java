/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api), written for this project:
 * an API a GoogleApiClient is built with (LocationServices.API), named by its caller.
 */
package com.google.android.gms.common.api;

public final class Api {

    public Api(String name) {
    }
}
