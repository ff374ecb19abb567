package cn.com.torbenia.security.jce.spec;

import java.math.BigInteger;
import java.security.spec.KeySpec;

/**
 * An SM2 private key: the scalar d on the SM2 curve.
 */
public class SM2PrivateKeySpec implements KeySpec {

    private final BigInteger d;

    public SM2PrivateKeySpec(BigInteger d) {
        this.d = d;
    }

    public BigInteger getD() {
        return d;
    }

    public ECParameterSpec getParams() {
        return ECParameterSpec.SM2ParameterSpec;
    }
}
