/*
 * Checks that signing happens on the token and that verifying works through SunRsaSign. One ARJCA
 * pair is made after the logon and shared by the tests, and its signatures are checked by both
 * providers. A JDK private key is refused at initSign. Sign, Verify and AssertSigns are reused by
 * the other test classes.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureTest {
    static final byte[] MESSAGE = "message to sign".getBytes(StandardCharsets.UTF_8);
    static KeyPair Pair;

    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, "[RSA]\nExtractable=1\n");
        assertTrue(new ARJCA_Context().SAPILogin("u", TestToken.PIN, ""));
        // There is no initialize call, so the shared pair has the provider's default size.
        Pair = KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair();
    }

    static byte[] Sign(String Algorithm, PrivateKey Key, byte[] Data) throws Exception {
        Signature Signer = Signature.getInstance(Algorithm, "ARJCA");
        Signer.initSign(Key);
        Signer.update(Data);
        return Signer.sign();
    }

    static boolean Verify(String Algorithm, String Provider, PublicKey Key, byte[] Data, byte[] Sig) throws Exception {
        Signature Verifier = Signature.getInstance(Algorithm, Provider);
        Verifier.initVerify(Key);
        Verifier.update(Data);
        return Verifier.verify(Sig);
    }

    /**
     * The key signs SHA1withRSA through this provider, and the JDK verifies it with the public key.
     */
    static void AssertSigns(PrivateKey Private, PublicKey Public) throws Exception {
        assertTrue(Verify("SHA1withRSA", "SunRsaSign", Public, MESSAGE, Sign("SHA1withRSA", Private, MESSAGE)));
    }

    @Test
    void Sha1WithRsaAndItsAliasSignOnTheToken() throws Exception {
        // The bare name "RSA" signs as SHA1withRSA: both verifiers accept the result, and it
        // equals the SHA1withRSA signature.
        byte[] Sig = Sign("RSA", Pair.getPrivate(), MESSAGE);
        assertTrue(Verify("SHA1withRSA", "SunRsaSign", Pair.getPublic(), MESSAGE, Sig));
        assertTrue(Verify("SHA1withRSA", "ARJCA", Pair.getPublic(), MESSAGE, Sig));
        // PKCS#1 v1.5 signing is deterministic, so the same key and message always give the same
        // bytes.
        assertArrayEquals(Sig, Sign("SHA1withRSA", Pair.getPrivate(), MESSAGE));
    }

    @Test
    void Md5WithRsaSignsAndAChangedMessageFails() throws Exception {
        byte[] Sig = Sign("MD5withRSA", Pair.getPrivate(), MESSAGE);
        assertTrue(Verify("MD5withRSA", "SunRsaSign", Pair.getPublic(), MESSAGE, Sig));
        assertTrue(Verify("MD5withRSA", "ARJCA", Pair.getPublic(), MESSAGE, Sig));
        // ARJCA verifying is handed to SunRsaSign, so a changed message gives false instead of an
        // exception.
        assertFalse(Verify("MD5withRSA", "ARJCA", Pair.getPublic(), "another message".getBytes(StandardCharsets.UTF_8), Sig));
    }

    @Test
    void ForeignPrivateKeyIsRefused() throws Exception {
        KeyPairGenerator Jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        Jdk.initialize(1024);
        // The refusal comes at initSign, before any data is given, because the key is not an
        // ARJCA_RSAPrivateKey.
        assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA1withRSA", "ARJCA").initSign(Jdk.generateKeyPair().getPrivate()));
    }
}
