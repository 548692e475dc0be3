/*
 * Keeps a diagnostic snapshot of the current DMR connection, serializes it to JSON and rebuilds it
 * from stored bytes. begin opens a session under a fresh random UUID. The update methods then
 * change fields only while a session exists and only when a value really differs; each change
 * stamps the time and bumps revision, so callers can detect new content. read validates each
 * stored field, falls back to an empty report on any structural error, and marks a restored report
 * DISCONNECTED. Nothing here synchronizes access.
 */
package com.obronex.mobile;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class DmrReport {
    /**
     * The same host and callsign patterns Config enforces, applied when reading stored JSON so
     * restored text obeys the live rules.
     */
    private static final Pattern SAFE_HOST = Pattern.compile(
            "[a-zA-Z0-9.-]{1,253}"
    );
    private static final Pattern SAFE_CALL = Pattern.compile(
            "[A-Z0-9]{1,7}(?:-[A-Z0-9])?"
    );

    /**
     * currentVersion is the running app's version. recordedVersion is the version that wrote the
     * report: reset to currentVersion on begin, and taken from JSON on read.
     */
    private final String currentVersion;
    private String recordedVersion;
    /**
     * An empty connection means no session. hasSession tests this, and every updater checks it
     * first.
     */
    private String connection = "";
    private String time = "";
    private String protocol = "";
    private String host = "";
    private String call = "";
    private int port;
    private int operator;
    private long peer;
    private int target;
    private boolean privateCall;
    /**
     * stage is the current step, lastStage the step before the latest transition, and failureStage
     * the step that was current when FAILED was entered.
     */
    private DmrSession.Stage stage = DmrSession.Stage.IDLE;
    private DmrSession.Stage lastStage = DmrSession.Stage.IDLE;
    private DmrSession.Stage failureStage = DmrSession.Stage.IDLE;
    private DmrSession.Failure error = DmrSession.Failure.NONE;
    private int packets;
    private int audioPackets;
    private int frames;
    private int privateAnswers;
    private boolean focus;
    private boolean microphone;
    private boolean restored;
    /**
     * revision only grows and is not reset by begin, so a caller comparing revisions also sees a
     * new session as a change.
     */
    private long revision;

    DmrReport(String version) {
        // Version text that fails the pattern is stored as unknown.
        currentVersion = version(version);
        recordedVersion = currentVersion;
    }

    boolean hasSession() {
        return !connection.isEmpty();
    }

    long revision() {
        return revision;
    }

    private void changed() {
        // time holds the ISO-8601 instant of the latest change.
        time = Instant.now().toString();
        revision++;
    }

    /**
     * Resets every per-session field so no value from an earlier connection carries over. stage
     * starts at STARTING, and lastStage and failureStage return to IDLE.
     */
    void begin(DmrProtocol.Config config) {
        recordedVersion = currentVersion;
        connection = UUID.randomUUID().toString();
        protocol = config.homebrew() ? "HOMEBREW" : "TERMINAL";
        // Host and callsign are blanked if they contain the password, keeping it out of the
        // report; the password itself is not kept in any field.
        host = safe(config.host(), config.password());
        call = safe(config.call(), config.password());
        port = config.port();
        operator = config.operator();
        peer = config.peer();
        target = config.target();
        privateCall = config.privateCall();
        stage = DmrSession.Stage.STARTING;
        lastStage = failureStage = DmrSession.Stage.IDLE;
        error = DmrSession.Failure.NONE;
        packets = audioPackets = frames = privateAnswers = 0;
        restored = microphone = focus = false;
        changed();
    }

    /**
     * Returns value unless a non-empty secret occurs inside it, in which case it returns an empty
     * string; e.g. host abc with password b becomes empty.
     */
    private static String safe(String value, String secret) {
        return secret.isEmpty() || !value.contains(secret) ? value : "";
    }

    void stage(DmrSession.Stage value) {
        // Ignored without a session or when the stage is unchanged, so repeated calls neither
        // shift lastStage nor bump revision.
        if (!hasSession() || stage == value) {
            return;
        }
        if (value == DmrSession.Stage.FAILED) {
            failureStage = stage;
        }
        lastStage = stage;
        stage = value;
        if (value == DmrSession.Stage.DISCONNECTED) {
            focus = microphone = false;
        }
        changed();
    }

    void failure(DmrSession.Failure value) {
        if (hasSession() && error != value) {
            error = value;
            changed();
        }
    }

    void target(int value, boolean privateMode) {
        // Out-of-range IDs are dropped silently, and the previous target stays.
        if (!hasSession() || value < 1 || value > 16_777_215
                || (target == value && privateCall == privateMode)) {
            return;
        }
        target = value;
        privateCall = privateMode;
        changed();
    }

    void audio(boolean owned, boolean microphoneOpen) {
        // Without a session, or once disconnected, both flags are forced to false whatever the
        // caller passes, so the report cannot show an open microphone on a closed link.
        if (!hasSession() || stage == DmrSession.Stage.DISCONNECTED) {
            owned = microphoneOpen = false;
        }
        if (focus == owned && microphone == microphoneOpen) {
            return;
        }
        focus = owned;
        microphone = microphoneOpen;
        changed();
    }

    void receive(DmrSession.ReceiveStats stats) {
        if (!hasSession()) {
            return;
        }
        // Negative counts are clamped to zero. The four counters are replaced together, and
        // revision moves only if at least one of them differs.
        final int nextPackets = Math.max(0, stats.packets());
        final int nextFrames = Math.max(0, stats.frames());
        final int nextAudio = Math.max(0, stats.audioPackets());
        final int nextAnswers = Math.max(0, stats.privateAnswers());
        if (nextPackets == packets && nextFrames == frames
                && nextAudio == audioPackets && nextAnswers == privateAnswers) {
            return;
        }
        packets = nextPackets;
        frames = nextFrames;
        audioPackets = nextAudio;
        privateAnswers = nextAnswers;
        changed();
    }

    /**
     * read depends on these keys. Renaming stage, last_stage, error_code, updated_at,
     * connection_id or an enum constant makes read discard older reports; other renamed keys just
     * fall back to defaults there.
     */
    JSONObject json() {
        try {
            return new JSONObject()
                    .put("schema", 1)
                    .put("app_version", recordedVersion)
                    .put("current_app_version", currentVersion)
                    .put("connection_id", connection)
                    .put("updated_at", time)
                    .put("protocol", protocol)
                    .put("host", host)
                    .put("port", port)
                    .put("callsign", call)
                    .put("operator_id", operator)
                    .put("peer_id", peer)
                    .put("target", target)
                    .put("private", privateCall)
                    .put("stage", stage.name())
                    .put("last_stage", lastStage.name())
                    .put("failure_stage", failureStage.name())
                    .put("error_code", error.name())
                    .put("receive", new JSONObject()
                            .put("packets", packets)
                            .put("audio_packets", audioPackets)
                            .put("decoded_frames", frames)
                            .put("private_call_answers", privateAnswers))
                    .put("audio", new JSONObject()
                            .put("focus_owned", focus)
                            .put("microphone_open", microphone))
                    .put("restored", restored);
        } catch (JSONException e) {
            throw new IllegalStateException("Rapor hazırlanamadı.");
        }
    }

    String text() {
        try {
            // Indents by two spaces for human-readable output.
            return json().toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException("Rapor hazırlanamadı.");
        }
    }

    /**
     * Never throws: null, input over 32,768 bytes, malformed JSON, trailing content, a wrong
     * schema or a non-UUID connection_id all give a fresh empty report, and so does any exception
     * while reading required fields.
     */
    static DmrReport read(byte[] data, String version) {
        final DmrReport result = new DmrReport(version);
        if (data == null || data.length > 32_768) {
            return result;
        }
        try {
            final JSONTokener tokener = new JSONTokener(
                    new String(data, StandardCharsets.UTF_8)
            );
            final Object parsed = tokener.nextValue();
            // nextClean returns 0 only at end of input, so text with anything after the object is
            // rejected.
            if (!(parsed instanceof JSONObject object) || tokener.nextClean() != 0) {
                return result;
            }
            final String savedConnection = object.optString("connection_id");
            if (object.optInt("schema") != 1
                    || !savedConnection.matches(
                    "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"
            )) {
                return result;
            }
            // getString and valueOf throw on missing or unknown names, and the catch turns that
            // into an empty report.
            final DmrSession.Stage savedStage = DmrSession.Stage.valueOf(object.getString("stage"));
            final DmrSession.Stage savedLast = DmrSession.Stage.valueOf(object.getString("last_stage"));
            final DmrSession.Failure failure = DmrSession.Failure.valueOf(object.getString("error_code"));
            result.connection = savedConnection;
            result.recordedVersion = version(object.optString("app_version"));
            // protocol must be one of the two values begin writes; anything else becomes empty.
            result.protocol = Arrays.asList("TERMINAL", "HOMEBREW")
                    .contains(object.optString("protocol"))
                    ? object.optString("protocol") : "";
            result.host = matching(object, "host", SAFE_HOST);
            result.call = matching(object, "callsign", SAFE_CALL);
            // A number outside its allowed range becomes 0 instead of failing the whole read.
            result.port = (int) number(object, "port", 65_535);
            result.operator = (int) number(object, "operator_id", 16_777_215);
            result.peer = number(object, "peer_id", 0xffff_ffffL);
            result.target = (int) number(object, "target", 16_777_215);
            result.privateCall = Boolean.TRUE.equals(object.opt("private"));
            // Instant.parse rejects a malformed timestamp, which discards the report.
            result.time = Instant.parse(object.getString("updated_at")).toString();
            result.error = failure;
            // failure_stage defaults to IDLE when absent, but an unknown name still discards the
            // report.
            result.failureStage = DmrSession.Stage.valueOf(
                    object.optString("failure_stage", "IDLE")
            );
            // A restored report describes a past connection, so stage is forced to DISCONNECTED
            // and lastStage keeps the last meaningful step. E.g. a saved stage of DISCONNECTED
            // with last_stage FAILED restores lastStage FAILED.
            result.stage = DmrSession.Stage.DISCONNECTED;
            result.lastStage = savedStage == DmrSession.Stage.DISCONNECTED
                    ? savedLast : savedStage;
            result.restored = true;
            // A missing receive object leaves every counter at 0. focus and microphone are not
            // read, so they stay false.
            final JSONObject receive = object.optJSONObject("receive");
            if (receive != null) {
                result.packets = (int) number(receive, "packets", Integer.MAX_VALUE);
                result.frames = (int) number(receive, "decoded_frames", Integer.MAX_VALUE);
                result.audioPackets = (int) number(
                        receive,
                        "audio_packets",
                        Integer.MAX_VALUE
                );
                result.privateAnswers = (int) number(
                        receive,
                        "private_call_answers",
                        Integer.MAX_VALUE
                );
            }
            return result;
        } catch (Exception storedReportIsInvalid) {
            return new DmrReport(version);
        }
    }

    private static String matching(JSONObject object, String name, Pattern pattern) {
        final Object value = object.opt(name);
        // Non-strings and text that fails the pattern yield an empty string, e.g. a numeric host.
        return value instanceof String text && pattern.matcher(text).matches() ? text : "";
    }

    /**
     * Accepts only non-negative integral JSON numbers: the number's text must be all digits, so
     * -5, 1.5 and 1e3 give 0. Values above maximum also give 0, e.g. a port of 70000.
     */
    private static long number(JSONObject object, String name, long maximum) {
        final Object value = object.opt(name);
        if (!(value instanceof Number)) {
            return 0;
        }
        final String text = value.toString();
        if (!text.matches("[0-9]+")) {
            return 0;
        }
        try {
            final long result = Long.parseLong(text);
            return result <= maximum ? result : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String version(String value) {
        // Accepts two to four dot-separated groups of one to three digits with an optional dash
        // suffix, e.g. 1.2.3-beta; null or anything else becomes unknown.
        return value != null && value.matches(
                "[0-9]{1,3}(?:\\.[0-9]{1,3}){1,3}(?:-[A-Za-z0-9.]{1,24})?"
        ) ? value : "unknown";
    }
}
