/*
 * SHA1withRSA: the token hashes and signs with CKM_SHA1_RSA_PKCS (6).
 */
package COM.landevan.jca;

public class ARJCA_SignatureRSASHA1 extends ARJCA_SignatureRSA {
    public ARJCA_SignatureRSASHA1() {
        super("SHA1withRSA", 6);
    }
}
