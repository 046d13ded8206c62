/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a slot of the loaded
 * library, with its PKCS#11 slot ID.
 */
package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import sun.security.pkcs11.wrapper.PKCS11;

public class AR_NativePKCS11Slot extends AR_JPKCS11Slot {
    AR_NativePKCS11Slot(PKCS11 Module, long ID) {
        super(Module, ID);
    }

    public long getPKCS11SlotID() {
        return SlotID;
    }
}
