package cn.com.torbenia.security.jce.asymmetric.util;

import cn.com.torbenia.security.jce.spec.ECParameterSpec;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.security.spec.EllipticCurve;

/**
 * Conversions between the JDK's EC types and BouncyCastle's, handed on to BouncyCastle's EC5Util.
 *
 * BouncyCastle points no longer carry a compression flag (compression is chosen when a point is
 * encoded), so the withCompression arguments do not change the converted values.
 */
public class ECSpecUtil {

    /**
     * JDK parameters to the BouncyCastle form; null stays null.
     */
    public static ECParameterSpec convertSpec(java.security.spec.ECParameterSpec spec, boolean withCompression) {
        if (spec == null) {
            return null;
        }
        org.bouncycastle.jce.spec.ECParameterSpec bc = EC5Util.convertSpec(spec);
        return new ECParameterSpec(bc.getCurve(), bc.getG(), bc.getN(), bc.getH(), bc.getSeed());
    }

    /**
     * BouncyCastle parameters to the JDK form over the given (already converted) curve.
     */
    public static java.security.spec.ECParameterSpec toJavaSpec(EllipticCurve curve, ECParameterSpec spec) {
        return EC5Util.convertSpec(curve, spec);
    }

    public static EllipticCurve convertCurve(ECCurve curve, byte[] seed) {
        return EC5Util.convertCurve(curve, seed);
    }

    public static ECPoint convertPoint(java.security.spec.ECParameterSpec spec, java.security.spec.ECPoint point, boolean withCompression) {
        return EC5Util.convertPoint(spec, point);
    }

    public static java.security.spec.ECPoint toJavaPoint(ECPoint point) {
        return EC5Util.convertPoint(point);
    }

    /**
     * The JDK parameters named or given by X9.62 parameters (implicitlyCA gives null).
     */
    public static java.security.spec.ECParameterSpec getParameterSpec(X962Parameters params, ECCurve curve) {
        return EC5Util.convertToSpec(params, curve);
    }

    public static ECCurve getCurve(X962Parameters params) {
        return EC5Util.getCurve(BouncyCastleProvider.CONFIGURATION, params);
    }
}
