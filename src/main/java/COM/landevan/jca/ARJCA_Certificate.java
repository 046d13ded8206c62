/*
 * An X.509 certificate held in a PKCS#11 token as a certificate object. Its encoding and fields
 * are those of the object's CKA_VALUE, parsed by the context into a JDK certificate that every
 * X.509 method is handed on to. getPublicKey gives the token's public key for the certificate,
 * so that the key can be used with this provider; the alias is the one the key store found it
 * under.
 */
package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Object;
import COM.landevan.jpkcs11.AR_JPKCS11Session;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

public class ARJCA_Certificate extends X509Certificate {
    private String Alias;
    private ARJCA_Context Context = new ARJCA_Context();
    /**
     * The token's public key for this certificate; null when none was found.
     */
    private ARJCA_RSAPublicKey PublicKey;
    /**
     * The JDK certificate parsed from the object's CKA_VALUE.
     */
    private X509Certificate Cert;

    //..Constructor
    public ARJCA_Certificate( AR_JPKCS11Slot SlotUsed, AR_JPKCS11Session Session, AR_JPKCS11Object CertObject, ARJCA_RSAPublicKey PubKey) {
        Context.Log.LogFuncStart("ARJCA_Certificate", "Constructor");
        PublicKey = PubKey;
        Cert = (X509Certificate)Context.CreateSunX509ByValue(CertObject, null);
    }

    public void SetAlias( String NewAlias) {    Alias = NewAlias;}
    public String GetAlias() {                  return Alias;}

    //..Certificate methods
    public PublicKey getPublicKey() {
        Context.Log.LogFuncStart("ARJCA_Certificate", "getPublicKey");
        if( PublicKey == null)
            return Cert.getPublicKey();
        return PublicKey;
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return Cert.getEncoded();
    }

    public void verify( PublicKey Key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        Cert.verify(Key);
    }

    public void verify( PublicKey Key, String SigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        Cert.verify(Key, SigProvider);
    }

    public String toString() {
        return Cert.toString();
    }

    //..X509Extension methods
    public boolean hasUnsupportedCriticalExtension() {  return Cert.hasUnsupportedCriticalExtension();}
    public Set<String> getCriticalExtensionOIDs() {     return Cert.getCriticalExtensionOIDs();}
    public Set<String> getNonCriticalExtensionOIDs() {  return Cert.getNonCriticalExtensionOIDs();}
    public byte[] getExtensionValue( String Oid) {      return Cert.getExtensionValue(Oid);}

    //..X509Certificate methods
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        Cert.checkValidity();
    }

    public void checkValidity( Date When) throws CertificateExpiredException, CertificateNotYetValidException {
        Cert.checkValidity(When);
    }

    public int getVersion() {                   return Cert.getVersion();}
    public BigInteger getSerialNumber() {       return Cert.getSerialNumber();}
    public Principal getIssuerDN() {            return Cert.getIssuerDN();}
    public Principal getSubjectDN() {           return Cert.getSubjectDN();}
    public Date getNotBefore() {                return Cert.getNotBefore();}
    public Date getNotAfter() {                 return Cert.getNotAfter();}
    public byte[] getSignature() {              return Cert.getSignature();}
    public String getSigAlgName() {             return Cert.getSigAlgName();}
    public String getSigAlgOID() {              return Cert.getSigAlgOID();}
    public byte[] getSigAlgParams() {           return Cert.getSigAlgParams();}
    public boolean[] getIssuerUniqueID() {      return Cert.getIssuerUniqueID();}
    public boolean[] getSubjectUniqueID() {     return Cert.getSubjectUniqueID();}
    public boolean[] getKeyUsage() {            return Cert.getKeyUsage();}
    public int getBasicConstraints() {          return Cert.getBasicConstraints();}

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return Cert.getTBSCertificate();
    }
}
