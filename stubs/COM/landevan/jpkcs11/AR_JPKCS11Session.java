/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a session on a token,
 * handing each call on to the library through the JDK's own wrapper sun.security.pkcs11.wrapper.
 * As the appliance does, it dates the objects it creates, copies and generates (CKA_START_DATE),
 * which SoftHSM2 leaves empty; private keys take theirs from the objects that share their ID.
 */
package COM.landevan.jpkcs11;

import java.util.Date;
import java.util.Vector;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class AR_JPKCS11Session {
    private PKCS11 PKCS11Module;
    private AR_JPKCS11Slot Slot;
    private long Handle;

    AR_JPKCS11Session(PKCS11 Module, AR_JPKCS11Slot SessionSlot, long SessionHandle) {
        PKCS11Module = Module;
        Slot = SessionSlot;
        Handle = SessionHandle;
    }

    static CK_ATTRIBUTE[] ToCK(AR_JPKCS11ObjectAttribute[] Template) {
        CK_ATTRIBUTE[] CKTemplate = new CK_ATTRIBUTE[Template.length];
        for( int i = 0; i < Template.length; i++)
            CKTemplate[i] = Template[i].ToCK();
        return CKTemplate;
    }

    /**
     * The template with today's date as CKA_START_DATE (272) when it gives none. SoftHSM2 keeps a
     * date on a private object unencrypted and then fails to decrypt it when it is read
     * (CKR_GENERAL_ERROR), so private keys (class 3) get none: AR_JPKCS11Object reads theirs from
     * the objects that share their CKA_ID.
     */
    private static CK_ATTRIBUTE[] ToCKDated(AR_JPKCS11ObjectAttribute[] Template, long ObjectClass) {
        for( int i = 0; i < Template.length; i++) {
            if( Template[i].getType() == 0)
                ObjectClass = Template[i].getIntAttributeValue();
            if( Template[i].getType() == 272)
                return ToCK(Template);
        }
        if( ObjectClass == 3)
            return ToCK(Template);
        AR_JPKCS11ObjectAttribute[] Dated = new AR_JPKCS11ObjectAttribute[Template.length + 1];
        System.arraycopy(Template, 0, Dated, 0, Template.length);
        Dated[Template.length] = new AR_JPKCS11ObjectAttribute(272, new Date());
        return ToCK(Dated);
    }

    public AR_JPKCS11Slot getSlot() {
        return Slot;
    }

    public AR_JPKCS11SessionInfo getInfo() throws AR_JPKCS11Exception {
        try {
            return new AR_JPKCS11SessionInfo(PKCS11Module.C_GetSessionInfo(Handle).state);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public void close() throws AR_JPKCS11Exception {
        try {
            PKCS11Module.C_CloseSession(Handle);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    /**
     * Logs in as the PKCS#11 user type given, e.g. 1 = CKU_USER.
     */
    public void login(int UserType, String Pin) throws AR_JPKCS11Exception {
        try {
            PKCS11Module.C_Login(Handle, UserType, Pin == null ? null : Pin.toCharArray());
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public AR_JPKCS11Object createObject(AR_JPKCS11ObjectAttribute[] Template) throws AR_JPKCS11Exception {
        try {
            return new AR_JPKCS11Object(PKCS11Module, Handle, PKCS11Module.C_CreateObject(Handle, ToCKDated(Template, -1)));
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public AR_JPKCS11Object copyObject(AR_JPKCS11Object Source, AR_JPKCS11ObjectAttribute[] Template) throws AR_JPKCS11Exception {
        AR_JPKCS11ObjectAttribute[] SourceClass = { new AR_JPKCS11ObjectAttribute(0) };
        Source.getAttributeValues(SourceClass);
        try {
            return new AR_JPKCS11Object(PKCS11Module, Handle, PKCS11Module.C_CopyObject(Handle, Source.GetHandle(),
                                                                    ToCKDated(Template, SourceClass[0].getIntAttributeValue())));
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    /**
     * Every object that matches the template; none gives an empty array.
     */
    public AR_JPKCS11Object[] findAllObjects(AR_JPKCS11ObjectAttribute[] Template) throws AR_JPKCS11Exception {
        Vector Objects = new Vector();
        try {
            PKCS11Module.C_FindObjectsInit(Handle, ToCK(Template));
            try {
                long[] Found;
                while( (Found = PKCS11Module.C_FindObjects(Handle, 64)).length > 0) {
                    for( int i = 0; i < Found.length; i++)
                        Objects.add(new AR_JPKCS11Object(PKCS11Module, Handle, Found[i]));
                }
            }
            finally {
                PKCS11Module.C_FindObjectsFinal(Handle);
            }
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
        return (AR_JPKCS11Object[])Objects.toArray(new AR_JPKCS11Object[Objects.size()]);
    }

    /**
     * Returns the public key object first, then the private one.
     */
    public AR_JPKCS11Object[] generateKeyPair(AR_JPKCS11Mechanism Mechanism, AR_JPKCS11ObjectAttribute[] PublicTemplate,
                                              AR_JPKCS11ObjectAttribute[] PrivateTemplate) throws AR_JPKCS11Exception {
        try {
            long[] Keys = PKCS11Module.C_GenerateKeyPair(Handle, new CK_MECHANISM(Mechanism.getType()),
                                                         ToCKDated(PublicTemplate, 2), ToCKDated(PrivateTemplate, 3));
            return new AR_JPKCS11Object[] { new AR_JPKCS11Object(PKCS11Module, Handle, Keys[0]),
                                            new AR_JPKCS11Object(PKCS11Module, Handle, Keys[1]) };
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public void signInit(AR_JPKCS11Mechanism Mechanism, AR_JPKCS11Object Key) throws AR_JPKCS11Exception {
        try {
            PKCS11Module.C_SignInit(Handle, new CK_MECHANISM(Mechanism.getType()), Key.GetHandle());
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public byte[] sign(byte[] Data) throws AR_JPKCS11Exception {
        try {
            return PKCS11Module.C_Sign(Handle, Data);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }
}
