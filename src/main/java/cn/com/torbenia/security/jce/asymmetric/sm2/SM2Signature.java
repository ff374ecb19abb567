/*
 * Exposes SM2 signing and verification as a JCA SignatureSpi by forwarding every call to one
 * SM2SignatureEngine. The engine keeps the state from init through update to sign or verify.
 * String-based parameters are not supported, and no AlgorithmParameters are returned.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * @description:    SM2签名类
 */
public class SM2Signature extends SignatureSpi {

    /**
     * One engine per SPI object holds the key and the data fed in so far.
     */
    private SM2SignatureEngine engine = new SM2SignatureEngine();

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        engine.initVerify( publicKey );
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // appRandom is the SecureRandom that SignatureSpi stores when initSign is given one; it
        // can be null if none was given.
        engine.initSign( privateKey, appRandom );
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engine.update( b );
    }

    @Override
    protected void engineUpdate(byte[] buffer, int offset, int length) throws SignatureException {
        engine.update( buffer, offset, length );
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return engine.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

        return engine.verify( sigBytes );
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        engine.setParameter( params );
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // No parameters are exposed.
        return null;
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        // The legacy string-keyed parameter API is refused; use the AlgorithmParameterSpec
        // overload instead.
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineGetParameter unsupported");
    }
}
