/*
 * Checks that, with two tokens and a DefaultSlot past the last slot, keys from the ARJCA factory
 * and generator land on the token the library lists first. It also checks that a private key given
 * the provider's label prefix and an ID still leaves the KeyStore with no entries. Finally it
 * checks that a conf without LogLevel leaves the log file empty.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SlotFallbackTest {
    @BeforeAll
    static void Tokens() throws Exception {
        // These lines have no section header, so they land in [General] after the
        // OnlyCoSignDynamic=0 line that Make writes.
        TestToken.Make(2, "DefaultSlot=5\nOnlyCoSignDynamic=1\n");
    }

    @Test
    void OutOfRangeGivesTheFirstTokenAndOnlyApplianceSlotsHideTheEntries() throws Exception {
        String First = TestToken.Labels()[0];
        assertEquals(First, SlotTest.TokenOf(SlotTest.FromFactory()));
        ARJCA_Context Context = new ARJCA_Context();
        assertTrue(Context.SAPILogin("u", TestToken.PIN, ""));
        Context.SetRSAGenTokenFlag(true);
        KeyPair Pair = KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair();
        Context.SetRSAGenTokenFlag(false);
        assertEquals(First, SlotTest.TokenOf((ARJCA_RSAPublicKey)Pair.getPublic()));
        Context.SetObjectLabel(((ARJCA_RSAPrivateKey)Pair.getPrivate()).GetObject(), "AR PKCS 11 CSP (JCA):hidden");
        Context.SetObjectIDString(((ARJCA_RSAPrivateKey)Pair.getPrivate()).GetObject(), "hidden1");

        KeyStore Store = KeyStore.getInstance("JKS", "ARJCA");
        Store.load(null, TestToken.PIN.toCharArray());
        assertFalse(Store.containsAlias("hidden"));
        assertEquals(0, Store.size());
        // LogLevel is absent: nothing is logged
        assertEquals("", Files.readString(Paths.get(System.getProperty("user.home"), "arjca.log")));
    }
}
