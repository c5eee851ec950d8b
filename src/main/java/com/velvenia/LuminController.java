/*
 * Wraps a native control library as a process-wide singleton that lets an app pick a current
 * renderer and media server on the network, browse and search that server, drive the renderer's
 * playback and playlist, and read or change device settings. getInstance must run first so that
 * _init builds the native state and returns the handle, and releaseInstance tears that state down.
 * Nearly every public method forwards to one static native method. Most renderer commands first
 * ask the native side for the current renderer and return early, sending nothing, when none is
 * selected. Many getter-style methods return void, so whatever they fetch is not handed back to
 * their caller.
 */
package com.velvenia;

import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;
import com.velrevo.platinum.RadioChannel;
import com.velrevo.platinum.SourceRef;

/**
 * Every native method is static, so instance methods act on the one native state whatever object
 * they are called on; the object mainly carries the handle for doDiscovery.
 */
public class LuminController {
    /**
     * Declared volatile so that the unlocked null check in getInstance sees either null or a fully
     * constructed controller. releaseInstance sets it back to null, so a later getInstance builds
     * a new controller.
     */
    public volatile static LuminController instance;
    /**
     * Set once from the _init result passed to the constructor. Within this class only doDiscovery
     * hands it back to native code; every other call relies on native state without it.
     */
    public final long nativeHandle;

    static {
        // Runs once when the class is initialized, before any native method here can run. If the
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("platinum-jni");
    }

    /**
     * Only stores the given handle; it does not call _init or register itself as the singleton, so
     * getInstance is the path that creates native state.
     */
    public LuminController(long _jniHandle)
    {
        nativeHandle = _jniHandle;
    }
    static public LuminController getInstance() {
        // Double-checked locking: the first check skips the lock once the singleton exists, and
        // the second check, made under the class lock, stops two threads that both saw null from
        // each running _init. For example, thread A takes the lock and creates the instance;
        // thread B then takes the lock, sees a non-null instance and returns it.
        if (instance == null) {
            synchronized (LuminController.class) {
                if (instance == null) {
                    // _init runs here once per singleton lifetime. After releaseInstance, the next
                    // getInstance call runs it again and stores the new handle in a new
                    // controller.
                    long handle = _init();
                    instance = new LuminController(handle);
                }
            }
        }
        return instance;
    }

    public static void releaseInstance() {
        // The native state is cleared before the reference is dropped. A caller still holding the
        // old object keeps its stale nativeHandle, but any native call it makes goes through the
        // shared static methods.
        _clearInstance();
        instance = null;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void unselectMediaRenderer() {
        // Guard used throughout: getCurrentRenderer is itself a native call, and a null DeviceData
        // means no renderer is selected, so the command is dropped silently with no error. Each
        // guarded command therefore makes two native calls, the check and the action.
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._unselectMediaRenderer();
    }

    public void setCurrentRenderer(String UUID) {
        DeviceData deviceData = getCurrentRenderer();
        // Skips the native call when the requested UUID matches the current renderer. If no
        // renderer is selected, or UUID is null while one is selected (equals(null) is false), the
        // native setter is still called.
        if (deviceData != null && deviceData.getUUID().equals(UUID)) {
            return;
        }
        LuminController._setCurrentRenderer(UUID);
    }

    public void setCurrentServer(String UUID) {
        DeviceData deviceData = getCurrentServer();
        // Same rule as setCurrentRenderer, applied to the current server: an equal UUID sends
        // nothing.
        if (deviceData != null && deviceData.getUUID().equals(UUID)) {
            return;
        }
        LuminController._setCurrentServer(UUID);
    }

    public void refreshDevice() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._refreshDevice();
    }

    public DeviceData[] getRendererList() {
        // The list getters carry no renderer or server guard, so they can be called before any
        // device is selected, and they return the native array unchanged.
        return LuminController._getRendererList();
    }

    public DeviceData[] getServerList() {
        return LuminController._getServerList();
    }

    public DeviceData getCurrentServer() {
        return LuminController._getCurrentServer();
    }

    public DeviceData getCurrentRenderer() {
        return LuminController._getCurrentRenderer();
    }

    public DeviceData[] getSongcastList() {
        return LuminController._getSongcastList();

    }

    public String getSongcastMeta(String uri) {
        // The uri is passed to the native side as given, with no selection check.
        return LuminController._getSongcastMeta(uri);

    }

    public void play() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._play();
    }

    public void pause() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._pause();
    }

    public void stop() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._stop();
    }

    public void previous() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._previous();
    }

    public void next() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._next();
    }

    public void seekId(String id) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // The id is forwarded as a String, while seekSecondAbsolute takes an int second count;
        // neither is range-checked here.
        LuminController._seekId(id);
    }

    public void seekSecondAbsolute(int second) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._seekSecondAbsolute(second);
    }

    public void changeRadioChannel(int channel) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // The channel number reaches _radiochangeChannel unchanged; any range check happens on the
        // native side, if at all.
        LuminController._radiochangeChannel(channel);
    }

    public void setIndex(int index) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // The index goes to _setSourcebyIdx, not to a playlist call, and it is not checked against
        // getSourceRefs().length.
        LuminController._setSourcebyIdx(index);
    }

    public void setShuffle(boolean shuffle) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setShuffle(shuffle);
    }

    public boolean getShuffle() {
        // Short-circuit evaluation means _getShuffle is not called when no renderer is selected,
        // so false means either shuffle off or no renderer. getRepeat follows the same rule.
        return getCurrentRenderer() != null && LuminController._getShuffle();
    }

    public void setRepeat(boolean repeat) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setRepeat(repeat);
    }

    public boolean getRepeat() {
        return getCurrentRenderer() != null && LuminController._getRepeat();
    }

    public void setVolume(int volume) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setVolume(volume);
    }

    public String getTidalCountryCode() {
        return LuminController._getTidalCountryCode();
    }

    public void requestMagicAudioVersion() {
        if (getCurrentRenderer() == null) {
            return;
        }
        // Returns nothing. getMagicAudioVersion is the separate call that reads an int from the
        // native side.
        LuminController._getMagicAudioVer();
    }

    public int getMagicAudioVersion() {
        // Gives 0 when no renderer is selected, without calling the native getter, so a 0 result
        // does not tell the caller which case it is.
        return getCurrentRenderer() == null ? 0 : LuminController._getMagicAudioVersion();
    }

    public boolean isRendererSelected() {
        // Reads a native flag directly instead of testing getCurrentRenderer for null, so the two
        // checks come from separate native calls.
        return LuminController._rendererSelected();
    }

    public boolean isUsingTidalOAuth() {
        return LuminController._isUsingTidalOAuth();
    }

    public int getServerState() {
        return LuminController._getServerState();
    }

    public int getServerDbVersion() {
        return LuminController._getServerDBVersion();
    }

    public boolean isMqaSupported() {
        // The capability checks below have no renderer guard; each returns whatever boolean the
        // native side reports at the moment of the call.
        return LuminController._isMQASupport();

    }

    public boolean isRaatSupported() {
        return LuminController._isRAATSupport();
    }

    public boolean isSpotifySupported() {
        return LuminController._isSpotifySupport();
    }

    public boolean isUsFilterSupported() {
        return LuminController._isUSFilterSupport1();
    }

    public boolean isSongcastSupported() {
        return LuminController._isSongcastSupport();
    }

    public boolean isTidalSupported() {
        return LuminController._isTidalSupported();
    }

    public boolean isMagicAudioSupported() {
        return LuminController._isMagicAudioSupported();
    }

    public boolean supportsMagicAudio() {
        // Calls the same native method as isMagicAudioSupported, so the two always return the same
        // value for the same native state.
        return LuminController._isMagicAudioSupported();
    }

    public boolean isRadioSupported() {
        return LuminController._isRadioSupported();
    }

    public boolean isVolumeControlSupported() {
        return LuminController._isVolumeControlSupport();
    }

    public boolean isLinnSupported() {
        return LuminController._isLinnSupport();
    }

    public boolean isLeedhVolumeSupported() {
        return LuminController._isLeedhVolumeSupport();
    }

    public boolean isQobuzSupported() {
        return LuminController._isQobuzSupported();
    }

    public boolean isExternalClockSupported() {
        return LuminController._isExternalClockSupport();
    }

    public void setStandby(boolean standby) {
        // Standby follows the usual renderer guard; when nothing is selected, the flag is dropped.
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setStandby(standby);
    }

    public MediaObject[] searchServer(String inContainerId, String inCriteria, int inOffset, int inCount) {
        DeviceData deviceData = getCurrentServer();
        if (deviceData != null) {
            // The current server's DeviceData is passed along with the paging values offset and
            // count. The result is null when no server is selected or when the native search
            // returns null.
            MediaObject[] result = LuminController._searchServer(deviceData, inContainerId, inCriteria, inOffset, inCount);
            if (result == null) {
                return null;
            }
            return result;
        }
        return null;
    }

    public MediaObject[] browseServer(String inObjectId, int inOffset, int inCount) {
        DeviceData deviceData = getCurrentServer();
        if (deviceData != null) {
            // Browses one page of the given object on the current server. The result is returned
            // as received, and null is returned when no server is selected.
            MediaObject[] result = LuminController._browseServer(deviceData, inObjectId, inOffset, inCount);
            if (result == null) {
                return null;
            }
            for (int i = 0; i < result.length; ++i) {

            }
            return result;
        }
        return null;
    }

    public String getAlbumArt(String inObjectId) {
        DeviceData deviceData = getCurrentServer();
        if (deviceData != null) {
            // Fetches only the first entry (offset 0, count 1) for the object id. If it has
            // non-empty art, that art is returned.
            MediaObject[] result = LuminController._browseServer(deviceData, inObjectId, 0, 1);
            if (result == null) {
                return null;
            }
            if (result[0].getAlbumArt() != null && !result[0].getAlbumArt().isEmpty()) {
                return result[0].getAlbumArt();
            }
            // no art on the entry itself: use the art of its first child
            MediaObject[] children = LuminController._browseServer(deviceData, result[0].getObjectId(), 0, 1);
            if (children != null) {
                return children[0].getAlbumArt();
            }
        }
        return null;
    }

    public MediaObject getCurrentSongItem() {
        // A negative id is treated as no current song and gives null. Otherwise the id itself is
        // passed to _getPlaylistItem.
        int index = LuminController._getCurrentSongId();
        if (index < 0) {
            return null;
        }
        return LuminController._getPlaylistItem(index);
    }

    public int getCurrentSongId() {
        // The song id and the song index come from two separate native calls. The id is used by
        // getCurrentSongItem and openMediaFromIndex, and the index by insertMediaAfterCurrent.
        return LuminController._getCurrentSongId();
    }

    public int getCurrentSongIndex() {
        return LuminController._getCurrentSongIndex();
    }

    public int[] getCurrentPlaylist() {
        return LuminController._getCurrentPlaylist();
    }

    public boolean removeMedia(int inIndex) {
        if (getCurrentRenderer() == null) {
            return false;
        }
        // A true result only means the command was sent to a selected renderer; the native call
        // returns nothing about whether anything was removed.
        LuminController._removeMedia(inIndex);
        return true;
    }

    public void removeAllMusics() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._removeAllMusics();
    }

    public boolean appendMedia(String[] inUris) {
        // A position of -1 is the value appendMedia and appendAndPlayMedia use to mean "at the
        // end".
        return openMediaFromIndex(inUris, -1, false);
    }

    public boolean appendAndPlayMedia(String[] inUris) {
        return openMediaFromIndex(inUris, -1, true);
    }

    public boolean replacePlaylistAndPlay(String[] inUris) {
        // The playlist is cleared before the new URIs go in. With no renderer both steps are
        // no-ops and false is returned.
        removeAllMusics();
        return appendAndPlayMedia(inUris);
    }

    public boolean insertMediaAfterCurrent(String[] inUris) {
        // This count is read before any renderer check; openMediaFromIndex does that check
        // afterwards.
        if (LuminController._getPlaylistCount() == 0) {
            return appendMedia(inUris);
        } else {
            // The new entries go one slot past the current index. For example, a current index of
            // 3 gives position 4, which openMediaFromIndex treats as a non -1 position.
            int index = getCurrentSongIndex() + 1;
            return openMediaFromIndex(inUris, index, false);
        }
    }

    public boolean openMediaFromIndex(String[] inUris, int inPosition, boolean inAndPlay) {
        // False is returned, with nothing sent, when no renderer is selected or the URI array is
        // null.
        if (getCurrentRenderer() == null || inUris == null) {
            return false;
        }
        // inPosition is rewritten here: -1 becomes the playlist count (say 5), and any other value
        // becomes -1.
        if (inPosition == -1) {
            inPosition = LuminController._getPlaylistCount();
        } else {
            inPosition = -1;
        }
        int currentId = -1;
        // The current song id is read only when inPosition now equals -1. With an input of -1 and
        // a count of 5, currentId stays -1; with an input of 4, currentId takes the current song
        // id.
        if (inPosition == -1) {
            currentId = LuminController._getCurrentSongId();
        }
        // The position slot receives currentId, not inPosition, and the third argument is always
        // true.
        LuminController._openMediaInBatch(inUris, currentId, true, inAndPlay);
        return true;
    }

    public boolean openMediaInBatch(String[] inUris, int inPosition, boolean inPlayNow) {
        if (getCurrentRenderer() == null) {
            return false;
        }
        // Unlike openMediaFromIndex, the caller's position goes to the native call unchanged, and
        // inUris is not checked for null here.
        LuminController._openMediaInBatch(inUris, inPosition, true, inPlayNow);
        return true;
    }

    public long doDiscovery() {
        // The only method that passes nativeHandle back to native code; the native long result is
        // returned as is.
        return _doDiscovery(nativeHandle);
    }

    public void stopNetwork() {
        // Not guarded, so it reaches the native side even when no renderer is selected.
        LuminController._stopNetwork();
    }

    public void getTimeAction() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getTimeAction();
    }

    public void getSongcastMode() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getSongcastMode();
    }

    public void setSongcastMode(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setSongcastMode(enable);
    }

    public String getSongcastSender() {
        return LuminController._getSongcastSender();
    }

    /**
     * Returns the native boolean, or false without calling native code when no renderer is
     * selected. unsubscribeLinnService below is the matching call and returns nothing.
     */
    public boolean subscribeLinnService() {
        if (getCurrentRenderer() == null) {
            return false;
        }
        return LuminController._subscribeLinnService();
    }

    public void unsubscribeLinnService() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._unsubscribeLinnService();
    }

    public SourceRef[] getSourceRefs() {
        SourceRef[] sourceRefs = null;
        if (getCurrentRenderer() != null) {
            // The source map is a flat array of three strings per source, and the count comes from
            // a separate native call. The loop expects at least 3 × count entries.
            String[] sourceMap = LuminController._getSourceMap();
            int sourceCount = LuminController._getSourceCount();
            sourceRefs = new SourceRef[sourceCount];
            for (int i = 0; i < sourceCount; ++i) {
                // Source i uses entries 3i, 3i+1 and 3i+2. For example, with a count of 2, source
                // 0 is built from entries 0 to 2 and source 1 from entries 3 to 5.
                sourceRefs[i] = new SourceRef(sourceMap[i * 3], sourceMap[i * 3 + 1], sourceMap[i * 3 + 2]);
            }
        }
        // Null when no renderer is selected; an empty array when the count is 0.
        return sourceRefs;
    }

    public SourceRef getSelectedSourceRef() {
        SourceRef selectedRef = null;
        if (getCurrentRenderer() != null) {
            String[] selectedFields = LuminController._getSelectedSourceType();
            // Null is returned when no renderer is selected or the native side returns null;
            // otherwise the whole field array goes to the SourceRef constructor.
            if (selectedFields != null) {
                selectedRef = new SourceRef(selectedFields);
            }
        }
        return selectedRef;
    }

    public void getAboutString(int inIndex) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getAboutString(inIndex);
    }

    public void setMute(boolean inMute) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setMute(inMute);
    }

    public void getMute() {
        // getMute and getVolume return void, so the mute state or volume level they fetch is not
        // handed back through these methods.
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getMute();
    }

    public void getVolume() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getVolume();
    }

    public boolean isLuminX1() {
        return LuminController._isLuminX1();
    }

    public boolean isTidalEnabled() {
        return LuminController._isTidalEnabled();
    }

    public String getTidalUserName() {
        return LuminController._getTidalUserName();
    }

    public String getTidalToken() {
        return LuminController._getTidalToken();
    }

    public String getCurrentProductRoom() {
        // Null when no renderer is selected. getProductRoom below has no guard and looks up the
        // room by the UDN it is given.
        if (getCurrentRenderer() != null) {
            return LuminController._getCurrentProductRoom();
        }
        return null;

    }

    public String getProductRoom(String inUDN) {
        return LuminController._getProductRoom(inUDN);

    }

    public boolean isTidalHaveUsername() {
        return LuminController._isTidalHaveUsername();
    }

    public boolean isQobuzHaveUsername() {
        return LuminController._isQobuzHaveUsername();
    }

    public String getQobuzUserName() {
        return LuminController._getQobuzUserName();
    }

    /**
     * Each getter-style setting below follows the same pattern: renderer guard, then a void native
     * request whose answer is not returned here.
     */
    public void getRaatEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getRAATEnable();
    }

    public void setRaatEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setRAATEnable(enable);
    }

    public void setProductRoom(String inProductRoom) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setProductRoom(inProductRoom);
    }

    public void getSpotifyEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getSpotifyEnable();
    }

    public void setSpotifyEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setSpotifyEnable(enable);
    }

    public void getUltraSonicFilterDsdEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getUltraSonicFilterDSDEnable();
    }

    public void setUltraSonicFilterDsdEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setUltraSonicFilterDSDEnable(enable);
    }

    public void getVolControlDisable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getVolControlDisable();
    }

    public void setVolControlDisable(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setVolControlDisable(value);
    }

    public void setTuneInLoginAction() {
        if (getCurrentRenderer() == null) {
            return;
        }
        // Two conditions must hold: a renderer is selected and _isMagicAudioSupported reports
        // true. Otherwise nothing is sent.
        if (!LuminController._isMagicAudioSupported()) {
            return;
        }
        LuminController._setTuneInLoginAction();
    }

    public void setTuneInDetails(String userName) {
        // Written as a positive check, but with the same effect as the early-return guard: the
        // call is made only with a selected renderer.
        if (getCurrentRenderer() != null) {
            LuminController._setTuneInDetails(userName);
        }
    }

    public void getDigitalAudioEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getDigitalAudioEnable();
    }

    public void setDigitalAudioEnable(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setDigitalAudioEnable(value);
    }

    public void getDsd2Pcm() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getDsd2Pcm();
    }

    public void setDsd2Pcm(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setDsd2Pcm(value);
    }

    public void getFrontPanelBrightness() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getFPBrightness();
    }

    public void setFrontPanelBrightness(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setFPBrightness(value);
    }

    public void getOutputEnable(int inIndex) {
        // The output enable get and set calls have no renderer guard, so they reach the native
        // side even when nothing is selected.
        LuminController._getOutputEnable(inIndex);

    }

    public void setOutputEnable(int inIndex, boolean enable) {
        LuminController._setOutputEnable(inIndex, enable);

    }

    public void getDeemphasis() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getDeemphasis();
    }

    public void setDeemphasis(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setDeemphasis(enable);
    }

    public void getInvertPhaseEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getInvertPhaseEnable();
    }

    public void setInvertPhaseEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setInvertPhaseEnable(enable);
    }

    public void getLeedhVolumeEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getLeedhVolumeEnable();
    }

    public void setLeedhVolumeEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setLeedhVolumeEnable(enable);
    }

    public void setExternalClockEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setExternalClockEnable(enable);
    }

    public void setNetworkLed(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setNetworkLED(enable);
    }

    public void getNetworkLed() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getNetworkLED();
    }

    public void setMagicPlayEnable(boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setMagicPlayEnable(enable);
    }

    public void getMagicPlayEnable() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getMagicPlayEnable();
    }

    public boolean isLuminAmp() {
        return LuminController._isLuminAmp();
    }

    public boolean isLuminDac() {
        return LuminController._isLuminDAC();
    }

    public boolean isLuminserver() {
        return LuminController._isLuminserver();
    }

    public void setResampling(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setResampling(value);
    }

    public void setAnalogOutputLevel(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setAnalogOutputLevel(value);
    }

    public void getAnalogOutputLevel() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getAnalogOutputLevel();
    }

    public void getResampling() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getResampling();
    }

    /**
     * The four stream format values are forwarded unchanged; setResamplingDetail sends the same
     * four plus a level.
     */
    public void getResamplingDetail(int inDsdRate, int inPcmRate, int inPcmBits, int inPcmChannels) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getResamplingDetail(inDsdRate, inPcmRate, inPcmBits, inPcmChannels);
    }

    public void setOutputClockSource(String inSource) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setOutputClockSource(inSource);
    }

    public void getOutputClockSource() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getOutputClockSource();
    }

    public void setPlaybackClockSource(String inSource) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setPlaybackClockSource(inSource);
    }

    public void getPlaybackClockSource() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getPlaybackClockSource();
    }

    public void setMqaMode(int inMode) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setMQAMode(inMode);
    }

    public void getMqaMode() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getMQAMode();
    }

    public void setTidalUserName(String userName) {
        // The user-name and token setters are unguarded and forward straight to the native side.
        LuminController._setTidalUserName(userName);
    }

    public void setTidalToken(String token) {
        LuminController._setTidalToken(token);
    }

    public byte[] getCredentialPublicKey() {
        // Returns the native byte array as is, with no renderer check.
        return LuminController._credentialGetPublicKey();
    }

    public void clearCredential(String serviceName) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // The clear, get, set and enable credential actions need a selected renderer, while
        // loginCredentialService and reloginCredentialService below forward without any check.
        LuminController._credentialClearAction(serviceName);
    }

    public void getCredential(String serviceName) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._credentialGetAction(serviceName);
    }

    public void setCredential(String serviceName, String userName, String password) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._credentialSetAction(serviceName, userName, password);
    }

    public void setCredentialEnabled(String serviceName, boolean enable) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._credentialSetEnabledAction(serviceName, enable);
    }

    public void loginCredentialService(String serviceName) {
        LuminController._credentialServiceLogin(serviceName);
    }

    public void reloginCredentialService(String serviceName, String credential) {
        LuminController._credentialServiceRelogin(serviceName, credential);
    }

    public void getLuminServerAboutString(int inIndex) {
        // These server-side calls are guarded by getCurrentServer instead of the renderer, so they
        // need a selected server.
        if (getCurrentServer() == null) {
            return;
        }
        LuminController._luminServer_GetAboutString(inIndex);
    }

    public void getLuminServerState() {
        if (getCurrentServer() == null) {
            return;
        }
        LuminController._luminServer_GetServerStateAction();
    }

    public void setLuminServerName(String name) {
        if (getCurrentServer() == null) {
            return;
        }
        LuminController._luminServer_SetServerNameAction(name);
    }

    public void setOauth(String url, String userName, String authToken, String publicKey, String privateKey, int timeout, String tokenType) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // The seven values are forwarded positionally in the order received, after the renderer
        // guard.
        LuminController._setOauth(url, userName, authToken, publicKey, privateKey, timeout, tokenType);
    }

    public String getSearchCap() {
        // Null when no server is selected; otherwise the native string is returned as is.
        if (getCurrentServer() == null) {
            return null;
        }
        return LuminController._getSearchCap();
    }

    public int searchTotalMatch(String inKeywords, String inOption) {
        // Not guarded, unlike totalMatch, which needs a current server.
        return LuminController._SearchTotalMatch(inKeywords, inOption);
    }

    public int totalMatch(String inObjectId) {
        DeviceData deviceData = getCurrentServer();
        if (deviceData != null) {
            // Passes the current server's DeviceData. 0 is returned when no server is selected, so
            // 0 covers both no matches and no server.
            return LuminController._TotalMatch(deviceData, inObjectId);
        }
        return 0;
    }

    public void magicAudio_FirmwareProtocol(int inIndex) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // Of the magicAudio_Firmware methods, only this one checks for a renderer. The others
        // forward unconditionally, and LastCheck and Check map to the ...New native methods.
        LuminController._magicAudio_FirmwareProtocol(inIndex);
    }

    public void magicAudio_FirmwareGetCurrent(int inIndex) {
        LuminController._magicAudio_FirmwareGetCurrent(inIndex);
    }

    public void magicAudio_FirmwareLastCheck(int inIndex) {
        LuminController._magicAudio_FirmwareLastCheckNew(inIndex);
    }

    public void magicAudio_FirmwareCheck(int inIndex) {
        LuminController._magicAudio_FirmwareCheckNew(inIndex);
    }

    public void magicAudio_FirmwareProgress(int inIndex) {
        LuminController._magicAudio_FirmwareProgress(inIndex);
    }

    public void magicAudio_FirmwareDownload(int inIndex) {
        LuminController._magicAudio_FirmwareDownload(inIndex);
    }

    public void magicAudio_FirmwareUpgrade(int inIndex) {
        LuminController._magicAudio_FirmwareUpgrade(inIndex);
    }

    public void magicAudio_FirmwareDownloadUpgrade(int inIndex) {
        LuminController._magicAudio_FirmwareDownloadUpgrade(inIndex);
    }

    public void magicAudio_FirmwareFactoryReset(int inIndex) {
        LuminController._magicAudio_FirmwareFactoryReset(inIndex);
    }

    public void getLuminServerName() {
        if (getCurrentServer() == null) {
            return;
        }
        LuminController._luminServer_GetServerNameAction();

    }

    public void luminServer_FirmwareProtocol(int inIndex) {
        if (getCurrentServer() == null) {
            return;
        }
        // Only this luminServer firmware call checks for a server; the others forward
        // unconditionally.
        LuminController._luminServer_FirmwareProtocol(inIndex);
    }

    public void luminServer_FirmwareGetCurrent(int inIndex) {
        LuminController._luminServer_FirmwareGetCurrent(inIndex);
    }

    public void luminServer_FirmwareLastCheck(int inIndex) {
        LuminController._luminServer_FirmwareLastCheckNew(inIndex);
    }

    public void luminServer_FirmwareCheck(int inIndex) {
        LuminController._luminServer_FirmwareCheckNew(inIndex);
    }

    public void luminServer_FirmwareProgress(int inIndex) {
        LuminController._luminServer_FirmwareProgress(inIndex);
    }

    public void luminServer_FirmwareDownload(int inIndex) {
        LuminController._luminServer_FirmwareDownload(inIndex);
    }

    public void luminServer_FirmwareUpgrade(int inIndex) {
        LuminController._luminServer_FirmwareUpgrade(inIndex);
    }

    public void luminServer_FirmwareDownloadUpgrade(int inIndex) {
        LuminController._luminServer_FirmwareDownloadUpgrade(inIndex);
    }

    public void receiverPlayActions() {
        // The receiver and sender calls carry no renderer or server guard.
        LuminController._receiver_PlayActions();
    }

    public void sendMetadataActions() {
        LuminController._sender_MetadataActions();
    }

    public void setReceiverSenderActions(String senderUri, String senderDidl) {
        LuminController._receiver_SetSenderActions(senderUri, senderDidl);
    }

    public void getMaxVolume() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getMaxVolume();
    }

    public void setMaxVolume(int value) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setMaxVolume(value);
    }

    public boolean isLedControl() {
        return LuminController._isLEDControl();
    }

    public String getTuneInId() {
        return LuminController._getTuneInID();
    }

    public String convertDidl(String inMetadata, String inProtocol, int inResType) {
        // Forwards metadata, protocol and resource type to native code, which returns the
        // converted string. No device selection is needed.
        return LuminController._DIDLConvert(inMetadata, inProtocol, inResType);
    }

    public void setResamplingDetail(int inDsdRate, int inPcmRate, int inPcmBits, int inPcmChannels, int level) {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._setResamplingDetail(inDsdRate, inPcmRate, inPcmBits, inPcmChannels, level);
    }

    public RadioChannel getRadioChannel(int inIndex) {
        if (getCurrentRenderer() == null) {
            return null;
        }
        // Null is returned when no renderer is selected or the native lookup returns null;
        // otherwise RadioChannel is built from the string array.
        String[] radioList = LuminController._getChannelInRadio(inIndex);
        if (radioList == null)
        {
            return null;
        }
        return new RadioChannel(radioList);
    }

    public MediaObject getPlaylistItem(int index) {
        // Unlike getCurrentSongItem, the given index is passed straight through, with no sign
        // check and no renderer guard.
        return LuminController._getPlaylistItem(index);
    }

    public int getCurrentRadioId() {
        // -1 when no renderer is selected, and the native getter is skipped in that case.
        return getCurrentRenderer() == null ? -1 : LuminController._getCurrentRadioID();

    }

    public int[] getCurrentRadioList() {
        return LuminController._getCurrentRadioList();
    }

    public boolean searchUpnpDevice(String internalName, String userInput) {
        // Returns the native boolean without any device selection check.
        return LuminController._searchUPNPDevice(internalName, userInput);
    }

    public void setScreensaver(int previewTime, int maxTime) {
        if (getCurrentRenderer() == null) {
            return;
        }
        // Both screensaver times are forwarded unchanged after the renderer guard.
        LuminController._setScreensaver(previewTime, maxTime);
    }

    public void getScreensaver() {
        if (getCurrentRenderer() == null) {
            return;
        }
        LuminController._getScreensaver();
    }

    public String getQobuzAppId() {
        return LuminController._getQobuzAppID();
    }

    public String getQobuzToken() {
        return LuminController._getQobuzToken();
    }

    public boolean isQobuzEnabled() {
        return LuminController._isQobuzEnabled();
    }

    /**
     * Each declaration below binds to a function in the library loaded by the static initializer.
     * A method the library does not export throws UnsatisfiedLinkError when called, and since all
     * are public they can also be called directly, skipping the guards above.
     */
    public static native String _DIDLConvert(String metadata, String protocol, int resType);

    public static native int _SearchTotalMatch(String keywords, String option);

    public static native int _TotalMatch(DeviceData server, String keywords);

    /**
     * Used by browseServer and twice by getAlbumArt, each time with the current server's
     * DeviceData.
     */
    public static native MediaObject[] _browseServer(DeviceData server, String objectId, int offset, int count);

    /**
     * Called by releaseInstance before the Java singleton reference is cleared.
     */
    public static native void _clearInstance();

    public static native void _credentialClearAction(String serviceName);

    public static native void _credentialGetAction(String serviceName);

    public static native byte[] _credentialGetPublicKey();

    public static native void _credentialServiceLogin(String serviceName);

    public static native void _credentialServiceRelogin(String serviceName, String credential);

    public static native void _credentialSetAction(String serviceName, String userName, String password);

    public static native void _credentialSetEnabledAction(String serviceName, boolean enable);

    /**
     * Receives the handle that _init returned, stored in nativeHandle.
     */
    public static native long _doDiscovery(long jniHandle);

    public static native void _getAboutString(int type);

    public static native void _getAnalogOutputLevel();

    public static native String[] _getChannelInRadio(int index);

    public static native int[] _getCurrentPlaylist();

    public static native String _getCurrentProductRoom();

    public static native int _getCurrentRadioID();

    public static native int[] _getCurrentRadioList();

    /**
     * The check behind most guards in this class: a null result is read as no renderer selected.
     */
    public static native DeviceData _getCurrentRenderer();

    public static native DeviceData _getCurrentServer();

    /**
     * getCurrentSongItem reads a negative value as no current song, and openMediaFromIndex passes
     * this id as the batch position.
     */
    public static native int _getCurrentSongId();

    public static native int _getCurrentSongIndex();

    public static native void _getDeemphasis();

    public static native void _getDigitalAudioEnable();

    public static native void _getDsd2Pcm();

    public static native void _getFPBrightness();

    public static native void _getInvertPhaseEnable();

    public static native void _getLeedhVolumeEnable();

    public static native void _getMQAMode();

    public static native void _getMagicAudioVer();

    public static native int _getMagicAudioVersion();

    public static native void _getMagicPlayEnable();

    public static native void _getMaxVolume();

    public static native void _getMute();

    public static native void _getNetworkLED();

    public static native void _getOutputClockSource();

    public static native void _getOutputEnable(int index);

    public static native void _getPlaybackClockSource();

    /**
     * Read by insertMediaAfterCurrent to choose between appending and inserting, and by
     * openMediaFromIndex to rewrite a -1 position.
     */
    public static native int _getPlaylistCount();

    public static native MediaObject _getPlaylistItem(int index);

    public static native String _getProductRoom(String UDN);

    public static native String _getQobuzAppID();

    public static native String _getQobuzToken();

    public static native String _getQobuzUserName();

    public static native void _getRAATEnable();

    public static native DeviceData[] _getRendererList();

    public static native boolean _getRepeat();

    public static native void _getResampling();

    public static native void _getResamplingDetail(int inDsdRate, int inPcmRate, int inPcmBits, int inPcmChannels);

    public static native void _getScreensaver();

    public static native String _getSearchCap();

    public static native String[] _getSelectedSourceType();

    public static native int _getServerDBVersion();

    public static native DeviceData[] _getServerList();

    public static native int _getServerState();

    public static native boolean _getShuffle();

    public static native DeviceData[] _getSongcastList();

    public static native String _getSongcastMeta(String uri);

    public static native void _getSongcastMode();

    public static native String _getSongcastSender();

    /**
     * getSourceRefs uses this count to size its array and to step through _getSourceMap three
     * entries at a time.
     */
    public static native int _getSourceCount();

    public static native String[] _getSourceMap();

    public static native void _getSpotifyEnable();

    public static native String _getTidalCountryCode();

    public static native String _getTidalToken();

    public static native String _getTidalUserName();

    public static native void _getTimeAction();

    public static native String _getTuneInID();

    public static native void _getUltraSonicFilterDSDEnable();

    public static native void _getVolControlDisable();

    public static native void _getVolume();

    /**
     * Called only from getInstance; its result becomes the singleton's nativeHandle.
     */
    public static native long _init();

    public static native boolean _isExternalClockSupport();

    public static native boolean _isLEDControl();

    public static native boolean _isLeedhVolumeSupport();

    public static native boolean _isLinnSupport();

    public static native boolean _isLuminAmp();

    public static native boolean _isLuminDAC();

    public static native boolean _isLuminX1();

    public static native boolean _isLuminserver();

    public static native boolean _isMQASupport();

    public static native boolean _isMagicAudioSupported();

    public static native boolean _isQobuzEnabled();

    public static native boolean _isQobuzHaveUsername();

    public static native boolean _isQobuzSupported();

    public static native boolean _isRAATSupport();

    public static native boolean _isRadioSupported();

    public static native boolean _isSongcastSupport();

    public static native boolean _isSpotifySupport();

    public static native boolean _isTidalEnabled();

    public static native boolean _isTidalHaveUsername();

    public static native boolean _isTidalSupported();

    public static native boolean _isUSFilterSupport1();

    public static native boolean _isUsingTidalOAuth();

    public static native boolean _isVolumeControlSupport();

    public static native void _luminServer_FirmwareCheckNew(int index);

    public static native void _luminServer_FirmwareDownload(int index);

    public static native void _luminServer_FirmwareDownloadUpgrade(int index);

    public static native void _luminServer_FirmwareGetCurrent(int index);

    public static native void _luminServer_FirmwareLastCheckNew(int index);

    public static native void _luminServer_FirmwareProgress(int index);

    public static native void _luminServer_FirmwareProtocol(int index);

    public static native void _luminServer_FirmwareUpgrade(int index);

    public static native void _luminServer_GetAboutString(int index);

    public static native void _luminServer_GetServerNameAction();

    public static native void _luminServer_GetServerStateAction();

    public static native void _luminServer_SetServerNameAction(String name);

    public static native void _magicAudio_FirmwareCheckNew(int index);

    public static native void _magicAudio_FirmwareDownload(int index);

    public static native void _magicAudio_FirmwareDownloadUpgrade(int index);

    public static native void _magicAudio_FirmwareFactoryReset(int index);

    public static native void _magicAudio_FirmwareGetCurrent(int index);

    public static native void _magicAudio_FirmwareLastCheckNew(int index);

    public static native void _magicAudio_FirmwareProgress(int index);

    public static native void _magicAudio_FirmwareProtocol(int index);

    public static native void _magicAudio_FirmwareUpgrade(int index);

    public static native void _next();

    /**
     * pos receives currentId from openMediaFromIndex, or the caller's position from
     * openMediaInBatch. Both wrappers always pass true for resource.
     */
    public static native void _openMediaInBatch(String[] uris, int pos, boolean resource, boolean play);

    public static native void _pause();

    public static native void _play();

    public static native void _previous();

    public static native void _radiochangeChannel(int id);

    public static native void _receiver_PlayActions();

    public static native void _receiver_SetSenderActions(String senderUuid, String dscp);

    public static native void _refreshDevice();

    public static native void _removeAllMusics();

    public static native void _removeMedia(int index);

    /**
     * Read directly by isRendererSelected, separately from _getCurrentRenderer.
     */
    public static native boolean _rendererSelected();

    /**
     * Takes the current server's DeviceData plus paging offset and count, as passed in by
     * searchServer.
     */
    public static native MediaObject[] _searchServer(DeviceData server, String keywords, String option, int offset, int count);

    public static native boolean _searchUPNPDevice(String uuid, String serviceType);

    public static native void _seekId(String id);

    public static native void _seekSecondAbsolute(int second);

    public static native void _sender_MetadataActions();

    public static native void _setAnalogOutputLevel(int value);

    /**
     * The renderer is chosen by a UUID string, which setCurrentRenderer compares with the current
     * DeviceData before making this call.
     */
    public static native void _setCurrentRenderer(String renderer);

    public static native void _setCurrentServer(String server);

    public static native void _setDeemphasis(boolean enable);

    public static native void _setDigitalAudioEnable(int value);

    public static native void _setDsd2Pcm(int value);

    public static native void _setExternalClockEnable(boolean enable);

    public static native void _setFPBrightness(int value);

    public static native void _setInvertPhaseEnable(boolean enable);

    public static native void _setLeedhVolumeEnable(boolean enable);

    public static native void _setMQAMode(int inMode);

    public static native void _setMagicPlayEnable(boolean enable);

    public static native void _setMaxVolume(int value);

    public static native void _setMute(boolean mute);

    public static native void _setNetworkLED(boolean enable);

    public static native void _setOauth(String startUrl, String userName, String accessToken, String refresh, String refreshUrl, int expireIn, String tokenType);

    public static native void _setOutputClockSource(String value);

    public static native void _setOutputEnable(int value, boolean enable);

    public static native void _setPlaybackClockSource(String value);

    public static native void _setProductRoom(String productRoom);

    public static native void _setRAATEnable(boolean enable);

    public static native void _setRepeat(boolean enable);

    public static native void _setResampling(int value);

    public static native void _setResamplingDetail(int inDsdRate, int inPcmRate, int inPcmBits, int inPcmChannels, int level);

    public static native void _setScreensaver(int previewTime, int maxTime);

    public static native void _setShuffle(boolean enable);

    public static native void _setSongcastMode(boolean enable);

    /**
     * Reached through setIndex after the renderer guard.
     */
    public static native void _setSourcebyIdx(int index);

    public static native void _setSpotifyEnable(boolean enable);

    public static native void _setStandby(boolean enable);

    public static native void _setTidalToken(String tidalToken);

    public static native void _setTidalUserName(String tidalUserName);

    public static native void _setTuneInDetails(String macAddress);

    public static native void _setTuneInLoginAction();

    public static native void _setUltraSonicFilterDSDEnable(boolean enable);

    public static native void _setVolControlDisable(int value);

    public static native void _setVolume(int volume);

    public static native void _stop();

    public static native void _stopNetwork();

    /**
     * Its boolean is passed back by subscribeLinnService, and _unsubscribeLinnService is the
     * matching call, which returns nothing.
     */
    public static native boolean _subscribeLinnService();

    public static native void _unselectMediaRenderer();

    public static native void _unsubscribeLinnService();
}
