package COM.landevan.jca;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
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
                Old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(Dir);
        Files.writeString(Paths.get(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + Dir + "\n");
        for( int i = 1; i <= Tokens; i++) {
            Process Init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "T" + i,
                                              "--pin", PIN, "--so-pin", "5678").inheritIO().start();
            if( Init.waitFor() != 0)
                throw new IllegalStateException("softhsm2-util failed");
        }
        Path Home = Paths.get(System.getProperty("user.home"));
        Files.createDirectories(Home);
        Files.deleteIfExists(Home.resolve("arjca.conf"));
        Files.deleteIfExists(Home.resolve("arjca.log"));
        if( Settings != null)
            Files.writeString(Home.resolve("arjca.conf"), "[General]\nPKCS11Lib=" + System.getProperty("arjca.pkcs11lib")
                              + "\nNoGUI=1\nOnlyCoSignDynamic=0\n" + Settings);
        Security.addProvider(new ARJCA());
    }

    static String Log() throws Exception {
        return Files.readString(Paths.get(System.getProperty("user.home"), "arjca.log"));
    }
}
