package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPairGenerator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MissingConfTest {
    @BeforeAll
    static void Token() throws Exception {
        TestToken.Make(1, null);
    }

    @Test
    void ProviderLoadsWithDefaults() throws Exception {
        // The default library is the appliance's, which is not here: the logon fails, nothing throws.
        assertFalse(new ARJCA_Context().SAPILogin("u", TestToken.PIN, ""));
        assertEquals(1024, new ARJCA_Context().GetDefaultRSAKeySize());
        assertNull(KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair());
    }
}
