/*
 * Hosts one WebView that may talk only to a loopback HTTP server started by the cyvevel native
 * library, and keeps that library supplied with a JSON snapshot of the current Android default
 * network. onCreate sends a first snapshot, starts the native server, and splits the returned URL
 * into the origin and a token. It then registers a network callback and loads the page; any
 * failure shows a dialog that finishes the activity. The page reaches the clipboard, file saving
 * and closing through a token-checked JavaScript interface. Stopping cancels native work and
 * pauses the page, and destroying releases the callback and the native server.
 */
package ru.cyvevel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request code that ties the document picker result in onActivityResult back to saveReport.
   */
  private static final int SAVE_REPORT = 10;
  /**
   * Volatile because onCreate writes these on the main thread while JavaScript interface methods
   * read them on a WebView background thread. While both are empty, isLocal matches no URL and
   * authorized rejects every call.
   */
  private volatile String origin = "", token = "";
  private WebView web;
  /**
   * Holds the report between saveReport opening the picker and onActivityResult writing it; it is
   * null when no save is in progress.
   */
  private String pendingReport;
  private ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback callback;
  /**
   * Set as soon as start() returns, before the URL check, so cancel and stop still run if that
   * check throws.
   */
  private boolean nativeReady;

  @Override
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  public void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(244, 246, 243));
    setContentView(web);
    // Pads the WebView by the system bar insets, plus display cutout insets on R and later, so
    // page content is not drawn under them.
    web.setOnApplyWindowInsetsListener((v, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        v.setPadding(
          insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      }
      return insets;
    });

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    // Registered before any page loads, so the first page already has the CyvevelAndroid object.
    web.addJavascriptInterface(new DeviceActions(), "CyvevelAndroid");
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels navigation to any URL outside the native origin.
        return !isLocal(request.getUrl());
      }
      // Only the local native server may be reached; everything else gets 403.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets the WebView fetch local requests normally.
        if (isLocal(request.getUrl())) return null;
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null,
          new ByteArrayInputStream(new byte[0]));
      }
    });

    try {
      connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      // Sends the first network snapshot before the native server is started.
      updateNetwork();
      String url = NativeBridge.start();
      nativeReady = true;
      // Any result other than a loopback HTTP URL ends up in the catch block, so the page never
      // loads.
      if (!url.startsWith("http://127.0.0.1:")) throw new IllegalStateException(url);
      Uri uri = Uri.parse(url);
      origin = uri.getScheme() + "://" + uri.getAuthority();
      token = uri.getFragment();
      // Each change of the default network resends a fresh snapshot. updateNetwork is synchronized
      // because these callbacks and onResume may call it from different threads.
      callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { updateNetwork(); }
        @Override public void onLost(Network network) { updateNetwork(); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties ignored) { updateNetwork(); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities ignored) { updateNetwork(); }
      };
      connectivity.registerDefaultNetworkCallback(callback);
      web.loadUrl(url);
    } catch (Throwable error) {
      new AlertDialog.Builder(this)
        .setTitle("Не удалось запустить Линию")
        .setMessage(error.toString())
        .setPositiveButton("Закрыть", (dialog, which) -> finish())
        .show();
    }
  }

  private boolean isLocal(Uri uri) {
    return "http".equals(uri.getScheme()) && origin.equals(uri.getScheme() + "://" + uri.getAuthority());
  }

  /**
   * Builds gateway, adapter, error and fingerprint keys and passes them to the native side. An
   * empty gateway comes with an error text that explains why.
   */
  private synchronized void updateNetwork() {
    JSONObject json = new JSONObject();
    try {
      Network network = connectivity.getActiveNetwork();
      LinkProperties link = network == null ? null : connectivity.getLinkProperties(network);
      NetworkCapabilities caps = network == null ? null : connectivity.getNetworkCapabilities(network);
      String gateway = "", adapter = "", error = "";
      // Covers both the case of no active network and properties that vanished between the calls.
      if (link == null || caps == null) {
        error = "Нет активной сети Android. Подключитесь к Wi-Fi или мобильной сети.";
      } else {
        boolean vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        // Labels are chosen in the order VPN, Wi-Fi, Ethernet, and otherwise mobile. A Wi-Fi
        // network on interface wlan0 gives "Wi-Fi · wlan0".
        adapter = (vpn ? "VPN" : wifi ? "Wi-Fi" : ethernet ? "Ethernet" : "Мобильная сеть")
          + " · " + link.getInterfaceName();
        // The router lookup runs only on Wi-Fi or Ethernet without VPN; every other transport
        // keeps an empty gateway.
        if (vpn || !(wifi || ethernet)) {
          error = "Через мобильную сеть или VPN локальный роутер отдельно не проверяется. Внешние проверки доступны.";
        } else {
          for (RouteInfo route : link.getRoutes()) {
            if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address
              && !route.getGateway().isAnyLocalAddress()) {
              gateway = route.getGateway().getHostAddress();
              break;
            }
          }
          if (gateway.isEmpty()) error = "В текущей сети не найден IPv4-шлюз. Возможно подключение только по IPv6.";
        }
      }
      json.put("gateway", gateway);
      json.put("adapter", adapter);
      json.put("error", error);
      // The fingerprint changes when either the network or its DNS server list changes; it is
      // "none" when there is no network.
      json.put("fingerprint", network == null ? "none" : network.toString()
        + (link == null ? "" : link.getDnsServers().toString()));
      NativeBridge.setNetwork(json.toString());
    } catch (Exception exception) {
      // Overwrites only three keys, so a fingerprint put before the failure may still be sent.
      try {
        json.put("gateway", "");
        json.put("adapter", "Android");
        json.put("error", "Android не предоставил данные о сети.");
        NativeBridge.setNetwork(json.toString());
      } catch (Exception ignored) { }
    }
  }

  /**
   * These methods run on a WebView background thread, so UI work is posted to the main thread. A
   * true result means the request was accepted, not that the copy or save finished.
   */
  private final class DeviceActions {
    @JavascriptInterface public boolean copyReport(String actionToken, String report) {
      if (!authorized(actionToken, report)) return false;
      runOnUiThread(() -> {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Отчёт Линия", report));
        Toast.makeText(MainActivity.this, "Отчёт скопирован", Toast.LENGTH_SHORT).show();
      });
      return true;
    }

    @JavascriptInterface public boolean saveReport(String actionToken, String report) {
      if (!authorized(actionToken, report)) return false;
      runOnUiThread(() -> {
        // Set on the main thread, where onActivityResult also reads it. A second save before the
        // result replaces the earlier report.
        pendingReport = report;
        // Locale.ROOT keeps the date digits and format the same whatever the device locale.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType("text/plain")
          .putExtra(Intent.EXTRA_TITLE, "cyvevel-report-" + date + ".txt");
        try {
          startActivityForResult(intent, SAVE_REPORT);
        } catch (Exception error) {
          // Cleared so that no later picker result writes this report.
          pendingReport = null;
          Toast.makeText(MainActivity.this,
            "Выбор файла недоступен. Скопируйте отчёт.", Toast.LENGTH_LONG).show();
        }
      });
      return true;
    }

    @JavascriptInterface public void close(String actionToken) {
      // Needs only a matching token, because no report is passed.
      if (!token.equals(actionToken)) return;
      runOnUiThread(MainActivity.this::finish);
    }
  }

  private boolean authorized(String actionToken, String report) {
    // The limit of 131072 counts UTF-16 chars, not encoded bytes.
    return !token.isEmpty() && token.equals(actionToken)
      && report != null && report.length() <= 131072;
  }

  @Override
  protected void onActivityResult(int request, int resultCode, Intent data) {
    super.onActivityResult(request, resultCode, data);
    if (request == SAVE_REPORT) {
      // A cancelled picker or empty result writes nothing.
      if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && pendingReport != null) {
        // Mode "wt" truncates an existing file, so no old content remains after the write;
        // try-with-resources closes the stream.
        try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
          if (output == null) throw new IllegalStateException("Не удалось открыть файл");
          output.write(pendingReport.getBytes(StandardCharsets.UTF_8));
          Toast.makeText(this, "Отчёт сохранён", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
          Toast.makeText(this, "Не удалось сохранить отчёт", Toast.LENGTH_LONG).show();
        }
      }
      // Cleared after every save result, whether the write succeeded or not.
      pendingReport = null;
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) {
      web.onResume();
      web.resumeTimers();
    }
    // Refreshes the snapshot on each return to the foreground, but only after native startup
    // succeeded.
    if (nativeReady && connectivity != null) updateNetwork();
  }
  @Override protected void onStop() {
    super.onStop();
    // Native work is cancelled each time the activity leaves the screen.
    if (nativeReady) NativeBridge.cancel();
    if (web != null) {
      web.onPause();
      web.pauseTimers();
    }
  }
  @Override protected void onDestroy() {
    // The callback is removed before stop, so later network changes do not call updateNetwork on a
    // stopped native side.
    if (connectivity != null && callback != null) connectivity.unregisterNetworkCallback(callback);
    if (nativeReady) NativeBridge.stop();
    if (web != null) {
      web.removeJavascriptInterface("CyvevelAndroid");
      web.destroy();
    }
    super.onDestroy();
  }
}
