/*
 * Supplies the SRP u value to the nimbus SRP-6 library as a URoutine. It hashes A and B, each
 * left-padded with zero bytes to the byte length of N.
 */
package crypto;

import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.URoutine;
import com.nimbusds.srp6.URoutineContext;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.MessageDigest;

/** SRP u = H(PAD(A) | PAD(B)), both padded to the length of N. */
public class SrpKeyGenerator implements URoutine {

    @Override
    public BigInteger computeU(SRP6CryptoParams params, URoutineContext context) {
        // Rounds the bit length up to whole bytes, so a 3072-bit N gives 384 bytes.
        int length = (params.N.bitLength() + 7) / 8;
        MessageDigest digest = params.getMessageDigestInstance();
        digest.update(BigIntegers.asUnsignedByteArray(length, context.A));
        digest.update(BigIntegers.asUnsignedByteArray(length, context.B));
        return new BigInteger(1, digest.digest());
    }
}
