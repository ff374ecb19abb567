package cn.com.torbenia.security.jce.interfaces;

import java.math.BigInteger;

/**
 * An EC private key giving its scalar d.
 */
public interface ECPrivateKeySupport {

    BigInteger getD();
}
