/*
 * SM2 public key held as a Bouncy Castle ECPoint and a JDK ECParameterSpec, presented both as an
 * X509Key and as an ECPublicKey. Constructors that copy another key check its spec against SM2 and
 * convert its JDK point. The spec constructor takes the point as is. decode parses DER
 * SubjectPublicKeyInfo bytes, and getEncoded writes them with the same 65-byte point layout that
 * SM2PointCodec uses.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;
import cn.com.torbenia.bc.util.Arrays;
import org.bouncycastle.util.Strings;
import cn.com.torbenia.security.jce.asymmetric.util.ECSpecUtil;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.x509.X509Key;

public class SM2PublicKey extends X509Key implements cn.com.torbenia.security.jce.interfaces.ECKeySupport, cn.com.torbenia.security.jce.interfaces.ECPublicKeySupport, ECPublicKey {

    /**
     * Bouncy Castle form of the point; getQ and getPoint return it, and getW converts it to the
     * JDK type.
     */
    private ECPoint point;

    private ECParameterSpec params;
    private boolean compressed;

    /**
     * Leaves point and params null; decode can fill them afterwards.
     */
    public SM2PublicKey(){}

    public SM2PublicKey( SM2PublicKey pubKey ) throws InvalidKeyException {

        this.params = pubKey.getParams();
        // With null parameters both point and params stay null.
        if (pubKey.getParams() != null) {
            if (!ECSpecUtil.convertSpec(pubKey.getParams(), false).equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec)) {
                throw new InvalidKeyException("Invalid sm2 key parameter spec");
            }
            // The JDK point W is mapped onto the curve of the given spec, with compression set to
            // false.
            this.point =ECSpecUtil.convertPoint(pubKey.getParams(), pubKey.getW(), false);
        }
    }

    public SM2PublicKey(ECPublicKey pubKey) throws InvalidKeyException {

        this.params = pubKey.getParams();
        if (pubKey.getParams() != null) {
            if (!ECSpecUtil.convertSpec(pubKey.getParams(), false).equals(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec)) {
                throw new InvalidKeyException("Invalid sm2 key parameter spec");
            }
            this.point =ECSpecUtil.convertPoint(pubKey.getParams(), pubKey.getW(), false);
        }
    }

    public SM2PublicKey( SM2PublicKeySpec pubSpec) {
        this.point = pubSpec.getQ();
        // The curve is rebuilt with its seed, as the private key's spec constructor does.
        this.params = ECSpecUtil.toJavaSpec( ECSpecUtil.convertCurve(pubSpec.getParams().getCurve(), pubSpec.getParams().getSeed() ), pubSpec.getParams());
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    /**
     * Encodes as SubjectPublicKeyInfo with id-ecPublicKey and sm2p256v1, holding 0x04, X and Y,
     * with each coordinate trimmed with a target of 32. Any exception yields null.
     */
    public byte[] getEncoded() {
        byte[] pubKeyBytes;
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);

            byte[] xBytes = this.getW().getAffineX().toByteArray();
            xBytes = Arrays.trimPreZeros(xBytes,32);
            byte[] yBytes = this.getW().getAffineY().toByteArray();
            yBytes = Arrays.trimPreZeros(yBytes,32);
            pubKeyBytes = org.bouncycastle.util.Arrays.concatenate(new byte[]{0x04}, xBytes, yBytes);
            return new SubjectPublicKeyInfo(algId, pubKeyBytes).getEncoded("DER");
        }
        catch( Exception e ){

        }
        return null;
    }

    public void decode( byte[] encoded) throws InvalidKeyException {

        try {
            SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance( encoded );
            AlgorithmIdentifier algId = pki.getAlgorithm();
            // Only a named-curve OID works here. Absent or other parameter forms throw at this
            // cast and end as InvalidKeyException.
            ASN1ObjectIdentifier oid =(ASN1ObjectIdentifier) pki.getAlgorithm().getParameters().toASN1Primitive();
            // keys with another algorithm or curve are rejected
            if (!algId.getAlgorithm().equals(X9ObjectIdentifiers.id_ecPublicKey) ||
                    !oid.equals(GMObjectIdentifiers.sm2p256v1)) {
                throw new Exception("Not an SM2 public key");
            }
            {
                byte[] pubKeyBytes = pki.getPublicKeyData().getBytes();
                // Only the 65-byte uncompressed point (prefix 0x04) is accepted. X is read from
                // offsets 1 to 32, Y from 33 to 64.
                if( pubKeyBytes.length != 65 ) {
                    throw new Exception("The length of the public key is not 65");
                }
                if( pubKeyBytes[0] != 0x04 ) {
                    throw new Exception("The public key is not an uncompressed point");
                }
                byte[] xBytes = new byte[32];
                byte[] yBytes = new byte[32];
                System.arraycopy( pubKeyBytes, 1, xBytes, 0, 32 );
                System.arraycopy( pubKeyBytes, 33, yBytes, 0, 32 );

                // Params are always reset to the SM2 spec. new BigInteger(1, ...) reads the
                // coordinates as unsigned, so a set top bit does not make them negative. A point off
                // the curve is refused.
                this.params = ECSpecUtil.toJavaSpec(ECSpecUtil.convertCurve(cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec.getCurve(), cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec.getSeed() ), cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec );
                this.point =cn.com.torbenia.security.jce.spec.ECParameterSpec.SM2ParameterSpec.getCurve().validatePoint( new BigInteger( 1, xBytes ), new BigInteger( 1, yBytes ) );
            }

        }catch (Exception e){
            throw new InvalidKeyException("Invalid public key format, conversion to x509 SubjectPublicKeyInfo structure failed", e );
        }
    }

    public ECParameterSpec getParams() {
        return this.params;
    }

    /**
     * Converted with the current point-format flag; params must be set.
     */
    public cn.com.torbenia.security.jce.spec.ECParameterSpec getParameters() {
        return ECSpecUtil.convertSpec(params, compressed );
    }

    public java.security.spec.ECPoint getW() {
        return ECSpecUtil.toJavaPoint(point);
    }

    public ECPoint getQ() {
        return point;
    }

    public ECPoint getPoint() {
        return point;
    }

    cn.com.torbenia.security.jce.spec.ECParameterSpec getSpec() {
        return ECSpecUtil.convertSpec(params, compressed );
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = Strings.lineSeparator();

        buf.append("SM2 Public Key").append(nl);
        // Prints both coordinates in hex, so point must be set.
        buf.append("            X: " + this.point.getAffineXCoord().toBigInteger().toString(16)).append(nl);
        buf.append("            Y: " + this.point.getAffineYCoord().toBigInteger().toString(16)).append(nl);

        return buf.toString();
    }

    @Override
    public void setPointFormat(String style) {
        // Any value but "UNCOMPRESSED", in any case, sets the flag; null sets it too.
        compressed = !"UNCOMPRESSED".equalsIgnoreCase(style);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SM2PublicKey)) {
            return false;
        }

        SM2PublicKey other = (SM2PublicKey) o;
        // Compares the points and the specs converted with each key's own point-format flag.
        return this.getPoint().equals(other.getPoint())
                && this.getSpec().equals(other.getSpec());
    }

    @Override
    public int hashCode() {
        // Combines the same two values that equals compares.
        return this.getPoint().hashCode() ^ this.getSpec().hashCode();
    }

}
