package cn.com.torbenia.bc.util;

/**
 * The array helpers the SM2 classes call. BouncyCastle's own Arrays lacks trimPreZeros.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * Brings a big-endian number (as BigInteger.toByteArray gives it) to exactly len bytes: leading
     * zero bytes beyond len are dropped, a shorter value is left-padded with zeros. A value that
     * does not fit in len bytes raises IllegalArgumentException.
     */
    public static byte[] trimPreZeros(byte[] data, int len) {
        int start = 0;
        while (data.length - start > len) {
            if (data[start] != 0) {
                throw new IllegalArgumentException("value does not fit in " + len + " bytes");
            }
            start++;
        }
        byte[] out = new byte[len];
        System.arraycopy(data, start, out, len - (data.length - start), data.length - start);
        return out;
    }

    public static byte[] concatenate(byte[] a, byte[] b, byte[] c) {
        return org.bouncycastle.util.Arrays.concatenate(a, b, c);
    }
}
