package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;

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
        KeyPair Pair = KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair();
        assertEquals(2048, ((RSAPublicKey)Pair.getPublic()).getModulus().bitLength());
        assertNull(KeyFactory.getInstance("RSA", "ARJCA").getKeySpec(Pair.getPrivate(), RSAPrivateCrtKeySpec.class));
        // nor does the token: the generated private key is sensitive
        assertThrows(AR_JPKCS11Exception.class, () -> ((ARJCA_RSAPrivateKey)Pair.getPrivate()).GetObject().getAttributeValue(291));
        String Log = TestToken.Log();
        assertTrue(Log.contains("ENTER : Class ARJCA_KeyPairGenerator, generateKeyPair"));
        assertFalse(Log.contains("Login OK"));
    }
}
