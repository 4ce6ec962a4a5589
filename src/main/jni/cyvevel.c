// libcyvevel: the local HTTP server behind MainActivity's page and its network check.
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static const char PAGE[] =
  "<!doctype html><html lang=\"ru\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
  "<title>Линия</title><style>body{background:#f4f6f3;font-family:sans-serif}pre{white-space:pre-wrap}</style>"
  "<h1>Линия</h1><button id=\"check\">Проверить</button> <button id=\"copyReport\">Скопировать</button> "
  "<button id=\"saveReport\">Сохранить</button> <button id=\"close\">Закрыть</button><p id=\"note\"></p>"
  "<pre id=\"report\"></pre><script>\n"
  "var token = location.hash.slice(1), $ = document.getElementById.bind(document);\n"
  "function check() {\n"
  "  fetch('/check?token=' + token).then(function (r) { return r.ok ? r.text() : Promise.reject(r.status); })\n"
  "    .then(function (text) { $('report').textContent = text; $('note').textContent = ''; },\n"
  "      function (e) { $('note').textContent = 'Проверка не удалась: ' + e; });\n"
  "}\n"
  // Each action button calls the bridge method of its id; close returns nothing.
  "['copyReport', 'saveReport', 'close'].forEach(function (name) {\n"
  "  $(name).onclick = function () {\n"
  "    var ok = false;\n"
  "    try {\n"
  "      ok = name == 'close' ? CyvevelAndroid.close(token) : CyvevelAndroid[name](token, $('report').textContent);\n"
  "    } catch (e) {}\n"
  "    $('note').textContent = ok === false ? 'Android отклонил действие.' : '';\n"
  "  };\n"
  "});\n"
  "$('check').onclick = check;\n"
  "check();\n"
  "</script>\n";

// Facts from MainActivity.updateNetwork; the callback thread writes them while checks read them.
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
typedef struct { char gateway[64], adapter[512], error[1024], fingerprint[2048]; } Facts;
static Facts facts;
// cancel() bumps it; a check stops once it differs from the value it started with.
static volatile int cancels;

static int server = -1;
static pthread_t server_thread;
static char token[33];

// Copies the JSON string of key into out ("" when absent), undoing org.json's \/, \" and \\.
static void json_string(const char *json, const char *key, char *out, size_t size) {
  char name[32];
  size_t n = 0;
  snprintf(name, sizeof name, "\"%s\":\"", key);
  const char *p = strstr(json, name);
  for (p = p ? p + strlen(name) : ""; *p && *p != '"' && n + 1 < size; p++) {
    if (*p == '\\' && p[1]) p++;
    out[n++] = *p;
  }
  out[n] = 0;
}

JNIEXPORT void JNICALL Java_ru_cyvevel_app_NativeBridge_setNetwork(JNIEnv *env, jclass cls, jstring fact) {
  const char *json = (*env)->GetStringUTFChars(env, fact, NULL);
  if (!json) return;
  pthread_mutex_lock(&lock);
#define FACT(name) json_string(json, #name, facts.name, sizeof facts.name)
  FACT(gateway);
  FACT(adapter);
  FACT(error);
  FACT(fingerprint);
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, fact, json);
}

JNIEXPORT void JNICALL Java_ru_cyvevel_app_NativeBridge_cancel(JNIEnv *env, jclass cls) {
  __sync_fetch_and_add(&cancels, 1);
}

typedef struct { char text[16384]; size_t length; int stopped; } Report;

static void add(Report *r, const char *format, ...) {
  va_list args;
  va_start(args, format);
  size_t room = sizeof r->text - r->length;
  int n = vsnprintf(r->text + r->length, room, format, args);
  va_end(args);
  if (n >= 0 && (size_t) n + 1 < room) {
    r->length += n;
    r->text[r->length++] = '\n';
  }
}

static long long now_ms(void) {
  struct timeval tv;
  gettimeofday(&tv, NULL);
  return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

// TCP connect with a 3 s timeout: connected or refused means the host answers.
static void probe(Report *r, const char *label, const char *host, int port, const struct sockaddr *address,
    socklen_t length) {
  long long started = now_ms();
  int fd = socket(address->sa_family, SOCK_STREAM, 0), result = errno;
  if (fd >= 0) {
    fcntl(fd, F_SETFL, O_NONBLOCK);
    if (connect(fd, address, length) == 0) result = 0;
    else if ((result = errno) == EINPROGRESS) {
      struct pollfd wait = {fd, POLLOUT, 0};
      socklen_t size = sizeof result;
      if (poll(&wait, 1, 3000) == 1) getsockopt(fd, SOL_SOCKET, SO_ERROR, &result, &size);
      else result = ETIMEDOUT;
    }
    close(fd);
  }
  if (result == 0 || result == ECONNREFUSED)
    add(r, "%s%s, порт %d: отвечает, %lld мс", label, host, port, now_ms() - started);
  else
    add(r, "%s%s, порт %d: не отвечает (%s)", label, host, port, strerror(result));
}

// Asked before each step; the report says once that the check was cancelled.
static int cancelled(Report *r, int start) {
  if (cancels == start) return 0;
  if (!r->stopped) add(r, "Проверка отменена.");
  return r->stopped = 1;
}

static void check(Report *r) {
  int start = cancels;
  pthread_mutex_lock(&lock);
  Facts at_start = facts;
  pthread_mutex_unlock(&lock);
  const char *gate = at_start.gateway;

  time_t now = time(NULL);
  char stamp[32];
  strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
  add(r, "Проверка сети Линия, %s", stamp);
  add(r, "Подключение: %s", at_start.adapter);
  if (!gate[0]) add(r, "Роутер: %s", at_start.error);
  else if (!cancelled(r, start)) {
    struct sockaddr_in router = {.sin_family = AF_INET, .sin_port = htons(80)};
    inet_pton(AF_INET, gate, &router.sin_addr);
    probe(r, "Роутер ", gate, 80, (struct sockaddr *) &router, sizeof router);
  }

  const char *list = getenv("CYVEVEL_CHECK_HOSTS");
  char hosts[1024], *save = NULL;
  snprintf(hosts, sizeof hosts, "%s", list ? list : "ya.ru vk.com google.com");
  // A cancelled check skips its remaining steps but still tells of a network change.
  for (char *host = strtok_r(hosts, " ", &save); host && !cancelled(r, start); host = strtok_r(NULL, " ", &save)) {
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *found;
    int failed = getaddrinfo(host, "443", &hints, &found);
    if (failed) {
      add(r, "DNS %s: ошибка (%s)", host, gai_strerror(failed));
      continue;
    }
    char address[INET6_ADDRSTRLEN] = "?";
    getnameinfo(found->ai_addr, found->ai_addrlen, address, sizeof address, NULL, 0, NI_NUMERICHOST);
    add(r, "DNS %s: %s", host, address);
    if (!cancelled(r, start)) probe(r, "", host, 443, found->ai_addr, found->ai_addrlen);
    freeaddrinfo(found);
  }

  pthread_mutex_lock(&lock);
  int changed = strcmp(at_start.fingerprint, facts.fingerprint) != 0;
  pthread_mutex_unlock(&lock);
  if (changed) add(r, "Сеть изменилась во время проверки. Проверьте ещё раз.");
}

static void answer(int fd, const char *status, const char *type, const char *body, size_t length) {
  char head[256];
  int n = snprintf(head, sizeof head, "HTTP/1.1 %s\r\nContent-Type: %s; charset=utf-8\r\n"
    "Content-Length: %zu\r\nConnection: close\r\n\r\n", status, type, length);
  // A blocking send returns once all is sent or the peer is gone.
  send(fd, head, n, MSG_NOSIGNAL);
  send(fd, body, length, MSG_NOSIGNAL);
}

static void *serve(void *arg) {
  int fd = (int) (long) arg;
  char request[4096];
  size_t n = 0;
  ssize_t part;
  // Only the request line is used; reading stops once it is complete.
  while (n < sizeof request - 1 && (part = recv(fd, request + n, sizeof request - 1 - n, 0)) > 0) {
    request[n += part] = 0;
    if (strstr(request, "\r\n")) break;
  }
  request[n] = 0;
  char path[2048] = "";
  // GET only: any other method leaves path empty, which answers 404.
  if (sscanf(request, "GET %2047s", path) == 1 && strcmp(path, "/") == 0)
    answer(fd, "200 OK", "text/html", PAGE, sizeof PAGE - 1);
  else if (strncmp(path, "/check", 6) == 0 && (path[6] == 0 || path[6] == '?')) {
    pthread_mutex_lock(&lock);
    int allowed = strncmp(path + 6, "?token=", 7) == 0 && token[0] && strcmp(path + 13, token) == 0;
    pthread_mutex_unlock(&lock);
    if (!allowed) answer(fd, "403 Forbidden", "text/plain", "", 0);
    else {
      Report r = {0};
      check(&r);
      answer(fd, "200 OK", "text/plain", r.text, r.length);
    }
  } else answer(fd, "404 Not Found", "text/plain", "", 0);
  close(fd);
  return NULL;
}

static void *accept_loop(void *arg) {
  int listener = (int) (long) arg, fd;
  pthread_t thread;
  // stop() shuts the listener down, which ends accept().
  while ((fd = accept(listener, NULL, NULL)) >= 0 || errno == EINTR || errno == ECONNABORTED) {
    if (fd < 0) continue;
    if (pthread_create(&thread, NULL, serve, (void *) (long) fd) == 0) pthread_detach(thread);
    else close(fd);
  }
  close(listener);
  return NULL;
}

static void stop_server(void) {
  if (server < 0) return;
  shutdown(server, SHUT_RDWR);
  pthread_join(server_thread, NULL);
  server = -1;
}

JNIEXPORT void JNICALL Java_ru_cyvevel_app_NativeBridge_stop(JNIEnv *env, jclass cls) {
  stop_server();
}

static jstring fail(JNIEnv *env, const char *what, int fd) {
  char message[256];
  snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
  if (fd >= 0) close(fd);
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_ru_cyvevel_app_NativeBridge_start(JNIEnv *env, jclass cls) {
  // A new activity replaces the server of an earlier one.
  stop_server();
  unsigned char random[16];
  int source = open("/dev/urandom", O_RDONLY);
  if (source < 0 || read(source, random, sizeof random) != sizeof random) return fail(env, "/dev/urandom", source);
  close(source);

  int fd = socket(AF_INET, SOCK_STREAM, 0);
  if (fd < 0) return fail(env, "socket", -1);
  struct sockaddr_in address = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
  socklen_t length = sizeof address;
  if (bind(fd, (struct sockaddr *) &address, length) || listen(fd, 16)
    || getsockname(fd, (struct sockaddr *) &address, &length)) return fail(env, "listen", fd);

  pthread_mutex_lock(&lock);
  for (int i = 0; i < 16; i++) sprintf(token + 2 * i, "%02x", random[i]);
  pthread_mutex_unlock(&lock);
  errno = pthread_create(&server_thread, NULL, accept_loop, (void *) (long) fd);
  if (errno) return fail(env, "thread", fd);
  server = fd;

  char url[96];
  snprintf(url, sizeof url, "http://127.0.0.1:%d/#%s", ntohs(address.sin_port), token);
  return (*env)->NewStringUTF(env, url);
}
