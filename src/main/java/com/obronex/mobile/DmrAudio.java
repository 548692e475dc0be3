/*
 * Plays 8 kHz mono 16-bit PCM through an AudioTrack fed by its own speaker thread, and records
 * from the chosen input through a MicrophoneCapture that opens an AudioRecord on demand. play puts
 * frames into a bounded queue. The speaker thread drains that queue with blocking writes, but only
 * while the focus lease reports focus. A focus loss, the noisy broadcast, removal of a relevant
 * device or a capture failure stops capture or suspends the lease. The callbacks check the closed
 * flag before acting, and close tears down in a fixed order so that late callbacks and the speaker
 * thread leave the released track alone.
 */
package com.obronex.mobile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** DMR speaker output and microphone input on the selected audio devices. */
@SuppressWarnings("deprecation")
public final class DmrAudio implements DmrSession.Audio, LocalAudioTest.Engine {
    private final Context context;
    private final AudioManager manager;
    private final int inputDevice;
    private final int outputDevice;
    private final AudioTrack track;
    private final AudioFocusLease focus;
    private final Runnable interrupted;
    private final Runnable focusGained;
    /**
     * Holds at most 60 frames. When the queue is full, play drops the oldest frame instead of
     * blocking, so queued latency stays bounded.
     */
    private final ArrayBlockingQueue<short[]> playback = new ArrayBlockingQueue<>(60);
    private final Thread output;
    private final MicrophoneCapture capture;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean receiverRegistered;
    private boolean routesRegistered;
    /**
     * Volatile because the speaker thread, the main-thread callbacks and the capture run predicate
     * all read it.
     */
    private volatile boolean closed;
    /**
     * Latest peak reported by the capture callback, read back through level().
     */
    public volatile int level;
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context receivedContext, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) routeLost();
        }
    };
    private final AudioDeviceCallback routes = new AudioDeviceCallback() {
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
            if (closed) return;
            // Any device removal during capture counts as relevant, even when inputDevice is 0 and
            // no id can match.
            boolean relevant = capture.isCapturing();
            AudioDeviceInfo routedOutput;
            try {
                // The track may be released during close; the IllegalStateException is then taken
                // as a sign to stop handling the event.
                routedOutput = track.getRoutedDevice();
            } catch (IllegalStateException closing) {
                return;
            }
            for (AudioDeviceInfo device : devices) {
                // Because && binds tighter than ||, the routed-output test applies only when
                // routedOutput is non-null. That test catches the device the system actually
                // routed to, even if it differs from outputDevice.
                if (device.getId() == inputDevice || device.getId() == outputDevice
                        || routedOutput != null && device.getId() == routedOutput.getId()) relevant = true;
            }
            if (relevant) routeLost();
        }
    };

    DmrAudio(Context context, int inputDevice, int outputDevice,
             Runnable interrupted, Runnable focusGained) {
        this.context = context.getApplicationContext();
        manager = context.getSystemService(AudioManager.class);
        this.inputDevice = inputDevice;
        this.outputDevice = outputDevice;
        this.interrupted = interrupted;
        this.focusGained = focusGained;
        // Buffer is at least 3200 bytes: 1600 samples of 2 bytes, or 200 ms at 8000 Hz.
        int minimum = Math.max(3200, AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(8000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(minimum)
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        // The builder can return a track that is not initialized; it is released before throwing
        // so its native resources are freed.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new IllegalStateException("DMR hoparlörü açılamadı.");
        }
        // lostFocus and gainedFocus are handed to the lease as its loss and gain callbacks.
        focus = AudioFocusLease.android(this.context, this::lostFocus, this::gainedFocus);
        // openRecord is the device factory, peaks go into level, and failures are routed to
        // captureFailed.
        capture = new MicrophoneCapture(this::openRecord, peak -> level = peak, this::captureFailed);
        try {
            // If no output matches, for example id 0, no preferred device is set and default
            // routing applies.
            for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getId() == outputDevice) {
                    track.setPreferredDevice(device);
                }
            }
            IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Android 13 and later require an export flag for runtime receivers; this one is not
            // exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(
                        noisy,
                        noisyFilter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                this.context.registerReceiver(noisy, noisyFilter);
            }
            receiverRegistered = true;
            // Device callbacks are delivered on the main looper, the same thread captureFailed
            // posts to.
            manager.registerAudioDeviceCallback(routes, main);
            routesRegistered = true;
            // Runs before the speaker thread exists; on success resumeOutput puts the track into
            // play.
            ensureFocus();
        } catch (RuntimeException failure) {
            // Undoes whatever succeeded before rethrowing: registrations, the lease and the track.
            unregister();
            focus.close();
            track.release();
            throw failure;
        }

        output = new Thread(() -> {
            while (!closed) {
                try {
                    // The 200 ms timeout lets the loop recheck closed even when no frames arrive.
                    short[] pcm = playback.poll(200, TimeUnit.MILLISECONDS);
                    if (pcm == null) continue;
                    // Frames dequeued while focus is unavailable are dropped, not replayed later.
                    if (!focus.available()) continue;
                    int offset = 0;
                    while (offset < pcm.length && !closed && focus.available()) {
                        int written = track.write(pcm, offset, pcm.length - offset,
                                AudioTrack.WRITE_BLOCKING);
                        // A zero or negative error code abandons the rest of this frame.
                        if (written <= 0) break;
                        offset += written;
                    }
                } catch (InterruptedException | IllegalStateException ending) {
                    return;
                }
            }
        }, "DMR-speaker");
        output.start();
    }

    boolean isCapturing() {
        return capture.isCapturing();
    }

    boolean hasFocus() {
        return !closed && focus.available();
    }

    public DmrAudio(Context context, int inputDevice, int outputDevice) {
        this(context, inputDevice, outputDevice, () -> { }, () -> { });
    }

    /**
     * Requests audio focus. Without it, capture stops and output pauses.
     * Returns whether focus is actually held.
     */
    boolean ensureFocus() {
        if (closed) return false;
        boolean acquired = focus.acquire();
        if (acquired) {
            resumeOutput();
        } else {
            stopCapture();
            pauseOutput();
        }
        // Returns hasFocus rather than acquired, because resumeOutput suspends the lease if the
        // track cannot restart.
        return hasFocus();
    }

    private void pauseOutput() {
        // The queue is cleared even after close so no frames linger.
        playback.clear();
        if (closed) return;
        try {
            track.pause();
            track.flush();
        } catch (IllegalStateException ignored) {
            // Track no longer usable.
        }
    }

    private void resumeOutput() {
        if (closed || !focus.available()) return;
        try {
            // Pause and flush before play discard stale buffered audio, so playback restarts from
            // an empty track buffer.
            track.pause();
            track.flush();
            track.play();
        } catch (IllegalStateException releasedRace) {
            // Track could not be restarted; give up focus.
            focus.suspend();
        }
    }

    private void lostFocus() {
        if (closed) return;
        try {
            // The finally block ensures capture stops and output pauses even if the interrupted
            // callback throws.
            interrupted.run();
        } finally {
            stopCapture();
            pauseOutput();
        }
    }

    private void gainedFocus() {
        if (closed) return;
        // Output is restarted before the listener hears about the gain, so a listener that plays
        // at once is not dropped.
        resumeOutput();
        focusGained.run();
    }

    void routeLost() {
        if (closed) return;
        focus.suspend();
    }

    @Override
    public void play(short[] pcm) {
        // Frames are silently discarded after close or while focus is unavailable.
        if (closed || !focus.available()) return;
        // With 60 frames queued, offer fails, poll removes the oldest and the new frame takes the
        // freed slot.
        if (!playback.offer(pcm)) {
            playback.poll();
            playback.offer(pcm);
        }
    }

    @Override
    public void clear() {
        // Discards both queued and track-buffered audio, then restarts playback if focus is still
        // held.
        pauseOutput();
        if (!closed && focus.available()) resumeOutput();
    }

    @Override
    public void startCapture(Consumer<short[]> sink) {
        startCapture(sink, () -> true);
    }

    @Override
    public void startCapture(Consumer<short[]> sink, BooleanSupplier shouldRun) {
        // The predicate given to capture also requires an open instance and held focus, on top of
        // the caller's condition.
        capture.start(sink, () -> !closed && focus.available() && shouldRun.getAsBoolean());

    }

    private void captureFailed(long failedEpoch) {
        // Posted to the main thread so it runs beside the device callbacks. The report is ignored
        // if the instance closed or capture.isEpoch rejects the failed epoch.
        main.post(() -> {
            if (!closed && capture.isEpoch(failedEpoch)) routeLost();
        });
    }

    @SuppressWarnings("MissingPermission")
    private MicrophoneCapture.Device openRecord() {
        // Checked explicitly because the lint warning for a missing permission is suppressed on
        // this method.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Mikrofon izni verilmedi.");
        }
        AudioDeviceInfo preferredInput = null;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getId() == inputDevice) {
                preferredInput = device;
            }
        }
        // inputDevice 0 skips this check and records from the default source; a non-zero id that
        // is no longer listed fails.
        if (inputDevice != 0 && preferredInput == null) {
            throw new IllegalStateException(
                    "Seçili mikrofon artık bağlı değil. Ses aygıtını yeniden seçin.");
        }
        int minimum = Math.max(3200, AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minimum);
        // Any failure here releases the native recorder before the exception propagates.
        try {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Mikrofon açılamadı.");
            }
            if (preferredInput != null && !recorder.setPreferredDevice(preferredInput)) {
                throw new IllegalStateException("Seçili mikrofon kullanılamadı.");
            }
        } catch (RuntimeException failure) {
            recorder.release();
            throw failure;
        }
        // Makes close run release once, and stops stop() from touching a released recorder.
        AtomicBoolean released = new AtomicBoolean();
        return new MicrophoneCapture.Device() {
            @Override public void start() {
                recorder.startRecording();
                // startRecording does not throw on every failure, so the recording state is
                // checked afterwards.
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("Mikrofon kaydı başlatılamadı.");
                }
            }

            @Override public int read(short[] target, int offset, int length) {
                return recorder.read(target, offset, length, AudioRecord.READ_BLOCKING);
            }

            @Override public void stop() {
                if (!released.get()) recorder.stop();
            }

            @Override public void close() {
                if (released.compareAndSet(false, true)) recorder.release();
            }
        };
    }

    /** Local test: the microphone is played back on the output while the supplier allows. */
    @Override
    public void start(BooleanSupplier allowed) {
        // Loopback: each captured frame goes straight to play, under the same focus and queue
        // rules.
        startCapture(this::play, allowed);
    }

    @Override
    public boolean capturing() {
        return isCapturing();
    }

    @Override
    public int level() {
        return level;
    }

    @Override
    public void stopCapture() {
        capture.stop();
    }

    /**
     * Exceptions from unregistering are ignored, and the flags keep each unregister call to a
     * single run.
     */
    private void unregister() {
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(noisy);
            } catch (RuntimeException ignored) {
            }
            receiverRegistered = false;
        }
        if (routesRegistered) {
            try {
                manager.unregisterAudioDeviceCallback(routes);
            } catch (RuntimeException ignored) {
            }
            routesRegistered = false;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        focus.close();
        capture.close();
        unregister();
        playback.clear();
        output.interrupt();
        try {
            // Stopping the track lets a blocking write in the speaker thread return before the
            // join.
            track.stop();
        } catch (IllegalStateException ignored) {
        }
        try {
            output.join(300);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt status that join consumed.
            Thread.currentThread().interrupt();
        }
        track.release();
    }
}
