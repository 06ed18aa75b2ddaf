/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api), written for this project:
 * the name of an API a GoogleApiClient is built with (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
