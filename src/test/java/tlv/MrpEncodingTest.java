package tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.URoutineContext;
import crypto.SrpHashFunction;
import crypto.SrpKeyGenerator;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import util.ByteUtils;

public class MrpEncodingTest {

    @Test
    public void longValuesAreFragmentedAndJoined() {
        byte[] key = new byte[384];
        Arrays.fill(key, (byte) 7);
        byte[] data = new TlvBuilder().addByte(new TlvType(6), (byte) 2).addBytes(new TlvType(3), key)
                .addBytes(new TlvType(2), new byte[0]).build();
        assertEquals(3 + 2 + 255 + 2 + 129 + 2, data.length);
        assertEquals(3, data[260] & 0xFF);
        List<TlvItem> items = new TlvParser().parse(data);
        assertEquals(3, items.size());
        assertArrayEquals(key, new TlvParser().find(items, new TlvType(TlvTag.PublicKey.getValue())).getValue());
        assertEquals(0, new TlvParser().find(items, new TlvType(2)).getLength());
        assertNull(new TlvParser().parse(Arrays.copyOf(data, 100)));
    }

    @Test
    public void incompleteVarintReadsAsMinusOne() {
        assertEquals(300, ByteUtils.readVarint(new byte[]{(byte) 0xAC, 0x02}));
        assertEquals(-1, ByteUtils.readVarint(new byte[]{(byte) 0xAC}));
        assertEquals(2, ByteUtils.varintSize(300));
    }

    @Test
    public void srpKeepsLeadingZerosOfKeysAndSalt() throws Exception {
        SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");
        BigInteger a = new BigInteger(1, new byte[]{0, 0, 5});
        BigInteger b = params.N.subtract(BigInteger.TEN);
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        byte[] paddedA = new byte[384];
        paddedA[383] = 5;
        digest.update(paddedA);
        digest.update(b.toByteArray(), 1, 384);
        assertEquals(new BigInteger(1, digest.digest()), new SrpKeyGenerator().computeU(params, new URoutineContext(a, b)));

        byte[] salt = new byte[16];
        salt[15] = 9;
        byte[] identity = digest.digest("Pair-Setup:1234".getBytes());
        digest.update(salt);
        digest.update(identity);
        assertEquals(new BigInteger(1, digest.digest()), new SrpHashFunction().computeX(digest, new byte[]{9},
                "Pair-Setup".getBytes(), "1234".getBytes()));
    }
}
