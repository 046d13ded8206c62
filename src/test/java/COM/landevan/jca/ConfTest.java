/*
 * Checks that the settings text given to TestToken.Make, in the INI form that ARJCA_Conf reads,
 * steers the provider. The [RSA] KeySize becomes the modulus size when the generator is not
 * initialized. Extractable=0 keeps the private key's CRT spec from being exported. LogLevel=1
 * still logs method entries but not level 2 lines.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfTest {
    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, "[RSA]\nKeySize=2048\nExtractable=0\n[Log]\nLogLevel=1\n");
    }

    @Test
    void SettingsChangeKeySizeExtractabilityAndLog() throws Exception {
        // the KeyStore's first lookup logs in; its "Login OK" is a level 2 line
        KeyStoreTest.Store(KeyStoreTest.PIN).size();
        // There is no initialize call, so the 2048-bit size can only come from KeySize.
        KeyPair Pair = KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair();
        assertEquals(2048, ((RSAPublicKey)Pair.getPublic()).getModulus().bitLength());
        // A key that may not leave the token gives null from getKeySpec rather than an exception.
        assertNull(KeyFactory.getInstance("RSA", "ARJCA").getKeySpec(Pair.getPrivate(), RSAPrivateCrtKeySpec.class));
        String Log = TestToken.Log();
        assertTrue(Log.contains("ENTER : Class ARJCA_KeyPairGenerator, generateKeyPair"));
        assertFalse(Log.contains("Login OK"));
    }
}
