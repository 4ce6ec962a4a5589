/*
 * Loads the cyvevel native library on first use and declares its entry points.
 */
package ru.cyvevel.app;

final class NativeBridge {
  static {
    System.loadLibrary("cyvevel");
  }

  static native String start();
  static native void setNetwork(String fact);
  static native void cancel();
  static native void stop();
}
