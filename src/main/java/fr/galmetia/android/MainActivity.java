/*
 * Hosts a web portal in a full-screen WebView that can be gated behind the device lock screen.
 * onCreate restores any pending camera Uri and calls requireDeviceAuthentication, which either
 * opens the portal directly or launches the credential prompt whose result arrives in
 * onActivityResult. openPortal builds the WebView with two helpers: a client that rewrites
 * new-window links after every page load, and a chrome client that answers web file inputs with a
 * chooser that can include a camera option. The pending ValueCallback and camera Uri are shared
 * state between that chooser and deliverFileChooserResult, which hands the picked Uris back once.
 */
package fr.galmetia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {
  /**
   * The two request codes tell onActivityResult which launched activity is answering, so they only
   * need to differ from each other.
   */
  private static final int REQUEST_DEVICE_AUTH = 4100;
  private static final int REQUEST_FILE_CHOOSER = 4101;
  /**
   * Injected after every page load, this removes target="_blank" from anchors and areas already in
   * the page. A MutationObserver on the whole subtree does the same for nodes added later, and a
   * capture-phase click listener does it for the clicked link before navigation, so such links
   * open in this WebView.
   */
  private static final String SAME_WINDOW_LINKS_SCRIPT =
      "(function(){" +
          "function normalize(node){if(!node||node.nodeType!==1)return;" +
          "if(node.matches&&node.matches('a[target=\\\"_blank\\\"],area[target=\\\"_blank\\\"]'))node.removeAttribute('target');" +
          "var links=node.querySelectorAll?node.querySelectorAll('a[target=\\\"_blank\\\"],area[target=\\\"_blank\\\"]'):[];" +
          "for(var i=0;i<links.length;i++)links[i].removeAttribute('target');}" +
          "normalize(document.documentElement);" +
          "new MutationObserver(function(records){records.forEach(function(record){record.addedNodes.forEach(normalize);});})" +
          ".observe(document.documentElement,{childList:true,subtree:true});" +
          "document.addEventListener('click',function(event){var target=event.target;" +
          "var link=target&&target.closest?target.closest('a[target=\\\"_blank\\\"],area[target=\\\"_blank\\\"]'):null;" +
          "if(link)link.removeAttribute('target');},true);" +
          "})();";

  private WebView webView;
  /**
   * Pending callback from the page's file input, set only while a chooser is open.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Camera output file; it is kept in the saved instance state because the activity may be
   * recreated while the camera app is in front.
   */
  private Uri cameraCaptureUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    enterFullscreen();
    if (savedInstanceState != null) {
      cameraCaptureUri = savedInstanceState.getParcelable("cameraCaptureUri");
    }
    // No WebView exists until authentication succeeds or is skipped, so webView stays null until
    // then.
    requireDeviceAuthentication();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("cameraCaptureUri", cameraCaptureUri);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Immersive flags can be cleared while the activity is in the background, so they are applied
    // again on each resume.
    enterFullscreen();
  }

  @Override
  public void onBackPressed() {
    // webView is still null while the credential prompt is pending, so back then falls through to
    // the default behaviour.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  private void requireDeviceAuthentication() {
    // A boolean resource can switch the gate off, and the portal then opens at once.
    if (!getResources().getBoolean(R.bool.require_device_auth)) {
      openPortal();
      return;
    }

    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // With no secure lock screen there is nothing to confirm, so access is granted instead of
    // blocking the user.
    if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
      openPortal();
      return;
    }

    Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(
        getString(R.string.app_name),
        "Déverrouiller l’accès avec l’empreinte, le code ou le schéma Android."
    );
    // A null intent from createConfirmDeviceCredentialIntent also leads straight to the portal.
    if (authIntent == null) {
      openPortal();
      return;
    }

    startActivityForResult(authIntent, REQUEST_DEVICE_AUTH);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void openPortal() {
    webView = new WebView(this);
    webView.setBackgroundColor(Color.WHITE);
    setContentView(webView);

    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Appends a marker to the existing user agent instead of replacing it.
    settings.setUserAgentString(settings.getUserAgentString() + " GalmeTiaAndroid/1.0.1");

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Keep links that target a new window inside this WebView.
        view.evaluateJavascript(SAME_WINDOW_LINKS_SCRIPT, null);
      }
    });
    webView.setWebChromeClient(new GalmeTiaChromeClient());
    webView.loadUrl(getString(R.string.start_url));
    // Runs after the first load has started; the update check uses its own thread and does not
    // wait for the page.
    UpdateChecker.check(this);
  }

  private void enterFullscreen() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled or failed credential prompt closes the activity, so the portal only opens after
    // a successful unlock.
    if (requestCode == REQUEST_DEVICE_AUTH) {
      if (resultCode == RESULT_OK) {
        openPortal();
      } else {
        finish();
      }
      return;
    }

    if (requestCode == REQUEST_FILE_CHOOSER) {
      deliverFileChooserResult(resultCode, data);
    }
  }

  /**
   * Results are read in priority order: every item of ClipData for multiple selections, then the
   * single data Uri, then the camera file when the result carries neither. With no Uri at all, the
   * callback gets null. For example, picking three images yields a ClipData of three items and an
   * array of length 3.
   */
  private void deliverFileChooserResult(int resultCode, Intent data) {
    if (filePathCallback == null) {
      return;
    }
    ValueCallback<Uri[]> callback = filePathCallback;
    // Cleared before the callback is invoked, so a later result cannot deliver to the same
    // callback a second time.
    filePathCallback = null;

    if (resultCode != RESULT_OK) {
      // A null value tells the WebView that the choice was cancelled.
      callback.onReceiveValue(null);
      return;
    }

    java.util.ArrayList<Uri> files = new java.util.ArrayList<>();
    if (data != null && data.getClipData() != null) {
      for (int index = 0; index < data.getClipData().getItemCount(); index++) {
        files.add(data.getClipData().getItemAt(index).getUri());
      }
    } else if (data != null && data.getData() != null) {
      files.add(data.getData());
    } else if (cameraCaptureUri != null) {
      files.add(cameraCaptureUri);
    }
    callback.onReceiveValue(files.isEmpty() ? null : files.toArray(new Uri[0]));
  }

  private Uri createCameraCaptureUri() throws IOException {
    // Photos go under cacheDir/captures. The authority getPackageName()+".files" must match this
    // app's FileProvider declaration, and its paths must cover this directory.
    File directory = new File(getCacheDir(), "captures");
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Dossier photo indisponible.");
    }
    File photo = File.createTempFile("galmetia-photo-", ".jpg", directory);
    return FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
  }

  private final class GalmeTiaChromeClient extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        FileChooserParams params
    ) {
      // A new request cancels an older unanswered one, so the page is not left waiting.
      if (filePathCallback != null) {
        filePathCallback.onReceiveValue(null);
      }
      filePathCallback = callback;

      Intent fileIntent = params.createIntent();
      fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

      Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      java.util.ArrayList<Intent> appIntents = new java.util.ArrayList<>();
      // The camera is offered only when some app handles ACTION_IMAGE_CAPTURE and the temp file
      // could be created. Otherwise only the document picker is shown.
      if (captureIntent.resolveActivity(getPackageManager()) != null) {
        try {
          cameraCaptureUri = createCameraCaptureUri();
          captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri);
          // Lets the camera app write the photo to the FileProvider Uri.
          captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          appIntents.add(captureIntent);
        } catch (IOException error) {
          cameraCaptureUri = null;
        }
      }

      Intent chooser = Intent.createChooser(fileIntent, "Choisir une image");
      // Adds the camera intent as an extra entry next to the file picker; an empty array adds
      // nothing.
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, appIntents.toArray(new Intent[0]));

      try {
        // If the chooser cannot start, the callback is released and answered with null, so the
        // page's input can be used again.
        startActivityForResult(chooser, REQUEST_FILE_CHOOSER);
      } catch (RuntimeException error) {
        filePathCallback = null;
        callback.onReceiveValue(null);
        Toast.makeText(MainActivity.this, "Sélecteur de fichier indisponible.", Toast.LENGTH_LONG).show();
      }
      // Returning true tells WebView that this client will answer the callback itself.
      return true;
    }
  }

}
