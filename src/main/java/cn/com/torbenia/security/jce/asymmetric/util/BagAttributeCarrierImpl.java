/*
 * Keeps PKCS#12 bag attributes in a hash table for lookup and a separate vector for key order, and
 * setBagAttribute is the only place that updates both.
 */
package cn.com.torbenia.security.jce.asymmetric.util;

import cn.com.torbenia.security.jce.interfaces.BagAttributeCarrier;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Bag attributes kept by OID; the keys enumerate in the order they were first set.
 */
public class BagAttributeCarrierImpl implements BagAttributeCarrier {

    private final Hashtable<ASN1ObjectIdentifier, ASN1Encodable> attributes = new Hashtable<>();
    private final Vector<ASN1ObjectIdentifier> order = new Vector<>();

    public void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute) {
        // put returns the old value, so only a new OID is appended: setting A, B, then A again
        // enumerates A, B, and a Hashtable rejects a null OID or attribute.
        if (attributes.put(oid, attribute) == null) {
            order.addElement(oid);
        }
    }

    public ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid) {
        return attributes.get(oid);
    }

    public Enumeration getBagAttributeKeys() {
        return order.elements();
    }
}
