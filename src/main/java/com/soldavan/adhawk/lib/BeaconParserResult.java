/*
 * Holds the identifiers BeaconParser pulled out of one matching scan record. The list is the one
 * the parser built, and it is returned as is, not copied.
 */
package com.soldavan.adhawk.lib;

import java.util.List;

/**
 * What a BeaconParser read from a matching advertisement.
 */
public class BeaconParserResult {

    private final List<Identifier> identifiers;

    public BeaconParserResult(List<Identifier> identifiers) {
        this.identifiers = identifiers;
    }

    /**
     * The identifiers in the order of the layout's "i:" terms. For an iBeacon layout these are
     * the proximity UUID, the major and the minor.
     */
    public List<Identifier> getIdentifiers() {
        return identifiers;
    }
}
