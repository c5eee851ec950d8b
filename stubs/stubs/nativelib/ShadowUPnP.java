/*
 * Stand-in for the native platinum-jni library and the devices behind it: the UPnP runtime behind
 * com.velrevo.platinum.UPnP. Starting its network makes the loopback player and media server
 * appear; stopping it takes them off the network.
 */
package stubs.nativelib;

import com.velrevo.platinum.UPnP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = UPnP.class, isInAndroidSdk = false)
public class ShadowUPnP {

    @Implementation
    protected static long _init() {
        return 2;
    }

    @Implementation
    protected static void _start(long handle) {
        // Starts the stack only: the devices answer the control point's search (_doDiscovery).
    }

    @Implementation
    protected static void _stop(long handle) {
        Renderer.offline();
    }

    @Implementation
    protected static void _startNetwork(long handle) {
        Renderer.discover();
    }

    @Implementation
    protected static void _stopNetwork(long handle) {
        Renderer.offline();
    }
}
