/*
 * Checks that RSA pairs are made on the token only after SAPILogin succeeds. With the logon, the
 * asked size and the exponent 65537 are used. A wrong PIN fails the logon, and after SAPILogoff
 * generateKeyPair returns null rather than throwing.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyPairGeneratorTest {
    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, "[RSA]\nExtractable=1\n");
    }

    @Test
    void GeneratesOnTheTokenAfterTheLogonWithTheAskedSize() throws Exception {
        assertTrue(new ARJCA_Context().SAPILogin("u", TestToken.PIN, ""));
        KeyPairGenerator Generator = KeyPairGenerator.getInstance("RSA", "ARJCA");
        Generator.initialize(2048);
        KeyPair Pair = Generator.generateKeyPair();
        assertInstanceOf(ARJCA_RSAPrivateKey.class, Pair.getPrivate());
        assertEquals(2048, ((RSAPublicKey)Pair.getPublic()).getModulus().bitLength());
        assertEquals(BigInteger.valueOf(65537), ((RSAPublicKey)Pair.getPublic()).getPublicExponent());
    }

    @Test
    void WrongPinFailsAndLogoffEndsTheLogon() throws Exception {
        ARJCA_Context Context = new ARJCA_Context();
        // The test logs off first so that it does not depend on a logon left open by the other
        // test.
        Context.SAPILogoff();
        assertFalse(Context.SAPILogin("u", "9999", ""));
        assertTrue(Context.SAPILogin("u", TestToken.PIN, ""));
        assertTrue(Context.SAPILogoff());
        // With no logon, the generator gives null instead of an exception.
        assertNull(KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair());
    }
}
