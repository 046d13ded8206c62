/*
 * Wraps an RSA private key held in a PKCS#11 token as a JCA RSAPrivateKey, keeping its slot,
 * object handle and a positive copy of the modulus. GetObject checks the handle with getSize. When
 * that throws, it asks the context for a private RSA key with the same modulus on the slot and
 * adopts it. The private exponent is fetched on demand through the ARJCA key factory, and no
 * encoded form is offered. A temporary flag decides whether Cleanup, also run from finalize,
 * destroys the token object.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

//..ALGORITHM PRESENTED IN THIS FILE : RSA
//..KEY PRESENTED IN THIS FILE : PRIVATE KEY

public class ARJCA_RSAPrivateKey implements RSAPrivateKey {
    private String Alias;
    private ARJCA_Context Context = new ARJCA_Context();
    private AR_JPKCS11Slot Slot;
    private AR_JPKCS11Object Object;
    private BigInteger Modulus;
    private boolean TemporaryObject;        //..Used by the finalize method to tell whether it should delete the key
    /**
     * Public half, set by the generator through SetPublic; null until then.
     */
    private ARJCA_RSAPublicKey MyPublic;

    public AR_JPKCS11Slot GetSlot() {       return Slot;}
    public AR_JPKCS11Object GetObject() {
        try {
            // getSize serves only as a probe: any AR_JPKCS11Exception means the handle is treated
            // as stale.
            Object.getSize();
            return Object;
        }
        catch( AR_JPKCS11Exception ite) {
            //..Object is no longer valid
            Context.Log.Log("Private Key handle became invalid, trying to recover ..", 1);
            //..Search template : CKA_CLASS, CKA_KEY_TYPE, CKA_MODULUS
            AR_JPKCS11ObjectAttribute[] Template = new AR_JPKCS11ObjectAttribute[3];
            Template[0] = new AR_JPKCS11ObjectAttribute( 0, AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
            Template[1] = new AR_JPKCS11ObjectAttribute( 256, AR_JPKCS11Object.AR_JPKCS11_KEY_TYPE_RSA);
            // Class, type and modulus form the whole template, so the modulus is the only value
            // that ties the search to this particular key.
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
            // The stale handle is left in place, so a later call probes and tries recovery again.
            return null;
        }
    }

    //..Constructor
    public ARJCA_RSAPrivateKey( AR_JPKCS11Slot SlotUsed, AR_JPKCS11Session Session, AR_JPKCS11Object PriKey, BigInteger Modulus, boolean TempObject) {
        Slot = SlotUsed;
        Object = PriKey;
        // toByteArray gives two's-complement bytes, e.g. 255 gives 00 FF, which signum 1 reads
        // back as 255.
        this.Modulus = new BigInteger( 1, Modulus.toByteArray());                                                          //..Copy of the modulus as a positive value
        TemporaryObject = TempObject;
        MyPublic = null;
    }

    //..RSAPrivateKey interface methods
    public BigInteger getModulus() {
        Context.Log.LogFuncStart("ARJCA_RSAPrivateKey", "getModulus");
        return Modulus;
    }

    public String getAlgorithm() {
        Context.Log.LogFuncStart("ARJCA_RSAPrivateKey", "getAlgorithm");
        return "RSA";
    }

    public String getFormat() {
        Context.Log.LogFuncStart("ARJCA_RSAPrivateKey", "getFormat");
        // A null format, like the null from getEncoded, follows the Key interface convention for a
        // key with no encoding.
        return null;
    }

    public byte[] getEncoded() {
        Context.Log.LogFuncStart("ARJCA_RSAPrivateKey", "getEncoded not possible, returning Key ID");
        return null;
    }

    public BigInteger getPrivateExponent() {
        BigInteger PrivateExponent = null;
        Context.Log.LogFuncStart("ARJCA_RSAPrivateKey", "getPrivateExponent");

        try {
            Context.Log.Log("Trying to extract private exponent using the AR key factory..", 1);
            // Asks the ARJCA provider's RSA key factory for an RSAPrivateKeySpec of this key; any
            // exception, including a missing provider, yields null.
            KeyFactory MyFactory = KeyFactory.getInstance("RSA", "ARJCA");
            // The class argument is just RSAPrivateKeySpec.class, obtained through a throwaway
            // instance.
            RSAPrivateKeySpec Spec = MyFactory.getKeySpec(this, new RSAPrivateKeySpec(null, null).getClass());
            PrivateExponent = Spec.getPrivateExponent();
        }
        catch( Exception Ex) {
            Context.Log.ExceptionLog(Ex);
            PrivateExponent = null;
        }
        return  PrivateExponent;
    }

    public void SetAlias(String Inp) {
        Alias = Inp;
    }

    public String GetAlias() {
        return Alias;
    }

    public void SetPublic( ARJCA_RSAPublicKey NewPublic) {
        MyPublic = NewPublic;
    }

    public ARJCA_RSAPublicKey GetPublic() {
        return MyPublic;
    }

    /**
     * Destroys the current token object before switching handles; a failed destroy is ignored, so
     * the new handle is installed either way.
     */
    public void SetNewObjectDeleteOld(AR_JPKCS11Object NewObject) {
        try {
            Object.destroy();
        }
        catch( AR_JPKCS11Exception ite) {
            //..Nothing to do
        }
        Object = NewObject;
    }

    //..Invoked whenever the object is garbage collected
    protected void finalize() throws Throwable {
        // finalize runs Cleanup, so a temporary key's token object is destroyed once the wrapper
        // is garbage collected.
        super.finalize();
        Cleanup();
    }

    //..Cleanup
    public synchronized void Cleanup() {
        // The key is no longer temporary after the first Cleanup, so a second one, or
        // finalization after an explicit call, does not run destroy again on the same handle.
        if( TemporaryObject && Object != null) {
            Context.Log.Log("DELETING THE TMP PRIVATE KEY - START", 2);
            try {
                Object.destroy();
                Context.Log.Log("DELETING THE PRIVATE KEY - OK", 2);
            }
            catch( AR_JPKCS11Exception e1) {
                Context.Log.Log("ERROR ON DELETING THE PRIVATE KEY", 1);
            }
            TemporaryObject = false;
        }
    }

    public synchronized void SetTempObject(boolean NewFlag) {
        // Setting false keeps the token object alive through Cleanup and finalization.
        TemporaryObject = NewFlag;
    }

    public synchronized boolean GetTempObjectFlag() {
        return TemporaryObject;
    }
}
