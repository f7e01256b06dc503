/*
 * Tests the start-up update check against a JDK HttpServer bound to the port and path of the
 * update_url resource, so the app's real request receives the status and JSON that each test sets.
 * launchWith sets those fields, launches, waits for the check's thread and returns the latest
 * dialog. The tests cover the dialog for optional and required updates, no dialog for a version
 * that is not newer, a blank apkUrl, an error status or a finished activity, and what the download
 * button does with and without install permission.
 */
package fr.galmetia.android;

import static fr.galmetia.android.PortalStart.awaitUpdateCheck;
import static fr.galmetia.android.PortalStart.launch;
import static fr.galmetia.android.PortalStart.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  private static final String APK = "http://localhost:8765/galmetia.apk";

  private HttpServer server;
  /**
   * Read by the server's handler on its own thread when the request arrives, so they must be set
   * before launch.
   */
  private int status;
  private String json;
  private Activity activity;

  @Before
  public void serveUpdateUrl() throws Exception {
    Uri updateUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.update_url));
    // A backlog of 0 means the system default, and binding fails if the port is still held.
    server = HttpServer.create(new InetSocketAddress("localhost", updateUrl.getPort()), 0);
    server.createContext(updateUrl.getPath(), exchange -> {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      // Every request to the path gets the same status, with the body length as the content
      // length.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stopServer() {
    // Stops at once, with no grace delay, so the next test can bind the same port.
    server.stop(0);
  }

  private AlertDialog launchWith(int status, String json) throws Exception {
    this.status = status;
    this.json = json;
    activity = launch();
    awaitUpdateCheck();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private AlertDialog launchWithUpdate(boolean required) throws Exception {
    // versionCode 3 counts as newer, since the test below shows that 2 produces no dialog.
    return launchWith(200, "{\"versionCode\": 3, \"versionName\": \"1.0.2\", \"apkUrl\": \""
        + APK + "\", \"required\": " + required + "}");
  }

  private void clickDownload(AlertDialog dialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click's effects are posted to the main looper, and idling runs them before the test
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void newerVersionOffersADownloadThatCanWait() throws Exception {
    AlertDialog dialog = launchWithUpdate(false);
    assertEquals("Mise à jour disponible", shadowOf(dialog).getTitle());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.2"));
    assertEquals("Plus tard", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    assertTrue(shadowOf(dialog).isCancelable());
  }

  @Test
  public void requiredUpdateCannotBePutOff() throws Exception {
    AlertDialog dialog = launchWithUpdate(true);
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    assertFalse(shadowOf(dialog).isCancelable());
  }

  @Test
  public void noDialogWithoutANewerDownloadableVersion() throws Exception {
    // Three launches in one test, none of which may show a dialog: version 2 is not newer, a blank
    // apkUrl is not downloadable, and status 500 is ignored. activity holds the last launch, whose
    // portal must still be open.
    launchWith(200, "{\"versionCode\": 2, \"apkUrl\": \"" + APK + "\"}");
    launchWith(200, "{\"versionCode\": 3, \"apkUrl\": \" \"}");
    launchWith(500, "{\"versionCode\": 3, \"apkUrl\": \"" + APK + "\"}");
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    assertNotNull(webView(activity));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void noDialogOnceTheActivityIsClosed() throws Exception {
    status = 200;
    json = "{\"versionCode\": 3, \"apkUrl\": \"" + APK + "\"}";
    // Finishes the activity before the check answers, so its result must be dropped without
    // showing a dialog.
    launch().finish();
    awaitUpdateCheck();
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }

  @Test
  public void downloadAsksToAllowInstallsFirst() throws Exception {
    // Install permission is not granted here, so the download opens the unknown-sources settings
    // for this package instead of enqueuing anything.
    clickDownload(launchWithUpdate(false));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:fr.galmetia.eleves"), settings.getData());
    assertEquals("Autorisez l’installation, puis relancez le téléchargement.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadEnqueuesTheApk() throws Exception {
    // With install permission granted, the click enqueues exactly one download request.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    clickDownload(launchWithUpdate(false));
    ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    assertEquals(1, downloads.getRequestCount());
    DownloadManager.Request request = downloads.getRequest(0);
    assertEquals(Uri.parse(APK), shadowOf(request).getUri());
    assertEquals("GalmeTia", shadowOf(request).getTitle());
    assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
    assertEquals("Téléchargement lancé. Ouvrez la notification pour installer.", ShadowToast.getTextOfLatestToast());
  }
}
