/*
 * Tests the SM2 support of a JCE provider installed once before all tests. It covers key pairs
 * from its generator, the X.509 and 65-byte point encodings of public keys and their refusal of
 * damaged input, and PKCS#8 round trips of private keys. It also covers SM3withSM2 signatures with
 * and without a user ID, and a TPKCS12 key store that saves and reloads a key with a self-signed
 * certificate. Every SM2 key pair comes from newPair, and every signature and key store is asked
 * of the same provider object, not looked up by name alone.
 */
package cn.com.torbenia.security.jce;

import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PointCodec;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PrivateKey;
import cn.com.torbenia.security.jce.asymmetric.sm2.SM2PublicKey;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

class Sm2ProviderTest {

    static Provider provider;

    @BeforeAll
    static void addProvider() {
        provider = new TaGmJceProvider();
        // Besides being registered, the object is passed to each getInstance call, so lookups do
        // not depend on where it sits in the provider order.
        Security.addProvider(provider);
    }

    static KeyPair newPair() throws Exception {
        return KeyPairGenerator.getInstance("SM2", provider).generateKeyPair();
    }

    @Test
    void publicKeyEncodings() throws Exception {
        KeyPair pair = newPair();
        assertTrue(pair.getPrivate() instanceof SM2PrivateKey);
        SM2PublicKey pub = (SM2PublicKey) pair.getPublic();

        SM2PublicKey decoded = new SM2PublicKey();
        decoded.decode(pub.getEncoded());
        assertEquals(pub, decoded);

        // The uncompressed form for this 256-bit curve is one prefix byte, then 32 bytes of X and
        // 32 bytes of Y: 1 + 32 + 32 = 65.
        byte[] point = SM2PointCodec.encodePoint(pub.getW());
        assertEquals(65, point.length);
        assertEquals(pub, SM2PointCodec.decodePoint(point));
        // One byte short is refused before any curve check.
        assertThrows(IOException.class, () -> SM2PointCodec.decodePoint(Arrays.copyOf(point, 64)));
        // Flipping the low bit of the last Y byte moves the point off the curve; the next flip
        // restores it so the prefix check that follows changes only byte 0.
        point[64] ^= 1;
        assertThrows(IOException.class, () -> SM2PointCodec.decodePoint(point));
        point[64] ^= 1;
        // 0x02 is the compressed-form prefix, which decodePoint refuses even with a full 65 bytes.
        point[0] = 0x02;
        assertThrows(IOException.class, () -> SM2PointCodec.decodePoint(point));

        // The X.509 form refuses a point off the curve and a prefix other than 0x04.
        byte[] offCurve = pub.getEncoded();
        // The point is the last 65 bytes of the X.509 encoding, so the last byte is the last byte
        // of Y and the byte at length - 65 is the point's prefix.
        offCurve[offCurve.length - 1] ^= 1;
        assertThrows(InvalidKeyException.class, () -> new SM2PublicKey().decode(offCurve));
        byte[] hybrid = pub.getEncoded();
        hybrid[hybrid.length - 65] = 0x06;
        assertThrows(InvalidKeyException.class, () -> new SM2PublicKey().decode(hybrid));
    }

    @Test
    void privateKeyPkcs8() throws Exception {
        SM2PrivateKey priv = (SM2PrivateKey) newPair().getPrivate();
        assertEquals(priv, SM2PrivateKey.fromEncoded(priv.getEncoded()));
        // The printed form must not contain the private scalar in hex.
        assertFalse(priv.toString().contains(priv.getS().toString(16)));

        // An RSA key from the default providers gives a PKCS#8 encoding of another algorithm,
        // which fromEncoded must refuse.
        byte[] rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        assertThrows(InvalidKeyException.class, () -> SM2PrivateKey.fromEncoded(rsa));
    }

    @Test
    void signAndVerify() throws Exception {
        KeyPair pair = newPair();
        // One Signature object serves both messages; each initSign starts it afresh.
        Signature sig = Signature.getInstance("SM3withSM2", provider);
        for (String text : new String[] {"first message", "second message"}) {
            byte[] msg = text.getBytes(StandardCharsets.UTF_8);
            sig.initSign(pair.getPrivate());
            sig.update(msg);
            byte[] s = sig.sign();

            // Each signature must pass for its own message and key and fail for a changed message
            // or a new key pair.
            assertTrue(verify(pair, msg, s, null));
            assertFalse(verify(pair, "changed".getBytes(StandardCharsets.UTF_8), s, null));
            assertFalse(verify(newPair(), msg, s, null));
        }

        // a user ID set after initSign still goes into the signature
        byte[] msg = "with id".getBytes(StandardCharsets.UTF_8);
        byte[] id = "alice@example".getBytes(StandardCharsets.UTF_8);
        sig.initSign(pair.getPrivate());
        sig.setParameter(new SM2ParameterSpec(id));
        sig.update(msg);
        byte[] s = sig.sign();
        assertTrue(verify(pair, msg, s, id));
        // Verifying without an ID uses the default one, so a signature made over the set ID must
        // not pass.
        assertFalse(verify(pair, msg, s, null));
    }

    /**
     * A fresh verifier each time; the ID, when given, is set before initVerify, and null leaves
     * the default ID.
     */
    static boolean verify(KeyPair pair, byte[] msg, byte[] s, byte[] id) throws Exception {
        Signature ver = Signature.getInstance("SM3withSM2", provider);
        if (id != null) {
            ver.setParameter(new SM2ParameterSpec(id));
        }
        ver.initVerify(pair.getPublic());
        ver.update(msg);
        return ver.verify(s);
    }

    @Test
    void pkcs12KeyStoreRoundTrip() throws Exception {
        KeyPair pair = newPair();
        char[] pwd = "secret".toCharArray();
        KeyStore store = KeyStore.getInstance("TPKCS12", provider);
        // Loading from a null stream gives an empty store to fill.
        store.load(null, null);
        // A private key entry needs a certificate chain, here the one self-signed certificate.
        store.setKeyEntry("sm2", pair.getPrivate(), pwd, new Certificate[] {selfSigned(pair)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, pwd);

        KeyStore loaded = KeyStore.getInstance("TPKCS12", provider);
        loaded.load(new ByteArrayInputStream(out.toByteArray()), pwd);
        // The loaded key is cast to ECPrivateKey and wrapped in SM2PrivateKey so equality is
        // judged by SM2PrivateKey itself.
        assertEquals(pair.getPrivate(), new SM2PrivateKey((ECPrivateKey) loaded.getKey("sm2", pwd)));
        assertEquals(store.getCertificate("sm2"), loaded.getCertificate("sm2"));
    }

    /** A self-signed SM2 certificate, signed through the provider. */
    static Certificate selfSigned(KeyPair pair) throws Exception {
        // The same identifier goes into the TBS part and after it, as an X.509 certificate
        // requires the two to match.
        AlgorithmIdentifier algId = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        X500Name name = new X500Name("CN=sm2 test");
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(algId);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Valid from one minute ago to one hour ahead, so clock skew does not make the certificate
        // not yet valid.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3600000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        byte[] tbsBytes = tbs.generateTBSCertificate().getEncoded();

        Signature sig = Signature.getInstance("SM3withSM2", provider);
        sig.initSign(pair.getPrivate());
        sig.update(tbsBytes);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The certificate is the sequence of the TBS part, the algorithm and the signature as a
        // bit string.
        v.add(tbs.generateTBSCertificate());
        v.add(algId);
        v.add(new DERBitString(sig.sign()));
        byte[] cert = new DERSequence(v).getEncoded();
        // the JDK's factory knows no SM2 keys; BouncyCastle's is used without installing it
        return CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                .generateCertificate(new ByteArrayInputStream(cert));
    }
}
