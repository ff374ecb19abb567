/*
 * Generates SM2 key pairs by driving a Bouncy Castle ECKeyPairGenerator. Both initialize overloads
 * end in initialize(AlgorithmParameterSpec, SecureRandom), which turns an ECParameterSpec into
 * domain parameters, initialises the generator and sets the initialized flag. generateKeyPair
 * initialises with the SM2 curve first if no initialize call came before, then wraps the generated
 * scalar and point in SM2PrivateKey and SM2PublicKey.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cn.com.torbenia.security.jce.spec.ECParameterSpec;
import cn.com.torbenia.security.jce.spec.SM2PrivateKeySpec;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;
import cn.torbenia.kits.Utils;
import cn.torbenia.net.Communication;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class SM2KeyPairGenerator extends KeyPairGenerator {

    /**
     * Underlying generator; it produces keys only after init has been called on it.
     */
    ECKeyPairGenerator generator;
    /**
     * Parameters from the latest initialize call; they hold both the curve and the SecureRandom
     * used to draw keys.
     */
    ECKeyGenerationParameters keyGenParams;
    SecureRandom random;
    /**
     * Set only after the generator has been initialised; generateKeyPair reads it to decide
     * whether it must initialise first.
     */
    boolean initialized;

    public SM2KeyPairGenerator() {
        super("SM2");
        generator = new ECKeyPairGenerator();
        // Default randomness, with the algorithm name taken from
        // Communication.secureRandomAlgorithm; initialize(int, SecureRandom) replaces it.
        random = Utils.getSecureRandomInstance(Communication.secureRandomAlgorithm);
        initialized = false;
    }

    /**
     * The keysize argument is not read: this overload always initialises with the SM2 parameter
     * spec and the given random.
     */
    public void initialize(int keysize, SecureRandom random) {
        this.random = random;

        try {
            initialize(ECParameterSpec.SM2ParameterSpec, random);
        } catch (InvalidAlgorithmParameterException aape) {
            // Turns the checked exception into the unchecked one this overload may throw.
            throw new InvalidParameterException("initialize sm2 parameters failed.");
        }
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Any spec that is not this package's ECParameterSpec, including null, is rejected.
        if (params instanceof ECParameterSpec) {
            ECParameterSpec ecps = (ECParameterSpec) params;

            keyGenParams = createKeyGenParams(ecps, random);

            generator.init(keyGenParams);
            initialized = true;
        } else {
            throw new InvalidAlgorithmParameterException("parameter object not a ECParameterSpec");
        }
    }

    /**
     * Copies the curve, base point G, order N and cofactor H into Bouncy Castle domain parameters
     * paired with the random.
     */
    protected ECKeyGenerationParameters createKeyGenParams(ECParameterSpec ecps, SecureRandom random) {
        return new ECKeyGenerationParameters(
                new ECDomainParameters(ecps.getCurve(), ecps.getG(),
                        ecps.getN(), ecps.getH()), random);
    }

    public KeyPair generateKeyPair() {
        // Without an earlier initialize call, sets up the SM2 curve with a fresh SecureRandom.
        if (!initialized)
            initialize(256, Utils.getSecureRandomInstance(Communication.secureRandomAlgorithm));

        org.bouncycastle.crypto.AsymmetricCipherKeyPair pair = generator.generateKeyPair();

        ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
        ECPrivateKeyParameters priv = (ECPrivateKeyParameters) pair.getPrivate();

        try {
            // D is the private scalar and Q the matching public point.
            SM2PrivateKey privKey = new SM2PrivateKey(new SM2PrivateKeySpec(priv.getD()));
            SM2PublicKey pubKey = new SM2PublicKey(new SM2PublicKeySpec(pub.getQ()));

            return new KeyPair(pubKey, privKey);
        } catch (InvalidKeyException e) {

        }
        // Reached only when building either key throws InvalidKeyException, so callers can get
        // null here.
        return null;
    }

}
