/*
 * Rebuilds a SoftHSM2 environment for a test class and builds X.509 certificates for the tests.
 * Make must run first: it empties the token directory, points SoftHSM2 at it, creates the tokens,
 * resets the conf and log in user.home, and only then registers the provider. Certificate
 * assembles a certificate from nested Der calls and hands the bytes to the JDK to parse.
 */
package COM.landevan.jca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test setup, run before the provider's classes load: fresh SoftHSM2 tokens in the directory that
 * surefire names, and a user.home holding the arjca.conf of the test class.
 */
final class TestToken {
    static final String PIN = "1234";

    /**
     * Makes the tokens T1, T2, ... and writes arjca.conf with the SoftHSM2 library, NoGUI=1 and
     * OnlyCoSignDynamic=0 in [General], followed by Settings; a null Settings writes no file.
     */
    static void Make(int Tokens, String Settings) throws Exception {
        Path Dir = Paths.get(System.getProperty("arjca.tokendir"));
        if( Files.exists(Dir)) {
            try( Stream<Path> Old = Files.walk(Dir)) {
                // Reverse order deletes children before their directories, so each directory is
                // already empty when File.delete reaches it.
                Old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(Dir);
        // Overwrites the SOFTHSM2_CONF file so that SoftHSM2 keeps its tokens only in this freshly
        // emptied directory.
        Files.writeString(Paths.get(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + Dir + "\n");
        for( int i = 1; i <= Tokens; i++) {
            Process Init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "T" + i,
                                              "--pin", PIN, "--so-pin", "5678").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // A failed token init stops setup before the conf is written or the provider is
            // registered.
            if( Init.waitFor() != 0)
                throw new IllegalStateException("softhsm2-util failed");
        }
        Path Home = Paths.get(System.getProperty("user.home"));
        Files.createDirectories(Home);
        // Removing the old conf and log keeps the settings and log lines of an earlier test class
        // out of this one.
        Files.deleteIfExists(Home.resolve("arjca.conf"));
        Files.deleteIfExists(Home.resolve("arjca.log"));
        if( Settings != null)
            Files.writeString(Home.resolve("arjca.conf"), "[General]\nPKCS11Lib=" + System.getProperty("arjca.pkcs11lib")
                              + "\nNoGUI=1\nOnlyCoSignDynamic=0\n" + Settings);
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so later calls keep the first instance.
        Security.addProvider(new ARJCA());
    }

    /**
     * The token labels in the order of the library's slot list, which is not the order in which
     * the tokens were made.
     */
    static String[] Labels() throws Exception {
        COM.landevan.jpkcs11.AR_JPKCS11Slot[] Slots = ((COM.landevan.jpkcs11.Native.AR_NativePKCS11)COM.landevan.jpkcs11.AR_JPKCS11
            .getInstance(System.getProperty("arjca.pkcs11lib"), null, 0)).getSlotList(true);
        String[] Labels = new String[Slots.length];
        // PKCS#11 pads token labels with blanks, hence the trim.
        for( int i = 0; i < Slots.length; i++)
            Labels[i] = new String(Slots[i].getTokenInfo().getLabel()).trim();
        return Labels;
    }

    static String Log() throws Exception {
        return Files.readString(Paths.get(System.getProperty("user.home"), "arjca.log"));
    }

    /**
     * An X.509 v3 certificate "CN=Name" for the subject key, signed SHA1withRSA by the issuer key.
     */
    static X509Certificate Certificate(String Name, PublicKey Subject, PrivateKey Issuer) throws Exception {
        // The signature AlgorithmIdentifier with a NULL parameter; it goes both into the TBS part
        // and into the outer certificate, which X.509 requires to match.
        byte[] AlgorithmId = Der(0x30, Der(0x06, new byte[] { 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 1, 1, 5 }), new byte[] { 5, 0 });
        // One name serves as both issuer and subject, so the certificate names its own subject as
        // issuer whichever key signs it.
        byte[] Dn = Der(0x30, Der(0x31, Der(0x30, Der(0x06, new byte[] { 0x55, 4, 3 }), Der(0x0c, Name.getBytes(StandardCharsets.UTF_8)))));
        byte[] Validity = Der(0x30, Der(0x17, "260101000000Z".getBytes(StandardCharsets.US_ASCII)),
                              Der(0x17, "361231000000Z".getBytes(StandardCharsets.US_ASCII)));
        // The version field [0] holds 2, meaning v3, and the serial comes from System.nanoTime().
        // Subject.getEncoded() has to yield a SubjectPublicKeyInfo.
        byte[] Tbs = Der(0x30, Der(0xa0, Der(0x02, new byte[] { 2 })), Der(0x02, BigInteger.valueOf(System.nanoTime()).toByteArray()),
                         AlgorithmId, Dn, Validity, Dn, Subject.getEncoded());
        Signature Signer = Signature.getInstance("SHA1withRSA");
        Signer.initSign(Issuer);
        Signer.update(Tbs);
        // The leading 0 in the BIT STRING counts the unused bits of the signature.
        byte[] Encoded = Der(0x30, Tbs, AlgorithmId, Der(0x03, new byte[] { 0 }, Signer.sign()));
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Encoded));
    }

    /**
     * Wraps the joined parts in one tag and a DER length, for bodies up to 65535 bytes. Under 128
     * the length takes one byte, up to 255 it takes 0x81 and one byte, and above that 0x82 and two
     * bytes; for example, 300 gives 0x82 0x01 0x2C.
     */
    private static byte[] Der(int Tag, byte[]... Parts) {
        ByteArrayOutputStream Body = new ByteArrayOutputStream();
        for( byte[] Part : Parts)
            Body.writeBytes(Part);
        int Length = Body.size();
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        Out.write(Tag);
        if( Length >= 256) {
            Out.write(0x82);
            // write keeps only the low eight bits, so this writes the high length byte, and the
            // shared write below writes the low one.
            Out.write(Length >> 8);
        }
        else if( Length >= 128)
            Out.write(0x81);
        Out.write(Length & 0xff);
        Out.writeBytes(Body.toByteArray());
        return Out.toByteArray();
    }
}
