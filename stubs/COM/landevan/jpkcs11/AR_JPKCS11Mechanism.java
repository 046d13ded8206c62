/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a PKCS#11 mechanism
 * type (CKM_*).
 */
package COM.landevan.jpkcs11;

public class AR_JPKCS11Mechanism {
    private int Type;

    protected AR_JPKCS11Mechanism(int MechanismType) {
        Type = MechanismType;
    }

    public int getType() {
        return Type;
    }
}
