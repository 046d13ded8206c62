/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: the token information
 * (CK_TOKEN_INFO) that the library gives.
 */
package COM.landevan.jpkcs11;

public class AR_JPKCS11TokenInfo {
    private char[] Label;

    public AR_JPKCS11TokenInfo(char[] TokenLabel) {
        Label = TokenLabel;
    }

    public char[] getLabel() {
        return Label;
    }
}
