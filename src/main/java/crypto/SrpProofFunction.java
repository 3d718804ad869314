/*
 * Implements both evidence routines of the nimbus SRP-6 library in one class. Each proof takes a
 * fresh digest from the params. K is the plain hash of S in both proofs, so the client and server
 * proofs use the same K.
 */
package crypto;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The pair-setup proofs, with K = H(S): M1 = H(H(N) xor H(g) | H(I) | s | A | B | K) and
 * M2 = H(A | M1 | K).
 */
public class SrpProofFunction implements ClientEvidenceRoutine, ServerEvidenceRoutine {

    @Override
    public BigInteger computeClientEvidence(SRP6CryptoParams params, SRP6ClientEvidenceContext ctx) {
        MessageDigest digest = params.getMessageDigestInstance();
        byte[] hn = digest.digest(BigIntegerUtils.bigIntegerToBytes(params.N));
        byte[] hg = digest.digest(BigIntegerUtils.bigIntegerToBytes(params.g));
        // XORs H(g) into H(N) in place; both hashes come from the same digest, so their lengths
        // match.
        for (int i = 0; i < hn.length; i++) {
            hn[i] ^= hg[i];
        }
        byte[] hi = digest.digest(ctx.userID.getBytes());
        // The salt is widened to at least 16 bytes here, as in x. A and B go in through
        // bigIntegerToBytes and are not padded to the length of N, unlike in u.
        return hash(digest, hn, hi, SrpHashFunction.salt16(bytes(ctx.s)), bytes(ctx.A), bytes(ctx.B), key(digest, ctx.S));
    }

    @Override
    public BigInteger computeServerEvidence(SRP6CryptoParams params, SRP6ServerEvidenceContext ctx) {
        MessageDigest digest = params.getMessageDigestInstance();
        return hash(digest, bytes(ctx.A), bytes(ctx.M1), key(digest, ctx.S));
    }

    private static byte[] bytes(BigInteger value) {
        return BigIntegerUtils.bigIntegerToBytes(value);
    }

    private static byte[] key(MessageDigest digest, BigInteger s) {
        return digest.digest(bytes(s));
    }

    /**
     * Every argument, including the key() hash, is computed before the first update here. Each
     * digest() call also resets the instance, so one MessageDigest can serve all the hashes.
     */
    private static BigInteger hash(MessageDigest digest, byte[]... parts) {
        for (byte[] part : parts) {
            digest.update(part);
        }
        return new BigInteger(1, digest.digest());
    }
}
