package app.crypto;

import java.security.GeneralSecurityException;

import app.crypto.c_2;
import app.crypto.h_2;
import app.crypto.k_2;
import app.crypto.r_2;
import q5.j0_2;

/**
 * Runs the registration steps once, when the class is loaded.
 */
public final class CryptoConfig {

    public static final String configName = new k_2().d();

    @Deprecated
    public static final j0_2 keysetTemplate = j0_2.O();

    /**
     * Same object as keysetTemplate. Static fields initialize in textual order, so these aliases
     * must stay below the field they copy.
     */
    @Deprecated
    public static final j0_2 keysetTemplateRef = keysetTemplate;

    @Deprecated
    public static final j0_2 keysetTemplateAlias = keysetTemplateRef;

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
     * Runs every registration step; the last one is skipped when h5.a_2.a() returns true.
     */
    public static void registerAll() throws GeneralSecurityException {
        r_2.f();
        h_2.d();
        k_2.p(true);
        if (h5.a_2.a()) {
            return;
        }
        c_2.o(true);
    }
}
