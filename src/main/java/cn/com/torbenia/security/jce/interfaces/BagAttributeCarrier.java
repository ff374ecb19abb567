package cn.com.torbenia.security.jce.interfaces;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.Enumeration;

/**
 * A key carrying PKCS#12 bag attributes (friendly name, local key id, ...).
 */
public interface BagAttributeCarrier {

    void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute);

    ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid);

    Enumeration getBagAttributeKeys();
}
