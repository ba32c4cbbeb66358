/*
 * Drives the login window launcher against a started server, covering a wrong then a right
 * password, a server page that is missing, and no server address. Each launch runs on its own
 * thread so that the test thread can answer the dialog. The tests that change the server address
 * in the plug-in preferences restore it in finally, so later tests see the working server.
 */
package com.nordedex.bip.ui;

import com.nordedex.bip.config.InjectorHolder;
import com.nordedex.bip.config.PreferenceProvider;
import com.nordedex.bip.meta.StateHolder;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nordedex.bip.JobSupport.PASSWORD;
import static com.nordedex.bip.JobSupport.USER;
import static com.nordedex.bip.JobSupport.closeMessage;
import static com.nordedex.bip.JobSupport.dialogWith;
import static com.nordedex.bip.JobSupport.logIn;
import static com.nordedex.bip.JobSupport.startPlugin;
import static com.nordedex.bip.JobSupport.startServer;
import static com.nordedex.bip.JobSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login job: the login page in the browser dialog, the token kept, the follow-up run.
 */
class DefaultAuthenticationWindowLauncherTest {

    private static String serverUrl;
    private static StateHolder stateHolder;

    @BeforeAll
    static void start() throws Exception {
        serverUrl = startServer(false);
        stateHolder = startPlugin(serverUrl);
    }

    private static Preferences preferences() {
        return new PreferenceProvider().getPluginPreferences();
    }

    private static AuthenticationWindowLauncher launcher() {
        return InjectorHolder.get().getInstance(AuthenticationWindowLauncher.class);
    }

    @Test
    void wrongPasswordShowsTheFormAgainAndTheRightOneKeepsTheToken() throws Exception {
        AtomicBoolean followedUp = new AtomicBoolean();
        // The callback sets the flag, which is how the test detects the follow-up run after a
        // successful login.
        new Thread(() -> launcher().launchLoginWindow(ignored -> followedUp.set(true))).start();

        logIn(USER, "wrong");
        JDialog dialog = dialogWith(JTextComponent.class, component -> ((JTextComponent) component).getText().contains("Wrong user name or password"));
        // After the failed attempt, no token may have been stored yet.
        assertNull(stateHolder.getToken());

        logIn(USER, PASSWORD);
        waitFor("the follow-up", followedUp::get);
        assertFalse(dialog.isShowing());
        // A token of at least 16 word characters. The state holder is shared with the other tests
        // in the class.
        assertTrue(stateHolder.getToken().matches("\\w{16,}"));
        assertEquals(USER, stateHolder.getUsername());

        // The next login releases this one's browser and dialog.
        new Thread(() -> launcher().launchLoginWindow(null)).start();
        logIn(USER, PASSWORD);
        // The second launch must make the first dialog non-displayable, not just hidden, as shown
        // by the isDisplayable check.
        waitFor("the first login dialog released", () -> !dialog.isDisplayable());
    }

    @Test
    void failingServerPageClosesTheDialogWithAnError() throws Exception {
        // An address under which the login page does not exist, so the browser gets a 404 and the
        // launcher reports that code.
        preferences().put("bioregisterUrl", serverUrl + "/missing");
        try {
            new Thread(() -> launcher().launchLoginWindow(null)).start();
            assertEquals("Error: Browser error with code: 404", closeMessage("Bioregister communication error"));
        } finally {
            preferences().put("bioregisterUrl", serverUrl);
        }
    }

    @Test
    void noServerGivesTheWarning() throws Exception {
        // An empty address must make the launcher warn that no server was specified.
        preferences().put("bioregisterUrl", "");
        try {
            new Thread(() -> launcher().launchLoginWindow(null)).start();
            assertTrue(closeMessage("Failure").startsWith("No server was specified"));
        } finally {
            preferences().put("bioregisterUrl", serverUrl);
        }
    }
}
