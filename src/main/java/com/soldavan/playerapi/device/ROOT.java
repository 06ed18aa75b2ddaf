package com.soldavan.playerapi.device;

/**
 * Serves as the "root" domain object that wraps all returned domain objects
 * and will ensure the deserializer will properly parse the results.
 */
public class ROOT {
    /**
     * The field name is the JSON key, so renaming it breaks parsing.
     */
    public SoldaVan soldavan;
}
