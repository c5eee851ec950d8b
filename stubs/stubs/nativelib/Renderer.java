/*
 * Stand-in for the native platinum-jni library and the devices behind it: this file is the network
 * player (renderer) on 127.0.0.1 with its queue, transport, volume, sources, radio, settings,
 * streaming-service accounts and firmware, plus the library's event thread. As the native library
 * does, it answers requests by calling UPnP_Manager's callbacks from that background thread.
 */
package stubs.nativelib;

import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import streamplayer.controller.UPnP_Manager;

public final class Renderer {
    public static final String UDN = "uuid:4c6f6f70-6261-636b-0000-00000000b001";
    public static final DeviceData DEVICE = new DeviceData(null, null, UDN, "Loopback Streamer", null, "Loopback Audio Works");
    public static final int PLAYING = 0, PAUSED = 1, STOPPED = 2;
    public static final String TIDAL = "tidalhifi.com", TIDAL_OAUTH = "tidal.oauth2", QOBUZ = "qobuz.com";
    /** Source map as the player reports it: type, name, visible. */
    static final String[] SOURCES = {"Playlist", "Playlist", "true", "Radio", "Radio", "true", "Analog", "Analog In", "true"};
    static final String[] STATIONS = {"Loopback FM", "Harbor Radio", "Night Jazz Radio"};

    /** Tokens and app id that the web-service stand-in accepts. */
    public static String tidalToken() {
        return System.getProperty("stub.tidal.token", "loopback-tidal-token");
    }

    public static String qobuzToken() {
        return System.getProperty("stub.qobuz.token", "loopback-qobuz-token");
    }

    public static String qobuzAppId() {
        return System.getProperty("stub.qobuz.appid", "loopback-qobuz-app");
    }

    interface Event {
        void send(UPnP_Manager manager) throws Exception;
    }

    public static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "platinum-events");
        t.setDaemon(true);
        return t;
    });

    static volatile DeviceData renderer, server;
    public static volatile boolean online, shuffle, repeat, mute, tidalOAuth, upgradeAfterDownload;
    /** What kind of device the stand-ins report: a DAC player (output rows); a server with settings of its own. */
    public static volatile boolean dac, luminServer;
    public static volatile int nextId, index, state, elapsed, volume, source, radioId, progress;
    /** Players before version 15 sign in to Tidal by the login dialog, later ones by the web page. */
    public static volatile int magicAudioVersion;
    public static final List<MediaObject> queue = new ArrayList<>();
    static final List<Integer> ids = new ArrayList<>();
    static final Map<String, Object> settings = new HashMap<>();
    /** Per service: user name, and token under service + "#token". */
    static final Map<String, String> accounts = new HashMap<>();
    static final Set<String> disabled = new HashSet<>(), upgraded = new HashSet<>();
    static KeyPair keys;

    static {
        EVENTS.scheduleAtFixedRate(Renderer::tick, 1, 1, TimeUnit.SECONDS);
        reset();
    }

    /** A fresh native state, as _init of the library gives. */
    public static synchronized void reset() {
        session++;
        renderer = server = null;
        online = shuffle = repeat = mute = tidalOAuth = upgradeAfterDownload = dac = luminServer = false;
        nextId = 1;
        index = radioId = -1;
        state = STOPPED;
        elapsed = source = progress = 0;
        volume = 30;
        magicAudioVersion = 15;
        queue.clear();
        ids.clear();
        settings.clear();
        accounts.clear();
        disabled.clear();
        upgraded.clear();
        DEVICE.setFriendlyName("Loopback Player");
        MediaServer.DEVICE.setFriendlyName("Loopback Library");
    }

    /** Counts resets: an event posted before the last one belongs to a former app run and is dropped. */
    static volatile int session;

    static void post(Event event) {
        post(event, 0);
    }

    /** An answer that takes a network round trip: the page that asked is on screen by then. */
    static void postLater(Event event) {
        post(event, 200);
    }

    static void post(Event event, long delayMillis) {
        final int postedIn = session;
        EVENTS.schedule(() -> {
            try {
                if (postedIn == session) event.send(UPnP_Manager.getInstance());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    static String base() {
        return MediaServer.base();
    }

    // ---- discovery and selection

    static DeviceData device() {
        DEVICE.setDeviceURL(base() + "/renderer/description.xml");
        DEVICE.setIconUrl(base() + "/renderer/icon.png");
        return DEVICE;
    }

    /** Both devices answer a search: the library reports each one to the control point. */
    static synchronized void discover() {
        online = true;
        final DeviceData r = device(), s = MediaServer.device();
        post(m -> m.MRAddToController(r));
        if (!serverAway) post(m -> m.MSAddToController(s));
    }

    static synchronized void offline() {
        online = false;
    }

    static synchronized DeviceData[] list(DeviceData device) {
        return online ? new DeviceData[]{device} : null;
    }

    static synchronized void selectRenderer(String udn) {
        renderer = UDN.equals(udn) ? device() : null;
    }

    /** The media server is off the network (not reset by _init, so it outlasts an app restart). */
    public static volatile boolean serverAway;

    static synchronized void selectServer(String udn) {
        server = MediaServer.UDN.equals(udn) && !serverAway ? MediaServer.device() : null;
    }

    static synchronized String room(String udn) {
        return UDN.equals(udn) ? DEVICE.FriendlyName : MediaServer.UDN.equals(udn) ? MediaServer.DEVICE.FriendlyName : "";
    }

    /** Subscribing to the player's services brings its current state as events. */
    static synchronized boolean subscribe() {
        if (renderer == null) return false;
        final String type = SOURCES[source * 3];
        final int s = state, v = volume;
        final boolean sh = shuffle, rp = repeat, mu = mute;
        post(m -> m.CurrentSelectedSource(type));
        post(m -> m.CurrentRendererVolume(v));
        post(m -> m.CurrentMuteState(mu));
        post(m -> m.CurrentShuffleState(sh));
        post(m -> m.CurrentRepeatState(rp));
        if (source == 1 && radioId > 0) meta(radioDidl(radioId));
        else if (index >= 0) trackEvents();
        post(m -> m.CurrentPlaybackState(s));
        return true;
    }

    // ---- transport

    static void meta(String didl) {
        post(m -> m.CurrentMetaData(didl));
    }

    static void setState(int s) {
        state = s;
        post(m -> m.CurrentPlaybackState(s));
    }

    static int duration() {
        return index < 0 ? 0 : queue.get(index).getDuration();
    }

    /** What the player reports when its current track changes. */
    static void trackEvents() {
        final String id = String.valueOf(index < 0 ? -1 : ids.get(index));
        final long total = duration();
        meta(index < 0 ? "" : queue.get(index).getDIDL());
        post(m -> m.CurrentTrackNumber(id));
        post(m -> m.CurrentCodecName("FLAC"));
        post(m -> m.CurrentSampleRate("44100"));
        post(m -> m.CurrentBitDepth("16"));
        post(m -> m.CurrentBitRate("1411200"));
        post(m -> m.PlaybackTime(0, total));
    }

    static void go(int to) {
        if (source != 0) selectSource(0);
        index = to;
        elapsed = 0;
        trackEvents();
        if (state != PLAYING) setState(PLAYING);
    }

    static synchronized void play() {
        if (source == 1) {
            changeChannel(radioId > 0 ? radioId : 1);
        } else if (!queue.isEmpty()) {
            if (index < 0) go(0);
            else if (state != PLAYING) setState(PLAYING);
        }
    }

    static synchronized void pause() {
        if (state == PLAYING) setState(PAUSED);
    }

    static synchronized void stop() {
        elapsed = 0;
        setState(STOPPED);
    }

    /** Next or previous; past either end it wraps with repeat on, else a user step does nothing and the end of play stops. */
    static synchronized void step(int by, boolean user) {
        if (queue.isEmpty()) return;
        int to = shuffle && queue.size() > 1 ? (index + 1 + new Random().nextInt(queue.size() - 1)) % queue.size() : index + by;
        if ((to < 0 || to >= queue.size()) && !repeat) {
            if (!user) stop();
            return;
        }
        go((to + queue.size()) % queue.size());
    }

    static synchronized void seekId(String id) {
        int i = ids.indexOf(Integer.valueOf(id.trim()));
        if (i >= 0) go(i);
    }

    static synchronized void seekSecond(int second) {
        elapsed = Math.max(0, Math.min(second, duration()));
        timeEvent();
    }

    static synchronized void timeEvent() {
        final long e = elapsed, total = duration();
        post(m -> m.PlaybackTime(e, total));
    }

    static synchronized void tick() {
        try {
            if (state != PLAYING || source != 0 || index < 0) return;
            if (++elapsed >= duration()) step(1, false);
            else timeEvent();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    static synchronized void shuffle(boolean on) {
        shuffle = on;
        post(m -> m.CurrentShuffleState(on));
    }

    static synchronized void repeat(boolean on) {
        repeat = on;
        post(m -> m.CurrentRepeatState(on));
    }

    static synchronized void volume(int v) {
        volume = Math.max(0, Math.min(100, v));
        final int value = volume;
        post(m -> m.CurrentRendererVolume(value));
    }

    static synchronized void mute(boolean on) {
        mute = on;
        post(m -> m.CurrentMuteState(on));
    }

    static synchronized void standby() {
        stop();
        post(UPnP_Manager::RendererGoesToStandby);
    }

    // ---- queue

    /** Inserts after the item with afterId, or appends when there is none (-1); a null entry fails the call, as in the native library. */
    public static synchronized void open(String[] didls, int afterId, boolean play) {
        if (Arrays.asList(didls).contains(null)) throw new NullPointerException("null DIDL in a batch");
        int at = ids.contains(afterId) ? ids.indexOf(afterId) + 1 : queue.size(), first = at;
        for (String didl : didls) {
            MediaObject item = ShadowMediaObject.parse(didl);
            if (item == null) continue;
            queue.add(at, item);
            ids.add(at, nextId++);
            if (index >= at) index++;
            at++;
        }
        post(UPnP_Manager::ReloadPlayList);
        if (play && at > first) go(first);
    }

    static synchronized void remove(int id) {
        int i = ids.indexOf(id);
        if (i < 0) return;
        queue.remove(i);
        ids.remove(i);
        if (i < index) {
            index--;
        } else if (i == index) {
            index = queue.isEmpty() ? -1 : Math.min(i, queue.size() - 1);
            if (index < 0) stop();
            elapsed = 0;
            trackEvents();
        }
        post(UPnP_Manager::ReloadPlayList);
    }

    static synchronized void removeAll() {
        queue.clear();
        ids.clear();
        index = -1;
        stop();
        meta("");
        post(UPnP_Manager::ReloadPlayList);
    }

    static synchronized int[] playlist() {
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
        return result;
    }

    static synchronized MediaObject item(int id) {
        int i = ids.indexOf(id);
        return i < 0 ? null : queue.get(i);
    }

    static synchronized int currentId() {
        return index < 0 ? -1 : ids.get(index);
    }

    // ---- sources and radio

    static synchronized void selectSource(int i) {
        if (i < 0 || i * 3 >= SOURCES.length) return;
        source = i;
        final String type = SOURCES[i * 3];
        post(m -> m.CurrentSelectedSource(type));
    }

    static synchronized String[] selectedSource() {
        return Arrays.copyOfRange(SOURCES, source * 3, source * 3 + 3);
    }

    static String radioUri(int id) {
        return base() + "/radio/" + id;
    }

    static String radioDidl(int id) {
        return MediaServer.didlLite("<item id=\"radio$" + id + "\" parentID=\"radio\" restricted=\"1\"><dc:title>" + STATIONS[id - 1]
                + "</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + radioUri(id) + "</res></item>");
    }

    static int[] radioList() {
        return new int[]{1, 2, 3};
    }

    static String[] channel(int id) {
        return id < 1 || id > STATIONS.length ? null : new String[]{String.valueOf(id), radioUri(id), radioDidl(id)};
    }

    static synchronized void changeChannel(int id) {
        if (channel(id) == null) return;
        radioId = id;
        if (source != 1) selectSource(1);
        meta(radioDidl(id));
        setState(PLAYING);
    }

    // ---- settings

    public static synchronized Object setting(String key, Object fallback) {
        return settings.containsKey(key) ? settings.get(key) : fallback;
    }

    static synchronized void set(String key, Object value) {
        settings.put(key, value);
    }

    // ---- accounts

    static synchronized KeyPair keys() {
        try {
            if (keys == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            }
            return keys;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The login dialogs send the password RSA/OAEP-encrypted with the public key, in Base64. */
    static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys().getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void setCredential(String service, String user, String encrypted) {
        String password = decrypt(encrypted);
        boolean ok = user != null && !user.isEmpty() && password != null && !password.isEmpty();
        if (ok) {
            accounts.put(service, user);
            if (!service.equals(QOBUZ)) tidalOAuth = service.equals(TIDAL_OAUTH);
        }
        loggedIn(service, ok);
    }

    static synchronized void setOauth(String service, String user, String token) {
        accounts.put(service, user);
        accounts.put(service + "#token", token);
        tidalOAuth = true;
        post(UPnP_Manager::TidalTokenUpdatedCallback);
    }

    /** Logs in with the stored user; with none stored there is nothing to log in with. */
    static synchronized void login(String service) {
        if (accounts.containsKey(service)) loggedIn(service, true);
    }

    /** A relogin fetches a fresh token from the service for the stored user. */
    static synchronized void relogin(String service) {
        if (accounts.containsKey(service)) accounts.remove(service + "#token");
        login(service);
    }

    static void loggedIn(String service, boolean ok) {
        final boolean qobuz = service.equals(QOBUZ);
        if (ok && !accounts.containsKey(service + "#token")) accounts.put(service + "#token", qobuz ? qobuzToken() : tidalToken());
        if (qobuz) post(ok ? UPnP_Manager::QobuzTokenUpdatedCallback : m -> m.QobuzLoginError("Invalid user name or password"));
        else post(ok ? UPnP_Manager::TidalTokenUpdatedCallback : m -> m.TidalLoginErrorCallback("Invalid user name or password"));
    }

    static synchronized void clearCredential(String service) {
        accounts.remove(service);
        accounts.remove(service + "#token");
    }

    static synchronized void enable(String service, boolean on) {
        if (on) disabled.remove(service);
        else disabled.add(service);
        post(UPnP_Manager::SubscriptionServiceChangedCallback);
    }

    static synchronized void putAccount(String key, String value) {
        accounts.put(key, value);
    }

    static synchronized String account(String key) {
        return accounts.containsKey(key) ? accounts.get(key) : "";
    }

    static synchronized String tidal() {
        return tidalOAuth ? TIDAL_OAUTH : TIDAL;
    }

    // ---- firmware

    static String firmwareJson(boolean newer) {
        return newer ? "{\"VERSION_NAME\":\"1.1.0\",\"VERSION_ID\":2,\"VERSION_DATE\":20250101}"
                : "{\"VERSION_NAME\":\"1.0.0\",\"VERSION_ID\":1,\"VERSION_DATE\":20240101}";
    }

    /**
     * Answers a firmware command of the player (or the server): a newer version is on offer until
     * an upgrade, a download reports progress in steps of 25 up to 100, and an upgraded device
     * comes back on the network with the new version.
     */
    static synchronized void firmware(final boolean ofServer, final String command) {
        String data = "";
        String device = ofServer ? "server" : "renderer";
        if (command.equals("Protocol")) data = "2";
        else if (command.equals("Current")) data = firmwareJson(upgraded.contains(device));
        else if (command.equals("CheckNew")) data = firmwareJson(true);
        else if (command.startsWith("Download")) {
            progress = 0;
            upgradeAfterDownload = command.equals("DownloadUpgrade");
        } else if (command.equals("Progress")) {
            data = String.valueOf(progress = Math.min(100, progress + 25));
            if (progress == 100 && upgradeAfterDownload) {
                upgradeAfterDownload = false;
                upgrade(ofServer);
            }
        } else if (command.equals("Upgrade")) upgrade(ofServer);
        final String answer = data;
        post(m -> {
            if (ofServer) m.ServerFirmwareMessage(command, answer);
            else m.RendererFirmwareMessage(command, answer);
        });
    }

    /**
     * The device restarts with the new version and is discovered again. The server leaves the
     * network meanwhile, so the library drops it as the current server and reports it gone; the
     * app itself unloads the player.
     */
    static void upgrade(final boolean ofServer) {
        upgraded.add(ofServer ? "server" : "renderer");
        final DeviceData d = ofServer ? MediaServer.device() : device();
        if (ofServer) {
            serverAway = true;
            server = null;
            post(m -> m.MSRemovedFromController(d));
        }
        EVENTS.schedule(() -> {
            if (ofServer) {
                serverAway = false;
                UPnP_Manager.getInstance().MSAddToController(d);
            } else UPnP_Manager.getInstance().MRAddToController(d);
        }, 2, TimeUnit.SECONDS);
    }
}
