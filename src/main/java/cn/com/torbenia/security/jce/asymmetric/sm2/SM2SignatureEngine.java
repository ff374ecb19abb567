package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SM3withSM2 signing and verifying, handed on to BouncyCastle's SM2Signer. Signatures are DER
 * SEQUENCE { r, s }. Without a user ID the signer's default ID (GM/T 0009) is used.
 */
public class SM2SignatureEngine {

    private final SM2Signer signer = new SM2Signer(new SM3Digest());
    private CipherParameters keyParams;
    private boolean forSigning;
    private byte[] userId;

    public void initVerify(PublicKey publicKey) throws InvalidKeyException {
        init(false, ECUtil.generatePublicKeyParameter(publicKey));
    }

    /**
     * A null random leaves the signer to BouncyCastle's default source.
     */
    public void initSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
        CipherParameters param = ECUtil.generatePrivateKeyParameter(privateKey);
        init(true, random == null ? param : new ParametersWithRandom(param, random));
    }

    private void init(boolean forSigning, CipherParameters keyParams) {
        this.forSigning = forSigning;
        this.keyParams = keyParams;
        signer.init(forSigning, userId == null ? keyParams : new ParametersWithID(keyParams, userId));
    }

    public void update(byte b) {
        signer.update(b);
    }

    public void update(byte[] buffer, int offset, int length) {
        signer.update(buffer, offset, length);
    }

    public byte[] sign() throws SignatureException {
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new SignatureException("SM2 sign failed: " + e.getMessage(), e);
        }
    }

    /**
     * A malformed signature verifies false.
     */
    public boolean verify(byte[] sigBytes) {
        return signer.verifySignature(sigBytes);
    }

    /**
     * Takes the signer's user ID from an SM2ParameterSpec. The ID goes into the Z value computed at
     * init, so an engine already initialised is initialised again with the same key (data
     * already updated is dropped).
     */
    public void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof SM2ParameterSpec)) {
            throw new InvalidAlgorithmParameterException("only SM2ParameterSpec supported");
        }
        userId = ((SM2ParameterSpec) params).getID();
        if (keyParams != null) {
            init(forSigning, keyParams);
        }
    }
}
