/*
 * Robolectric tests that drive the account screens of a launched MainActivity through Start's
 * helpers. The results are checked against Start.server, whose accounts map the tests fill and
 * change directly.
 */
package ru.dradarix.archiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dradarix.archiver.Start.launch;
import static ru.dradarix.archiver.Start.tap;
import static ru.dradarix.archiver.Start.texts;
import static ru.dradarix.archiver.Start.type;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Fills the e-mail and password fields, then taps the given button, such as "Log in" or
     * "Register".
     */
    static void form(MainActivity activity, String email, String password, String action) throws Exception {
        type(activity, "E-mail", email); type(activity, "Account password", password); tap(activity, action);
    }

    /** A registered account, logged in on the account screen. */
    static MainActivity loggedIn() throws Exception {
        MainActivity activity = launch();
        Start.server.accounts.put("user@example.com", new AccountServer.Account("password1"));
        tap(activity, "Account"); form(activity, "user@example.com", "password1", "Log in");
        return activity;
    }

    /**
     * Returns the screen's texts joined by newlines. Unless the text starts with "Archiver", it is
     * taken as a message dialog and closed with OK after being read.
     */
    static String shown(MainActivity activity) throws Exception {
        String text = String.join("\n", texts(activity));
        if (text.startsWith("Archiver")) return text;
        tap(activity, "OK");
        return text;
    }

    @Test public void registersOnlyWithConsentAndAFreshAddressAndALongPassword() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Account");
        // Before the consent box is ticked, Register only shows a prompt to tick it.
        form(activity, "new@example.com", "password1", "Register");
        assertEquals("Tick the consent box first\nOK", shown(activity));
        tap(activity, "I agree to the processing of personal data");
        // This second tap reuses the fields typed above.
        tap(activity, "Register");
        assertEquals("Check your e-mail to confirm\nOK", shown(activity));
        // Registering the address that was just registered is refused.
        tap(activity, "Register");
        assertTrue(shown(activity).startsWith("Sign-in failed"));
        // A fresh address with the five-letter password "short" is refused as well.
        form(activity, "other@example.com", "short", "Register");
        assertTrue(shown(activity).startsWith("Sign-in failed"));
    }

    @Test public void logsInShowsTheAccountAndLogsOut() throws Exception {
        MainActivity activity = loggedIn();
        // The account was given no access end, and the screen reports its access as expired.
        assertTrue(texts(activity).containsAll(List.of("user@example.com", "Access expired")));
        tap(activity, "Log out");
        // After logout, a wrong password must not sign in again.
        form(activity, "user@example.com", "wrong-password", "Log in");
        assertTrue(shown(activity).startsWith("Sign-in failed"));
    }

    @Test public void refreshAndPaymentReloadTheAccessDate() throws Exception {
        MainActivity activity = loggedIn();
        // One day ahead, 86,400,000 ms, so the refreshed account has access.
        Start.server.accounts.get("user@example.com").until = System.currentTimeMillis() + 86_400_000L;
        tap(activity, "Refresh access");
        assertTrue(shown(activity).contains("Access until"));
        // Access is removed on the server before paying, so only a reload after returning from the
        // payment page can show it as expired.
        Start.server.accounts.get("user@example.com").until = 0;
        tap(activity, "Pay");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Start.server.address() + "/pay", page.getDataString());
        // Pausing and resuming the activity, as when returning from the browser, must reload the
        // account; Start.await waits for that before the check.
        Start.controller.pause().resume();
        Start.await(activity);
        assertTrue(shown(activity).contains("Access expired"));
    }

    @Test public void recoversThePasswordAndResendsTheVerification() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Account"); type(activity, "E-mail", "user@example.com");
        tap(activity, "Recover password");
        assertEquals("Recovery e-mail sent\nOK", shown(activity));
        tap(activity, "Resend verification");
        assertEquals("Check your e-mail to confirm\nOK", shown(activity));
    }

    @Test public void deletesTheAccountAfterConfirming() throws Exception {
        MainActivity activity = loggedIn();
        // The first tap opens the confirmation and the second confirms it. Logging in afterwards
        // fails because the account is gone.
        tap(activity, "Delete account"); tap(activity, "Delete account");
        form(activity, "user@example.com", "password1", "Log in");
        assertTrue(shown(activity).startsWith("Sign-in failed"));
    }

    @Test public void createAndOpenNeedAccess() throws Exception {
        MainActivity activity = launch();
        // Without a login, each action shows the login form instead of opening.
        tap(activity, "Create archive");
        assertTrue(texts(activity).contains("Log in"));
        tap(activity, "Back"); tap(activity, "Open archive");
        assertTrue(texts(activity).contains("Log in"));
        // With paid access, creating opens its screen and opening starts the system document
        // picker.
        activity = ArchiveTest.paid();
        tap(activity, "Create archive");
        assertTrue(texts(activity).contains("Add files"));
        tap(activity, "Back"); tap(activity, "Open archive");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test public void aServerThatDoesNotAnswerGivesAnErrorAndTheScreenStaysUsable() throws Exception {
        MainActivity activity = launch();
        // Closing the test server makes every request fail at the connection, which must surface
        // as the generic error.
        Start.server.close();
        tap(activity, "Account"); form(activity, "user@example.com", "password1", "Log in");
        assertEquals("Something went wrong\nOK", shown(activity));
        // Back still returns to the main screen afterwards.
        tap(activity, "Back");
        assertTrue(texts(activity).contains("Create archive"));
    }
}
