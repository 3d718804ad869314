/*
 * Sets up TLS for TV remote sessions. createSslEngine loads the app's PKCS12 key store from the
 * app's files directory, or creates and saves one on first call, and wraps it in an SSL context
 * whose engine presents that key and certificate. createKeyStore makes a 2048-bit RSA key pair and
 * builds a self-signed X.509 certificate from Bouncy Castle ASN.1 parts, signing the DER
 * to-be-signed structure with SHA256withRSA. One shared password protects both the stored file and
 * the key entry, and createSslContext needs that same password to unlock the key.
 */
package remote;

import android.content.Context;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the TV remote protocols. The app has one RSA client key and self-signed certificate,
 * made on first use and kept in app storage: a TV remembers the certificate it was paired with.
 * TV certificates are self-signed, so every server certificate is trusted.
 */
public final class SslHelper {

    /**
     * The key store file lives in the app's files directory, and loadKeyStore reads it whenever it
     * exists.
     */
    private static final String KEY_STORE_FILE = "remote-client.p12";
    private static final char[] KEY_STORE_PASSWORD = "remote".toCharArray();

    private static final TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    private SslHelper() {}

    public static TrustManager getTrustManager() {
        return TRUST_ALL;
    }

    /** A client-mode engine that presents the app's certificate and trusts any server. */
    public static SSLEngine createSslEngine(Context context) throws Exception {
        return createSslContext(loadKeyStore(context)).createSSLEngine();
    }

    /** An SSL context holding the key store's key and certificate, trusting any peer. */
    public static SSLContext createSslContext(KeyStore keyStore) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager unlocks the entry with the password that createKeyStore set on it, so a
        // store whose entry uses another password fails here.
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the JSSE provider use its default random source.
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[] {TRUST_ALL}, null);
        return sslContext;
    }

    /** A new in-memory key store with a fresh RSA key and its self-signed certificate. */
    public static KeyStore createKeyStore(String commonName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();

        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + commonName);
        // This one identifier goes both inside the to-be-signed part and after it in the outer
        // certificate sequence, and X.509 requires the two to match.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        // The serial number is the creation time in milliseconds.
        tbsGenerator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbsGenerator.setIssuer(name);
        tbsGenerator.setSubject(name);
        tbsGenerator.setStartDate(new Time(new Date(now - 86_400_000L)));
        // The certificate is valid from one day before now for ten 365-day years: 10 * 365 *
        // 86,400,000 = 315,360,000,000 ms. The L suffix keeps this product in long arithmetic.
        tbsGenerator.setEndDate(new Time(new Date(now + 10 * 365 * 86_400_000L)));
        tbsGenerator.setSignature(algorithm);
        // The public key's standard X.509 encoding is reused as the certificate's subject
        // public-key field.
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // Only the DER bytes of the to-be-signed part are signed. The resulting signature becomes
        // the third element of the certificate sequence.
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null streams initializes an empty store, which must happen before any entry
        // is set.
        keyStore.load(null, null);
        // The DER bytes are parsed back through the platform CertificateFactory, so the entry
        // holds a standard X509Certificate chain of one.
        keyStore.setKeyEntry("remote", keys.getPrivate(), KEY_STORE_PASSWORD, new Certificate[] {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der))
        });
        return keyStore;
    }

    /**
     * Synchronized so that two sessions starting at once cannot both find the file missing and
     * each create and write a different key. The first call creates and stores the key, and later
     * calls load that same key back.
     */
    private static synchronized KeyStore loadKeyStore(Context context) throws Exception {
        File file = new File(context.getFilesDir(), KEY_STORE_FILE);
        KeyStore keyStore;
        if (file.exists()) {
            keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, KEY_STORE_PASSWORD);
            }
        } else {
            // The new store is written to the file before it is returned, so every later call, in
            // this run or the next, presents the same certificate.
            keyStore = createKeyStore("atvremote");
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, KEY_STORE_PASSWORD);
            }
        }
        return keyStore;
    }
}
