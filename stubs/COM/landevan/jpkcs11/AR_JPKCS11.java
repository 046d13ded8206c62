/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: loads a PKCS#11
 * library through the JDK's own wrapper sun.security.pkcs11.wrapper.PKCS11 and hands every call
 * on to it.
 */
package COM.landevan.jpkcs11;

import COM.landevan.jpkcs11.Native.AR_NativePKCS11;

import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class AR_JPKCS11 {
    /**
     * The loaded library, shared by the slots, sessions and objects reached through it.
     */
    protected PKCS11 PKCS11Module;

    protected AR_JPKCS11(PKCS11 Module) {
        PKCS11Module = Module;
    }

    /**
     * Loads and initializes the library named by its path; a name that is no loadable library,
     * such as the appliance's "sadaptor", fails with an IOException.
     */
    public static AR_JPKCS11 getInstance(String Library, Object Reserved, int Flags)
        throws IOException, AR_JPKCS11Exception {
        CK_C_INITIALIZE_ARGS InitArgs = new CK_C_INITIALIZE_ARGS();
        InitArgs.flags = 2;     //..CKF_OS_LOCKING_OK
        try {
            return new AR_NativePKCS11(PKCS11.getInstance(Library, "C_GetFunctionList", InitArgs, false));
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }
}
