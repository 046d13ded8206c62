/*
 * MD5withRSA: the token hashes and signs with CKM_MD5_RSA_PKCS (5).
 */
package COM.landevan.jca;

public class ARJCA_SignatureRSAMD5 extends ARJCA_SignatureRSA {
    public ARJCA_SignatureRSAMD5() {
        super("MD5withRSA", 5);
    }
}
