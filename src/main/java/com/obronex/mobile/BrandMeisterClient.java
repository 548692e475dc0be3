/*
 * Wraps the BrandMeister API v2 behind a pluggable Transport. Each operation first validates its
 * inputs with id, slot and token, then builds an endpoint path. It sends the call through request,
 * which adds the v2 base URL and turns every failure into an IOException with a user-facing
 * message. Reads return parsed JSON or Group records. The add, remove and drop actions ignore the
 * reply and report failure only by that exception. A process-wide instance lives in a volatile
 * field and replaceShared can swap it.
 */
package com.obronex.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cihaz profili ve statik abonelik işlemleri yalnızca API v2 akışını kullanır. */
final class BrandMeisterClient {
    private static volatile BrandMeisterClient shared = new BrandMeisterClient(Http::json);

    static BrandMeisterClient shared() { return shared; }
    /** Paylaşılan istemciyi değiştirir ve öncekini döndürür. */
    static BrandMeisterClient replaceShared(BrandMeisterClient value) { BrandMeisterClient old = shared; shared = Objects.requireNonNull(value); return old; }

    /**
     * The parsed reply may be a JSONObject, a JSONArray or Boolean.FALSE. request and its callers
     * reject any shape they cannot use.
     */
    interface Transport { Object request(String url, String method, JSONObject body, String apiKey) throws Exception; }
    record Group(int id, String name) {}

    private final Transport transport;
    BrandMeisterClient(Transport transport) { this.transport = transport; }

    /**
     * The regex allows at most nine digits, so parseInt cannot overflow. For example, " 0042 "
     * gives 42, while "0", a sign, inner spaces or a value above maximum throw.
     */
    static int id(String text, int maximum) {
        String clean = text.trim();
        if (!clean.matches("[0-9]{1,9}")) throw new IllegalArgumentException("Kimlik geçerli bir pozitif sayı olmalı.");
        int id = Integer.parseInt(clean); if (id < 1 || id > maximum) throw new IllegalArgumentException("Kimlik aralık dışında."); return id;
    }

    static int slot(int value) { if (value < 0 || value > 2) throw new IllegalArgumentException("Slot 0, 1 veya 2 olmalı."); return value; }

    /**
     * Null becomes an empty key, and control characters such as newlines or more than 8192 chars
     * are refused. Reads pass required=false and may send an empty key; writes and drops demand
     * one.
     */
    private static String token(String text, boolean required) {
        String clean = text == null ? "" : text.trim();
        if (clean.length() > 8192 || clean.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("API anahtarı tek satır olmalı.");
        if (required && clean.isEmpty()) throw new IllegalArgumentException("Cihaz yönetimi için API v2 anahtarınızı girin.");
        return clean;
    }

    private Object request(String endpoint, String method, JSONObject body, String apiKey) throws Exception {
        try {
            Object result = transport.request("https://api.brandmeister.network/v2/" + endpoint, method, body, apiKey);
            // Yanıt gövdesindeki false, "success": false veya dolu "error" alanı da reddedilme sayılır.
            if (Boolean.FALSE.equals(result)) throw new IOException("BrandMeister işlemi reddetti. Hesap yetkisini ve cihazı kontrol edin.");
            if (result instanceof JSONObject json) {
                Object error = json.opt("error");
                // An error field counts only if it is present and not null, false, 0 or "". So
                // {"error": 0} passes but {"error": "x"} fails.
                boolean failed = error != null && error != JSONObject.NULL && !error.equals(false) && !error.equals(0) && !error.equals("");
                if (Boolean.FALSE.equals(json.opt("success")) || failed) throw new IOException("BrandMeister işlemi reddetti. Hesap yetkisini ve cihazı kontrol edin.");
            }
            return result;
        } catch (Http.Failure e) {
            String message = switch (e.status) {
                case 401 -> "API anahtarı geçersiz veya süresi dolmuş.";
                case 403 -> "Bu cihazı yönetme yetkiniz yok.";
                case 404 -> "Kayıt veya cihaz bulunamadı.";
                case 429 -> "Çok sık istek gönderildi. Biraz bekleyip tekrar deneyin.";
                default -> "BrandMeister isteği tamamlanamadı (HTTP " + e.status + ").";
            };
            throw new IOException(message);
        } catch (Exception e) {
            // The rejection IOException thrown inside the try also lands here, so it is recognised
            // by its message prefix and rethrown unchanged. Any other exception, parse errors
            // included, is replaced by a generic message without its cause.
            if (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("BrandMeister işlemi reddetti.")) throw e;
            throw new IOException("BrandMeister bağlantısı veya yanıtı okunamadı. Tekrar deneyin.");
        }
    }

    List<Group> talkgroups() throws Exception {
        Object raw = request("talkgroup", "GET", null, "");
        if (!(raw instanceof JSONObject json)) throw new IOException("Konuşma grubu listesi okunamadı.");
        ArrayList<Group> groups = new ArrayList<>(); var keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next(); Object value = json.opt(key);
            // Only string values under keys of one to eight digits are kept, with ids from 1 to
            // 16,777,215, the largest 24-bit value. Other entries are skipped silently.
            if (value instanceof String name && key.matches("[0-9]{1,8}")) { int id = Integer.parseInt(key); if (id >= 1 && id <= 16_777_215) groups.add(new Group(id, DmrIdentities.clean(name, 240))); }
        }
        // JSON key order is not fixed, hence the sort. An empty result is reported as an error,
        // not returned as an empty list.
        groups.sort(Comparator.comparingInt(Group::id)); if (groups.isEmpty()) throw new IOException("Sunucudan konuşma grubu alınamadı."); return groups;
    }

    /** Sayısal girişte kimlikle, aksi hâlde çağrı işaretiyle arar; tek kayıt diziye sarılır. */
    JSONArray registry(String call) throws Exception {
        String clean = call.trim().toUpperCase(Locale.ROOT);
        // All-digit input looks up by id, so "123" requests registry/123, and ten or more digits
        // throw in id. Any other text goes through AprsProtocol.call under registry/byCall/.
        Object result = request(clean.matches("[0-9]+") ? "registry/" + id(clean, 999_999_999) : "registry/byCall/" + AprsProtocol.call(clean), "GET", null, "");
        if (result instanceof JSONArray array) return array; if (result instanceof JSONObject object) return new JSONArray().put(object); throw new IOException("Kimlik kaydı okunamadı.");
    }

    JSONObject device(String radio, String apiKey) throws Exception {
        int id = id(radio, 999_999_999);
        Object result = request("device/" + id, "GET", null, token(apiKey, false));
        // optLong yields 0 when id is absent, so a reply without the requested id counts as not
        // found even after HTTP success.
        if (!(result instanceof JSONObject json) || json.optLong("id") != id) throw new IOException("Cihaz kaydı bulunamadı.");
        return json;
    }

    JSONObject profile(String radio, String apiKey) throws Exception {
        Object result = request("device/" + id(radio, 999_999_999) + "/profile", "GET", null, token(apiKey, false));
        if (!(result instanceof JSONObject json)) throw new IOException("Cihaz abonelikleri okunamadı.");
        return json;
    }

    void addStatic(String radio, String group, int timeSlot, String apiKey) throws Exception {
        // Every argument is checked before any request is sent. Group ids share the 24-bit ceiling
        // used in talkgroups.
        int radioId = id(radio, 999_999_999), groupId = id(group, 16_777_215), slotId = slot(timeSlot); String key = token(apiKey, true);
        request("device/" + radioId + "/talkgroup", "POST", new JSONObject().put("slot", slotId).put("group", groupId), key);
    }

    void removeStatic(String radio, String group, int timeSlot, String apiKey) throws Exception {
        int radioId = id(radio, 999_999_999), groupId = id(group, 16_777_215), slotId = slot(timeSlot);
        request("device/" + radioId + "/talkgroup/" + slotId + "/" + groupId, "DELETE", null, token(apiKey, true));
    }

    void dropDynamic(String radio, int timeSlot, String apiKey) throws Exception { drop(radio, timeSlot, apiKey, "dropDynamicGroups"); }
    void dropQso(String radio, int timeSlot, String apiKey) throws Exception { drop(radio, timeSlot, apiKey, "dropCallRoute"); }

    /**
     * Drop actions are GET calls with the action name and slot in the path, and they still require
     * a key.
     */
    private void drop(String radio, int timeSlot, String apiKey, String action) throws Exception {
        request("device/" + id(radio, 999_999_999) + "/action/" + action + "/" + slot(timeSlot), "GET", null, token(apiKey, true));
    }
}
