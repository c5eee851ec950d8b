/*
 * Stand-in for the native platinum-jni library and the devices behind it: LuminController's
 * natives, answered by the loopback player (Renderer) and media server (MediaServer). Requests
 * that the real library answers by event ("getX" with no result) are answered by calling the
 * matching UPnP_Manager callback from the library's event thread; setters store the value.
 */
package stubs.nativelib;

import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;
import com.velvenia.LuminController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.regex.Matcher;

@Implements(value = LuminController.class, isInAndroidSdk = false)
public class ShadowLuminController {
    static final String[] RATES = {"SRATE_44K1", "SRATE_48K", "SRATE_88K2", "SRATE_96K", "SRATE_176K4", "SRATE_192K",
            "SRATE_352K8", "SRATE_384K", "SRATE_DSD", "SRATE_DSD128", "SRATE_DSD256", "SRATE_DSD512", "SRATE_176K4"};
    static final String[] BIT_DEPTHS = {"BITDEPTH_16", "BITDEPTH_24", "BITDEPTH_UNCHANGE"};

    static int num(String key, int fallback) {
        return (Integer) Renderer.setting(key, fallback);
    }

    static boolean flag(String key, boolean fallback) {
        return (Boolean) Renderer.setting(key, fallback);
    }

    static String text(String key, String fallback) {
        return (String) Renderer.setting(key, fallback);
    }

    static boolean isServer(DeviceData server) {
        return server != null && MediaServer.UDN.equals(server.getUUID());
    }

    // ---- library, discovery and selection

    @Implementation
    protected static long _init() {
        Renderer.reset();
        return 1;
    }

    @Implementation
    protected static long _doDiscovery(long handle) {
        Renderer.discover();
        return handle;
    }

    @Implementation
    protected static void _stopNetwork() {
        Renderer.offline();
    }

    @Implementation
    protected static boolean _searchUPNPDevice(String url, String udn) {
        boolean known = MediaServer.UDN.equals(udn) || Renderer.UDN.equals(udn);
        if (known) Renderer.discover();
        return known;
    }

    @Implementation
    protected static DeviceData[] _getRendererList() {
        return Renderer.list(Renderer.device());
    }

    @Implementation
    protected static DeviceData[] _getServerList() {
        return Renderer.list(MediaServer.device());
    }

    @Implementation
    protected static DeviceData _getCurrentRenderer() {
        return Renderer.renderer;
    }

    @Implementation
    protected static DeviceData _getCurrentServer() {
        return Renderer.server;
    }

    @Implementation
    protected static void _setCurrentRenderer(String udn) {
        Renderer.selectRenderer(udn);
    }

    @Implementation
    protected static void _setCurrentServer(String udn) {
        Renderer.selectServer(udn);
    }

    @Implementation
    protected static void _unselectMediaRenderer() {
        Renderer.selectRenderer(null);
    }

    @Implementation
    protected static boolean _rendererSelected() {
        return Renderer.renderer != null;
    }

    @Implementation
    protected static String _getProductRoom(String udn) {
        return Renderer.room(udn);
    }

    @Implementation
    protected static String _getCurrentProductRoom() {
        return Renderer.room(Renderer.UDN);
    }

    @Implementation
    protected static void _setProductRoom(String name) {
        Renderer.DEVICE.setFriendlyName(name);
    }

    @Implementation
    protected static boolean _subscribeLinnService() {
        return Renderer.subscribe();
    }

    // ---- what the player supports

    @Implementation
    protected static int _getMagicAudioVersion() {
        return Renderer.magicAudioVersion;
    }

    @Implementation
    protected static boolean _isLinnSupport() {
        // Every capability check in this group returns a fixed true in this stub, whether or not a
        // renderer is selected; the native library answers from the device it is connected to, so
        // these never come back false here.
        return true;
    }

    @Implementation
    protected static boolean _isMagicAudioSupported() {
        return true;
    }

    @Implementation
    protected static boolean _isMQASupport() {
        return true;
    }

    @Implementation
    protected static boolean _isRAATSupport() {
        return true;
    }

    @Implementation
    protected static boolean _isSpotifySupport() {
        return true;
    }

    @Implementation
    protected static boolean _isUSFilterSupport1() {
        return true;
    }

    @Implementation
    protected static boolean _isTidalSupported() {
        return true;
    }

    @Implementation
    protected static boolean _isQobuzSupported() {
        return true;
    }

    @Implementation
    protected static boolean _isRadioSupported() {
        return true;
    }

    @Implementation
    protected static boolean _isVolumeControlSupport() {
        return true;
    }

    @Implementation
    protected static boolean _isLeedhVolumeSupport() {
        return true;
    }

    @Implementation
    protected static boolean _isExternalClockSupport() {
        return true;
    }

    @Implementation
    protected static boolean _isLEDControl() {
        return true;
    }

    // ---- transport

    @Implementation
    protected static void _play() {
        Renderer.play();
    }

    @Implementation
    protected static void _pause() {
        Renderer.pause();
    }

    @Implementation
    protected static void _stop() {
        Renderer.stop();
    }

    @Implementation
    protected static void _next() {
        Renderer.step(1, true);
    }

    @Implementation
    protected static void _previous() {
        Renderer.step(-1, true);
    }

    @Implementation
    protected static void _seekId(String id) {
        Renderer.seekId(id);
    }

    @Implementation
    protected static void _seekSecondAbsolute(int second) {
        Renderer.seekSecond(second);
    }

    @Implementation
    protected static void _getTimeAction() {
        Renderer.timeEvent();
    }

    @Implementation
    protected static void _setShuffle(boolean enable) {
        Renderer.shuffle(enable);
    }

    @Implementation
    protected static boolean _getShuffle() {
        return Renderer.shuffle;
    }

    @Implementation
    protected static void _setRepeat(boolean enable) {
        Renderer.repeat(enable);
    }

    @Implementation
    protected static boolean _getRepeat() {
        return Renderer.repeat;
    }

    @Implementation
    protected static void _setVolume(int volume) {
        Renderer.volume(volume);
    }

    @Implementation
    protected static void _getVolume() {
        Renderer.volume(Renderer.volume);
    }

    @Implementation
    protected static void _setMute(boolean mute) {
        Renderer.mute(mute);
    }

    @Implementation
    protected static void _getMute() {
        Renderer.mute(Renderer.mute);
    }

    @Implementation
    protected static void _setStandby(boolean enable) {
        // Only entering standby is acted on in this stub: passing false does nothing, where the
        // native call sends the request to the player either way.
        if (enable) Renderer.standby();
    }

    // ---- queue

    @Implementation
    protected static int[] _getCurrentPlaylist() {
        return Renderer.playlist();
    }

    @Implementation
    protected static int _getPlaylistCount() {
        return Renderer.playlist().length;
    }

    @Implementation
    protected static MediaObject _getPlaylistItem(int id) {
        return Renderer.item(id);
    }

    @Implementation
    protected static int _getCurrentSongId() {
        return Renderer.currentId();
    }

    @Implementation
    protected static int _getCurrentSongIndex() {
        return Renderer.index;
    }

    @Implementation
    protected static void _openMediaInBatch(String[] didls, int afterId, boolean resource, boolean play) {
        // The resource argument is ignored in this stub and never reaches Renderer.open; only the
        // DIDL texts, the insert position and the play flag are used.
        Renderer.open(didls, afterId, play);
    }

    @Implementation
    protected static void _removeMedia(int id) {
        Renderer.remove(id);
    }

    @Implementation
    protected static void _removeAllMusics() {
        Renderer.removeAll();
    }

    // ---- sources and radio

    @Implementation
    protected static String[] _getSourceMap() {
        return Renderer.SOURCES.clone();
    }

    @Implementation
    protected static int _getSourceCount() {
        return Renderer.SOURCES.length / 3;
    }

    @Implementation
    protected static String[] _getSelectedSourceType() {
        return Renderer.selectedSource();
    }

    @Implementation
    protected static void _setSourcebyIdx(int index) {
        Renderer.selectSource(index);
    }

    @Implementation
    protected static int[] _getCurrentRadioList() {
        return Renderer.radioList();
    }

    @Implementation
    protected static String[] _getChannelInRadio(int id) {
        return Renderer.channel(id);
    }

    @Implementation
    protected static int _getCurrentRadioID() {
        return Renderer.radioId;
    }

    @Implementation
    protected static void _radiochangeChannel(int id) {
        Renderer.changeChannel(id);
    }

    @Implementation
    protected static String _getTuneInID() {
        return text("tuneIn", "");
    }

    @Implementation
    protected static void _setTuneInDetails(String macAddress) {
        Renderer.set("tuneIn", macAddress);
        Renderer.post(m -> m.ReloadRadioList());
    }

    @Implementation
    protected static void _setTuneInLoginAction() {
        Renderer.post(m -> m.ReloadRadioList());
    }

    /** Another player on the network that sends its music by Songcast. */
    static final DeviceData SENDER = new DeviceData("Loopback Sender", null, "uuid:4c6f6f70-6261-636b-0000-00000000b003", "Sender", null, "Loopback Audio Works");

    @Implementation
    protected static boolean _isSongcastSupport() {
        return true;
    }

    @Implementation
    protected static void _getSongcastMode() {
        boolean v = flag("songcast", false);
        Renderer.post(m -> m.CurrentSongcastMode(v));
    }

    @Implementation
    protected static void _setSongcastMode(boolean enable) {
        Renderer.set("songcast", enable);
    }

    @Implementation
    protected static DeviceData[] _getSongcastList() {
        return new DeviceData[]{SENDER};
    }

    @Implementation
    protected static String _getSongcastSender() {
        return text("sender", "");
    }

    @Implementation
    protected static String _getSongcastMeta(String uuid) {
        return MediaServer.didlLite("<item id=\"songcast\" parentID=\"0\" restricted=\"1\"><dc:title>" + SENDER.FriendlyName
                + "</dc:title><upnp:class>object.item.audioItem</upnp:class><res protocolInfo=\"ohz:*:*:*\">ohz://127.0.0.1/" + uuid + "</res></item>");
    }

    @Implementation
    protected static void _receiver_SetSenderActions(String uri, String didl) {
        Renderer.set("sender", uri);
    }

    @Implementation
    protected static void _receiver_PlayActions() {
        Renderer.setState(Renderer.PLAYING);
    }

    @Implementation
    protected static boolean _isLuminDAC() {
        return Renderer.dac;
    }

    @Implementation
    protected static boolean _isLuminserver() {
        return Renderer.luminServer && Renderer.server != null;
    }

    // ---- media server

    @Implementation
    protected static MediaObject[] _browseServer(DeviceData server, String objectId, int offset, int count) {
        return isServer(server) ? MediaServer.browse(objectId, offset, count) : null;
    }

    @Implementation
    protected static int _TotalMatch(DeviceData server, String objectId) {
        return isServer(server) ? MediaServer.children(objectId).size() : 0;
    }

    @Implementation
    protected static MediaObject[] _searchServer(DeviceData server, String containerId, String criteria, int offset, int count) {
        return isServer(server) ? MediaServer.search(containerId, criteria, offset, count) : null;
    }

    @Implementation
    protected static int _SearchTotalMatch(String containerId, String criteria) {
        return Renderer.server == null ? 0 : MediaServer.search(containerId, criteria).size();
    }

    @Implementation
    protected static String _getSearchCap() {
        return "dc:title,dc:creator,upnp:artist,upnp:album,upnp:genre,upnp:class";
    }

    /** Points the server's URLs in a DIDL text at host, and at port when it is above 0. */
    @Implementation
    protected static String _DIDLConvert(String metadata, String host, int port) {
        if (metadata == null || host == null) return metadata;
        return metadata.replaceAll("http://127\\.0\\.0\\.1(:\\d+)?/", Matcher.quoteReplacement("http://" + host) + (port > 0 ? ":" + port : "$1") + "/");
    }

    @Implementation
    protected static void _luminServer_GetAboutString(int index) {
        Renderer.postLater(m -> m.AboutStringForServer("Loopback Library 1.0.0"));
    }

    @Implementation
    protected static void _luminServer_GetServerNameAction() {
        Renderer.post(m -> m.CurrentLuminServerName(MediaServer.DEVICE.FriendlyName));
    }

    @Implementation
    protected static void _luminServer_SetServerNameAction(String name) {
        MediaServer.DEVICE.setFriendlyName(name);
        _luminServer_GetServerNameAction();
    }

    // ---- player settings: each request answers with its event, each setter stores

    @Implementation
    protected static void _getAboutString(int type) {
        Renderer.postLater(m -> m.CurrentAboutString("Loopback Streamer, firmware " + (Renderer.upgraded.contains("renderer") ? "1.1.0" : "1.0.0")));
    }

    @Implementation
    protected static void _getMaxVolume() {
        int v = num("maxVolume", 100);
        Renderer.post(m -> m.CurrentMaxVolume(v));
    }

    @Implementation
    protected static void _setMaxVolume(int value) {
        Renderer.set("maxVolume", value);
    }

    @Implementation
    protected static void _getVolControlDisable() {
        int v = num("volControl", 1);
        Renderer.post(m -> m.CurrentVolumeControlEnable(v));
    }

    @Implementation
    protected static void _setVolControlDisable(int value) {
        Renderer.set("volControl", value);
    }

    @Implementation
    protected static void _getFPBrightness() {
        int v = num("brightness", 2);
        Renderer.post(m -> m.CurrentFPBrightness(v));
    }

    @Implementation
    protected static void _setFPBrightness(int value) {
        Renderer.set("brightness", value);
    }

    @Implementation
    protected static void _getScreensaver() {
        int mode = num("saverMode", 0), delay = num("saverDelay", 0);
        Renderer.post(m -> m.CurrentScreensaverMode(mode, delay));
    }

    @Implementation
    protected static void _setScreensaver(int mode, int delay) {
        Renderer.set("saverMode", mode);
        Renderer.set("saverDelay", delay);
    }

    @Implementation
    protected static void _getOutputEnable(int index) {
        int v = num("output" + index, 1);
        Renderer.post(m -> m.CurrentOutputEnable(index, v));
    }

    @Implementation
    protected static void _setOutputEnable(int index, boolean enable) {
        Renderer.set("output" + index, enable ? 1 : 0);
    }

    @Implementation
    protected static void _getLeedhVolumeEnable() {
        boolean v = flag("leedh", false);
        Renderer.post(m -> m.CurrentLeedhVolumeEnable(v));
    }

    @Implementation
    protected static void _setLeedhVolumeEnable(boolean enable) {
        Renderer.set("leedh", enable);
    }

    @Implementation
    protected static void _getRAATEnable() {
        boolean v = flag("raat", true);
        Renderer.post(m -> m.CurrentRAATEnable(v));
    }

    @Implementation
    protected static void _setRAATEnable(boolean enable) {
        Renderer.set("raat", enable);
    }

    @Implementation
    protected static void _getMagicPlayEnable() {
        boolean v = flag("magicPlay", true);
        Renderer.post(m -> m.CurrentMagicPlayEnable(v));
    }

    @Implementation
    protected static void _setMagicPlayEnable(boolean enable) {
        Renderer.set("magicPlay", enable);
    }

    @Implementation
    protected static void _getNetworkLED() {
        boolean v = flag("led", true);
        Renderer.post(m -> m.CurrentNetworkLEDEnable(v));
    }

    @Implementation
    protected static void _setNetworkLED(boolean enable) {
        Renderer.set("led", enable);
    }

    @Implementation
    protected static void _getAnalogOutputLevel() {
        int v = num("analog", 0);
        Renderer.post(m -> m.CurrentAnalogOutputLevel(v));
    }

    @Implementation
    protected static void _setAnalogOutputLevel(int value) {
        Renderer.set("analog", value);
    }

    @Implementation
    protected static void _getDigitalAudioEnable() {
        int v = num("digital", 0);
        Renderer.post(m -> m.CurrentDigitalAudioEnable(v));
    }

    @Implementation
    protected static void _setDigitalAudioEnable(int value) {
        Renderer.set("digital", value);
    }

    @Implementation
    protected static void _setExternalClockEnable(boolean enable) {
        Renderer.set("extClock", enable);
        Renderer.post(m -> m.CurrentExternalClkEnable(enable));
    }

    @Implementation
    protected static void _getDeemphasis() {
        boolean v = flag("deemphasis", false);
        Renderer.post(m -> m.CurrentDeemphasisMode(v));
    }

    @Implementation
    protected static void _setDeemphasis(boolean enable) {
        Renderer.set("deemphasis", enable);
    }

    @Implementation
    protected static void _getInvertPhaseEnable() {
        boolean v = flag("invertPhase", false);
        Renderer.post(m -> m.CurrentInvertPhaseEnable(v));
    }

    @Implementation
    protected static void _setInvertPhaseEnable(boolean enable) {
        Renderer.set("invertPhase", enable);
    }

    @Implementation
    protected static void _getDsd2Pcm() {
        int v = num("dsd2pcm", 0);
        Renderer.post(m -> m.CurrentDSD2PCM(v));
    }

    @Implementation
    protected static void _setDsd2Pcm(int value) {
        Renderer.set("dsd2pcm", value);
    }

    @Implementation
    protected static void _getResampling() {
        int v = num("resampling", 0);
        Renderer.post(m -> m.CurrentResamplingMode(v));
    }

    @Implementation
    protected static void _setResampling(int value) {
        Renderer.set("resampling", value);
    }

    /** Callers pass (table, 1, file type, rate index); the answer names the rate and bit depth stored for that rate index. */
    @Implementation
    protected static void _getResamplingDetail(int table, int unused, int fileType, int rateIndex) {
        String fs = RATES[Math.max(0, Math.min(RATES.length - 1, num("rate" + rateIndex, rateIndex)))];
        String bits = BIT_DEPTHS[Math.max(0, Math.min(2, num("bits" + rateIndex, 2)))];
        String type = fileType == 1 ? "FILETYPE_SPDIF" : fileType == 2 ? "FILETYPE_USB" : "FILETYPE_GENERAL";
        Renderer.post(m -> m.CurrentResamplingModeDetails(String.valueOf(table), fs, bits, type));
    }

    /** Callers pass (1, 3, rate index, rate, bit depth). */
    @Implementation
    protected static void _setResamplingDetail(int unused, int unused2, int rateIndex, int rate, int bitDepth) {
        Renderer.set("rate" + rateIndex, rate);
        Renderer.set("bits" + rateIndex, bitDepth);
    }

    @Implementation
    protected static void _getUltraSonicFilterDSDEnable() {
        boolean v = flag("usFilter", false);
        Renderer.post(m -> m.CurrentUltraSonicFilterDSDEnable(v ? 1 : 0));
    }

    @Implementation
    protected static void _setUltraSonicFilterDSDEnable(boolean enable) {
        Renderer.set("usFilter", enable);
    }

    @Implementation
    protected static void _getMQAMode() {
        int v = num("mqa", 0);
        Renderer.post(m -> m.CurrentMQAMode(v));
    }

    @Implementation
    protected static void _setMQAMode(int mode) {
        Renderer.set("mqa", mode);
    }

    @Implementation
    protected static void _getSpotifyEnable() {
        boolean v = flag("spotify", true);
        Renderer.post(m -> m.CurrentSpotifyEnable(v));
    }

    @Implementation
    protected static void _setSpotifyEnable(boolean enable) {
        Renderer.set("spotify", enable);
    }

    @Implementation
    protected static void _getPlaybackClockSource() {
        String v = text("playbackClock", "OCXO");
        Renderer.post(m -> m.CurrentPlaybackClkSource(v));
    }

    @Implementation
    protected static void _setPlaybackClockSource(String value) {
        Renderer.set("playbackClock", value);
    }

    @Implementation
    protected static void _getOutputClockSource() {
        String v = text("outputClock", "INTERNAL");
        Renderer.post(m -> m.CurrentOutputClkSource(v));
    }

    @Implementation
    protected static void _setOutputClockSource(String value) {
        Renderer.set("outputClock", value);
    }

    // ---- streaming-service accounts held by the player

    @Implementation
    protected static byte[] _credentialGetPublicKey() {
        return Renderer.keys().getPublic().getEncoded();
    }

    @Implementation
    protected static void _credentialSetAction(String service, String user, String password) {
        Renderer.setCredential(service, user, password);
    }

    @Implementation
    protected static void _credentialServiceLogin(String service) {
        Renderer.login(service);
    }

    @Implementation
    protected static void _credentialServiceRelogin(String service, String credential) {
        // The credential argument is ignored in this stub: only the service name reaches
        // Renderer.relogin, so the relogin succeeds or fails on what Renderer already holds for
        // that service.
        Renderer.relogin(service);
    }

    @Implementation
    protected static void _credentialClearAction(String service) {
        Renderer.clearCredential(service);
    }

    @Implementation
    protected static void _credentialSetEnabledAction(String service, boolean enable) {
        Renderer.enable(service, enable);
    }

    /** Arguments arrive shifted (see LuminController.setOauth): the access token as refresh, the user as tokenType. */
    @Implementation
    protected static void _setOauth(String service, String clientId, String accessToken, String refresh, String refreshUrl, int expireIn, String tokenType) {
        Renderer.setOauth(service, tokenType, accessToken.isEmpty() ? refresh : accessToken);
    }

    @Implementation
    protected static String _getTidalToken() {
        return Renderer.account(Renderer.tidal() + "#token");
    }

    @Implementation
    protected static void _setTidalToken(String token) {
        Renderer.putAccount(Renderer.tidal() + "#token", token);
    }

    @Implementation
    protected static String _getTidalUserName() {
        return Renderer.account(Renderer.tidal());
    }

    @Implementation
    protected static void _setTidalUserName(String user) {
        Renderer.putAccount(Renderer.tidal(), user);
    }

    @Implementation
    protected static String _getTidalCountryCode() {
        // A fixed country code in this stub, whatever Tidal account is stored; the native library
        // returns the code held for the account on the player.
        return "US";
    }

    @Implementation
    protected static boolean _isTidalHaveUsername() {
        return !_getTidalUserName().isEmpty();
    }

    @Implementation
    protected static boolean _isTidalEnabled() {
        return !Renderer.disabled.contains(Renderer.tidal());
    }

    @Implementation
    protected static boolean _isUsingTidalOAuth() {
        return Renderer.tidalOAuth;
    }

    @Implementation
    protected static String _getQobuzAppID() {
        return Renderer.account(Renderer.QOBUZ).isEmpty() ? "" : Renderer.qobuzAppId();
    }

    @Implementation
    protected static String _getQobuzToken() {
        return Renderer.account(Renderer.QOBUZ + "#token");
    }

    @Implementation
    protected static String _getQobuzUserName() {
        return Renderer.account(Renderer.QOBUZ);
    }

    @Implementation
    protected static boolean _isQobuzHaveUsername() {
        return !_getQobuzUserName().isEmpty();
    }

    @Implementation
    protected static boolean _isQobuzEnabled() {
        return !Renderer.disabled.contains(Renderer.QOBUZ);
    }

    // ---- firmware of the player (magicAudio) and of the server (luminServer)

    @Implementation
    protected static void _magicAudio_FirmwareProtocol(int index) {
        // In this stub the index argument of every firmware call is ignored, and each call goes
        // through Renderer.firmware with only the server flag and the step name.
        Renderer.firmware(false, "Protocol");
    }

    @Implementation
    protected static void _magicAudio_FirmwareGetCurrent(int index) {
        Renderer.firmware(false, "Current");
    }

    @Implementation
    protected static void _magicAudio_FirmwareCheckNew(int index) {
        Renderer.firmware(false, "CheckNew");
    }

    @Implementation
    protected static void _magicAudio_FirmwareLastCheckNew(int index) {
        Renderer.firmware(false, "LastCheckNew");
    }

    @Implementation
    protected static void _magicAudio_FirmwareDownload(int index) {
        Renderer.firmware(false, "Download");
    }

    @Implementation
    protected static void _magicAudio_FirmwareDownloadUpgrade(int index) {
        Renderer.firmware(false, "DownloadUpgrade");
    }

    @Implementation
    protected static void _magicAudio_FirmwareProgress(int index) {
        Renderer.firmware(false, "Progress");
    }

    @Implementation
    protected static void _magicAudio_FirmwareUpgrade(int index) {
        Renderer.firmware(false, "Upgrade");
    }

    @Implementation
    protected static void _luminServer_FirmwareProtocol(int index) {
        Renderer.firmware(true, "Protocol");
    }

    @Implementation
    protected static void _luminServer_FirmwareGetCurrent(int index) {
        Renderer.firmware(true, "Current");
    }

    @Implementation
    protected static void _luminServer_FirmwareCheckNew(int index) {
        Renderer.firmware(true, "CheckNew");
    }

    @Implementation
    protected static void _luminServer_FirmwareLastCheckNew(int index) {
        Renderer.firmware(true, "LastCheckNew");
    }

    @Implementation
    protected static void _luminServer_FirmwareDownload(int index) {
        Renderer.firmware(true, "Download");
    }

    @Implementation
    protected static void _luminServer_FirmwareDownloadUpgrade(int index) {
        Renderer.firmware(true, "DownloadUpgrade");
    }

    @Implementation
    protected static void _luminServer_FirmwareProgress(int index) {
        Renderer.firmware(true, "Progress");
    }

    @Implementation
    protected static void _luminServer_FirmwareUpgrade(int index) {
        Renderer.firmware(true, "Upgrade");
    }
}
