/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: the session
 * information (CK_SESSION_INFO) that the library gives.
 */
package COM.landevan.jpkcs11;

public class AR_JPKCS11SessionInfo {
    /**
     * PKCS#11 session state, e.g. 2 = CKS_RW_PUBLIC_SESSION, 3 = CKS_RW_USER_FUNCTIONS.
     */
    private int State;

    public AR_JPKCS11SessionInfo(long SessionState) {
        State = (int)SessionState;
    }

    public int getState() {
        return State;
    }
}
