package cn.com.torbenia.security.jce.spec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * EC domain parameters in BouncyCastle form (curve, base point G, order n, cofactor h, seed).
 * Two specs are equal when curve and G are.
 */
public class ECParameterSpec extends org.bouncycastle.jce.spec.ECParameterSpec {

    /**
     * The SM2 curve sm2p256v1 (GM/T 0003).
     */
    public static final ECParameterSpec SM2ParameterSpec;

    static {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        SM2ParameterSpec = new ECParameterSpec(sm2.getCurve(), sm2.getG(), sm2.getN(), sm2.getH(), sm2.getSeed());
    }

    public ECParameterSpec(ECCurve curve, ECPoint G, BigInteger n, BigInteger h, byte[] seed) {
        super(curve, G, n, h, seed);
    }
}
