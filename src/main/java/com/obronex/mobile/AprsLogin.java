/*
 * Keeps one APRS callsign and numeric passcode in memory and stores them encrypted with an AES-GCM
 * key from the Android keystore, in a no-backup file written through AtomicFile. All file and
 * keystore work runs on one worker thread, while state changes and listener calls land on the main
 * looper. Each change bumps epoch, and each background task checks the epoch it captured at start,
 * so a result that finishes after a newer change, retire or destroy is dropped. The constructor
 * starts a restore, and ready stays false until that restore or a later change lands.
 */
package com.obronex.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AprsLogin {
    /**
     * Holds the callsign as returned by AprsProtocol.call and a passcode of one to five digits.
     */
    private record Saved(String call, String pass) {
        // Keeps the password out of logs and debug output.
        @Override
        public String toString() { return "APRS login [redacted]"; }
    }
    private static final String KEYSTORE = "AndroidKeyStore", ALIAS = "obronex.aprs.login.v1";
    private static final byte[] AAD = "BrosSpark/APRS/login/1".getBytes(StandardCharsets.US_ASCII);
    private static AprsLogin instance;
    /**
     * Creates one process-wide instance on first use; the Context is read only on that first call.
     */
    static synchronized AprsLogin shared(Context c) {
        if (instance == null) instance = new AprsLogin(new File(c.getNoBackupFilesDir(), "aprs_login.enc"),
            ALIAS);
        return instance;
    }
    /**
     * Swaps the singleton and returns the old one without retiring it, so the caller must retire
     * or destroy it.
     */
    static synchronized AprsLogin replace(AprsLogin next) {
        AprsLogin old = instance;
        instance = next;
        return old;
    }
    private final AtomicFile file;
    private final String alias;
    /**
     * A single thread runs reads, writes and erases in submission order, so a forget queued after
     * a write deletes only after that write ends.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
        new Thread(r, "ObroNex-login"));
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener remove itself while changed iterates, and adding the same
     * Runnable twice keeps one entry.
     */
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private volatile Saved saved;
    private volatile boolean persisted, ready, closed;
    private volatile String notice = "";
    // epoch invalidates background results that were started before a newer change.
    private volatile long epoch, revision;
    AprsLogin(File f, String alias) {
        file = new AtomicFile(f);
        this.alias = alias;
        restore();
    }
    String notice() { return notice; }
    boolean persisted() { return persisted; }
    boolean ready() { return ready; }
    long revision() { return revision; }
    /**
     * Matches the call exactly against the stored form and returns an empty string on any mismatch
     * or when nothing is saved.
     */
    String password(String call) { Saved s = saved; return s != null && s.call.equals(call) ? s.pass : ""; }
    void observe(Runnable r) { listeners.add(r); }
    void removeObserver(Runnable r) { listeners.remove(r); }
    /**
     * Listeners always run later on the main thread, even when changed is called from it, and
     * never once closed is set.
     */
    private void changed() { main.post(() -> { if (!closed) for (Runnable r : listeners) r.run(); }); }
    private void restore() {
        // The ticket is captured on the calling thread, so if verified or forget moves epoch from
        // 0 to 1 before the restore posts, the restored value is discarded.
        long ticket = epoch;
        worker.execute(() -> {
            Saved restored = null;
            String error = "";
            // A missing file means no saved login with no notice; any other failure, such as a bad
            // header, tag mismatch or missing key, shows a notice and leaves the file in place.
            try { restored = read(); } catch (FileNotFoundException empty) {}
            catch (Exception unavailable) {
                error = "Kaydedilmiş APRS girişi açılamadı. Yeniden giriş yapabilirsiniz.";
            }
            Saved value = restored;
            String message = error;
            main.post(() -> { if (!closed && ticket == epoch) {
                saved = value;
                persisted = value != null;
                notice = message;
                ready = true;
                changed();
            }});
        });
    }
    void verified(String call, String pass) {
        if (closed) return;
        String normalized = AprsProtocol.call(call);
        // Passcodes that are not one to five ASCII digits are ignored without any notice.
        if (!pass.matches("[0-9]{1,5}")) return;
        Saved prior = saved;
        // An identical value already on disk is not rewritten, but one whose last write failed
        // (persisted false) is written again.
        if (persisted && prior != null && prior.call.equals(normalized) && prior.pass.equals(pass)) return;
        Saved value = new Saved(normalized, pass);
        // Memory is updated before the write, so password returns the new value at once while
        // persisted stays false until the write succeeds.
        long ticket = ++epoch;
        saved = value;
        ready = true;
        persisted = false;
        notice = "Giriş bu cihazda kaydediliyor…";
        changed();
        worker.execute(() -> {
            // Skips the write if a newer change was made while this task waited in the queue.
            if (closed || ticket != epoch) return;
            boolean ok = false;
            try { write(value); ok = true; }
            catch (Exception unavailable) {}
            boolean success = ok;
            main.post(() -> { if (!closed && ticket == epoch) {
                persisted = success;
                notice = success ? "" : "APRS girişi bu cihazda kaydedilemedi. Uygulama yeniden açıldığında tekrar girmeniz gerekebilir.";
                changed();
            }});
        });
    }
    /**
     * Forgets only when the rejected pair equals the stored one; the call is compared as given,
     * not normalized.
     */
    void rejected(String call, String pass) {
        Saved bad = saved;
        if (bad != null && bad.call.equals(call) && bad.pass.equals(pass)) forget();
    }
    void forget() {
        if (closed) return;
        long ticket = ++epoch;
        ++revision;
        saved = null;
        persisted = false;
        notice = "";
        ready = true;
        changed();
        worker.execute(() -> {
            try { erase(); }
            catch (Exception unavailable) { main.post(() -> { if (!closed && ticket == epoch) {
                notice = "Kaydedilmiş giriş silinemedi. Yeniden deneyin.";
                changed();
            }}); }
        });
    }
    private KeyStore store() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }
    /**
     * read passes false, so a missing key fails the read instead of creating a fresh key that
     * could not decrypt the record.
     */
    private SecretKey key(boolean create) throws GeneralSecurityException, IOException {
        KeyStore keyStore = store();
        Key existing = keyStore.getKey(alias, null);
        if (existing instanceof SecretKey secret) return secret;
        if (!create) throw new KeyStoreException("Device login key unavailable");
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // With randomized encryption required, the keystore picks the IV, which is read back from
        // the cipher after encryption.
        generator.init(new KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
    // Record layout: magic int, IV length byte, IV, AES-GCM ciphertext.
    private void write(Saved value) throws Exception {
        // The plaintext is the callsign and then the passcode, each in writeUTF form.
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(clear)) {
            out.writeUTF(value.call);
            out.writeUTF(value.pass);
        }
        byte[] plain = clear.toByteArray();
        byte[] encrypted;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(AAD);
            encrypted = cipher.doFinal(plain);
        } finally {
            // The plaintext copy is zeroed even when encryption throws.
            Arrays.fill(plain, (byte) 0);
        }
        byte[] iv = cipher.getIV();
        // read accepts only a 12-byte IV, so any other length is refused here before anything is
        // written.
        if (iv.length != 12) throw new GeneralSecurityException("Unexpected device IV");
        FileOutputStream output = null;
        try {
            // AtomicFile commits the new record only on finishWrite; failWrite discards it and
            // keeps the previous file.
            output = file.startWrite();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(0x42534131);
            data.writeByte(iv.length);
            data.write(iv);
            data.write(encrypted);
            data.flush();
            file.finishWrite(output);
        } catch (IOException unavailable) {
            if (output != null) file.failWrite(output);
            throw unavailable;
        }
    }
    private Saved read() throws Exception {
        byte[] encoded;
        try (InputStream input = file.openRead();
             ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[512];
            int size;
            while ((size = input.read(chunk)) != -1) {
                collected.write(chunk, 0, size);
                // Stops with an IOException once more than 4096 bytes have been collected.
                if (collected.size() > 4096) throw new IOException("Login record too large");
            }
            encoded = collected.toByteArray();
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (input.readInt() != 0x42534131 || input.readUnsignedByte() != 12)
                throw new IOException("Login record format");
            byte[] iv = new byte[12];
            input.readFully(iv);
            // Everything after the 17-byte header (4 + 1 + 12) is ciphertext plus the 16-byte tag,
            // so a 40-byte file leaves 23 bytes, of which 7 are plaintext.
            byte[] encrypted = new byte[input.available()];
            input.readFully(encrypted);
            byte[] plain;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
            cipher.updateAAD(AAD);
            plain = cipher.doFinal(encrypted);
            try (DataInputStream clear = new DataInputStream(new ByteArrayInputStream(plain))) {
                String call = clear.readUTF(), pass = clear.readUTF();
                // The stored callsign must already be in normalized form and the passcode must be
                // digits, with no trailing bytes.
                if (!AprsProtocol.call(call).equals(call) || !pass.matches("[0-9]{1,5}")
                    || clear.available() != 0) throw new IOException("Login record contents");
                return new Saved(call, pass);
            } finally {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }
    /**
     * The file is deleted before the key; a keystore failure still leaves the file removed.
     */
    private void erase() throws Exception {
        file.delete();
        KeyStore keyStore = store();
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
    }
    /**
     * The empty task finishes only after every task queued before it, so waiting on it drains
     * pending work.
     */
    Future<?> idle() { return worker.submit(() -> {}); }
    /**
     * Drops memory but keeps the file and key; queued writes see closed and skip. A second call to
     * retire, or to destroy, is rejected because the worker is already shut down.
     */
    Future<?> retire() {
        closed = true;
        ++epoch;
        saved = null;
        listeners.clear();
        Future<?> done = worker.submit(() -> {});
        worker.shutdown();
        return done;
    }
    /**
     * Like retire but also erases the file and key; an erase failure surfaces as an
     * ExecutionException from the returned future.
     */
    Future<?> destroy() {
        closed = true;
        ++epoch;
        saved = null;
        listeners.clear();
        Future<?> done = worker.submit(() -> {
            try { erase(); } catch (Exception unavailable) { throw new IllegalStateException(unavailable); }
        });
        worker.shutdown();
        return done;
    }
}
