/*
 * SM2 private key held as the scalar s and a JDK ECParameterSpec. It serves both as a JDK
 * PKCS8Key, whose inherited key, algid and encodedKey fields encodeKey fills, and as an
 * ECPrivateKey. Constructors that copy another key refuse a non-null spec that differs from the
 * SM2 spec. The PrivateKeyInfo path reads the curve and scalar through decodeKeyInfo. getEncoded
 * builds its own PKCS#8 structure rather than returning encodedKey.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.Strings;
import cn.com.torbenia.security.jce.asymmetric.util.BagAttributeCarrierImpl;
import cn.com.torbenia.security.jce.asymmetric.util.ECSpecUtil;
import cn.com.torbenia.security.jce.spec.SM2PrivateKeySpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;

import sun.security.pkcs.PKCS8Key;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

public class SM2PrivateKey extends PKCS8Key implements cn.com.torbenia.security.jce.interfaces.ECKeySupport, cn.com.torbenia.security.jce.interfaces.ECPrivateKeySupport, cn.com.torbenia.security.jce.interfaces.BagAttributeCarrier, ECPrivateKey {

    /**
     * The secret scalar; getS and getD both return it.
     */
    private BigInteger s;
    private ECParameterSpec params;
    /**
     * False until setPointFormat is called; it is passed to every convertSpec call on the read
     * side.
     */
    private boolean compressed;

    /**
     * Storage for bag attributes, which the three attribute methods forward to.
     */
    private BagAttributeCarrierImpl bagAttributes = new BagAttributeCarrierImpl();

    /**
     * Leaves s and params null; fromEncoded uses it and then fills them through decode.
     */
    public SM2PrivateKey(){
    }

    public SM2PrivateKey(final SM2PrivateKey other) throws InvalidKeyException {
        this.s = other.getS();
        this.params = other.getParams();
        // A key with no parameters skips the curve check. Otherwise its spec is converted with
        // compressed set to false and must equal the SM2 spec.
        if ((other.getParams() != null) && (!ECSpecUtil.convertSpec(other.getParams(), false).equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec))) {
            throw new InvalidKeyException("Invalid sm2 key parameter spec");
        }
        encodeKey();
    }

    public SM2PrivateKey(ECPrivateKey key) throws InvalidKeyException {

        this.s = key.getS();
        this.params = key.getParams();
        if ((key.getParams() != null) && (!ECSpecUtil.convertSpec(key.getParams(), false).equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec))) {
            throw new InvalidKeyException("Invalid sm2 key parameter spec");
        }
        encodeKey();
    }

    public SM2PrivateKey(SM2PrivateKeySpec privateSpec ) throws InvalidKeyException{

        this.s = privateSpec.getD();
        // The curve is rebuilt with its seed before being turned into a JDK spec.
        this.params = ECSpecUtil.toJavaSpec(ECSpecUtil.convertCurve(privateSpec.getParams().getCurve(), privateSpec.getParams().getSeed() ), privateSpec.getParams());
        encodeKey();
    }

    public SM2PrivateKey(PrivateKeyInfo privateKey) throws InvalidKeySpecException {
        try {
            decodeKeyInfo(privateKey);
        } catch (IOException e) {

            // Keeps the parse error message and cause.
            throw new InvalidKeySpecException("Invalid key:" + e.getMessage(), e);
        }
    }

    /**
     * encodedKey is taken from super.getEncoded only after key and algid are set, because that
     * call encodes from them. Any failure becomes InvalidKeyException.
     */
    private void encodeKey() throws InvalidKeyException {//SM2
        try {
            // The scalar is stored as its big-endian bytes, trimmed with a target of 32.
            this.key = cn.com.torbenia.bc.util.Arrays.trimPreZeros(this.s.toByteArray(), 32);
            this.algid = new AlgorithmId(ObjectIdentifier.of(GMObjectIdentifiers.sm2p256v1.toString()));
            this.encodedKey = super.getEncoded();
            return;
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid key format.");
        }
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Builds PrivateKeyInfo with algorithm id-ecPublicKey and named-curve parameter sm2p256v1. The
     * inner value is a sequence of version 1 and an octet string holding the scalar. Returns null
     * on any failure.
     */
    public byte[] getEncoded() {
        byte[] privateKeyBytes = null;

        try {
            privateKeyBytes = cn.com.torbenia.bc.util.Arrays.trimPreZeros(this.s.toByteArray(), 32);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(1));

            v.add(new DEROctetString(privateKeyBytes));
            DLSequence seq = new DLSequence(v);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
            return new PrivateKeyInfo(algId, seq).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The outer algorithm must be id-ecPublicKey. Every exception, including that check's own,
     * reaches the caller as InvalidKeyException with its cause.
     */
    public void decode( byte[] encodedKey ) throws InvalidKeyException {

        try {
            PrivateKeyInfo pki = PrivateKeyInfo.getInstance(encodedKey);
            assert pki != null;
            if (!pki.getPrivateKeyAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey)) {
                throw new InvalidKeyException("Non-ECC country secret private key, cannot be converted");
            }

            decodeKeyInfo( pki );
        }catch (Exception e){
            throw new InvalidKeyException("Invalid private key format, conversion to pkcs8 private key structure failed", e );
        }
    }

    private void decodeKeyInfo( PrivateKeyInfo pki ) throws IOException {
        X962Parameters parameters;

        // When the algorithm OID is sm2p256v1 itself, curve parameters are built from the named
        // curve. decode refuses this form, so only the PrivateKeyInfo constructor reaches it.
        if (pki.getPrivateKeyAlgorithm().getAlgorithm().equals(GMObjectIdentifiers.sm2p256v1)) {
            AlgorithmIdentifier curveObjId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
            parameters = X962Parameters.getInstance(curveObjId.getParameters() );
        } else {
            parameters = X962Parameters.getInstance(pki.getPrivateKeyAlgorithm().getParameters() );
        }

        params = ECSpecUtil.getParameterSpec(parameters, ECSpecUtil.getCurve(parameters));

        // The private key may be a bare INTEGER or a SEC1 ECPrivateKey structure; s comes from
        // whichever one is present.
        ASN1Encodable privateKey = pki.parsePrivateKey();
        if (privateKey instanceof ASN1Integer) {
            s = ASN1Integer.getInstance(privateKey).getValue();
        }else{
            s = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance( privateKey ).getKey();
        }
    }

    /**
     * Builds an empty key and fills it from the PKCS#8 bytes.
     */
    public static SM2PrivateKey fromEncoded( byte[] encodedKey ) throws InvalidKeyException {
        SM2PrivateKey sm2 = new SM2PrivateKey();
        sm2.decode( encodedKey );
        return sm2;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    /**
     * Null when no parameters are set; otherwise converted with the current point format.
     */
    public cn.com.torbenia.security.jce.spec.ECParameterSpec getParameters() {
        if (params == null)
            return null;
        return ECSpecUtil.convertSpec(params, compressed );
    }

    /**
     * Package-private counterpart of getParameters, used by equals and hashCode.
     */
    cn.com.torbenia.security.jce.spec.ECParameterSpec getSpec() {
        if (params != null)
            return ECSpecUtil.convertSpec(params, compressed );
        else
            return null;
    }

    public BigInteger getS() {
        return s;
    }

    public BigInteger getD() {
        return s;
    }

    public void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute) {
        bagAttributes.setBagAttribute(oid, attribute);
    }

    public ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid) {
        return bagAttributes.getBagAttribute(oid);
    }

    public Enumeration getBagAttributeKeys() {
        return bagAttributes.getBagAttributeKeys();
    }

    /**
     * Only "UNCOMPRESSED", in any case, clears the flag. Any other value, including null, sets it.
     */
    public void setPointFormat(String style) {
        compressed = !"UNCOMPRESSED".equalsIgnoreCase(style);
    }

    /**
     * Keys are equal when scalar and converted spec match; the spec includes the point-format
     * flag.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SM2PrivateKey)) {
            return false;
        }
        SM2PrivateKey spri = (SM2PrivateKey) o;
        return this.getD().equals(spri.getD()) && this.getSpec().equals(spri.getSpec());
    }

    /**
     * Combines the same two values that equals compares.
     */
    public int hashCode() {
        return this.getD().hashCode() ^ this.getSpec().hashCode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = Strings.lineSeparator();

        // The secret scalar is not shown.
        buf.append("SM2 Private Key").append(nl);

        return buf.toString();
    }
}
