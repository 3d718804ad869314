/*
 * Checks the HMAC key type URL that CryptoConfig exposes, then has Tink generate an HMAC-SHA256
 * key with a 128-bit tag and get a Mac from it. A tag over a short message must verify, and the
 * same tag with one bit changed must fail.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.Mac;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import org.junit.Test;

public class CryptoConfigTest {

    @Test
    public void loadingRegistersMacPrimitives() throws Exception {
        assertEquals("type.googleapis.com/google.crypto.tink.HmacKey", CryptoConfig.hmacTypeUrl);
        Mac mac = KeysetHandle.generateNew(KeyTemplates.get("HMAC_SHA256_128BITTAG"))
                .getPrimitive(Mac.class);
        byte[] data = "volume up".getBytes(StandardCharsets.UTF_8);
        byte[] tag = mac.computeMac(data);
        mac.verifyMac(tag, data);
        // XOR with 1 flips the lowest bit of the last tag byte, the smallest change that must
        // still fail verification.
        tag[tag.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> mac.verifyMac(tag, data));
    }
}
