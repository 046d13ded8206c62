/*
 * RSA PKCS#1 v1.5 signatures for one digest, shared by ARJCA_SignatureRSASHA1 and
 * ARJCA_SignatureRSAMD5. Signing buffers the data and has the token sign it with the private key's
 * object, in a session of its own opened on the key's slot, with the PKCS#11 mechanism that
 * hashes and signs in one step. Verifying needs no token: any RSA public key is checked with the
 * JDK's SunRsaSign provider. A private key that is not this provider's is refused, so that the
 * JCA can pick another provider for it.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Mechanism;
import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

//..ALGORITHM PRESENTED IN THIS FILE : RSA

public abstract class ARJCA_SignatureRSA extends SignatureSpi {
    private ARJCA_Context Context = new ARJCA_Context();
    /**
     * JCA name of the algorithm, asked of SunRsaSign for verifying.
     */
    private String Algorithm;
    /**
     * PKCS#11 mechanism used for signing on the token, e.g. 6 = CKM_SHA1_RSA_PKCS.
     */
    private int Mechanism;
    private ARJCA_RSAPrivateKey SignKey;
    private ByteArrayOutputStream Data = new ByteArrayOutputStream();
    /**
     * The SunRsaSign signature that verifies; null while signing.
     */
    private Signature Verifier;

    protected ARJCA_SignatureRSA( String AlgorithmName, int MechanismType) {
        Algorithm = AlgorithmName;
        Mechanism = MechanismType;
    }

    protected void engineInitSign( PrivateKey Key) throws InvalidKeyException {
        Context.Log.LogFuncStart("ARJCA_SignatureRSA", "engineInitSign " + Algorithm);
        if( !(Key instanceof ARJCA_RSAPrivateKey))
            throw new InvalidKeyException("Not an ARJCA RSA private key");
        SignKey = (ARJCA_RSAPrivateKey)Key;
        Verifier = null;
        Data.reset();
    }

    protected void engineInitVerify( PublicKey Key) throws InvalidKeyException {
        Context.Log.LogFuncStart("ARJCA_SignatureRSA", "engineInitVerify " + Algorithm);
        try {
            Verifier = Signature.getInstance(Algorithm, "SunRsaSign");
        }
        catch( GeneralSecurityException e) {
            Context.Log.ExceptionLog(e);
            throw new InvalidKeyException(e);
        }
        Verifier.initVerify(Key);
        SignKey = null;
    }

    protected void engineUpdate( byte b) throws SignatureException {
        engineUpdate(new byte[] { b }, 0, 1);
    }

    protected void engineUpdate( byte[] b, int off, int len) throws SignatureException {
        if( Verifier != null)
            Verifier.update(b, off, len);
        else
            Data.write(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        Context.Log.LogFuncStart("ARJCA_SignatureRSA", "engineSign " + Algorithm);
        if( SignKey == null)
            throw new SignatureException("Not initialized for signing");
        byte[] ToSign = Data.toByteArray();
        Data.reset();

        AR_JPKCS11Slot Slot = SignKey.GetSlot();
        AR_JPKCS11Session Session = Context.OpenStandAloneSessionOnSlot(Slot);
        if( Session == null)
            throw new SignatureException("Cannot open a session on the key's slot");
        try {
            if( !Context.Login(Session, null))
                throw new SignatureException("Login failed");
            AR_JPKCS11Mechanism SignMechanism = Context.GetMechanismForSlot(Slot, Mechanism);
            if( SignMechanism == null)
                throw new SignatureException("The token has no mechanism " + Mechanism);
            AR_JPKCS11Object KeyObject = SignKey.GetObject();
            if( KeyObject == null)
                throw new SignatureException("The private key is not on the token");
            Session.signInit(SignMechanism, KeyObject);
            byte[] Result = Session.sign(ToSign);
            Context.Log.Log("engineSign OK", 1);
            return Result;
        }
        catch( AR_JPKCS11Exception e) {
            Context.Log.ExceptionLog(e);
            throw new SignatureException(e);
        }
        finally {
            Context.CloseStandAloneSession(Session);
        }
    }

    protected boolean engineVerify( byte[] SigBytes) throws SignatureException {
        Context.Log.LogFuncStart("ARJCA_SignatureRSA", "engineVerify " + Algorithm);
        if( Verifier == null)
            throw new SignatureException("Not initialized for verifying");
        return Verifier.verify(SigBytes);
    }

    protected void engineSetParameter( String Param, Object Value) {
        throw new UnsupportedOperationException("setParameter() not supported");
    }

    protected Object engineGetParameter( String Param) {
        throw new UnsupportedOperationException("getParameter() not supported");
    }
}
