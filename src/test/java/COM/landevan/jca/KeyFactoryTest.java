/*
 * Compares the ARJCA RSA key factory with SunRsaSign on a token whose keys are extractable. Public
 * key encodings read back in both providers. Foreign private keys and specs become ARJCA keys on
 * the token, and those keys sign. An exported CRT spec signs in the JDK. A public spec that
 * matches a stored key gets that key's token object back.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyFactoryTest {
    /**
     * Both factories are shared by every test; Jdk is the reference that the ARJCA results are
     * checked against.
     */
    static KeyFactory Factory;
    static KeyFactory Jdk;

    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, "[RSA]\nExtractable=1\n");
        Factory = KeyFactory.getInstance("RSA", "ARJCA");
        Jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
    }

    @Test
    void PublicKeyEncodingReadsBackBothWays() throws Exception {
        RSAPublicKey Public = (RSAPublicKey)KeyStoreTest.Generate("ARJCA").getPublic();
        assertEquals("X.509", Public.getFormat());
        // The same encoded spec is parsed by both providers, so the ARJCA encoding has to be
        // standard X.509 SubjectPublicKeyInfo.
        X509EncodedKeySpec Encoded = new X509EncodedKeySpec(Public.getEncoded());
        RSAPublicKey ByJdk = (RSAPublicKey)Jdk.generatePublic(Encoded);
        assertEquals(Public.getModulus(), ByJdk.getModulus());
        assertEquals(Public.getPublicExponent(), ByJdk.getPublicExponent());
        PublicKey Back = Factory.generatePublic(Encoded);
        assertInstanceOf(ARJCA_RSAPublicKey.class, Back);
        assertEquals(Public.getModulus(), ((RSAPublicKey)Back).getModulus());
    }

    @Test
    void ForeignKeysAndSpecsGoOntoTheToken() throws Exception {
        KeyPair Pair = KeyStoreTest.Generate("SunRsaSign");
        RSAPrivateCrtKey Crt = (RSAPrivateCrtKey)Pair.getPrivate();
        // There are three routes onto the token: a PKCS#8 encoding, translateKey on the JDK key,
        // and a CRT spec exported by the JDK. Each result must sign so that the JDK public key
        // verifies it.
        PrivateKey[] Made = {
            Factory.generatePrivate(new PKCS8EncodedKeySpec(Crt.getEncoded())),
            (PrivateKey)Factory.translateKey(Crt),
            Factory.generatePrivate(Jdk.getKeySpec(Crt, RSAPrivateCrtKeySpec.class)) };
        for( PrivateKey Key : Made) {
            assertInstanceOf(ARJCA_RSAPrivateKey.class, Key);
            SignatureTest.AssertSigns(Key, Pair.getPublic());
        }
        // translateKey turns a public key into an ARJCA one as well.
        assertInstanceOf(ARJCA_RSAPublicKey.class, Factory.translateKey(Pair.getPublic()));
        // A spec with only the modulus and private exponent, and no CRT parts, yields null instead
        // of a key.
        assertNull(Factory.generatePrivate(new RSAPrivateKeySpec(Crt.getModulus(), Crt.getPrivateExponent())));
    }

    @Test
    void ExportedCrtSpecSigns() throws Exception {
        KeyPair Pair = KeyStoreTest.Generate("ARJCA");
        // The export succeeds because the token was made with Extractable=1; ConfTest gets null
        // with Extractable=0.
        RSAPrivateCrtKeySpec Spec = Factory.getKeySpec(Pair.getPrivate(), RSAPrivateCrtKeySpec.class);
        Signature Signer = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        Signer.initSign(Jdk.generatePrivate(Spec));
        Signer.update(SignatureTest.MESSAGE);
        assertTrue(SignatureTest.Verify("SHA1withRSA", "SunRsaSign", Pair.getPublic(), SignatureTest.MESSAGE, Signer.sign()));
    }

    @Test
    void GeneratePublicReusesTheKeyOnTheToken() throws Exception {
        KeyPair Pair = KeyStoreTest.Generate("ARJCA");
        KeyStore Store = KeyStoreTest.Store(KeyStoreTest.PIN);
        Store.setKeyEntry("r", Pair.getPrivate(), KeyStoreTest.PIN, new Certificate[] {
            TestToken.Certificate("Reused", Pair.getPublic(), Pair.getPrivate()) });
        RSAPublicKey Public = (RSAPublicKey)Pair.getPublic();
        ARJCA_RSAPublicKey Again = (ARJCA_RSAPublicKey)Factory.generatePublic(new RSAPublicKeySpec(Public.getModulus(), Public.getPublicExponent()));
        // The label is the provider prefix, the alias "r" and ", public". This shows that
        // generatePublic found the object stored by setKeyEntry instead of making a new one.
        assertEquals("AR PKCS 11 CSP (JCA):r, public", new ARJCA_Context().GetObjectLabel(Again.GetObject()));
    }
}
