package COM.landevan.jca;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogFileTest {
    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, "[RSA]\nExtractable=1\n[Log]\nLogLevel=3\n");
        // a directory where the log file would be, so the log can't be opened
        Files.createDirectory(Paths.get(System.getProperty("user.home"), "arjca.log"));
    }

    @Test
    void ProviderWorksWhenTheLogCantBeOpened() throws Exception {
        KeyPair Pair = KeyStoreTest.Generate("ARJCA");
        SignatureTest.AssertSigns(Pair.getPrivate(), Pair.getPublic());
    }
}
