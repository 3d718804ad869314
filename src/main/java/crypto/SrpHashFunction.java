package crypto;

import com.nimbusds.srp6.XRoutineWithUserIdentity;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.MessageDigest;

/** SRP x = H(s | H(I | ":" | P)), the form pair-setup uses, over the whole 16-byte salt. */
public class SrpHashFunction extends XRoutineWithUserIdentity {

    @Override
    public BigInteger computeX(MessageDigest digest, byte[] salt, byte[] username, byte[] password) {
        return super.computeX(digest, salt16(salt), username, password);
    }

    /** The salt as sent, even when its first bytes are zero. */
    static byte[] salt16(byte[] salt) {
        return BigIntegers.asUnsignedByteArray(Math.max(16, salt.length), new BigInteger(1, salt));
    }
}
