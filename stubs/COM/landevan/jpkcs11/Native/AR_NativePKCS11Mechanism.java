/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a mechanism of a slot
 * of the loaded library. The mechanism parameter is not used by any caller.
 */
package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;

public class AR_NativePKCS11Mechanism extends AR_JPKCS11Mechanism {
    public AR_NativePKCS11Mechanism(int MechanismType, AR_NativePKCS11Slot Slot, Object Parameter) {
        super(MechanismType);
    }
}
