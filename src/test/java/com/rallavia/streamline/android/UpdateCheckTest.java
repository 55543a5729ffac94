/*
 * Exercises the about dialog's update check and changelog against a local server started as a
 * separate Java process from stubs/UpdateServer.java, which serves the JSON files written into a
 * temporary folder. This JVM's trust store path and password are passed to that process. Each test
 * writes or deletes one file, relaunches the activity, presses a button of Informazioni, then
 * waits for the "streamline-update-check" thread before reading the dialog or toast it leaves.
 */
package com.rallavia.streamline.android;

import static com.rallavia.streamline.android.MainActivityTest.launch;
import static com.rallavia.streamline.android.MainActivityTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Informazioni's update check and changelog, against the update server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
  /**
   * Shared by every test in the class; started once before them and stopped once after them.
   */
  static Process server;
  static Path files;

  @BeforeClass public static void serve() throws Exception {
    Path folder = Files.createTempDirectory("update-server");
    files = Files.createDirectories(folder.resolve("files"));
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
        System.getProperty("javax.net.ssl.trustStore"),
        System.getProperty("javax.net.ssl.trustStorePassword"), folder.toString())
        .redirectErrorStream(true).start();
    // Blocks until the server prints its first line, so no test runs before it has written output.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
  }

  @AfterClass public static void stop() throws Exception {
    server.destroy();
    // Waits for the process to end so no server outlives the test run.
    server.waitFor();
  }

  /** Opens Informazioni from the menu, presses one of its buttons and waits for the server. */
  static MainActivity ask(int button, String file, String json) throws Exception {
    // Deleting first means a null json leaves the file missing, which drives the error cases.
    Files.deleteIfExists(files.resolve(file));
    if (json != null) Files.writeString(files.resolve(file), json);
    MainActivity activity = launch();
    menu(activity, "Informazioni");
    AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog starts with the installed version 1.0, against which the server's version is
    // compared.
    assertTrue(String.valueOf(shadowOf(info).getMessage()).startsWith("Versione 1.0\n"));
    info.getButton(button).performClick();
    // The first idle runs the button's posted work, which starts the check thread; after joining
    // it, the second idle runs whatever the thread posted back, without which no dialog or toast
    // would appear yet.
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("streamline-update-check")) thread.join();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test public void newerVersionOffersDownloadOnlyOverHttps() throws Exception {
    // Version code 2 is newer than 1.0; with an https APK link the download button opens it with
    // ACTION_VIEW.
    MainActivity activity = ask(AlertDialog.BUTTON_NEGATIVE, "streamline-version.json",
        "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"https://appmaker.example/s.apk\"}");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Aggiornamento disponibile", shadowOf(offer).getTitle().toString());
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent download = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals("https://appmaker.example/s.apk", download.getDataString());

    // The same offer with an http link hides the download button.
    ask(AlertDialog.BUTTON_NEGATIVE, "streamline-version.json",
        "{\"versionCode\":2,\"versionName\":\"1.1\",\"apkUrl\":\"http://appmaker.example/s.apk\"}");
    offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Aggiornamento disponibile", shadowOf(offer).getTitle().toString());
    assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
  }

  @Test public void sameVersionIsUpToDate() throws Exception {
    // Version code 1 equals the installed one, so the app reports itself up to date.
    ask(AlertDialog.BUTTON_NEGATIVE, "streamline-version.json",
        "{\"versionCode\":1,\"versionName\":\"1.0\",\"apkUrl\":\"https://appmaker.example/s.apk\"}");
    assertEquals("L’app è aggiornata (versione 1.0).",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void changelogListsItalianEntriesOfEachRelease() throws Exception {
    // Only Italian changes are shown: 1.0.5 has only "en" and is left out; each kept release
    // becomes "Versione" plus its name, one bullet per change, and blank lines before the next.
    ask(AlertDialog.BUTTON_NEUTRAL, "streamline-changelog.json", "{\"versions\":["
        + "{\"versionName\":\"1.1\",\"changes\":{\"it\":[\"Nuovo player\",\"Più veloce\"],\"en\":[\"New\"]}},"
        + "{\"versionName\":\"1.0.5\",\"changes\":{\"en\":[\"English only\"]}},"
        + "{\"versionName\":\"1.0\",\"changes\":{\"it\":[\"Prima versione\"]}}]}");
    AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Novità", shadowOf(notes).getTitle().toString());
    assertEquals("Versione 1.1\n• Nuovo player\n• Più veloce\n\n\nVersione 1.0\n• Prima versione\n",
        shadowOf(notes).getMessage().toString());
  }

  @Test public void missingFilesShowErrors() throws Exception {
    // A missing version file or changelog file each gives its own error toast.
    ask(AlertDialog.BUTTON_NEGATIVE, "streamline-version.json", null);
    assertEquals("Impossibile controllare gli aggiornamenti", ShadowToast.getTextOfLatestToast());
    ask(AlertDialog.BUTTON_NEUTRAL, "streamline-changelog.json", null);
    assertEquals("Impossibile caricare le novità", ShadowToast.getTextOfLatestToast());
  }
}
