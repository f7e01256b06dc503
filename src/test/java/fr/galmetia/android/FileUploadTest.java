/*
 * Tests how the app answers a web page's file request under Robolectric. Each test launches the
 * activity and calls the chrome client's onShowFileChooser through ask. It then feeds a result to
 * the chooser activity that was started for result, and checks the Uri arrays handed to the page's
 * callback. Every callback value is appended to answers in order, and a null entry means the
 * request was answered with nothing. The cases are a camera photo offered beside files, multiple
 * and single picks, cancellation, a second request replacing a pending one, and a device where no
 * chooser can start.
 */
package fr.galmetia.android;

import static fr.galmetia.android.PortalStart.launch;
import static fr.galmetia.android.PortalStart.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
  private static final Uri ONE = Uri.parse("content://docs/1");
  private static final Uri TWO = Uri.parse("content://docs/2");

  /**
   * JUnit builds a new instance for each test method, so this list starts empty every time; entry
   * i is what the i-th callback received, possibly null.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  /** The page's file request, as the WebView hands it to the chrome client. */
  private static void ask(Activity activity, ValueCallback<Uri[]> callback) {
    WebView webView = webView(activity);
    // Calls the handler directly, as the WebView would; the params ask for several images without
    // capture, and createIntent supplies the GET_CONTENT intent that the chooser wraps.
    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    });
  }

  /**
   * Fires a request, takes the intent the activity started for result and answers it with
   * resultCode and data, so the activity's result handling has run before this returns; the
   * chooser is returned for inspection, and the test fails with a NullPointerException if nothing
   * was started.
   */
  private IntentForResult askAndAnswer(Activity activity, int resultCode, Intent data) {
    ask(activity, answers::add);
    IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    return chooser;
  }

  @Test
  public void chooserOffersFilesAndACameraPhoto() throws Exception {
    // Registers a camera activity that handles ACTION_IMAGE_CAPTURE in the default category before
    // launch, so the app finds a camera and adds a photo intent to its chooser.
    ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
    IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.addCategory(Intent.CATEGORY_DEFAULT);
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addActivityIfNotPresent(camera);
    packages.addIntentFilterForActivity(camera, capture);
    Activity activity = launch();

    // RESULT_OK with null data means no file was picked, so the page should get the photo's output
    // Uri, as the last assertion checks.
    IntentForResult chooser = askAndAnswer(activity, Activity.RESULT_OK, null);
    assertEquals(4101, chooser.requestCode);
    assertEquals("Choisir une image", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(files.hasCategory(Intent.CATEGORY_OPENABLE));
    Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("fr.galmetia.eleves.files", output.getAuthority());
    // The app has already created the capture file under the cache's captures folder, named by the
    // Uri's last segment, before the camera writes into it.
    assertTrue(new File(activity.getCacheDir(), "captures/" + output.getLastPathSegment()).isFile());
    assertArrayEquals(new Uri[] {output}, answers.get(0));
  }

  @Test
  public void chosenFilesGoBackToThePage() throws Exception {
    Activity activity = launch();
    // A clip with two items stands for a multiple pick; the three answers that follow are the
    // clip's Uris, the single data Uri, and null for the cancel.
    ClipData clip = ClipData.newRawUri("", ONE);
    clip.addItem(new ClipData.Item(TWO));
    Intent several = new Intent();
    several.setClipData(clip);
    askAndAnswer(activity, Activity.RESULT_OK, several);
    askAndAnswer(activity, Activity.RESULT_OK, new Intent().setData(TWO));
    askAndAnswer(activity, Activity.RESULT_CANCELED, null);
    assertArrayEquals(new Uri[] {ONE, TWO}, answers.get(0));
    assertArrayEquals(new Uri[] {TWO}, answers.get(1));
    assertNull(answers.get(2));
  }

  @Test
  public void secondRequestAnswersTheFirstWithNull() throws Exception {
    Activity activity = launch();
    ask(activity, answers::add);
    // The second request, with its own no-op callback, must make the app answer the first with
    // null, so exactly one entry is recorded.
    ask(activity, uris -> { });
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }

  @Test
  public void noChooserAnswersNullWithAToast() throws Exception {
    // With activity checks on, starting an intent that nothing resolves throws, so the chooser
    // cannot open; the app must answer null and show a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ask(launch(), answers::add);
    assertNull(answers.get(0));
    assertEquals("Sélecteur de fichier indisponible.", ShadowToast.getTextOfLatestToast());
  }
}
