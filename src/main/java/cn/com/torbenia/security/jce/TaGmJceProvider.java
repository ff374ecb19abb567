package cn.com.torbenia.security.jce;

import java.security.Provider;

/**
 * The GM JCE provider: SM2 key pairs, SM3withSM2 signatures and the TPKCS12 key store (BouncyCastle's
 * PKCS12 store, which finds its own BouncyCastle services without BC being installed).
 */
public class TaGmJceProvider extends Provider {

    public TaGmJceProvider() {
        super("TaGmJce", "1.0", "Torbenia GM JCE provider (SM2, SM3withSM2, TPKCS12)");
        put("KeyPairGenerator.SM2", "cn.com.torbenia.security.jce.asymmetric.sm2.SM2KeyPairGenerator");
        put("Signature.SM3withSM2", "cn.com.torbenia.security.jce.asymmetric.sm2.SM2Signature");
        put("KeyStore.TPKCS12", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
    }
}
