/*
 * Checks a JSON endpoint for a newer build and offers to download it. check reads the URL
 * resource, fetches it on a background thread and compares versionCode against
 * BuildConfig.VERSION_CODE. When a newer build exists, it posts showUpdateDialog to the UI thread.
 * The dialog's button leads to download, which first makes sure the app may request package
 * installs and then passes the APK URL to the system DownloadManager. Any failure during the check
 * is swallowed, so the portal is never affected.
 */
package fr.galmetia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateChecker {
  private UpdateChecker() {}

  static void check(Activity activity) {
    String updateUrl = activity.getString(R.string.update_url);
    // An empty or blank update_url turns the check off entirely.
    if (updateUrl.trim().isEmpty()) {
      return;
    }

    new Thread(() -> {
      try {
        JSONObject update = fetchJson(updateUrl);
        // Missing fields fall back to defaults, so a versionCode of 0 or a blank apkUrl never
        // shows a dialog. With VERSION_CODE 2, a response with versionCode 3 shows the dialog and
        // one with 2 does not.
        int latestVersion = update.optInt("versionCode", 0);
        String apkUrl = update.optString("apkUrl", "");
        if (latestVersion <= BuildConfig.VERSION_CODE || apkUrl.trim().isEmpty()) {
          return;
        }

        String versionName = update.optString("versionName", "nouvelle version");
        boolean required = update.optBoolean("required", false);
        // Dialogs must be built on the main thread, so the result is posted back to it.
        activity.runOnUiThread(() -> showUpdateDialog(activity, versionName, apkUrl, required));
      } catch (Exception ignored) {
        // The update check is best effort.
      }
    }, "galmetia-update-check").start();
  }

  private static JSONObject fetchJson(String updateUrl) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl).openConnection();
    // Three-second limits on connecting and reading keep the background thread from waiting
    // indefinitely.
    connection.setConnectTimeout(3000);
    connection.setReadTimeout(3000);
    connection.setRequestProperty("Accept", "application/json");

    // Any status outside 2xx becomes an exception, and check swallows it.
    if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
      throw new IllegalStateException("Version indisponible.");
    }

    StringBuilder payload = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
    )) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without separators; JSON treats newlines between tokens as whitespace,
        // so parsing is unaffected.
        payload.append(line);
      }
    }

    return new JSONObject(payload.toString());
  }

  private static void showUpdateDialog(Activity activity, String versionName, String apkUrl, boolean required) {
    // The activity may have closed while the request was in flight, and a dialog cannot be shown
    // on it then.
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
        .setTitle("Mise à jour disponible")
        .setMessage("Une nouvelle version " + versionName + " est disponible. Android demandera une confirmation avant l’installation.")
        .setPositiveButton("Télécharger", (ignored, which) -> download(activity, apkUrl));

    // A required update has no "later" button and cannot be dismissed with back or by tapping
    // outside, so the download button is the only way out.
    if (!required) {
      dialog.setNegativeButton("Plus tard", null);
    }
    dialog.setCancelable(!required).show();
  }

  private static void download(Activity activity, String apkUrl) {
    // Without install permission, the user is sent to this package's system setting and must tap
    // download again afterwards.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      activity.startActivity(new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())
      ));
      Toast.makeText(activity, "Autorisez l’installation, puis relancez le téléchargement.", Toast.LENGTH_LONG).show();
      return;
    }

    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
    if (downloadManager == null) {
      // With no DownloadManager, the APK URL is opened with ACTION_VIEW instead.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
      return;
    }

    // The download is allowed on metered networks but not while roaming, and the completion
    // notification stays visible so the user can open the APK from it.
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl))
        .setTitle(activity.getString(R.string.app_name))
        .setDescription("Téléchargement de la mise à jour GalmeTia")
        .setMimeType("application/vnd.android.package-archive")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(false);

    downloadManager.enqueue(request);
    Toast.makeText(activity, "Téléchargement lancé. Ouvrez la notification pour installer.", Toast.LENGTH_LONG).show();
  }
}
