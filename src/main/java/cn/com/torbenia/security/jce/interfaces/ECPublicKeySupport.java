package cn.com.torbenia.security.jce.interfaces;

import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC public key giving its point Q in BouncyCastle form.
 */
public interface ECPublicKeySupport {

    ECPoint getQ();
}
