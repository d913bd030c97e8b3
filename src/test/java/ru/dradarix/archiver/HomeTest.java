package ru.dradarix.archiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dradarix.archiver.Start.launch;
import static ru.dradarix.archiver.Start.tap;
import static ru.dradarix.archiver.Start.texts;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeShowsItsFiveButtons() throws Exception {
        assertTrue(texts(launch()).containsAll(List.of("Archiver", "Create archive", "Open archive", "Account", "Settings", "Products")));
    }

    @Test public void languageIsStoredAndTheRecreatedScreenShowsIt() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Settings"); tap(activity, "Language");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Start.await(activity);
        assertTrue(texts(Start.controller.get()).contains("Создать архив"));
        assertEquals("ru", activity.getSharedPreferences("settings", 0).getString("language", null));
    }

    @Test public void licencesShowTheNoticeAndTheSourceAddress() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Settings"); tap(activity, "Licences");
        String message = String.join("\n", texts(activity));
        assertTrue(message.contains("7-Zip is free software") && message.contains("https://www.7-zip.org") && message.contains("7-Zip source code"));
    }

    @Test public void productLinksOpenOrGiveTheErrorDialog() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Products"); tap(activity, "Website");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "RuStore");
        assertTrue(texts(activity).contains("Something went wrong"));
    }

    @Test @Config(qualifiers = "ru") public void legalDocumentsFollowARussianLocale() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Аккаунт"); tap(activity, "Политика конфиденциальности");
        assertTrue(texts(activity).get(0).startsWith("Политика конфиденциальности\nАрхивы"));
    }

    @Test public void legalDocumentsAreInEnglishOtherwise() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Account"); tap(activity, "Terms of use");
        assertTrue(texts(activity).get(0).startsWith("Terms of use\nThe app"));
    }

    @Test public void accountWithoutAServerShowsThePendingNotice() throws Exception {
        launch();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ru.dradarix.archiver").applicationInfo.metaData.putString("account_server", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Account");
        assertTrue(texts(activity).containsAll(List.of("Accounts open soon", "Privacy policy", "Terms of use")));
        assertFalse(texts(activity).contains("Log in"));
    }

    @Test public void backReturnsHomeThenFinishesAndADialogReplacesTheLast() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Settings"); tap(activity, "Language");
        Dialog first = ShadowDialog.getLatestDialog();
        tap(activity, "Licences");
        assertFalse(first.isShowing());
        assertEquals(288, ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
        RuntimeEnvironment.setQualifiers("+land");
        Start.controller.configurationChange();
        assertEquals(423, ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        assertTrue(texts(activity).contains("Create archive"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
