/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: a PKCS#11 error. The
 * stand-in hands the work on to a PKCS#11 library (SoftHSM2) through the JDK's own wrapper
 * sun.security.pkcs11.wrapper, and turns its errors into this exception.
 */
package COM.landevan.jpkcs11;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class AR_JPKCS11Exception extends Exception {
    /**
     * The PKCS#11 return value (CK_RV), e.g. 256 = CKR_USER_ALREADY_LOGGED_IN.
     */
    private int Code;

    public AR_JPKCS11Exception(PKCS11Exception e) {
        super(e.getMessage(), e);
        Code = (int)e.getErrorCode();
    }

    public int getCode() {
        return Code;
    }
}
