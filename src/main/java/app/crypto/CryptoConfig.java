package app.crypto;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.config.TinkFips;
import com.google.crypto.tink.mac.AesCmacKeyManager;
import com.google.crypto.tink.mac.HmacKeyManager;
import com.google.crypto.tink.mac.MacConfig;
import com.google.crypto.tink.proto.RegistryConfig;

/**
 * Runs the registration steps once, when the class is loaded.
 */
public final class CryptoConfig {

    public static final String hmacTypeUrl = new HmacKeyManager().getKeyType();

    @Deprecated
    public static final RegistryConfig registryConfig = RegistryConfig.getDefaultInstance();

    /**
     * Same object as registryConfig. Static fields initialize in textual order, so these aliases
     * must stay below the field they copy.
     */
    @Deprecated
    public static final RegistryConfig registryConfigRef = registryConfig;

    @Deprecated
    public static final RegistryConfig registryConfigAlias = registryConfigRef;

    static {
        try {
            // Any registration failure aborts class loading; later uses of this class then fail
            // with NoClassDefFoundError.
            initDeprecated();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Deprecated
    public static void initDeprecated() throws GeneralSecurityException {
        registerAll();
    }

    /**
     * Runs every registration step; the last one is skipped when TinkFips.useOnlyFips() returns true.
     */
    public static void registerAll() throws GeneralSecurityException {
        // Registers the MAC wrappers: MacWrapper/ChunkedMacWrapper.register() are package-private.
        MacConfig.register();
        HmacKeyManager.register(true);
        if (TinkFips.useOnlyFips()) {
            return;
        }
        AesCmacKeyManager.register(true);
    }
}
