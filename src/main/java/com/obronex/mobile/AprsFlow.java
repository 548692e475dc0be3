/*
 * Keeps three kinds of message bookkeeping against an injected clock: sent messages awaiting an
 * acknowledgement by id, a window for spotting duplicate incoming messages, and the time of the
 * last automatic reply to each peer. With a millisecond clock the limits are 60 s per
 * acknowledgement, 10 min per seen message and 1 h between replies. There is no locking.
 */
package com.obronex.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class AprsFlow<T> {
    private record Pending<T>(String peer, T entry, long due) {}
    private record Received(String peer, String id, String digest) {}
    private final LinkedHashMap<String, Pending<T>> pending = new LinkedHashMap<>();
    private final LinkedHashMap<Received, Long> received = new LinkedHashMap<>();
    private final HashMap<String, Long> replies = new HashMap<>();
    private final LongSupplier clock;

    public AprsFlow(LongSupplier clock) { this.clock = Objects.requireNonNull(clock); }
    public boolean hasCapacity() { return pending.size() < 500; }
    public void queued(String id, String peer, T entry) {
        // A full table of 500 entries and a reused id both throw the same error.
        if (!hasCapacity() || pending.containsKey(id)) throw new IllegalStateException("Çok sayıda onay bekleyen mesaj var.");
        pending.put(id, new Pending<>(peer, entry, clock.getAsLong() + 60_000));
    }
    public T acknowledge(String peer, String id) {
        var row = pending.get(id);
        // An unknown id, an acknowledgement from a different peer, or one at or after the deadline
        // returns null, and an expired entry is left for expire to collect.
        if (row == null || !row.peer().equals(peer) || clock.getAsLong() >= row.due()) return null;
        pending.remove(id); return row.entry();
    }
    public List<T> expire() {
        var result = new ArrayList<T>(); long now = clock.getAsLong();
        var rows = pending.values().iterator();
        // Entries are removed through the iterator, so the whole table is scanned in a single
        // pass.
        while (rows.hasNext()) { var row = rows.next(); if (now >= row.due()) { result.add(row.entry()); rows.remove(); } }
        return result;
    }
    public void forget(String id) { pending.remove(id); }
    /**
     * Duplicate tracking survives the session; only pending entries and reply times are cleared.
     */
    public List<T> endSession() { var result = new ArrayList<T>(); for (var row : pending.values()) result.add(row.entry()); pending.clear(); replies.clear(); return result; }

    public boolean unseen(String peer, String id, String message) {
        if (id == null) return true; long now = clock.getAsLong();
        // Entries at least 600000 ticks old are dropped before the lookup.
        received.values().removeIf(seen -> now - seen >= 600_000L);
        // The key includes a hash of the text, so the same id with different text counts as new.
        var key = new Received(peer, id, digest(message));
        if (received.containsKey(key)) return false;
        // Beyond 1000 entries, the oldest insertion is evicted first.
        received.put(key, now); while (received.size() > 1000) received.remove(received.keySet().iterator().next());
        return true;
    }
    public boolean canReply(String peer) { var before = replies.get(peer); return before == null || clock.getAsLong() - before >= 3_600_000L; }
    public void replied(String peer) { replies.put(peer, clock.getAsLong()); }
    private static String digest(String value) {
        // Every Java platform is required to provide SHA-256, so the catch branch is not expected
        // to run.
        try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
}
