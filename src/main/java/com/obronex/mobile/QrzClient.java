/*
 * Logs in to the QRZ XML service and looks up callsigns, keeping the session key, a small result
 * cache and observers on one shared client. configure stores credentials and returns a generation
 * number that authenticate and lookup must be given; configure or logout bump it, and any exchange
 * started under an older number ends in StaleSession. The gate lock serializes whole network
 * exchanges, while the state lock guards fields only briefly and is never held across a request.
 * Replies are parsed by QrzXml, and every message shown to users has the password and session key
 * masked.
 */
package com.obronex.mobile;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Bounded cancellation-aware QRZ XML client with atomic session rotation. */
final class QrzClient {
  /**
   * Gets the form fields as an unmodifiable copy in insertion order and returns the raw response
   * body.
   */
  interface Transport { byte[] post(Map<String, String> values) throws Exception; }

  /**
   * Signals that configure or logout ran while an operation was using an older generation.
   */
  static final class StaleSession extends IOException {
    StaleSession() { super("QRZ oturumu değişti; önceki istek iptal edildi."); }
  }

  record Profile(String call, String name, String city, String country, String grid, String notice) {
    /**
     * City and country share one line and are separated only when both are present, so city "A"
     * with country "B" gives "A · B".
     */
    String display() {
      ArrayList<String> lines = new ArrayList<>();
      lines.add(call);
      if (!name.isEmpty()) lines.add(name);
      String place = city + (!city.isEmpty() && !country.isEmpty() ? " · " : "") + country;
      if (!place.isEmpty()) lines.add(place);
      if (!grid.isEmpty()) lines.add("Locator: " + grid);
      if (!notice.isEmpty()) lines.add(notice);
      return String.join("\n", lines);
    }
  }

  /**
   * Volatile so a client installed by replaceShared is seen by other threads without locking.
   */
  private static volatile QrzClient instance = new QrzClient(QrzClient::http);
  static QrzClient shared() { return instance; }
  static QrzClient replaceShared(QrzClient value) {
    QrzClient old = instance;
    instance = Objects.requireNonNull(value);
    return old;
  }

  private final Transport transport;
  /**
   * Lock order is gate then state; configure and logout take only state, so they can supersede an
   * exchange that is still running.
   */
  private final Object gate = new Object(), state = new Object();
  /**
   * Insertion order doubles as age order, which remember uses to evict the oldest entry.
   */
  private final LinkedHashMap<String, Cached> cache = new LinkedHashMap<>();
  private final Set<Runnable> observers = new CopyOnWriteArraySet<>();
  private String user = "", password = "", key = "", notice = "";
  private long generation;

  QrzClient(Transport value) { transport = value; }

  /**
   * Runs observers on the calling thread; every caller invokes it after leaving the state lock.
   */
  private void changed() { for (Runnable value : observers) value.run(); }
  void observe(Runnable value) { observers.add(value); }
  void removeObserver(Runnable value) { observers.remove(value); }

  boolean authenticated() { synchronized (state) { return !key.isEmpty(); } }
  long generation() { synchronized (state) { return generation; } }
  String notice() { synchronized (state) { return notice; } }
  String username() { synchronized (state) { return user; } }

  /**
   * A new generation with empty key, notice and cache means the first lookup has to log in again.
   */
  long configure(String username, String secret) {
    String normalized = username.trim();
    if (normalized.isEmpty() || normalized.length() > 256
        || normalized.chars().anyMatch(Character::isISOControl)
        || secret.isEmpty() || secret.length() > 4096)
      throw new IllegalArgumentException("QRZ kullanıcı adı ve parolasını girin.");
    long session;
    synchronized (state) {
      session = ++generation;
      user = normalized; password = secret; notice = ""; key = "";
      cache.clear();
    }
    changed();
    return session;
  }

  void logout() {
    synchronized (state) {
      ++generation;
      user = ""; password = ""; key = ""; notice = "";
      cache.clear();
    }
    changed();
  }

  private record Snapshot(long generation, String user, String password, String key) {
    @Override public String toString() {
      return "QrzSession[generation=" + generation + ", secrets=REDACTED]";
    }
  }

  /**
   * Reads the credentials under the same lock as the generation check, so all four values belong
   * to that generation.
   */
  private Snapshot snapshot(long expected) throws StaleSession {
    synchronized (state) {
      if (expected != generation) throw new StaleSession();
      return new Snapshot(generation, user, password, key);
    }
  }

  private void ensure(long expected) throws StaleSession {
    synchronized (state) { if (expected != generation) throw new StaleSession(); }
  }

  String authenticate(long session) throws Exception { synchronized (gate) { return authenticateLocked(session); } }

  /**
   * The caller must hold gate.
   */
  private String authenticateLocked(long session) throws Exception {
    Snapshot expected = snapshot(session);
    if (expected.user.isEmpty() || expected.password.isEmpty())
      throw new IOException("QRZ için yeniden giriş yapın.");
    try {
      Map<String, String> values = new LinkedHashMap<>();
      values.put("username", expected.user);
      values.put("password", expected.password);
      values.put("agent", "ObroNexAndroid0.3.0");
      Map<String, String> reply = request(values);
      // A reply to old credentials must not be stored if configure or logout ran during the
      // request.
      ensure(session);
      String next = reply.getOrDefault("Key", "");
      if (!validKey(next)) throw new IOException(safe(reply.getOrDefault("Error", "QRZ oturumu açılamadı."), expected.password, expected.key));
      synchronized (state) {
        // Checked again under state because configure can run between the earlier check and taking
        // this lock.
        ensure(session);
        key = next;
        notice = safe(reply.getOrDefault("Message", ""), expected.password, next);
      }
      changed();
      return next;
    } catch (Exception e) {
      synchronized (state) {
        if (session == generation) { password = ""; key = ""; cache.clear(); }
      }
      changed();
      ensure(session);
      throw e;
    }
  }

  Profile lookup(String callsign) throws Exception { return lookup(callsign, generation()); }

  Profile lookup(String callsign, long session) throws Exception {
    String call = baseCall(callsign);
    // Holding gate across the cache check and the requests keeps two lookups from logging in at
    // the same time.
    synchronized (gate) {
      Snapshot expected = snapshot(session);
      synchronized (state) {
        Cached previous = cache.get(call);
        if (previous != null && previous.until > now()) {
          if (previous.error != null) throw new IOException(previous.error);
          return previous.profile;
        }
      }
      String activeKey = expected.key;
      if (activeKey.isEmpty()) activeKey = authenticateLocked(session);
      for (int attempt = 0; ; ++attempt) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("s", activeKey);
        values.put("callsign", call);
        Map<String, String> reply = request(values);
        ensure(session);
        String returned = reply.getOrDefault("Key", "");
        String error = safe(reply.getOrDefault("Error", ""), expected.password, activeKey);
        // A reply without a valid key means the session ended. Attempt 0 logs in again and retries
        // once, unless the error mentions "connection refused". A second failure clears the
        // password and cache, so the user has to sign in again.
        if (!validKey(returned)) {
          synchronized (state) { ensure(session); key = ""; }
          if (attempt == 0 && !error.toLowerCase(Locale.ROOT).contains("connection refused")) {
            activeKey = authenticateLocked(session);
            continue;
          }
          synchronized (state) { ensure(session); password = ""; cache.clear(); }
          changed();
          throw new IOException(error.isEmpty() ? "QRZ oturumu sona erdi. Yeniden giriş yapın." : error);
        }
        // Masks the key that was sent, then the key that was returned.
        String info = safe(safe(reply.getOrDefault("Message", ""), expected.password, activeKey), "", returned);
        synchronized (state) { ensure(session); key = returned; notice = info; }
        // An error or an empty call field is cached for 30 seconds, so repeated lookups of the
        // same call skip the network for that time.
        if (!error.isEmpty() || clean(reply.get("call"), 32).isEmpty()) {
          String message = error.isEmpty() ? "QRZ kaydı bulunamadı." : error;
          remember(call, new Cached(null, message, now() + 30_000), session);
          throw new IOException(message);
        }
        Profile profile = new Profile(clean(reply.get("call"), 32),
            (clean(reply.get("fname"), 100) + " " + clean(reply.get("name"), 100)).trim(),
            clean(reply.get("addr2"), 120), clean(reply.get("country"), 80), clean(reply.get("grid"), 16), info);
        // Successful profiles stay cached for 600,000 ms, which is ten minutes.
        remember(call, new Cached(profile, null, now() + 600_000), session);
        return profile;
      }
    }
  }

  private record Cached(Profile profile, String error, long until) {}

  /**
   * Removing before putting moves an existing entry to the newest position, and the loop then
   * evicts the oldest entries until at most 128 remain.
   */
  private void remember(String call, Cached value, long expected) throws StaleSession {
    synchronized (state) {
      ensure(expected);
      cache.remove(call);
      cache.put(call, value);
      while (cache.size() > 128) cache.remove(cache.keySet().iterator().next());
    }
  }

  private Map<String, String> request(Map<String, String> values) throws Exception {
    byte[] body;
    // The transport gets a copy, and its exception message is masked for the password and the
    // session key before it is rethrown.
    try { body = transport.post(Collections.unmodifiableMap(new LinkedHashMap<>(values))); }
    catch (Exception e) { throw new IOException(safe(e.getMessage(), values.getOrDefault("password", ""), values.getOrDefault("s", ""))); }
    // Parser details are replaced with a fixed message.
    try { return QrzXml.parse(body); } catch (Exception e) { throw new IOException("QRZ yanıtı okunamadı."); }
  }

  /**
   * Keeps only the text before the first hyphen of what AprsProtocol.call returns, so a suffix
   * such as "-9" is dropped.
   */
  static String baseCall(String value) { return AprsProtocol.call(value).split("-")[0]; }
  /**
   * Rejects empty keys, keys longer than 1024 characters and any control, whitespace or space
   * character.
   */
  private static boolean validKey(String value) { return !value.isEmpty() && value.length() <= 1024 && value.chars().noneMatch(c -> Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c)); }
  /**
   * Monotonic milliseconds, so changes to the wall clock do not extend or shorten cache lifetimes.
   */
  private static long now() { return System.nanoTime() / 1_000_000; }
  /**
   * Control characters become spaces before trimming and truncation to max characters.
   */
  private static String clean(String value, int max) {
    if (value == null) return "";
    String text = value.replaceAll("[\\p{Cntrl}]", " ").trim();
    return text.substring(0, Math.min(max, text.length()));
  }
  /**
   * A null message becomes a fixed default, and empty secret or token arguments are skipped rather
   * than replaced.
   */
  private static String safe(String value, String secret, String token) {
    String text = value == null ? "QRZ işlemi tamamlanamadı." : value;
    if (!secret.isEmpty()) text = text.replace(secret, "[gizli]");
    if (!token.isEmpty()) text = text.replace(token, "[gizli]");
    return clean(text, 200);
  }

  /**
   * URL-encodes each pair as key=value and joins the pairs with "&" in map order.
   */
  static byte[] form(Map<String, String> values) throws Exception {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : values.entrySet()) {
      if (body.length() > 0) body.append('&');
      body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    return body.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] http(Map<String, String> values) throws Exception {
    return Http.bytes("https://xmldata.qrz.com/xml/current/", "POST", form(values),
        Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), 1_000_000);
  }
}
