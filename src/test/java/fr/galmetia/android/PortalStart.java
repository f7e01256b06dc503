/*
 * Holds helpers that the other test classes use through static imports, plus one runnable test.
 * launch finds the activity from the manifest's launch intent, so no test names the activity
 * class. awaitUpdateCheck must come after launch whenever a test needs the update dialog, because
 * the check runs on its own thread and posts its outcome to the main looper. webView reads the
 * content frame's first child.
 */
package fr.galmetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on Robolectric, its Android host here, and prints what the screen holds:
 * {@code mvn test -Dtest=PortalStart} (see README). The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalStart {
  /** Launches the app as Android would: its launch intent, then create, start and resume. */
  static Activity launch() throws ClassNotFoundException {
    Context app = RuntimeEnvironment.getApplication();
    // If the package has no launcher activity this is null, and getComponent then throws.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> type =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).create().start().resume().get();
  }

  /** Waits (5 s at most) for the update check's thread, then runs what it left for the main thread. */
  static void awaitUpdateCheck() throws InterruptedException {
    // Finds the check's thread by name among all live threads; if it has already ended the loop
    // does nothing, and join returns after 5 s even if the thread is still running.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("galmetia-update-check")) {
        thread.join(5000);
      }
    }
    // Runs the tasks the thread posted to the main looper, such as showing the dialog; without
    // this they stay queued on Robolectric's main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The WebView the activity shows, or null before the portal opens. */
  static WebView webView(Activity activity) {
    // getChildAt(0) gives null for an empty frame, and null fails the instanceof test, so this
    // also yields null.
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return content instanceof WebView ? (WebView) content : null;
  }

  @Test
  public void start() throws Exception {
    Activity activity = launch();
    awaitUpdateCheck();
    WebView webView = webView(activity);
    System.out.println("Portail : " + shadowOf(webView).getLastLoadedUrl());
    System.out.println("User agent : " + webView.getSettings().getUserAgentString());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A dialog exists only when the update check decided to show one.
    if (dialog != null) {
      System.out.println("Dialogue : " + shadowOf(dialog).getTitle());
      System.out.println(shadowOf(dialog).getMessage());
    }
  }
}
