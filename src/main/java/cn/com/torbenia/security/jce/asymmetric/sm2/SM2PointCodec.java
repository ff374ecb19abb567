/*
 * Converts SM2 public points to and from the uncompressed 65-byte form: 0x04, then 32 bytes of X
 * and 32 bytes of Y.
 */
package cn.com.torbenia.security.jce.asymmetric.sm2;

import cn.com.torbenia.bc.util.Arrays;
import cn.com.torbenia.security.jce.spec.SM2PublicKeySpec;

import java.io.IOException;
import java.security.spec.ECPoint;

/**
 * @description:    SM2公钥解析类
 */
public class SM2PointCodec {

    /**
     * Accepts only the 65-byte uncompressed form: 0x04, a 32-byte X, then a 32-byte Y. Null, other
     * lengths, other prefixes and points off the curve raise IOException.
     */
    public static SM2PublicKey decodePoint(byte[] encoded) throws IOException {//非压缩

        if (encoded==null || encoded.length!=65){
            throw new IOException("ECDHE_GM server key exchange message ecpoint params invalid.");
        }
        if (encoded[0] != 0x04) {
            throw new IOException("Invalid ecpoint bytes.");
        }
        byte[] xBytes = new byte[32];
        byte[] yBytes = new byte[32];
        System.arraycopy(encoded, 1, xBytes, 0, 32);
        System.arraycopy(encoded, 33, yBytes, 0, 32);
        // The spec is built from the raw 32-byte coordinate arrays before the curve check runs.
        SM2PublicKeySpec pubSpec = new SM2PublicKeySpec(xBytes, yBytes);
        if (!pubSpec.getQ().isValid()) {
            throw new IOException("Invalid ecpoint bytes.");
        }
        SM2PublicKey pubKey = new SM2PublicKey(pubSpec);
        return pubKey;
    }

    /**
     * Produces the layout decodePoint accepts. toByteArray is signed big-endian, so a coordinate
     * with its top bit set gives 33 bytes with a leading zero; trimPreZeros is asked for 32 bytes
     * for each coordinate.
     */
    public static byte[] encodePoint( ECPoint point ){

        byte[] xBytes = point.getAffineX().toByteArray();
        xBytes = Arrays.trimPreZeros(xBytes,32);
        byte[] yBytes = point.getAffineY().toByteArray();
        yBytes = Arrays.trimPreZeros(yBytes,32);
        return org.bouncycastle.util.Arrays.concatenate(new byte[]{0x04}, xBytes, yBytes);
    }
}
