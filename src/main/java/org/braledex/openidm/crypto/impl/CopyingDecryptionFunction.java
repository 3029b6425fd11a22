package org.braledex.openidm.crypto.impl;

import org.braledex.json.JsonValue;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.crypto.DecryptionFunction;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The decryption function that decrypts a copy of the object, so that the object given stays encrypted.
 */
@Component(name = "org.braledex.openidm.crypto.decryption", service = DecryptionFunction.class,
        property = "alwaysCopy:Boolean=true")
public class CopyingDecryptionFunction implements DecryptionFunction {

    private final CryptoService cryptoService;

    /**
     * Creates the function.
     *
     * @param cryptoService the service that decrypts
     */
    @Activate
    public CopyingDecryptionFunction(@Reference CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    @Override
    public JsonValue decrypt(JsonValue value) {
        // The service decrypts in place, so it is handed the copy and the caller's value stays
        // encrypted. A null value returns null without calling the service.
        return value == null ? null : cryptoService.decrypt(value.copy());
    }
}
