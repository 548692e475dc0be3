/*
 * Adapts DmrSession's codec interface to a native library loaded at class initialization, holding
 * one native handle from construction until close. Every method is synchronized on the instance,
 * so encode, decode and the resets never overlap each other or destroy on the same handle.
 */
package com.obronex.mobile;

/** Native DMR ses codec adaptörü. */
public final class NativeCodec implements DmrSession.Codec {
  /**
   * Zero means there is no usable native codec: creation failed or close has already run.
   */
  private long handle;

  static { System.loadLibrary("brosscodec"); }

  public NativeCodec() {
    handle = create();
    if (handle == 0) throw new IllegalStateException("DMR codec başlatılamadı.");
  }

  @Override public synchronized byte[] encode(short[] pcm) {
    // Only frames of exactly 160 samples are passed to native code; any other length, or a closed
    // codec, throws before the native call.
    if (handle == 0 || pcm.length != 160)
      throw new IllegalStateException("Geçersiz ses karesi.");
    byte[] out = encodeFrame(handle, pcm);
    if (out == null) throw new IllegalStateException("Ses kodlanamadı.");
    return out;
  }

  @Override public synchronized short[] decode(byte[] frame) {
    // Only 9-byte frames are decoded, and a null result from native code is turned into an
    // exception rather than returned.
    if (handle == 0 || frame.length != 9)
      throw new IllegalStateException("Geçersiz DMR karesi.");
    short[] out = decodeFrame(handle, frame);
    if (out == null) throw new IllegalStateException("Ses çözülemedi.");
    return out;
  }

  @Override public synchronized void resetTx() { if (handle != 0) reset(handle, true); }
  @Override public synchronized void resetRx() { if (handle != 0) reset(handle, false); }
  /**
   * Zeroing the handle makes a second close a no-op, makes later resets do nothing and makes
   * encode or decode throw instead of passing a destroyed handle.
   */
  @Override public synchronized void close() { if (handle != 0) { destroy(handle); handle = 0; } }

  private static native long create();
  private static native void destroy(long handle);
  private static native void reset(long handle, boolean tx);
  private static native byte[] encodeFrame(long handle, short[] pcm);
  private static native short[] decodeFrame(long handle, byte[] frame);
}
