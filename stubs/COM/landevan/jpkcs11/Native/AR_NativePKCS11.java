/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: the loaded PKCS#11
 * library (SoftHSM2 here), reached through the JDK's own wrapper sun.security.pkcs11.wrapper. The
 * appliance's logon is stood in for by a user login on the tokens.
 */
package COM.landevan.jpkcs11.Native;

import COM.landevan.jpkcs11.AR_JPKCS11;
import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.util.Vector;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class AR_NativePKCS11 extends AR_JPKCS11 {
    /**
     * Sessions opened by SAPILogon. A PKCS#11 login lasts while a session of the token is open, so
     * they stay open until SAPILogoff.
     */
    private Vector LogonSessions = new Vector();

    public AR_NativePKCS11(PKCS11 Module) {
        super(Module);
    }

    /**
     * Lists the slots whose token is initialized (CKF_TOKEN_INITIALIZED); SoftHSM2's spare empty
     * slot has no counterpart on the appliance.
     */
    public AR_JPKCS11Slot[] getSlotList(boolean TokenPresent) throws AR_JPKCS11Exception {
        try {
            Vector Slots = new Vector();
            long[] IDs = PKCS11Module.C_GetSlotList(TokenPresent);
            for( int i = 0; i < IDs.length; i++) {
                if( (PKCS11Module.C_GetTokenInfo(IDs[i]).flags & 0x400) != 0)
                    Slots.add(new AR_NativePKCS11Slot(PKCS11Module, IDs[i]));
            }
            return (AR_JPKCS11Slot[])Slots.toArray(new AR_JPKCS11Slot[Slots.size()]);
        }
        catch( PKCS11Exception e) {
            throw new AR_JPKCS11Exception(e);
        }
    }

    /**
     * Logs the user in (CKU_USER) on every token with the password; the user name and domain have
     * no counterpart on a token. A token where the user is already logged in counts as success.
     */
    public synchronized void SAPILogon(String User, String Password, String Domain) throws AR_JPKCS11Exception {
        AR_JPKCS11Slot[] Slots = getSlotList(true);
        for( int i = 0; i < Slots.length; i++) {
            long Session = 0;
            try {
                Session = PKCS11Module.C_OpenSession(((AR_NativePKCS11Slot)Slots[i]).getPKCS11SlotID(), 6, null, null);
                PKCS11Module.C_Login(Session, 1, Password == null ? null : Password.toCharArray());
                LogonSessions.add(Long.valueOf(Session));
            }
            catch( PKCS11Exception e) {
                if( e.getErrorCode() == PKCS11Exception.CKR_USER_ALREADY_LOGGED_IN) {
                    LogonSessions.add(Long.valueOf(Session));
                    continue;
                }
                CloseSession(Session);
                throw new AR_JPKCS11Exception(e);
            }
        }
    }

    /**
     * Logs the user out of the tokens and closes the sessions that SAPILogon kept. A token where
     * nobody is logged in (CKR_USER_NOT_LOGGED_IN) is already logged off.
     */
    public synchronized void SAPILogoff() throws AR_JPKCS11Exception {
        AR_JPKCS11Slot[] Slots = getSlotList(true);
        for( int i = 0; i < Slots.length; i++) {
            long Session = 0;
            try {
                Session = PKCS11Module.C_OpenSession(((AR_NativePKCS11Slot)Slots[i]).getPKCS11SlotID(), 6, null, null);
                PKCS11Module.C_Logout(Session);
            }
            catch( PKCS11Exception e) {
                if( e.getErrorCode() != PKCS11Exception.CKR_USER_NOT_LOGGED_IN) {
                    CloseSession(Session);
                    throw new AR_JPKCS11Exception(e);
                }
            }
            CloseSession(Session);
        }
        for( int i = 0; i < LogonSessions.size(); i++)
            CloseSession(((Long)LogonSessions.get(i)).longValue());
        LogonSessions.clear();
    }

    private void CloseSession(long Session) {
        try {
            if( Session != 0)
                PKCS11Module.C_CloseSession(Session);
        }
        catch( PKCS11Exception e) {
        }
    }
}
