/*
 * Tests the activity's start-up gate and WebView setup. On a device with a secure lock screen it
 * must first start an unlock request for result, open the portal only on RESULT_OK, and finish on
 * cancel; without a lock it loads start_url at once. webView returns null until the portal's
 * WebView is the content view, which is how these tests tell whether the portal opened. The
 * WebView's settings, the script run when a page finishes, and the back key are checked too.
 */
package fr.galmetia.android;

import static fr.galmetia.android.PortalStart.launch;
import static fr.galmetia.android.PortalStart.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static Activity launchLocked() throws Exception {
    KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
    // Marks the keyguard secure before launch so the activity sees a locked device when it is
    // created.
    shadowOf(keyguard).setIsDeviceSecure(true);
    return launch();
  }

  @Test
  public void lockedDeviceOpensThePortalOnlyOnceUnlocked() throws Exception {
    Activity activity = launchLocked();
    IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
    // 4100 is the request code the activity uses for the unlock request, and no WebView exists
    // until that request is answered.
    assertEquals(4100, auth.requestCode);
    assertNull(webView(activity));

    // Answering RESULT_OK must make the activity build the WebView and load start_url.
    shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, null);
    assertEquals(activity.getString(R.string.start_url), shadowOf(webView(activity)).getLastLoadedUrl());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void cancelledUnlockFinishes() throws Exception {
    Activity activity = launchLocked();
    IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
    assertNull(webView(activity));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void deviceWithoutLockOpensThePortalAtOnce() throws Exception {
    Activity activity = launch();
    // A null result means nothing was started for result, so there was no unlock step.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    WebView webView = webView(activity);
    assertEquals(activity.getString(R.string.start_url), shadowOf(webView).getLastLoadedUrl());
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess());
    // The system user agent is kept and a suffix with the app's version name is appended.
    assertTrue(settings.getUserAgentString().endsWith(" GalmeTiaAndroid/1.0.1"));

    // Simulates a page finishing; the activity must then run script that removes target attributes
    // from the page.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8765/");
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("removeAttribute('target')"));
  }

  @Test
  public void backGoesBackInHistoryThenFinishes() throws Exception {
    Activity activity = launch();
    WebView webView = webView(activity);
    // With history available, back calls goBack once and the activity stays; once history is empty
    // the goBack count stays at 1 and the activity finishes.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }
}
