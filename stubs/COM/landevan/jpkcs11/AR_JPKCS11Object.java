/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: the handle of an
 * object on a token, used through the session it was found or made in.
 */
package COM.landevan.jpkcs11;

import java.math.BigInteger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class AR_JPKCS11Object {
    //..PKCS#11 values: CKO_CERTIFICATE, CKO_PUBLIC_KEY, CKO_PRIVATE_KEY, CKK_RSA, CKC_X_509
    public static final Integer AR_JPKCS11_CLASS_CERTIFICATE = Integer.valueOf(1);
    public static final Integer AR_JPKCS11_CLASS_PUBLIC_KEY = Integer.valueOf(2);
    public static final Integer AR_JPKCS11_CLASS_PRIVATE_KEY = Integer.valueOf(3);
    public static final Integer AR_JPKCS11_KEY_TYPE_RSA = Integer.valueOf(0);
    public static final Integer AR_JPKCS11_CERTIFICATE_TYPE_X509 = Integer.valueOf(0);

    private PKCS11 PKCS11Module;
    private long Session;
    private long Handle;

    AR_JPKCS11Object(PKCS11 Module, long SessionHandle, long ObjectHandle) {
        PKCS11Module = Module;
        Session = SessionHandle;
        Handle = ObjectHandle;
    }

    long GetHandle() {
        return Handle;
    }

    /**
     * Reads the attributes of the template and keeps the values in its elements.
     */
    public void getAttributeValues(AR_JPKCS11ObjectAttribute[] Template) throws AR_JPKCS11Exception {
        CK_ATTRIBUTE[] CKTemplate = AR_JPKCS11Session.ToCK(Template);
        try {
            PKCS11Module.C_GetAttributeValue(Session, Handle, CKTemplate);
            for( int i = 0; i < CKTemplate.length; i++) {
                if( CKTemplate[i].type == 272 && CKTemplate[i].pValue == null)
                    CKTemplate[i].pValue = SharedDate();
            }
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
        for( int i = 0; i < Template.length; i++)
            Template[i].SetValue(CKTemplate[i].pValue);
    }

    /**
     * The start date of a private key, which SoftHSM2 can't keep (see AR_JPKCS11Session): that of
     * the first other object with the same CKA_ID, as the public key and certificates stored with
     * it carry; null for other objects and when there is none.
     */
    private Object SharedDate() throws PKCS11Exception {
        CK_ATTRIBUTE[] Own = { new CK_ATTRIBUTE(0), new CK_ATTRIBUTE(258) };
        PKCS11Module.C_GetAttributeValue(Session, Handle, Own);
        if( Own[0].getLong() != 3 || Own[1].pValue == null)
            return null;
        long[] Found;
        PKCS11Module.C_FindObjectsInit(Session, new CK_ATTRIBUTE[] { Own[1] });
        try {
            Found = PKCS11Module.C_FindObjects(Session, 64);
        }
        finally {
            PKCS11Module.C_FindObjectsFinal(Session);
        }
        for( int i = 0; i < Found.length; i++) {
            CK_ATTRIBUTE[] Other = { new CK_ATTRIBUTE(0), new CK_ATTRIBUTE(272) };
            PKCS11Module.C_GetAttributeValue(Session, Found[i], Other);
            if( Other[0].getLong() != 3 && Other[1].pValue != null)
                return Other[1].pValue;
        }
        return null;
    }

    /**
     * Reads one attribute; the RSA numbers (288 CKA_MODULUS to 293 CKA_PRIME_2) come as a
     * BigInteger.
     */
    public Object getAttributeValue(int Type) throws AR_JPKCS11Exception {
        AR_JPKCS11ObjectAttribute[] Template = { new AR_JPKCS11ObjectAttribute(Type) };
        getAttributeValues(Template);
        if( Type >= 288 && Type <= 293)
            return Template[0].getBigIntegerAttributeValue();
        return Template[0].getByteArrayAttributeValue();
    }

    public void setAttributeValue(AR_JPKCS11ObjectAttribute Attribute) throws AR_JPKCS11Exception {
        try {
            PKCS11Module.C_SetAttributeValue(Session, Handle, AR_JPKCS11Session.ToCK(new AR_JPKCS11ObjectAttribute[] { Attribute }));
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    /**
     * The JDK's wrapper has no C_GetObjectSize. Like it, this fails when the object or its session
     * is gone, which is what the callers use it for; the size itself is not given.
     */
    public void getSize() throws AR_JPKCS11Exception {
        getAttributeValues(new AR_JPKCS11ObjectAttribute[] { new AR_JPKCS11ObjectAttribute(0) });
    }

    public void destroy() throws AR_JPKCS11Exception {
        try {
            PKCS11Module.C_DestroyObject(Session, Handle);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }
}
