/*
 * Stand-in for the token binding COM.landevan.jpkcs11, which can't be had: the slot information
 * (CK_SLOT_INFO) that the library gives.
 */
package COM.landevan.jpkcs11;

public class AR_JPKCS11SlotInfo {
    private String Description;

    public AR_JPKCS11SlotInfo(char[] SlotDescription) {
        // PKCS#11 pads the description with blanks.
        Description = new String(SlotDescription).trim();
    }

    public String getDescription() {
        return Description;
    }
}
