/*
 * Wraps an RSA public key held in a PKCS#11 token as a JCA RSAPublicKey, keeping the slot, object
 * handle, a positive copy of the modulus and the exponent. GetObject checks the handle and, if it
 * has gone stale, adopts a public RSA key with the same modulus that the context finds on the
 * slot. The X.509 encoding is built without the token, by rebuilding the key from modulus and
 * exponent in the SunRsaSign key factory. As with the private key wrapper, a temporary flag decides
 * whether Cleanup, which finalize calls, destroys the token object.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;

//..ALGORITHM PRESENTED IN THIS FILE : RSA
//..KEY PRESENTED IN THIS FILE : PUBLIC KEY

public class ARJCA_RSAPublicKey implements RSAPublicKey {
    private String Alias;
    private ARJCA_Context Context = new ARJCA_Context();
    private AR_JPKCS11Slot Slot;
    private AR_JPKCS11Object Object;
    private BigInteger Modulus;
    /**
     * Exponent as passed in by the caller; the generator reads it back from the token. It is
     * returned as is and used for the encoding.
     */
    private BigInteger Exponent;
    private boolean GeneratedInMemory;      //..Currently unused
    private boolean TemporaryObject;        //..Used by the finalize method to tell whether it should delete the key

    public AR_JPKCS11Slot GetSlot() {       return Slot;}
    public AR_JPKCS11Object GetObject() {
        try {
            // getSize is only a liveness probe; any AR_JPKCS11Exception sends control to recovery.
            Object.getSize();
            return Object;
        }
        catch( AR_JPKCS11Exception ite) {
            //..Object is no longer valid
            Context.Log.Log("Public Key handle became invalid, trying to recover ..", 1);
            //..Search template : CKA_CLASS, CKA_KEY_TYPE, CKA_MODULUS
            AR_JPKCS11ObjectAttribute[] Template = new AR_JPKCS11ObjectAttribute[3];
            Template[0] = new AR_JPKCS11ObjectAttribute( 0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PUBLIC_KEY);
            Template[1] = new AR_JPKCS11ObjectAttribute( 256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
            // The modulus is the only value in the template that separates this key from other
            // public RSA keys on the slot.
            Template[2] = new AR_JPKCS11ObjectAttribute( 288, Modulus);
            AR_JPKCS11Object TempObject = Context.RecoverObject( Slot, Template);
            if( TempObject != null) {
                //..Able to recover the object, replacing the now invalid handle
                Object = TempObject;
                Context.Log.Log("Object recovered", 1);
                return Object;
            }
            Context.Log.Log("Couldn't recover the object", 1);
            Context.Log.Log("Error on getting an object", 1);
            // The stale handle stays, so the next call probes and tries recovery again.
            return null;
        }
    }

    //..Constructor
    public ARJCA_RSAPublicKey( AR_JPKCS11Slot SlotUsed, AR_JPKCS11Session Session, AR_JPKCS11Object PubKey, BigInteger Modulus, BigInteger Exponent, boolean TempObject) {
        Slot = SlotUsed;
        Object = PubKey;
        // For example, a modulus whose top byte is 0x80 gains a leading 00 from toByteArray, which
        // signum 1 ignores, so the value comes back unchanged.
        this.Modulus = new BigInteger( 1, Modulus.toByteArray());                                                          //..Copy of the modulus as a positive value
        this.Exponent = Exponent;
        TemporaryObject = TempObject;
    }

    //..RSAPublicKey interface methods
    public BigInteger getModulus() {
        Context.Log.LogFuncStart("ARJCA_RSAPublicKey", "getModulus");
        return Modulus;
    }

    public String getAlgorithm() {
        Context.Log.LogFuncStart("ARJCA_RSAPublicKey", "getAlgorithm");
        return "RSA";
    }

    public String getFormat() {
        Context.Log.LogFuncStart("ARJCA_RSAPublicKey", "getFormat");
        // X.509 is the name of the encoding that getEncoded takes from the provider's key.
        return "X.509";
    }

    public byte[] getEncoded() {
        Context.Log.LogFuncStart("ARJCA_RSAPublicKey", "getEncoded");

        byte[] pubKeyEncoded;
        try     {
            // Needs a provider registered as SunRsaSign with an RSA KeyFactory; if it is absent or
            // rejects the values, the method logs and returns null.
            KeyFactory MyFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
            KeySpec MySpec = new RSAPublicKeySpec( Modulus, Exponent);
            // This provider key exists only to produce the encoded bytes; the token object is not
            // touched.
            PublicKey SunKey = MyFactory.generatePublic(MySpec);
            pubKeyEncoded = SunKey.getEncoded();
        }
        catch( Exception Ex) {
            Context.Log.ExceptionLog(Ex);
            Context.Log.Log("Error creating Sun Key Factory",1);
            pubKeyEncoded = null;
        }
        return  pubKeyEncoded;
    }

    public BigInteger getPublicExponent() {
        Context.Log.LogFuncStart("ARJCA_RSAPublicKey", "getPublicExponent");
        return Exponent;
    }

    public void SetAlias(String Inp) {
        Alias = Inp;
    }

    public String GetAlias() {
        return Alias;
    }

    public void SetNewObjectDeleteOld(AR_JPKCS11Object NewObject) {
        try {
            // Destroy errors are swallowed, so the new handle always replaces the old one.
            Object.destroy();
        }
        catch( AR_JPKCS11Exception ite) {
            //..Nothing to do
        }
        Object = NewObject;
    }

    //..Invoked whenever the object is garbage collected
    protected void finalize() throws Throwable {
        super.finalize();
        Cleanup();
    }

    //..Cleanup
    public synchronized void Cleanup() {
        // The key is no longer temporary after the first Cleanup, so a repeated Cleanup does not
        // call destroy on the same handle again.
        if( TemporaryObject && Object != null) {
            Context.Log.Log("DELETING THE TMP PUBLIC KEY - START", 2);
            try {
                Object.destroy();
                Context.Log.Log("DELETING THE PUBLIC KEY - OK", 2);
            }
            catch( AR_JPKCS11Exception e1) {
                Context.Log.Log("ERROR ON DELETING THE PUBLIC KEY", 1);
            }
            TemporaryObject = false;
        }
    }

    public synchronized void SetTempObject(boolean NewFlag) {
        // Passing false keeps the token object when the wrapper is collected.
        TemporaryObject = NewFlag;
    }

    public synchronized boolean GetTempObjectFlag() {
        return TemporaryObject;
    }
}
