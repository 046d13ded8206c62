/*
 * Holds the process-wide state for talking to a PKCS#11 token through the native AR_JPKCS11
 * binding. The static initializer reads the log and configuration files from the user's home
 * directory, and Initialize loads the native library once. Slot and session methods call
 * Initialize before doing anything else. Slots are picked from the configured default, a Swing
 * dialog, or a filtered list, and each slot gets one cached session in a static list. On top of
 * these sessions sit helpers that read and write object attributes and find certificates and RSA
 * keys that share an ID, modulus or value. Other helpers create or copy such objects on the token
 * or wrap them in the ARJCA certificate and key classes.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11;
import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.AR_JPKCS11TokenInfo;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

public class ARJCA_Context
{

    static final String ARJCA_OBJECT_LABEL_PREFIX = "AR PKCS 11 CSP (JCA):";
    static final String CSP_OBJECT_LABEL_PREFIX = "AR PKCS 11 CSP";
	/**
	 * Runtime switch set through SetRSAGenTokenFlag. It is static, so one call affects every
	 * instance, and GetRSAGenTokenFlag ORs it with the configured RSA Token entry.
	 */
	private static boolean Token=false;
    /**
     * Static once-only guard for Initialize. It becomes true only after the native library loads,
     * so a failed load is retried on the next call that needs the library.
     */
    private static boolean Initialized = false;
    /**
     * Fixed four-byte value handed out by GetExponent. Callers receive this same array, not a
     * copy, so changing it changes it for all later callers.
     */
    private static byte Exponent[] = {
        0, 1, 0, 1
    };
    /**
     * Created in the static initializer before anything else, so every method and the shutdown
     * hook can log unconditionally.
     */
    public static ARJCA_Log Log;
    public static ARJCA_Conf Conf;
    /**
     * Native PKCS#11 binding, assigned only by a successful Initialize. Methods that use it call
     * Initialize first, because it is null until then.
     */
    private static AR_NativePKCS11 AR;
    private static boolean LoggedIn;
    /**
     * Static cache shared by all instances, holding at most one session per PKCS#11 slot ID;
     * GetSessionForSlot fills and prunes it.
     */
    private static LinkedList Sessions;
    /**
     * Background ARJCA_gc thread. It exists only after RunGarbageThread has been called, and each
     * call replaces the reference with a newly started thread.
     */
    private ARJCA_gc GarbageThread;

    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    public void RunGarbageThread()
    {
        GarbageThread = new ARJCA_gc(Log);
        GarbageThread.start();
    }

    public ARJCA_Context()
    {
        // The boolean result is dropped. A failed load does not stop construction and is retried
        // by the next method that calls Initialize.
        Initialize();
    }

    /**
     * Loads the native PKCS#11 library on the first successful call and returns true at once
     * afterwards. Any exception during loading is logged and turned into false, leaving
     * Initialized unset.
     */
    public static synchronized boolean Initialize()
    {
        if(Initialized)
            return true;
        Log.LogFuncStart("ARJCA_Context", "Initialize");
        try
        {
            // An absent or empty PKCS11Lib entry selects the built-in default library name; any
            // other value is passed to getInstance as the library to load.
            String pkcs11lib = Conf.GetObjectStr("General", "PKCS11Lib");
            if(pkcs11lib == null || pkcs11lib.length() == 0)
            {
                AR = (AR_NativePKCS11)AR_JPKCS11.getInstance("sadaptor", null, 0);
                Log.Log("Initializing sadaptor by default, no PKCS11Lib entry in the ini file", 1);
            } else
            {
                AR = (AR_NativePKCS11)AR_JPKCS11.getInstance(pkcs11lib, null, 0);
                Log.Log("Initializing from ini file:" + pkcs11lib, 1);
            }
            Log.Log("Sadaptor initialized", 1);
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
        // Set only after getInstance succeeded, so the early return above never hands out a null
        // AR.
        Initialized = true;
        return true;
    }

    /**
     * Forwards the credentials to the native SAPILogon after making sure the library is loaded. A
     * library exception is logged and reported as false rather than thrown.
     */
    public synchronized boolean SAPILogin(String username, String password, String domain)
    {
        if(!Initialize())
            return false;
        try
        {
            AR.SAPILogon(username, password, domain);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
        return true;
    }

    /**
     * Same pattern as SAPILogin: ensures the library is loaded, calls the native logoff, and maps
     * an AR_JPKCS11Exception to false.
     */
    public synchronized boolean SAPILogoff()
    {
        if(!Initialize())
            return false;
        try
        {
            AR.SAPILogoff();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
        return true;
    }

    /**
     * Lets the user pick a token when several are present. With NoGUI=1 it defers entirely to
     * GetCurrentSlot. Zero slots or a failure give null, and a single slot is returned without
     * showing a dialog.
     */
    public synchronized AR_JPKCS11Slot ChooseSlotFromList()
    {
        String slot_labels[] = null;
        // This check runs before Initialize; that is harmless because GetCurrentSlot calls
        // Initialize itself.
        if(Conf.GetObjectInt("General", "NoGUI") == 1){ 
            Log.Log("No Gui chosen in INI file",1);
            return GetCurrentSlot();
        }
        if(!Initialize())
            return null;
        AR_JPKCS11Slot slots[];
        int num_of_slots;

        try{
            slots = AR.getSlotList(true);
            num_of_slots = slots.length;
            if(num_of_slots <= 0)
            {
                Log.Log("0 slots found", 1);
                return null;
            }
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        if(num_of_slots == 1){
            Log.Log("First and only slot chosen", 1);
            return slots[0];
        }
        // One label per slot, read from its token info. If any token info cannot be read, the
        // whole choice fails with null rather than showing a partial list.
        slot_labels = new String[num_of_slots];
        int i=0;
        for(; i<num_of_slots;i++){
            try{
                AR_JPKCS11TokenInfo info =slots[i].getTokenInfo();
                slot_labels[i] = new String(info.getLabel());
            }
            catch (AR_JPKCS11Exception e) {
                Log.ExceptionLog(e);
                return null;
            }
        }
                
        // The temporary Frame only serves as the dialog's parent and is disposed as soon as the
        // dialog returns.
        Frame frame = new Frame();
        Object selected_slot = JOptionPane.showInputDialog(frame,
                                                           "Choose a Token for Generation :",
                                                           " Token Selection",
                                                           JOptionPane.PLAIN_MESSAGE,
                                                           null,
                                                           slot_labels,
                                                           slot_labels[0]);
        frame.dispose(); 
        // JOptionPane returns one of the array elements it was given, so the reference comparison
        // below finds the chosen index. Cancelling returns null and falls through to the error log
        // and a null result.
        if(selected_slot != null)
            for(int j = 0; j < num_of_slots; j++)
            {
                if(selected_slot == slot_labels[j])
                {
                    Log.Log("Slot " + slot_labels[j] + " was chosen by the user", 1);
                    return slots[j];
                }
            }
        Log.Log("Error choosing slot with GUI!!", 1);
        return null;
    }

    /**
     * Returns the slot named by the 1-based DefaultSlot setting, falling back to the first slot
     * when that number is out of range. For example, with three slots DefaultSlot=2 gives
     * slots[1], while 0 or 5 gives slots[0]. An empty list or a library exception gives null.
     */
    public synchronized AR_JPKCS11Slot GetCurrentSlot()
    {
        if(!Initialize())
            return null;
        AR_JPKCS11Slot slots[] = null;
        try{
            slots = AR.getSlotList(true);
            Log.LogSlotList(slots);
            if(slots.length <= 0)
                return null;
            int defslot = Conf.GetObjectInt("General", "DefaultSlot");
            if(defslot < 1 || defslot > slots.length)
            {
                return slots[0];
            } else
            {
                return slots[defslot - 1];
            }
        }
        catch(Exception e)
        {
           Log.ExceptionLog(e);
           return null;
        }
    }

    /**
     * Returns either every slot that has a token or, when OnlyCoSignDynamic=1, a one-element array
     * chosen by slot description. An exception while reading the setting counts as 0, so the
     * unfiltered list is returned.
     */
    public synchronized AR_JPKCS11Slot[] GetVisibleSlots()
    {
        AR_JPKCS11Slot slots[] = null;
        int do_only_cosign=1;
        try{
            do_only_cosign = Conf.GetObjectInt("General", "OnlyCoSignDynamic");
        }
        catch(Exception e){
            do_only_cosign=0;
        }
        if(!Initialize())
            return null;
        try{
            slots = AR.getSlotList(true);
            if(slots==null || slots.length<=0)
                return null;
        
        if (do_only_cosign==1){
            int found=0;
            int cosignSlot=0;
            AR_JPKCS11Slot returnSlots[] = new AR_JPKCS11Slot[1];
            // Counts slots whose description contains the fixed appliance text and remembers the
            // index of the last match. With matches at indexes 1 and 3, found is 2 and cosignSlot
            // is 3.
            for (int s=0; s<slots.length ; s++){
                String slot_desc = slots[s].getInfo().getDescription();
                if(slot_desc.indexOf("CoSign Appliance")!=-1){
                    cosignSlot = s;
                    found++;
                }
            }
            // exactly two CoSign slots are expected; the last one is returned
            if(found==2){ 
                returnSlots[0]=slots[cosignSlot];
                return returnSlots;
            }
            else{
                return null;
            }
        }   
        else{
            // The array from getSlotList is returned as is. In filtered mode, any number of
            // matches other than two yields null.
            return slots;
        }
        }
    catch(Exception e)
    {    
      Log.ExceptionLog(e);
      return null;      
    }
    }

    /**
     * Checks a session by asking for its info. Any AR_JPKCS11Exception marks the session unusable
     * and makes the method return false.
     */
    public synchronized boolean ValidateSessionOK(AR_JPKCS11Session session)
    {
        if(!Initialize())
            return false;
        try
        {
            session.getInfo();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
        return true;
    }

    /**
     * Returns the cached session for the slot's PKCS#11 ID if it still answers getInfo. Otherwise
     * it opens a new session with flags 6 and caches it. A failed open is logged and gives null,
     * and nothing is added to the cache in that case.
     */
    public synchronized AR_JPKCS11Session GetSessionForSlot(AR_JPKCS11Slot slot)
    {
        if(!Initialize())
            return null;
        AR_JPKCS11Session session = null;
        Iterator it;
        // The cache is static, so it is locked for all instances, not only this one.
        synchronized(Sessions)
        {
            try
            {
                it = Sessions.iterator();
                AR_JPKCS11Session session1 = null;
                do
                {
                    if(!it.hasNext())
                        break;
                    session1 = (AR_JPKCS11Session)it.next();
                    // Slots are matched by native slot ID rather than object identity, so two slot
                    // objects for the same ID share one session. Both sides are cast to
                    // AR_NativePKCS11Slot.
                    if(((AR_NativePKCS11Slot)session1.getSlot()).getPKCS11SlotID() == ((AR_NativePKCS11Slot)slot).getPKCS11SlotID())
                    {
                        if(ValidateSessionOK(session1))
                            return session1;
                        // The stale session is removed through the list itself, so the loop must
                        // stop here: calling the iterator again would throw
                        // ConcurrentModificationException.
                        Sessions.remove(session1);
                        break;
                    }
                } while(true);
                session = slot.openSession(6, null, null);

                Sessions.add(session);
            }
            catch(AR_JPKCS11Exception e)
            {
                Log.ExceptionLog(e);
                return null;
            }
        }
        return session;
    }

    /**
     * Opens a session with the same flags as the cached ones, but it never enters Sessions. The
     * caller owns it and must close it with CloseStandAloneSession.
     */
    public AR_JPKCS11Session OpenStandAloneSessionOnSlot(AR_JPKCS11Slot slot)
    {
        if(!Initialize())
            return null;
        AR_JPKCS11Session session = null;
        try
        {
            session = slot.openSession(6, null, null);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return session;
    }

    /**
     * Closes a session opened by OpenStandAloneSessionOnSlot. A close failure is only logged, so
     * the caller cannot tell whether the close succeeded.
     */
    public void CloseStandAloneSession(AR_JPKCS11Session sess)
    {
        if(!Initialize())
            return;
        try
        {
            sess.close();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return;
        }
    }

    /**
     * Scans the slot's mechanism list for the first entry whose type equals the argument. When no
     * entry matches, or the list cannot be read, the result is null.
     */
    public AR_JPKCS11Mechanism GetMechanismForSlot(AR_JPKCS11Slot slot, int type)
    {
        if(!Initialize())
            return null;
        AR_JPKCS11Mechanism MechList[] = null;
        try
        {
            MechList = slot.getMechanismList();
            int i = 0;
            do
            {
                if(i >= MechList.length)
                    break;
                if(MechList[i].getType() == type)
                {
                    return MechList[i];
                }
                i++;
            } while(true);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return null;
    }

    /**
     * Logs the user into the token only when it is needed. It returns true without logging in for
     * slots whose description starts with the fixed PrivateServer prefix, and for sessions in any
     * state other than 2. A failure to read the slot or session info is logged and gives false.
     */
    public boolean Login(AR_JPKCS11Session session, String password)
    {
        if(!Initialize())
            return false;
        int state;
        try
        {
            String slot_desc = session.getSlot().getInfo().getDescription();
            if (slot_desc.startsWith("PrivateServer")){
                return true;
            }
            state = session.getInfo().getState();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.Log("Error on get session info", 2);
            return false;
        }
        // only a public read/write session needs a user login
        if(state != 2)
        {
            return true;
        }
        try
        {
            // Logs in as user type 1 with the given password; on success the static LoggedIn flag
            // is set.
            session.login(1, password);
            LoggedIn = true;
            Log.Log("Login OK", 2);
            return true;
        }
        catch(AR_JPKCS11Exception e)
        {
            // Error code 256 is treated as success, as the log text says, so a second login on an
            // already logged-in token does not fail.
            if(e.getCode() == 256)
            {
                Log.Log("Login OK, Already Logged In", 2);
                return true;
            }
            Log.ExceptionLog(e);
            return false;
        }
    }

    public boolean Logout(AR_JPKCS11Session session)
    {
        return true;
    }

    /**
     * Reads attribute 258, the same attribute SetObjectID writes and the Find methods match on. A
     * read failure is logged and returns null.
     */
    public byte[] GetObjectID(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(258);
        try
        {
            obj.getAttributeValues(template_attrib);
            return template_attrib[0].getByteArrayAttributeValue();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
    }

    /**
     * Reads attribute 3 as a string, the same attribute SetObjectLabel writes. A read failure
     * gives null.
     */
    public String GetObjectLabel(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(3);
        try
        {
            obj.getAttributeValues(template_attrib);
            return template_attrib[0].getStringAttributeValue();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
    }

    /**
     * Reads attribute 0 and compares it with the certificate class. Because a read failure also
     * returns false, false does not prove the object is something else.
     */
    public boolean IsCertificate(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(0);
        try
        {
            obj.getAttributeValues(template_attrib);
            if(template_attrib[0].getIntAttributeValue() != AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE.intValue())
                return false;
            return true;
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
    }

    /**
     * Two reads, each of which must match: attribute 0 must hold the public-key class and
     * attribute 256 must hold the RSA key type. The second read is made only if the first matches.
     */
    public boolean IsPublicRSAKey(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(0);
        try
        {
            obj.getAttributeValues(template_attrib);
            if(template_attrib[0].getIntAttributeValue() != AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY.intValue())
                return false;
            template_attrib[0] = new AR_JPKCS11ObjectAttribute(256);
            obj.getAttributeValues(template_attrib);
            if(template_attrib[0].getIntAttributeValue() != AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA.intValue())
                return false;
            return true;
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
    }

    /**
     * Mirrors IsPublicRSAKey but requires the private-key class in attribute 0 before checking
     * attribute 256 for RSA.
     */
    public boolean IsPrivateRSAKey(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(0);
        try
        {
            obj.getAttributeValues(template_attrib);
            if(template_attrib[0].getIntAttributeValue() != AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY.intValue())
                return false;
            template_attrib[0] = new AR_JPKCS11ObjectAttribute(256);
            obj.getAttributeValues(template_attrib);
            if(template_attrib[0].getIntAttributeValue() != AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA.intValue())
                return false;
            return true;
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
    }

    /**
     * Reads attribute 288 as a BigInteger; FindPublicByModulus matches on this same attribute.
     */
    public BigInteger GetObjectModulus(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(288);
        try
        {
            obj.getAttributeValues(template_attrib);
            return template_attrib[0].getBigIntegerAttributeValue();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
    }

    /**
     * Boxes the bytes with byteArrayToByteArray because the attribute constructor takes Byte[]. A
     * null objID fails with NullPointerException before the try block.
     */
    public boolean SetObjectID(AR_JPKCS11Object obj, byte objID[])
    {
        AR_JPKCS11ObjectAttribute attrib = new AR_JPKCS11ObjectAttribute(258, byteArrayToByteArray(objID));
        try
        {
            obj.setAttributeValue(attrib);
            return true;
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
    }

    /**
     * String.getBytes() uses the platform default charset, so the stored ID bytes for non-ASCII
     * text differ between platforms.
     */
    public boolean SetObjectIDString(AR_JPKCS11Object obj, String objID)
    {
        byte b[] = objID.getBytes();
        return SetObjectID(obj, b);
    }

    public boolean SetObjectLabel(AR_JPKCS11Object obj, String label)
    {
        AR_JPKCS11ObjectAttribute attrib = new AR_JPKCS11ObjectAttribute(3, label);
        try
        {
            obj.setAttributeValue(attrib);
            return true;
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return false;
        }
    }

    /**
     * Builds a 36-byte text ID in which each source byte is mapped to a base-36 digit and '-'
     * fills output positions 8, 13, 18 and 23. Negative source bytes are negated inside the
     * caller's array, so the argument is modified.
     */
    public byte[] GetIDInCAPIFormat(byte id[])
    {
        byte capiId[] = new byte[36];
        int i = 0;
        int j = 0;
        do
        {
            // Stops when every source byte is used or the 36 bytes are full. A 16-byte id fills
            // 18 bytes, its 16 digits and two separators, and the rest stay zero.
            if(j >= id.length || i >= 36)
                break;
            if(id[j] < 0)
                id[j] = (byte)-id[j];
            if(i == 8 || i == 13 || i == 18 || i == 23)
                {  
                // '-' separator, consumes no source byte
                capiId[i] = 45;
                }
            else
            {
                // Values 0 to 9 map to '0' to '9' and 10 to 35 map to 'a' to 'z'. For example, 47
                // gives 47%36=11, then 11-10+97=98, which is 'b', and a byte of -3 becomes 3 and
                // gives '3'.
                if(id[j] % 36 < 10)
                    capiId[i] = (byte)((id[j] % 36) + 48);
                else
                    capiId[i] = (byte)((id[j] % 36) - 10 + 97);
                j++;
            }
            i++;
        } while(true);
        return capiId;
    }

    /**
     * Wraps an existing certificate object using the cached session for the slot; returns null
     * only when no session can be obtained.
     */
    ARJCA_Certificate CreateARJCACertificate(AR_JPKCS11Slot slot, AR_JPKCS11Object cert_obj,  ARJCA_RSAPublicKey pub_key)
    {
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        else
            return new ARJCA_Certificate(slot, session, cert_obj,pub_key);
    }

    /**
     * Reads attribute 288 as the modulus and attribute 290 as the exponent before building the
     * wrapper. A read failure gives null and no wrapper is built.
     */
    ARJCA_RSAPublicKey CreateARJCAPublicRSAKey(AR_JPKCS11Slot slot, AR_JPKCS11Object pub_key, boolean avoid_assoc_logic)
    {
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        java.math.BigInteger mod=null,exp = null;
        try
        {
            mod = (java.math.BigInteger)pub_key.getAttributeValue(288);
            exp = (java.math.BigInteger)pub_key.getAttributeValue(290);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return new ARJCA_RSAPublicKey(slot, session, pub_key, mod,exp, avoid_assoc_logic);
    }

    /**
     * Reads only attribute 288 as the modulus from the given object and passes it with the cached
     * session into ARJCA_RSAPrivateKey.
     */
    ARJCA_RSAPrivateKey CreateARJCAPrivateRSAKey(AR_JPKCS11Slot slot, AR_JPKCS11Object pub_key,boolean avoid_assoc_logic)
    {
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        java.math.BigInteger mod=null;
        try
        {
            mod = (java.math.BigInteger)pub_key.getAttributeValue(288);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return new ARJCA_RSAPrivateKey(slot, session, pub_key, mod, avoid_assoc_logic);
    }

    /**
     * Finds the RSA public key whose attribute 258 equals the certificate's, through the cached
     * session. With several matches the first one returned by the search is used, and a
     * certificate without a readable ID gives null.
     */
    AR_JPKCS11Object FindPublicForCertificate(AR_JPKCS11Object cert_obj, AR_JPKCS11Slot slot)
    {
        byte ID[] = null;
        ID = GetObjectID(cert_obj);
        if(ID == null)
            return null;
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object objs[] = null;
        AR_JPKCS11ObjectAttribute template_attribs[] = new AR_JPKCS11ObjectAttribute[3];
        template_attribs[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
        template_attribs[1] = new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
        template_attribs[2] = new AR_JPKCS11ObjectAttribute(258, byteArrayToByteArray(ID));
        try
        {
            objs = session.findAllObjects(template_attribs);
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        if(objs.length < 1)
            return null;
        else
            return objs[0];
    }

    ARJCA_RSAPublicKey CreatePublicForCertificate(AR_JPKCS11Object cert_obj, AR_JPKCS11Slot slot)
    {
        AR_JPKCS11Object key_obj = FindPublicForCertificate(cert_obj, slot);
        if(key_obj == null)
            return null;
        else
            return CreateARJCAPublicRSAKey(slot, key_obj,false);
    }

    /**
     * Reverse of FindPublicForCertificate: searches for any certificate-class object whose
     * attribute 258 equals the given key's, returning the first match.
     */
    AR_JPKCS11Object FindCertificateForKey(AR_JPKCS11Object pub_key_obj, AR_JPKCS11Slot slot)
    {
        byte ID[] = null;
        ID = GetObjectID(pub_key_obj);
        if(ID == null)
            return null;
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object objs[] = null;
        AR_JPKCS11ObjectAttribute template_attribs[] = new AR_JPKCS11ObjectAttribute[2];
        template_attribs[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
        template_attribs[1] = new AR_JPKCS11ObjectAttribute(258, byteArrayToByteArray(ID));
        try
        {
            objs = session.findAllObjects(template_attribs);
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        if(objs.length < 1)
            return null;
        else
            return objs[0];
    }

    /**
     * Matches attribute 17 against the complete given bytes. This is the attribute
     * CreateCertificateObject fills with the certificate encoding and CreateSunX509ByValue parses.
     */
    AR_JPKCS11Object FindCertificateByValue(AR_JPKCS11Slot slot,byte cert_value[]){
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object objs[] = null;
        AR_JPKCS11ObjectAttribute template_attribs[] = new AR_JPKCS11ObjectAttribute[2];
        template_attribs[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
        template_attribs[1] = new AR_JPKCS11ObjectAttribute(17, byteArrayToByteArray(cert_value));
        try
        {
            objs = session.findAllObjects(template_attribs);
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        if(objs.length < 1)
            return null;
        else
            return objs[0];
    }

    /**
     * Searches for RSA public keys with the given modulus. It prefers the first one whose ID text
     * does not start with JCA TEMP OBJECT, and falls back to the first match when every ID has
     * that prefix.
     */
    AR_JPKCS11Object FindPublicByModulus(AR_JPKCS11Slot slot, BigInteger mod)
    {
        AR_JPKCS11Session session =GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object objs[] = null;
        AR_JPKCS11ObjectAttribute template_attribs[] = new AR_JPKCS11ObjectAttribute[3];
        template_attribs[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
        template_attribs[1] = new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
        template_attribs[2] = new AR_JPKCS11ObjectAttribute(288, mod);
        try
        {
            objs = session.findAllObjects(template_attribs);
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        if(objs.length < 1)
            return null;
        for(int i=0;i<objs.length;i++)
        {

            byte ID[] = null;
            ID = GetObjectID(objs[i]);
            if (ID == null)
                continue;
            String my_id=new String(ID);
            Log.Log("Found matching public key with ID: "+my_id,1);
            if (!my_id.startsWith("JCA TEMP OBJECT")){
                return objs[i];
            }
        }
        return objs[0];
    }

    /**
     * Chains two ID lookups. The key's ID finds the certificate, and the certificate's ID finds
     * its public key, which is then wrapped with it. Either lookup failing gives null.
     */
    ARJCA_Certificate CreateCertificateForKey(AR_JPKCS11Object key_obj, AR_JPKCS11Slot slot)
    {
        AR_JPKCS11Object cert_obj = FindCertificateForKey(key_obj, slot);
        if(cert_obj == null)
            return null;
        ARJCA_RSAPublicKey pub_key = CreatePublicForCertificate(cert_obj, slot);
        if(pub_key == null)
            return null;
        else
            return CreateARJCACertificate(slot, cert_obj,pub_key);
    }

    /**
     * Stores the certificate's DER encoding as a new token object through the cached session. It
     * returns the created object, or null if encoding or creation fails.
     */
    AR_JPKCS11Object CreateCertificateObject(AR_JPKCS11Slot slot, Certificate cert)
    {
        // Fixed bytes written as attribute 257 of every certificate created here.
        byte cert_subj[] = {
            83, 117, 98, 106, 101, 99, 116
        };
        AR_JPKCS11Object cert_obj;
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        byte cert_val[];
        try
        {
            String certType=cert.getType();
            Log.Log( "Certificate type is "+certType,1);
            cert_val = cert.getEncoded();      
            Log.LogByteArray("Certificate Value :",cert_val,3) ;
        }
        catch(CertificateEncodingException cee)
        {
            Log.ExceptionLog(cee);
            return null;
        }
        // Six attributes: certificate class, X.509 type, attribute 1 true, attribute 2 false,
        // attribute 17 holding the encoded certificate, and attribute 257 holding cert_subj.
        AR_JPKCS11ObjectAttribute cert_template[] = new AR_JPKCS11ObjectAttribute[6];
        cert_template[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
        cert_template[1] = new AR_JPKCS11ObjectAttribute(128, AR_JPKCS11Object.AR_JPKCS11_CERTIFICATE_TYPE_X509);
        cert_template[2] = new AR_JPKCS11ObjectAttribute(1, new Boolean(true));
        cert_template[3] = new AR_JPKCS11ObjectAttribute(2, new Boolean(false));
        cert_template[4] = new AR_JPKCS11ObjectAttribute(17, byteArrayToByteArray(cert_val));
        cert_template[5] = new AR_JPKCS11ObjectAttribute(257, byteArrayToByteArray(cert_subj));
        try
        {
            cert_obj = session.createObject(cert_template);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        Log.Log("Certificate Created on Token",1);
        return cert_obj;
    }

    /**
     * Reads attribute 272 as a Date; a read failure is logged and returns null.
     */
    Date GetObjectCreationDate(AR_JPKCS11Object obj)
    {
        AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
        template_attrib[0] = new AR_JPKCS11ObjectAttribute(272);
        try
        {
            obj.getAttributeValues(template_attrib);
            return template_attrib[0].getDateAttributeValue();
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
    }

    /**
     * General form of the Find methods: runs any template through the cached session and returns
     * the first match, or null when nothing matches or the search fails.
     */
    AR_JPKCS11Object RecoverObject(AR_JPKCS11Slot slot, AR_JPKCS11ObjectAttribute template_attribs[])
    {
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object objs[] = null;
        try
        {
            objs = session.findAllObjects(template_attribs);
        }
        catch(Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        if(objs.length < 1)
            return null;
        else
            return objs[0];
    }

    /**
     * Parses a certificate from val or, when val is null, from the object's attribute 17. Only the
     * first certificate in the bytes is decoded; a parse or read failure gives null.
     */
    public Certificate CreateSunX509ByValue(AR_JPKCS11Object certObj,byte val[])
    {
        byte val_copy[] = val;
        if(val == null)
        {
            AR_JPKCS11ObjectAttribute template_attrib[] = new AR_JPKCS11ObjectAttribute[1];
            template_attrib[0] = new AR_JPKCS11ObjectAttribute(17);
            try
            {
                certObj.getAttributeValues(template_attrib);
                val_copy = template_attrib[0].getByteArrayAttributeValue();
            }
            catch(AR_JPKCS11Exception e)
            {
                Log.ExceptionLog(e);
                return null;
            }
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(val_copy);
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return cf.generateCertificate(bais);
        }
        catch(CertificateException ce)
        {
            Log.ExceptionLog(ce);
            return null;
        }
    }

    /**
     * Recreates a private RSA key on the token from a source key whose modulus, exponent, primes,
     * two flag attributes, ID and label can all be read. If any of these cannot be read, the copy
     * fails with null.
     */
    public AR_JPKCS11Object CopyPrivateRSAKeyToToken(AR_JPKCS11Slot slot, AR_JPKCS11Object src_key)
    {
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object new_key = null;
        AR_JPKCS11ObjectAttribute priv_attrib_templ[] = new AR_JPKCS11ObjectAttribute[8];
        priv_attrib_templ[0] = new AR_JPKCS11ObjectAttribute(288);
        priv_attrib_templ[1] = new AR_JPKCS11ObjectAttribute(290);
        priv_attrib_templ[2] = new AR_JPKCS11ObjectAttribute(292);
        priv_attrib_templ[3] = new AR_JPKCS11ObjectAttribute(293);
        priv_attrib_templ[4] = new AR_JPKCS11ObjectAttribute(261);
        priv_attrib_templ[5] = new AR_JPKCS11ObjectAttribute(264);
        priv_attrib_templ[6] = new AR_JPKCS11ObjectAttribute(258);
        priv_attrib_templ[7] = new AR_JPKCS11ObjectAttribute(3);
        try
        {
            src_key.getAttributeValues(priv_attrib_templ);
            BigInteger priv_mod = priv_attrib_templ[0].getBigIntegerAttributeValue();
            BigInteger priv_pub_exp = priv_attrib_templ[1].getBigIntegerAttributeValue();
            BigInteger priv_p = priv_attrib_templ[2].getBigIntegerAttributeValue();
            BigInteger priv_q = priv_attrib_templ[3].getBigIntegerAttributeValue();
            // The private exponent is not read from the source; it is computed from the two primes
            // and the public exponent.
            BigInteger priv_exp = ARJCA_KeyFactory.CalculatePrivExpByPrimes(priv_p, priv_q, priv_pub_exp);

            // The hex types reuse the read values under the same numbers. For example, 0x120 is
            // 288 (modulus), 0x122 is 290, 0x124 and 0x125 are 292 and 293, 0x105 and 0x108 are
            // 261 and 264, and 0x102 is 258.
            AR_JPKCS11ObjectAttribute priv_token_templ[] = new AR_JPKCS11ObjectAttribute[14];
            priv_token_templ[0] = new AR_JPKCS11ObjectAttribute(0x00000000, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
            priv_token_templ[1] = new AR_JPKCS11ObjectAttribute(0x00000100, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
            priv_token_templ[2] = new AR_JPKCS11ObjectAttribute(0x00000001, new Boolean(true));
            // Extractable and sensitive come from configuration rather than the source key. Since
            // GetRSASesnsitiveFlag is the inverse of GetRSAExtractableFlag, exactly one of them is
            // true.
            priv_token_templ[3] = new AR_JPKCS11ObjectAttribute(0x00000162, new Boolean(GetRSAExtractableFlag()));
            priv_token_templ[4] = new AR_JPKCS11ObjectAttribute(0x00000103, new Boolean(GetRSASesnsitiveFlag()));
            priv_token_templ[5] = new AR_JPKCS11ObjectAttribute(0x00000105, new Boolean(priv_attrib_templ[4].getBoolAttributeValue()));
            priv_token_templ[6] = new AR_JPKCS11ObjectAttribute(0x00000108, new Boolean(priv_attrib_templ[5].getBoolAttributeValue()));
            priv_token_templ[7] = new AR_JPKCS11ObjectAttribute(0x00000120, priv_mod);
            priv_token_templ[8] = new AR_JPKCS11ObjectAttribute(0x00000123, priv_exp);
            priv_token_templ[9] = new AR_JPKCS11ObjectAttribute(0x00000122, priv_pub_exp);
            priv_token_templ[10] = new AR_JPKCS11ObjectAttribute(0x00000124,priv_p);
            priv_token_templ[11] = new AR_JPKCS11ObjectAttribute(0x00000125,priv_q);
            priv_token_templ[12] = new AR_JPKCS11ObjectAttribute(0x00000102, byteArrayToByteArray(priv_attrib_templ[6].getByteArrayAttributeValue()));
            priv_token_templ[13] = new AR_JPKCS11ObjectAttribute(0x00000003, priv_attrib_templ[7].getStringAttributeValue());

            new_key = session.createObject(priv_token_templ);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return new_key;
    }

    /**
     * Public-key counterpart of CopyPrivateRSAKeyToToken: it rebuilds the key from the source's
     * modulus, exponent, two flag attributes (260 and 266), ID and label, and creates a new
     * object.
     */
    public AR_JPKCS11Object CopyPublicRSAKeyToToken(AR_JPKCS11Slot slot, AR_JPKCS11Object src_key)
    {
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        AR_JPKCS11Object new_key = null;
        AR_JPKCS11ObjectAttribute pub_attrib_templ[] = new AR_JPKCS11ObjectAttribute[6];
        pub_attrib_templ[0] = new AR_JPKCS11ObjectAttribute(288);
        pub_attrib_templ[1] = new AR_JPKCS11ObjectAttribute(290);
        pub_attrib_templ[2] = new AR_JPKCS11ObjectAttribute(260);
        pub_attrib_templ[3] = new AR_JPKCS11ObjectAttribute(266);
        pub_attrib_templ[4] = new AR_JPKCS11ObjectAttribute(258);
        pub_attrib_templ[5] = new AR_JPKCS11ObjectAttribute(3);
        try
        {
            src_key.getAttributeValues(pub_attrib_templ);
            BigInteger pub_mod = pub_attrib_templ[0].getBigIntegerAttributeValue();
            BigInteger pub_pub_exp = pub_attrib_templ[1].getBigIntegerAttributeValue();
            AR_JPKCS11ObjectAttribute pub_token_templ[] = new AR_JPKCS11ObjectAttribute[9];
            // 0x104 and 0x10A equal 260 and 266, so the copied flags keep their attribute types;
            // attribute 1 is always forced to true.
            pub_token_templ[0] = new AR_JPKCS11ObjectAttribute(0x00000000, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
            pub_token_templ[1] = new AR_JPKCS11ObjectAttribute(0x00000100, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
            pub_token_templ[2] = new AR_JPKCS11ObjectAttribute(0x00000001, new Boolean(true));
            pub_token_templ[3] = new AR_JPKCS11ObjectAttribute(0x00000104, new Boolean(pub_attrib_templ[2].getBoolAttributeValue()));
            pub_token_templ[4] = new AR_JPKCS11ObjectAttribute(0x0000010A, new Boolean(pub_attrib_templ[3].getBoolAttributeValue()));
            pub_token_templ[5] = new AR_JPKCS11ObjectAttribute(0x00000120, pub_mod);
            pub_token_templ[6] = new AR_JPKCS11ObjectAttribute(0x00000122, pub_pub_exp);
            pub_token_templ[7] = new AR_JPKCS11ObjectAttribute(0x00000102, byteArrayToByteArray(pub_attrib_templ[4].getByteArrayAttributeValue()));
            pub_token_templ[8] = new AR_JPKCS11ObjectAttribute(0x00000003, pub_attrib_templ[5].getStringAttributeValue());
            new_key = session.createObject(pub_token_templ);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return new_key;
    }

    /**
     * Uses the library's object copy and overrides only a few attributes. Keys also get the
     * configured extractable and sensitive pair, while other objects get only attribute 1 set to
     * true.
     */
    public AR_JPKCS11Object CopyObjectToToken(AR_JPKCS11Slot slot, AR_JPKCS11Object src_obj, boolean is_key)
    {
        AR_JPKCS11Object new_obj = null;
        AR_JPKCS11ObjectAttribute token_templ[] = null;
        AR_JPKCS11Session session = GetSessionForSlot(slot);
        if(session == null)
            return null;
        if(is_key)
        {
            token_templ = new AR_JPKCS11ObjectAttribute[3];
            token_templ[0] = new AR_JPKCS11ObjectAttribute(0x00000001, new Boolean(true));
            token_templ[1] = new AR_JPKCS11ObjectAttribute(0x00000162, new Boolean(GetRSAExtractableFlag()));
            token_templ[2] = new AR_JPKCS11ObjectAttribute(0x00000103, new Boolean(GetRSASesnsitiveFlag()));
        } else
        {
            token_templ = new AR_JPKCS11ObjectAttribute[1];
            token_templ[0] = new AR_JPKCS11ObjectAttribute(0x00000001, new Boolean(true));
        }
        try
        {
            new_obj = session.copyObject(src_obj, token_templ);
        }
        catch(AR_JPKCS11Exception e)
        {
            Log.ExceptionLog(e);
            return null;
        }
        return new_obj;
    }

    /**
     * Returns the shared static Exponent array itself.
     */
    public byte[] GetExponent()
    {
        return Exponent;
    }

    /**
     * Accepts only 512, 1024 or 2048 from the RSA KeySize setting; any other value, such as 4096,
     * gives 1024.
     */
    public int GetDefaultRSAKeySize()
    {
        int size = Conf.GetObjectInt("RSA", "KeySize");
        if(size == 512 || size == 1024 || size == 2048)
            return size;
        else
            return 1024;
    }

    /**
     * True only when the RSA Extractable setting is exactly 1.
     */
    public boolean GetRSAExtractableFlag()
    {
        if(Conf.GetObjectInt("RSA", "Extractable") == 1)
            return true;
        else
            return false;
    }
    
    /**
     * True when either the RSA Token setting is 1 or SetRSAGenTokenFlag(true) was called. The
     * result is logged on every call.
     */
    public boolean GetRSAGenTokenFlag()
    {
        boolean RSAToken=false;
		int token=0;
        try{
            token = Conf.GetObjectInt("RSA", "Token");
        }
        catch(Exception e){
            // missing entry: only the runtime flag decides
        }
		if ((token==1)||(Token))
			RSAToken=true;
                else 
			RSAToken=false;
        Log.Log("GetRSAGenTokenFlag : return " + RSAToken,1);
        return RSAToken;
    }
    
    /**
     * Writes the static Token field, so the choice holds for all instances until the next call.
     */
    public void SetRSAGenTokenFlag(boolean option)
    {
		Token=option;
        
    }
    
    /**
     * Always the opposite of GetRSAExtractableFlag; it is used to fill attribute 0x103 wherever
     * attribute 0x162 gets the extractable flag.
     */
    public boolean GetRSASesnsitiveFlag()
    {
        if(GetRSAExtractableFlag())
            return false;
        else
            return true;
    }

    /**
     * Boxes each byte into a Byte of the same index for attribute constructors that take Byte[].
     * An empty array gives an empty result, and a null array throws NullPointerException.
     */
    public Byte[] byteArrayToByteArray(byte byteArray[])
    {
        Byte convArray[] = new Byte[byteArray.length];
        for(int i = 0; i < byteArray.length; i++)
            convArray[i] = new Byte(byteArray[i]);

        return convArray;
    }

    /**
     * Runs once per class load before any instance exists. It sets up logging first so that a
     * configuration read failure can be logged.
     */
    static
    {
        String home = System.getProperty("user.home");
        Log = new ARJCA_Log(home + "/arjca.log", 0);
        try
        {
            Conf = new ARJCA_Conf(home + "/arjca.conf");
        }
        catch(IOException e)
        {
            Log.Log("Error reading INI file, using defaults", 1);
            Conf = new ARJCA_Conf();
        }
        // The configured log level is clamped to 0..3, so 7 becomes 3 and -1 becomes 0.
        int loglevel = Conf.GetObjectInt("Log", "LogLevel");
        if(loglevel > 3)
            loglevel = 3;
        if(loglevel < 0)
            loglevel = 0;
        Log.ChangeLogLevel(loglevel);
        Sessions = new LinkedList();
        LoggedIn = false;
        // The shutdown hook only logs a final line, and only when the native library was loaded;
        // it does not close cached sessions.
        Runtime.getRuntime().addShutdownHook(new Thread() {

                public void run() {
                    if(Initialized)
                        Log.Log("Finalize OK, Process terminating.", 1);
                }
            }
);
    }
}
