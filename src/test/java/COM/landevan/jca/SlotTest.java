package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import COM.landevan.jpkcs11.AR_JPKCS11Exception;
import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SlotTest {
    @BeforeAll
    static void Tokens() throws Exception {
        TestToken.Make(2, "DefaultSlot=2\n[RSA]\nKeySize=4096\n[Log]\nLogLevel=7\n");
    }

    static String TokenOf(ARJCA_RSAPublicKey Key) throws Exception {
        return new String(Key.GetSlot().getTokenInfo().getLabel()).trim();
    }

    static ARJCA_RSAPublicKey FromFactory() throws Exception {
        RSAPublicKey Public = (RSAPublicKey)KeyStoreTest.Generate("SunRsaSign").getPublic();
        return (ARJCA_RSAPublicKey)KeyFactory.getInstance("RSA", "ARJCA").generatePublic(new RSAPublicKeySpec(Public.getModulus(), Public.getPublicExponent()));
    }

    @Test
    void DefaultSlotChoosesTheTokenWithoutTheDialog() throws Exception {
        String Second = TestToken.Labels()[1];
        assertEquals(Second, TokenOf(FromFactory()));
        // the KeyStore's first lookup logs in with the PIN it was loaded with
        KeyStoreTest.Store(KeyStoreTest.PIN).size();
        KeyPair Pair = KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair();
        assertEquals(Second, TokenOf((ARJCA_RSAPublicKey)Pair.getPublic()));
        // KeySize=4096 is not one of the sizes the settings allow
        assertEquals(1024, ((RSAPublicKey)Pair.getPublic()).getModulus().bitLength());
        // the KeyStore finds the key stored on the second token after searching the first
        KeyStore Store = KeyStoreTest.Store(KeyStoreTest.PIN);
        Store.setKeyEntry("second", Pair.getPrivate(), KeyStoreTest.PIN, new Certificate[] {
            TestToken.Certificate("Second", Pair.getPublic(), Pair.getPrivate()) });
        assertInstanceOf(ARJCA_RSAPrivateKey.class, Store.getKey("second", KeyStoreTest.PIN));
        // LogLevel=7 counts as 3, so level 2 lines are written
        assertTrue(TestToken.Log().contains("Login OK"));
    }

    @Test
    void ContextsOnSeveralThreadsShareTheSessionCache() throws Exception {
        AR_JPKCS11Slot[] Slots = new ARJCA_Context().GetVisibleSlots();
        Throwable[] Failure = new Throwable[1];
        Thread[] Threads = new Thread[8];
        for( int t = 0; t < Threads.length; t++) {
            // each thread closes the session it gets, so the next call drops it from the cache
            Threads[t] = new Thread(() -> {
                ARJCA_Context Context = new ARJCA_Context();
                try {
                    for( int i = 0; i < 2000; i++) {
                        try {
                            Context.GetSessionForSlot(Slots[i % 2]).close();
                        }
                        catch( AR_JPKCS11Exception Closed) {
                            // another thread closed it first
                        }
                    }
                }
                catch( Throwable e) {
                    Failure[0] = e;
                }
            });
            Threads[t].start();
        }
        for( Thread Each : Threads)
            Each.join();
        assertNull(Failure[0]);
    }
}
