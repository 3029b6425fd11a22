package org.braledex.openidm.consent;

import java.util.List;
import java.util.function.Predicate;

import org.braledex.json.JsonValue;
import org.braledex.openidm.sync.ObjectMapping;

/**
 * Service that supports Privacy and Consent in OpenIDM
 */
public interface ConsentService {

    /** The subscript for the consent router */
    String CONSENT_ROUTER_PATH = "consent";


    /**
     * Returns a list of mappings that require consent.
     *
     * @param mappingFilter A predicate to filter the results.
     * @return List of Mappings that require consent.
     */
    List<JsonValue> getMappingsThatRequireConsent(Predicate<ObjectMapping> mappingFilter);
}
