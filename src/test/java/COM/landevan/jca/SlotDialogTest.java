/*
 * With two tokens and NoGUI=0, generating a key pair shows a token selection dialog. The test
 * drives that dialog from outside: it picks the second token, presses OK and checks that the new
 * key was made on that token.
 */
package COM.landevan.jca;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: the README's test command runs the tests under Xvfb.
 */
class SlotDialogTest {
    @BeforeAll
    static void Tokens() throws Exception {
        TestToken.Make(2, "NoGUI=0\n");
    }

    /**
     * Walks the component tree depth first, so that controls inside nested panels are found too.
     */
    static List<Component> All(Container Parent) {
        List<Component> Found = new ArrayList<>();
        for( Component Child : Parent.getComponents()) {
            Found.add(Child);
            if( Child instanceof Container)
                Found.addAll(All((Container)Child));
        }
        return Found;
    }

    @Test
    void SeveralTokensAreOfferedInTheTokenSelectionDialog() throws Exception {
        assertTrue(new ARJCA_Context().SAPILogin("u", TestToken.PIN, ""));
        // Generation runs on a thread of its own because it waits on the dialog, while this thread
        // finds the dialog and clicks it.
        FutureTask<KeyPair> Generation = new FutureTask<>(() -> KeyPairGenerator.getInstance("RSA", "ARJCA").generateKeyPair());
        new Thread(Generation).start();
        JDialog Dialog = null;
        // Polls every 100 ms for up to 300 tries, about 30 seconds, for a showing JDialog whose
        // title contains "Token Selection".
        for( int Tries = 0; Dialog == null && Tries < 300; Tries++) {
            Thread.sleep(100);
            for( Window Shown : Window.getWindows()) {
                if( Shown instanceof JDialog && Shown.isShowing() && ((JDialog)Shown).getTitle().contains("Token Selection"))
                    Dialog = (JDialog)Shown;
            }
        }
        assertNotNull(Dialog);
        List<Component> Parts = All(Dialog.getContentPane());
        JComboBox<?> Tokens = (JComboBox<?>)Parts.stream().filter(Part -> Part instanceof JComboBox).findFirst().get();
        String[] Labels = TestToken.Labels();
        assertEquals(2, Tokens.getItemCount());
        // The second item's text is trimmed before it is compared with the second token's label.
        assertEquals(Labels[1], Tokens.getItemAt(1).toString().trim());
        // Selecting the token and clicking OK run on the Swing event thread, and invokeAndWait
        // returns only after both are done.
        SwingUtilities.invokeAndWait(() -> {
            Tokens.setSelectedIndex(1);
            Parts.stream().filter(Part -> Part instanceof AbstractButton && "OK".equals(((AbstractButton)Part).getText()))
                 .forEach(Part -> ((AbstractButton)Part).doClick());
        });
        // Waits up to 30 seconds for generation to finish after OK is pressed.
        KeyPair Pair = Generation.get(30, TimeUnit.SECONDS);
        // The public key must be on the second token, the one that was picked.
        assertEquals(Labels[1], SlotTest.TokenOf((ARJCA_RSAPublicKey)Pair.getPublic()));
    }
}
