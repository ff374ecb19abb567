package cn.com.torbenia.security.jce.interfaces;

import cn.com.torbenia.security.jce.spec.ECParameterSpec;

/**
 * An EC key that reports its domain parameters in BouncyCastle form.
 */
public interface ECKeySupport {

    /**
     * The key's domain parameters, or null when none are known.
     */
    ECParameterSpec getParameters();

    /**
     * "UNCOMPRESSED" (any case) selects uncompressed points; anything else compressed ones.
     */
    void setPointFormat(String style);
}
