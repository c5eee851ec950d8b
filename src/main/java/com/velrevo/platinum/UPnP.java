package com.velrevo.platinum;

/**
 * Java face of the platinum-jni UPnP runtime: it owns the network stack that the control point of
 * LuminController runs on. Every method forwards to a static native function with the handle
 * returned by _init.
 */
public class UPnP {
    /**
     * Value returned by _init when this runtime is built; every other native call passes it.
     */
    public final long nativeHandle;

    static {
        // Same library as LuminController; loading fails class initialization when it is missing.
        System.loadLibrary("platinum-jni");
    }

    public UPnP() {
        nativeHandle = _init();
    }

    /**
     * Attaches a control point, given by the handle of LuminController, before start.
     */
    public void addCtrlPoint(long controllerHandle) {
        _addCtrlPoint(nativeHandle, controllerHandle);
    }

    public void start() {
        _start(nativeHandle);
    }

    public void stop() {
        _stop(nativeHandle);
    }

    public void startNetwork() {
        _startNetwork(nativeHandle);
    }

    public void stopNetwork() {
        _stopNetwork(nativeHandle);
    }

    public static native long _init();

    public static native void _addCtrlPoint(long jniHandle, long ctrlPointHandle);

    public static native void _start(long jniHandle);

    public static native void _stop(long jniHandle);

    public static native void _startNetwork(long jniHandle);

    public static native void _stopNetwork(long jniHandle);
}
