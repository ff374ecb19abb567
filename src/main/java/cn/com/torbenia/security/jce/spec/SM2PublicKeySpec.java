package cn.com.torbenia.security.jce.spec;

import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.spec.KeySpec;

/**
 * An SM2 public key: the point Q on the SM2 curve.
 */
public class SM2PublicKeySpec implements KeySpec {

    private final ECPoint q;

    public SM2PublicKeySpec(ECPoint q) {
        this.q = q;
    }

    /**
     * X and Y are read as unsigned big-endian coordinates on the SM2 curve.
     */
    public SM2PublicKeySpec(byte[] x, byte[] y) {
        this(ECParameterSpec.SM2ParameterSpec.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)));
    }

    public ECPoint getQ() {
        return q;
    }

    public ECParameterSpec getParams() {
        return ECParameterSpec.SM2ParameterSpec;
    }
}
