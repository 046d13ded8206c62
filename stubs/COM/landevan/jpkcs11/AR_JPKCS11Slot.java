/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a slot of the loaded
 * PKCS#11 library, reached through the JDK's own wrapper sun.security.pkcs11.wrapper.PKCS11.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class AR_JPKCS11Slot {
    protected PKCS11 PKCS11Module;
    /**
     * The CK_SLOT_ID.
     */
    protected long SlotID;

    protected AR_JPKCS11Slot(PKCS11 Module, long ID) {
        PKCS11Module = Module;
        SlotID = ID;
    }

    public AR_JPKCS11SlotInfo getInfo() throws AR_JPKCS11Exception {
        try {
            return new AR_JPKCS11SlotInfo(PKCS11Module.C_GetSlotInfo(SlotID).slotDescription);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public AR_JPKCS11TokenInfo getTokenInfo() throws AR_JPKCS11Exception {
        try {
            return new AR_JPKCS11TokenInfo(PKCS11Module.C_GetTokenInfo(SlotID).label);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    /**
     * Opens a session with the PKCS#11 flags given, e.g. 6 = CKF_RW_SESSION | CKF_SERIAL_SESSION.
     * No caller passes an application object or a notify callback.
     */
    public AR_JPKCS11Session openSession(int Flags, Object Application, Object Notify) throws AR_JPKCS11Exception {
        try {
            return new AR_JPKCS11Session(PKCS11Module, this, PKCS11Module.C_OpenSession(SlotID, Flags, null, null));
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    public AR_JPKCS11Mechanism[] getMechanismList() throws AR_JPKCS11Exception {
        try {
            long[] Types = PKCS11Module.C_GetMechanismList(SlotID);
            AR_JPKCS11Mechanism[] Mechanisms = new AR_JPKCS11Mechanism[Types.length];
            for( int i = 0; i < Types.length; i++)
                Mechanisms[i] = new AR_NativePKCS11Mechanism((int)Types[i], (AR_NativePKCS11Slot)this, null);
            return Mechanisms;
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }
}
