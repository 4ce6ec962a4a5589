/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what it exposes: a
 * loopback HTTP server whose URL carries a 32-hex token in the fragment, a network report at
 * /check, a WebViewClient that confines loading to that origin, and a JavaScript bridge for
 * copying, saving and closing. Each test starts the activity with start(), reads the URL back from
 * the WebView, and talks to the server over raw sockets through get(). network() changes the
 * shadow ConnectivityManager that the activity listens to. bridge() reaches the page-facing object
 * by reflection.
 */
package ru.cyvevel.app;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

// One Robolectric configuration for all: a second sandbox could not load the native library again.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Shared by network() and the assertions, so the tests change the same shadow manager whose
   * callbacks the activity registers.
   */
  private final ConnectivityManager connectivity =
    RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

  @Test public void startServesThePageUntilDestroy() throws Exception {
    ActivityController<MainActivity> controller = start();
    String url = url(controller.get());
    // The fragment must be exactly 32 lowercase hex characters, and later tests use it as the
    // token.
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/#[0-9a-f]{32}"));
    assertTrue(get(url, "/").matches("(?s)HTTP/1.1 200 .*<title>Линия</title>.*"));
    assertTrue(get(url, "/other").startsWith("HTTP/1.1 404"));
    // After destroy, no network callback may remain registered and the port must refuse
    // connections, so the server is shut down with the activity.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    assertThrows(ConnectException.class, () -> get(url, "/"));
  }

  @Test public void startFailureShowsADialogThatCloses() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // Without connectivity onCreate fails after start(), as any start failure does.
    ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext()))
      .removeSystemService(Context.CONNECTIVITY_SERVICE);
    // setup() runs create, start and resume, and removing the connectivity service makes the
    // create step fail, which shows the dialog.
    controller.setup();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Не удалось запустить Линию", shadowOf(dialog).getTitle());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The dismiss posts its work to the main looper, so the looper has to idle before isFinishing
    // can turn true.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.get().isFinishing());
  }

  @Test public void checkReportsTheLatestNetworkFacts() throws Exception {
    network(TRANSPORT_WIFI, "127.0.0.1", "127.0.0.53");
    ActivityController<MainActivity> controller = start();
    // The token travels from the URL fragment into the query string.
    String url = url(controller.get()), check = "/check?token=" + Uri.parse(url).getFragment();
    String report = get(url, check);
    // test0 and the gateway come from network(), so these lines show that the report reads the
    // current LinkProperties.
    assertTrue(report, report.contains("Wi-Fi · test0\nРоутер 127.0.0.1, порт 80: отвечает")
      && report.contains("localhost, порт 443: отвечает") && report.contains("DNS nosuch.invalid: ошибка"));
    assertTrue(get(url, "/check?token=0").startsWith("HTTP/1.1 403"));

    // The network callback tells of a change, and onResume sends fresh facts too.
    network(TRANSPORT_CELLULAR, "127.0.0.1", "127.0.0.53");
    // Nothing here pauses or resumes the activity, so the cellular change can only arrive through
    // the registered network callback.
    assertTrue(get(url, check).contains("Роутер: Через мобильную сеть"));
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // The pause and resume are what deliver the null active network to the report here.
    controller.pause().resume();
    assertTrue(get(url, check).contains("Роутер: Нет активной сети"));
  }

  @Test public void stopCancelsARunningCheck() throws Exception {
    // Two queued connections fill the accept queue of port 80 (bound as root): the router's connect waits.
    try (ServerSocket router = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.2"));
      Socket first = new Socket("127.0.0.2", 80); Socket second = new Socket("127.0.0.2", 80)) {
      network(TRANSPORT_WIFI, "127.0.0.2", "127.0.0.53");
      ActivityController<MainActivity> controller = start();
      String url = url(controller.get()), check = "/check?token=" + Uri.parse(url).getFragment();
      Future<String> running = Executors.newSingleThreadExecutor().submit(() -> get(url, check));
      // The sleep gives the check time to reach the hanging connect before stop.
      Thread.sleep(1000);
      controller.pause().stop();
      // The report must end with the gateway line marked as not answering and then the
      // cancellation line, so stop ends the check instead of waiting for its timeout.
      assertTrue(running.get().matches("(?s).*порт 80: не отвечает [^\n]*\nПроверка отменена.\n"));
    }
  }

  @Test public void onlyTheLocalOriginLoads() {
    WebView web = web(start().get());
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Stripping "/#" and the token leaves scheme, host and port, which is the origin the client
    // compares against.
    String origin = shadowOf(web).getLastLoadedUrl().replaceAll("/#.*", "");
    // A null intercept and a false override let the WebView load its own origin normally, while
    // another loopback port gets a 403 response and an outside URL is overridden so it never
    // loads.
    assertNull(client.shouldInterceptRequest(web, request(origin + "/check")));
    assertFalse(client.shouldOverrideUrlLoading(web, request(origin + "/")));
    assertEquals(403, client.shouldInterceptRequest(web, request("http://127.0.0.1:1/")).getStatusCode());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
  }

  @Test public void bridgeCopiesSavesAndClosesWithTheToken() throws Exception {
    MainActivity activity = start().get();
    String token = Uri.parse(url(activity)).getFragment();
    assertEquals(true, bridge(activity, "copyReport", token, "отчёт"));
    assertEquals("Отчёт скопирован", ShadowToast.getTextOfLatestToast());
    assertEquals(false, bridge(activity, "copyReport", "0", "b"));
    // 131073 is 128 × 1024 + 1, so a report one character over 131072 is refused and the clipboard
    // keeps the earlier text.
    assertEquals(false, bridge(activity, "copyReport", token, "x".repeat(131073)));
    assertEquals("отчёт", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()
      .toString());

    Intent file = new Intent().setData(Uri.parse("content://documents/report.txt"));
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registering the stream captures what the activity writes to the picked document URI.
    shadowOf(activity.getContentResolver()).registerOutputStream(file.getData(), written);
    bridge(activity, "saveReport", token, "отчёт");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The suggested file name embeds today's date, formatted in the root locale.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT + " text/plain cyvevel-report-"
      + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".txt",
      picker.getAction() + " " + picker.getType() + " " + picker.getStringExtra(Intent.EXTRA_TITLE));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, file);
    assertEquals("отчёт", written.toString(UTF_8));
    assertEquals("Отчёт сохранён", ShadowToast.getTextOfLatestToast());
    // A cancel writes nothing, and neither does a later result without a new save.
    written.reset();
    bridge(activity, "saveReport", token, "b");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    // The cancel drops the pending text, so a stray OK result afterwards has nothing to write.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, file);
    assertEquals(0, written.size());
    // With this set, starting an intent that no activity resolves throws, so saveReport falls back
    // to the toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge(activity, "saveReport", token, "c");
    assertEquals("Выбор файла недоступен. Скопируйте отчёт.", ShadowToast.getTextOfLatestToast());

    // A wrong token must leave the activity running.
    bridge(activity, "close", "0");
    assertFalse(activity.isFinishing());
    bridge(activity, "close", token);
    assertTrue(activity.isFinishing());
  }

  private static ActivityController<MainActivity> start() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Makes the active network one of the transport, with a default route and a DNS server. */
  private void network(int transport, String gateway, String dns) throws Exception {
    LinkProperties link = new LinkProperties();
    link.setInterfaceName("test0");
    // A route built from only a gateway address is a default route, which is what the report reads
    // the router from.
    link.addRoute(new RouteInfo(InetAddress.getByName(gateway)));
    link.addDnsServer(InetAddress.getByName(dns));
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(transport);
    shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    // Idling runs the network callbacks posted to the main thread before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static WebView web(Activity activity) {
    // The helpers rely on the WebView being the first child of the content frame.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String url(Activity activity) {
    return shadowOf(web(activity)).getLastLoadedUrl();
  }

  /** The native server's whole answer to GET path. */
  private static String get(String url, String path) throws Exception {
    // No Host header is sent, and readAllBytes returns only when the server closes the connection,
    // so each response must end with a close.
    try (Socket socket = new Socket("127.0.0.1", Uri.parse(url).getPort())) {
      socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(UTF_8));
      return new String(socket.getInputStream().readAllBytes(), UTF_8);
    }
  }

  /** Calls a method of the object that the page reaches as CyvevelAndroid. */
  private static Object bridge(Activity activity, String name, String... args) throws Exception {
    Object actions = shadowOf(web(activity)).getJavascriptInterface("CyvevelAndroid");
    for (Method method : actions.getClass().getMethods()) {
      // The first public method with the name is called, so overloads are not told apart and every
      // argument is passed as a String.
      if (method.getName().equals(name)) return method.invoke(actions, (Object[]) args);
    }
    throw new NoSuchMethodException(name);
  }

  /** A request whose URL is all that the WebViewClient reads. */
  private static WebResourceRequest request(String url) {
    // Every method of the proxy answers with the parsed URI, so only getUrl gives a usable result.
    return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
      WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
      (proxy, method, args) -> Uri.parse(url));
  }
}
