/*
 * Generates RSA key pairs on a PKCS#11 slot chosen by the shared context, and returns them as JCA
 * key objects that keep the token handles. Key size and public exponent start from context
 * defaults and may be changed by either initialize method. generateKeyPair reads them when it
 * builds the public template. The call runs slot, session, login, templates, generation on the
 * token and logout, then reads modulus and exponent back from the new public object. Both returned
 * keys are flagged temporary, and any failure yields null rather than an exception.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Mechanism;
import COM.landevan.jpkcs11.Native.AR_NativePKCS11Slot;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class ARJCA_KeyPairGenerator extends KeyPairGeneratorSpi {
    /**
     * Per-generator context; it supplies the slot, session, login, defaults and token flag used
     * here, and both initialize methods call its Initialize.
     */
    private ARJCA_Context Context = new ARJCA_Context();
    /**
     * Modulus length in bits, written into the public template; both initialize methods keep it
     * within the MIN/MAX bounds.
     */
    private int KeySize;
    /**
     * Public exponent for the public template, e.g. the context exponent bytes {0,1,0,1} give 65537.
     */
    BigInteger PubExp;
    /**
     * Inclusive bounds on the key size: 512 and 4096 pass, while 511 or 4097 are rejected.
     */
    final static int MIN_RSA_KEYS_SIZE = 512;
    final static int MAX_RSA_KEYS_SIZE = 4096;

    public ARJCA_KeyPairGenerator() {
        super();
        Context.Log.LogFuncStart("ARJCA_KeyPairGenerator", "Constructor");
        // Used unless a later initialize call changes it.
        KeySize = Context.GetDefaultRSAKeySize();
        // The context gives the exponent as big-endian bytes, {0,1,0,1} being 65537.
        PubExp = new BigInteger(Context.GetExponent());
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public KeyPair generateKeyPair() {
        Context.Log.LogFuncStart("ARJCA_KeyPairGenerator", "generateKeyPair");

        AR_JPKCS11Slot CurrentSlot = null;
        // Each early exit returns null, so callers see a failed generation as a null KeyPair,
        // never as an exception.
        if( ( CurrentSlot = Context.ChooseSlotFromList() ) == null) {
            Context.Log.Log("generateKeyPair : ERROR on GetCurrentSlot", 1);
            return null;
        }

        AR_JPKCS11Session Session = null;
        if( ( Session = Context.GetSessionForSlot(CurrentSlot) ) == null) {
            Context.Log.Log("generateKeyPair : ERROR on GetSessionForSlot", 1);
            return null;
        }

        // Login must succeed before generation; the session is logged out again on both the
        // success and failure paths below.
        if( !Context.Login( Session, null) ) {
            Context.Log.Log("generateKeyPair : ERROR on Login", 1);
            return null;
        }

        //..Mechanism 0 : CKM_RSA_PKCS_KEY_PAIR_GEN
        AR_NativePKCS11Mechanism aColMech = new AR_NativePKCS11Mechanism(0, (AR_NativePKCS11Slot)CurrentSlot, null);
        // The public template fixes size and exponent, while the private one holds only class,
        // type, token, usage and ID; both wrappers later get the modulus read back from the public
        // object.
        AR_JPKCS11ObjectAttribute[] aPublicAttributes = new AR_JPKCS11ObjectAttribute[8];
        AR_JPKCS11ObjectAttribute[] aPrivateAttributes = new AR_JPKCS11ObjectAttribute[8];

        String Label = "JCA TEMP OBJECT";
        // Both templates share this converted label as CKA_ID, so the two halves of a pair carry
        // the same ID; getBytes uses the platform default charset.
        Byte[] BArray = Context.byteArrayToByteArray(Label.getBytes());

        //..Attribute types are PKCS#11 CKA_* values
        aPublicAttributes[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);     //..CKA_CLASS
        aPublicAttributes[1] = new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);       //..CKA_KEY_TYPE
        aPublicAttributes[2] = new AR_JPKCS11ObjectAttribute(289, new Integer(KeySize));                           //..CKA_MODULUS_BITS
        aPublicAttributes[3] = new AR_JPKCS11ObjectAttribute(290, PubExp);                                         //..CKA_PUBLIC_EXPONENT
        // Token flag comes from the context, where initialize stores it from an
        // ARJCA_PKCS11RSAKeyPairParameterSpec; the same value is used for both keys.
        aPublicAttributes[4] = new AR_JPKCS11ObjectAttribute(1, new Boolean(Context.GetRSAGenTokenFlag()) );       //..CKA_TOKEN
        aPublicAttributes[5] = new AR_JPKCS11ObjectAttribute(260, new Boolean(true));                              //..CKA_ENCRYPT
        aPublicAttributes[6] = new AR_JPKCS11ObjectAttribute(266, new Boolean(true));                              //..CKA_VERIFY
        aPublicAttributes[7] = new AR_JPKCS11ObjectAttribute(258, BArray);                                         //..CKA_ID

        aPrivateAttributes[0] = new AR_JPKCS11ObjectAttribute(0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);   //..CKA_CLASS
        aPrivateAttributes[1] = new AR_JPKCS11ObjectAttribute(256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);      //..CKA_KEY_TYPE
        aPrivateAttributes[2] = new AR_JPKCS11ObjectAttribute(1, new Boolean(Context.GetRSAGenTokenFlag()) );      //..CKA_TOKEN
        // Extractable and non-sensitive in PKCS#11 terms, so the token may reveal this key's
        // components.
        aPrivateAttributes[3] = new AR_JPKCS11ObjectAttribute(354, new Boolean(true));                             //..CKA_EXTRACTABLE
        aPrivateAttributes[4] = new AR_JPKCS11ObjectAttribute(259, new Boolean(false));                            //..CKA_SENSITIVE
        aPrivateAttributes[5] = new AR_JPKCS11ObjectAttribute(261, new Boolean(true) );                            //..CKA_DECRYPT
        aPrivateAttributes[6] = new AR_JPKCS11ObjectAttribute(264, new Boolean(true) );                            //..CKA_SIGN


        aPrivateAttributes[7] = new AR_JPKCS11ObjectAttribute(258, BArray);                                        //..CKA_ID


        try {
            Context.RunGarbageThread();
            // Index 0 of the result is treated as the public key and index 1 as the private key.
            AR_JPKCS11Object[] aColKeys = Session.generateKeyPair(aColMech, aPublicAttributes, aPrivateAttributes);
            // Logout happens right after generation, before the attributes are read back; if
            // anything later throws, the catch logs out a second time.
            Context.Logout( Session);

            BigInteger pubKeyExponent;
            // The modulus exists only on the token at this point, so it is read back from the
            // public object.
            BigInteger pubKeyModulus = (BigInteger)aColKeys[0].getAttributeValue(288);    //..CKA_MODULUS
            // The exponent is read back from the token too, rather than reusing PubExp.
            pubKeyExponent = (BigInteger)aColKeys[0].getAttributeValue(290);              //..CKA_PUBLIC_EXPONENT
            // Final true marks both wrappers temporary, so their Cleanup destroys these token
            // objects when the wrappers are finalized, unless SetTempObject(false) is called
            // first.
            ARJCA_RSAPublicKey Public = new ARJCA_RSAPublicKey( CurrentSlot, Session, aColKeys[0], pubKeyModulus, pubKeyExponent, true);
            ARJCA_RSAPrivateKey Private = new ARJCA_RSAPrivateKey( CurrentSlot, Session, aColKeys[1], pubKeyModulus, true);
            // Links the private wrapper to its public half, which GetPublic returns later.
            Private.SetPublic(Public);

            KeyPair JCA_KeyPair = new KeyPair(Public, Private);
            Context.Log.Log("generateKeyPair OK", 1);
            return     JCA_KeyPair;
        }
        catch( Exception ex1) {
            // Any exception from generation or the attribute reads is logged, and null is
            // returned.
            Context.Log.ExceptionLog(ex1);
            Context.Logout( Session);
            Context.Log.Log("generateKeyPair exiting with ERROR", 1);
            return null;
        }
    }

    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        Context.Initialize();

        Context.Log.LogFuncStart("ARJCA_KeyPairGenerator", "initialize 1");

        // Only RSAKeyGenParameterSpec changes size and exponent.
        // ARJCA_PKCS11RSAKeyPairParameterSpec is not a subtype of it, so that spec keeps the
        // current size and exponent and only sets the token flag; any other spec changes nothing.
        if (params instanceof RSAKeyGenParameterSpec) {
            int keysize = ((RSAKeyGenParameterSpec)params).getKeysize();

            if (keysize < MIN_RSA_KEYS_SIZE || keysize > MAX_RSA_KEYS_SIZE) {
                // InvalidParameterException is unchecked, so it propagates even though the method
                // declares InvalidAlgorithmParameterException.
                throw new InvalidParameterException("Key Size BAD");
            }

            KeySize = keysize;
            // Exponent is taken from the spec as is, e.g. RSAKeyGenParameterSpec.F4 gives 65537.
            PubExp = ((RSAKeyGenParameterSpec)params).getPublicExponent();
        }
        if (params instanceof ARJCA_PKCS11RSAKeyPairParameterSpec) {
            Context.SetRSAGenTokenFlag( ((ARJCA_PKCS11RSAKeyPairParameterSpec)params).getToken() );
        }
    }
    public void initialize(int keysize, SecureRandom random)
        throws InvalidParameterException {
        // Context.Initialize runs before the size check, so it has already run even when the size
        // is rejected.
        Context.Initialize();
        Context.Log.LogFuncStart("ARJCA_KeyPairGenerator", "initialize 2");
        Context.Log.Log("keysize is " + keysize, 1);
        if (keysize < MIN_RSA_KEYS_SIZE || keysize > MAX_RSA_KEYS_SIZE) {
            throw new InvalidParameterException("Key Size BAD");
        }
        // Only the size changes; the exponent keeps its constructor or earlier value.
        KeySize = keysize;
    }
}
