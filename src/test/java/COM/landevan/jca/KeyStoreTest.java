/*
 * Tests the provider's key store, asked for as type "JKS" under ARJCA, on a token with extractable
 * keys. It covers key entries with their chain and creation date, foreign keys imported onto the
 * token, certificate entries, the alias forms of CAPI-labelled and other objects, and a wrong PIN.
 * Store and Generate are helpers that the other test classes reuse.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyStoreTest {
    static final char[] PIN = TestToken.PIN.toCharArray();

    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, "[RSA]\nExtractable=1\n");
    }

    /**
     * Loading with a null stream makes the store read the token with Pin; the tests load again to
     * see what was written to the token.
     */
    static KeyStore Store(char[] Pin) throws Exception {
        KeyStore Store = KeyStore.getInstance("JKS", "ARJCA");
        Store.load(null, Pin);
        return Store;
    }

    /**
     * For ARJCA the logon must come first, because generating on the token needs it. Both
     * providers make 1024-bit keys here.
     */
    static KeyPair Generate(String Provider) throws Exception {
        if( Provider.equals("ARJCA"))
            assertTrue(new ARJCA_Context().SAPILogin("u", TestToken.PIN, ""));
        KeyPairGenerator Generator = KeyPairGenerator.getInstance("RSA", Provider);
        Generator.initialize(1024);
        return Generator.generateKeyPair();
    }

    @Test
    void KeyEntryComesBackWithItsChainAndDate() throws Exception {
        KeyStore Store = Store(PIN);
        KeyPair Pair = Generate("ARJCA");
        X509Certificate Cert = TestToken.Certificate("Key Owner", Pair.getPublic(), Pair.getPrivate());
        Store.setKeyEntry("k", Pair.getPrivate(), PIN, new Certificate[] { Cert });

        // The second load shows that the entry was written to the token and was not just held in
        // memory.
        Store = Store(PIN);
        assertTrue(Store.containsAlias("k") && Store.isKeyEntry("k") && !Store.isCertificateEntry("k"));
        // The certificate also appears as an entry of its own, named by the alias followed by ",
        // 01".
        assertTrue(Store.isCertificateEntry("k, 01"));
        PrivateKey Key = (PrivateKey)Store.getKey("k", PIN);
        assertInstanceOf(ARJCA_RSAPrivateKey.class, Key);
        Certificate[] Chain = Store.getCertificateChain("k");
        X509Certificate Back = (X509Certificate)Chain[0];
        assertArrayEquals(Cert.getEncoded(), Back.getEncoded());
        assertEquals(Cert.getSubjectX500Principal(), Back.getSubjectX500Principal());
        // The certificate's public key equals the JDK's; getPublicKey falls back to the parsed
        // certificate's key when no token key was found.
        assertEquals(Cert.getPublicKey(), Back.getPublicKey());
        Back.verify(Pair.getPublic());
        assertEquals("k, 01", Store.getCertificateAlias(Store.getCertificate("k, 01")));
        SignatureTest.AssertSigns(Key, Cert.getPublicKey());
        // Only the local calendar day of the creation date is compared, not the time.
        assertEquals(LocalDate.now(), Store.getCreationDate("k").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Test
    void ForeignKeyIsTranslatedOntoTheToken() throws Exception {
        KeyPair Pair = Generate("SunRsaSign");
        X509Certificate Cert = TestToken.Certificate("Imported", Pair.getPublic(), Pair.getPrivate());
        // setKeyEntry puts the SunRsaSign private key onto the token, so reading it back gives an
        // ARJCA key.
        Store(PIN).setKeyEntry("imported", Pair.getPrivate(), PIN, new Certificate[] { Cert });

        KeyStore Store = Store(PIN);
        PrivateKey Key = (PrivateKey)Store.getKey("imported", PIN);
        assertInstanceOf(ARJCA_RSAPrivateKey.class, Key);
        assertArrayEquals(Cert.getEncoded(), Store.getCertificateChain("imported")[0].getEncoded());
        SignatureTest.AssertSigns(Key, Cert.getPublicKey());
    }

    @Test
    void CertificateEntryIsStoredDeletedAndStoreWritesTheMarker() throws Exception {
        KeyPair Pair = Generate("SunRsaSign");
        X509Certificate Cert = TestToken.Certificate("Trusted", Pair.getPublic(), Pair.getPrivate());
        KeyStore Store = Store(PIN);
        Store.setCertificateEntry("c", Cert);
        int Size = Store.size();
        assertTrue(Store.isCertificateEntry("c") && !Store.isKeyEntry("c"));
        Certificate Back = Store.getCertificate("c");
        assertArrayEquals(Cert.getEncoded(), Back.getEncoded());
        assertEquals("c", Store.getCertificateAlias(Back));

        Store.deleteEntry("c");
        assertFalse(Store.containsAlias("c"));
        // Deleting takes exactly one entry off the count.
        assertEquals(Size - 1, Store.size());
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        Store.store(Out, PIN);
        // store writes only a fixed ASCII marker and none of the entries.
        assertEquals("AR Store", Out.toString(StandardCharsets.US_ASCII));
    }

    @Test
    void CapiAndPkcs11ObjectsHaveTheirAliasForms() throws Exception {
        ARJCA_Context Context = new ARJCA_Context();
        KeyStore Store = Store(PIN);
        // The flag is on only while these two pairs are made, and it is turned off again so that
        // later generation is unchanged.
        Context.SetRSAGenTokenFlag(true);
        KeyPair Capi = Generate("ARJCA");
        KeyPair Other = Generate("ARJCA");
        Context.SetRSAGenTokenFlag(false);
        // The label "AR PKCS 11 CSP" with the ID "capi1" gives the CAPI alias form "CAPI Private,
        // Exchange, capi1".
        Context.SetObjectLabel(((ARJCA_RSAPrivateKey)Capi.getPrivate()).GetObject(), "AR PKCS 11 CSP");
        Context.SetObjectIDString(((ARJCA_RSAPrivateKey)Capi.getPrivate()).GetObject(), "capi1");
        Context.SetObjectLabel(((ARJCA_RSAPrivateKey)Other.getPrivate()).GetObject(), "other");
        Context.SetObjectIDString(((ARJCA_RSAPrivateKey)Other.getPrivate()).GetObject(), "other1");

        // Any other label gives the PKCS11 form: the label, then the first 20 digits of the
        // decimal modulus.
        String Pkcs11Alias = "PKCS11 Private RSA, other " + ((ARJCA_RSAPrivateKey)Other.getPrivate()).getModulus().toString().substring(0, 20);
        List<String> Aliases = Collections.list(Store.aliases());
        assertTrue(Aliases.contains("CAPI Private, Exchange, capi1"), Aliases.toString());
        assertTrue(Aliases.contains(Pkcs11Alias), Aliases.toString());
        assertTrue(Store.containsAlias("CAPI Private, Exchange, capi1") && Store.containsAlias(Pkcs11Alias));
        // Both alias forms lead back to an ARJCA private key.
        assertInstanceOf(ARJCA_RSAPrivateKey.class, Store.getKey(Pkcs11Alias, PIN));
        assertInstanceOf(ARJCA_RSAPrivateKey.class, Store.getKey("CAPI Private, Exchange, capi1", PIN));
        // an ID in CAPI format uses every byte of a 16-byte source
        byte[] Id = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        // The first 18 characters hold the 16 bytes as groups of 8, 4 and 4 characters split by
        // '-', with byte value 1 giving '1' and 16 giving 'g'.
        assertEquals("12345678-9abc-defg", new String(Context.GetIDInCAPIFormat(Id), 0, 18, StandardCharsets.US_ASCII));
    }

    @Test
    void WrongPinFindsNoKey() throws Exception {
        Store(PIN).setKeyEntry("w", Generate("ARJCA").getPrivate(), PIN, new Certificate[] {
            TestToken.Certificate("W", Generate("SunRsaSign").getPublic(), Generate("SunRsaSign").getPrivate()) });
        // After the logoff, the next load has to log in with the wrong PIN on its own.
        assertTrue(new ARJCA_Context().SAPILogoff());
        char[] Wrong = "9999".toCharArray();
        // A wrong PIN makes getKey return null rather than throw.
        assertNull(Store(Wrong).getKey("w", Wrong));
    }
}
