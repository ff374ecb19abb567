package cn.com.torbenia.bc.util;

/**
 * The array helper the SM2 classes call that BouncyCastle's own Arrays lacks.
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
}
