/*
 * Builds and drives a scrolling settings list for the currently connected audio renderer. The
 * constructor asks the controller singleton for a firmware capability version and model flags, and
 * stores the results in the state fields below; a negative value keeps a row out of the list.
 * rebuildItems turns those fields into rows, each keyed by a numeric setting id. getView fills
 * each row's controls from the renderer preference store. User changes arrive through the radio
 * group and seek bar callbacks and are handed, on a new thread, to applySetting, which sends them
 * to the controller, saves some of them and may rebuild the list.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import app.browse.BrowseViewFragment;
import app.image.Logger;
import app.theme.SettingsAdapter;
import app.resources.StringResources;
import streamplayer.common.AutoResizeTextView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Acts as the single radio group and seek bar listener for every row it builds. getView writes the
 * setting id into each row's view id, and the callbacks read it back from the control's parent, so
 * one handler serves all rows.
 */
public class RendererSettingsAdapter extends SettingsAdapter implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = RendererSettingsAdapter.class.getName();

    /**
     * The ten positions line up with the codes parseSampleRate returns for 0 to 9. For example,
     * "SRATE_44K1" gives 5, and SAMPLE_RATES[5] is 44100.
     */
    public static final int[] SAMPLE_RATES = new int[] {
            5644800, 2822400, 352800, 176400, 88200,
            44100, 384000, 192000, 96000, 48000
    };

    /**
     * Compares case-insensitively against twelve fixed names and returns the first match's code,
     * or -1 for any other string. Calling it with null throws a NullPointerException on the first
     * comparison. The codes are the same numbers getView uses as option ids for the resampling
     * rows, so "SRATE_96K" gives 8, the id the 96 kHz option carries there.
     */
    public static int parseSampleRate(String rateString) {
        if(rateString.equalsIgnoreCase("SRATE_DSD128"))
            return 0;
        if(rateString.equalsIgnoreCase("SRATE_DSD"))
            return 1;
        if(rateString.equalsIgnoreCase("SRATE_384K"))
            return 6;
        if(rateString.equalsIgnoreCase("SRATE_192K"))
            return 7;
        if(rateString.equalsIgnoreCase("SRATE_96K"))
            return 8;
        if(rateString.equalsIgnoreCase("SRATE_48K"))
            return 9;
        if(rateString.equalsIgnoreCase("SRATE_352K8"))
            return 2;
        if(rateString.equalsIgnoreCase("SRATE_176K4"))
            return 3;
        if(rateString.equalsIgnoreCase("SRATE_88K2"))
            return 4;
        if(rateString.equalsIgnoreCase("SRATE_44K1"))
            return 5;
        // 11 and 12 lie past the end of SAMPLE_RATES. They match the option ids of the DSD 512 and
        // DSD 256 rows in getView.
        if(rateString.equalsIgnoreCase("SRATE_DSD512"))
            return 11;
        if(rateString.equalsIgnoreCase("SRATE_DSD256"))
            return 12;
        return -1;
    }

    /**
     * Callbacks from the adapter back to its host. updateDeviceName fires after a committed name
     * edit, scrollToItem fires after resampling is switched on, and setResamplingEnabled fires
     * from rebuildItems.
     */
    public interface RendererSettingsListener {
        void updateDeviceName(String deviceName);
        void scrollToItem(int position, int duration);
        void setResamplingEnabled(boolean enabled);
    }

    /**
     * Set through setListener. rebuildItems checks it for null, but the name editor and the
     * resampling scroll call it directly, so it must be set before the user can reach those rows.
     */
    public RendererSettingsListener listener;

    /**
     * Display strings filled by buildLabels. They serve both as row titles in rebuildItems and as
     * option text in getView.
     */
    public String nativeRateLabel;
    public String hzUnitLabel;
    public String dsd512Label;
    public String dsd256Label;
    public String dsd128Label;
    public String dsd64Label;
    public String dopLabel;
    public String pcm384Label;
    public String pcm352Label;
    public String pcm192Label;
    public String pcm176Label;
    public String pcm96Label;
    public String pcm88Label;
    public String pcm48Label;
    public String pcm44Label;

    /**
     * Refreshed on each rebuildItems from isMagicAudioSupported. It chooses between the full
     * device list and the short list that holds only streaming-service rows.
     */
    public boolean isLuminConnected = false;
    /**
     * dsdToPcmMode, dsdOutputMode and dsdSampleFreqIndex are worked out in rebuildItems from saved
     * preferences. getView then uses them as the checked option of the DSD rows, and dsdToPcmMode
     * also decides whether the DSD-to-PCM row appears at all.
     */
    public int dsdToPcmMode = 0;
    public int dsdOutputMode = 0;
    public int dsdSampleFreqIndex = 0;
    /**
     * Raised to 1 at capability version 3 and to 2 at version 5. getView offers a "DSD" option on
     * the 96 and 88.2 rows only at level 2, and on the 48 and 44.1 rows at any nonzero level.
     */
    public int dsdSupportLevel = 0;
    /**
     * When nonzero, the DSD row in getView gets a third "DoP" option next to Bitstream and PCM.
     */
    public int dopSupported = 0;
    /**
     * For the state fields from here on, rebuildItems adds the row only when the value is at least
     * 0; digitalAudioState alone needs a value above 0. The constructor moves this one from -2 to
     * 0 at version 1 or higher, and sets it back to -2 for the amp and DAC models.
     */
    public int deEmphasisState = -2;
    public int streamingState = -1;
    public int invertPhaseState = -1;
    public int ultraSonicState = -1;
    public int radioState = -1;
    public int analogAudioState = 0;
    /**
     * An empty string keeps the About row out of the list. setAboutText replaces it, and the
     * change shows at the next rebuildItems.
     */
    public String aboutText = "";
    /**
     * Shown in the editable name row. The editor action replaces it when the user commits a
     * different, non-empty name.
     */
    public String deviceName = "";
    /**
     * Set to 0 at version 2 and to 1 at version 8. rebuildItems only tests it against 0. It is
     * forced to -1 when max volume is unsupported or on the amp model.
     */
    public int volumeControlState = -1;
    /**
     * Only the DAC branch of the constructor can raise this above -1, and only at capability
     * version 8 or higher.
     */
    public int digitalAudioState = -1;
    /**
     * rebuildItems resets this from isLuminDac on every rebuild. When true, the resampling rows
     * show DSD 128 and DSD 64 rows and use their six-option lists.
     */
    public boolean songcastMode = false;
    /**
     * True only for the X1 model. The saved digital output (0 analog, 1 SPDIF, 2 USB) then picks
     * the resampling option sets and becomes part of each resampling storage key.
     */
    public boolean activeOutMode = false;
    /**
     * Defaults to showing the resampling block. Only the amp model hides it.
     */
    public int resamplingState = 0;
    public int mqaState = -1;
    public int roonState = -1;
    public int spotifyState = -1;
    public int ledState = -1;
    public int multiRoomState = -1;
    public int leedhVolumeState = -1;
    public int maxVolumeState = -1;
    public int externalClockState = -1;
    /**
     * playbackClockState and outputClockState both become 0 only at version 14 or higher, and only
     * when the controller reports external clock support.
     */
    public int playbackClockState = -1;
    public int outputClockState = -1;
    /**
     * Holds the setting id (6045, 6046 or 6047) that the last rebuild gave the output clock row.
     */
    public int outputClockValue = -1;

    /**
     * The order of steps matters. Capability flags are read first, then per-model overrides run,
     * then the ultrasonic filter check runs last so it wins over the model checks. Labels are
     * built before rebuildItems because the resampling titles read them.
     */
    public RendererSettingsAdapter(Activity activity) {
        super(activity);

        // radioState becomes 0 only when the controller reports radio support; otherwise it stays
        // -1 and the radio row is left out.
        if (LuminController.getInstance().isRadioSupported ()) {
            if (LuminController.getInstance().isRadioSupported ()) {
                radioState = 0;
            }
        }

        // Each higher version keeps everything the lower ones turned on and adds more. For
        // example, version 9 gives deEmphasisState 0, streaming and invert phase 0,
        // dsdSupportLevel 2, dopSupported 1, volumeControlState 1, and MQA and Roon rows only if
        // the controller supports them.
        int magicAudioVersion= LuminController.getInstance().getMagicAudioVersion();
        if (magicAudioVersion > 0) {
            deEmphasisState = 0;

            if (magicAudioVersion > 1) {
                streamingState = 0;
                invertPhaseState = 0;
                volumeControlState = 0;

                if (magicAudioVersion > 2) {
                    dsdSupportLevel = 1;

                    if (magicAudioVersion > 3) {
                        dopSupported = 1;

                        if (magicAudioVersion > 4) {
                            dsdSupportLevel = 2;

                            // The thresholds 6 and 12 add nothing of their own. Version 12
                            // therefore gets the LED row check but not the multi-room one, which
                            // starts at 13.
                            if (magicAudioVersion > 6) {


                                if (magicAudioVersion > 7) {
                                    volumeControlState = 1;

                                    if (magicAudioVersion > 8) {

                                        // A row is made visible (0) only when the capability
                                        // version is high enough and the controller also reports
                                        // the feature. Otherwise it stays at -1.
                                        mqaState = (LuminController.getInstance().isMqaSupported()) ? 0 : -1;

                                        roonState = (LuminController.getInstance().isRaatSupported()) ? 0 : -1;

                                        if (magicAudioVersion > 9) {

                                            spotifyState = (LuminController.getInstance().isSpotifySupported()) ? 0 : -1;

                                            if (magicAudioVersion > 10) {

                                                ledState = (LuminController.getInstance().isLedControl()) ? 0 : -1;

                                                if (magicAudioVersion > 12) {
                                                    multiRoomState = (LuminController.getInstance().isSongcastSupported()) ? 0 : -1;

                                                    if (magicAudioVersion > 13) {
                                                        leedhVolumeState = (LuminController.getInstance().isLeedhVolumeSupported()) ? 0 : -1;

                                                        // When max volume isn't supported, the volume
                                                        // control row is hidden as well, whatever the
                                                        // earlier versions set.
                                                        maxVolumeState = (LuminController.getInstance().isVolumeControlSupported()) ? 0 : -1;
                                                        if (maxVolumeState < 0) {
                                                            volumeControlState = -1;
                                                        }

                                                        // One controller flag turns on both the playback
                                                        // clock row and the output clock row.
                                                        if (LuminController.getInstance().isExternalClockSupported()) {
                                                            playbackClockState = 0;
                                                            outputClockState = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Starts hidden for every model. Only the DAC branch below can show it.
        digitalAudioState = -1;

        String modelName;
        DeviceData deviceData;

        // getCurrentRenderer may return null or have no model name, and then this step is skipped.
        // The model name match is exact and case-sensitive. The filter-support check further down
        // still runs afterward and can set ultraSonicState back to 0.
        deviceData = LuminController.getInstance().getCurrentRenderer();
        if (deviceData != null)
        {
            modelName = deviceData.ModelName;
            if (modelName != null) {
                if(modelName.equals("S1")) {
                    ultraSonicState = -1;
                }
            }

        }

        // The amp model hides de-emphasis, the ultrasonic filter, analog level, volume control and
        // the whole resampling block.
        if (LuminController.getInstance().isLuminAmp ()) {
            deEmphasisState = -2;
            ultraSonicState = -1;
            analogAudioState = -1;
            volumeControlState = -1;
            resamplingState = -1;
        }

        // The DAC model keeps the volume row only if it was already shown, and then forces it to
        // 1. It also hides invert phase and the analog and filter rows, turns on songcastMode, and
        // shows the digital audio row from version 8.
        if (LuminController.getInstance().isLuminDac ()) {
            deEmphasisState = -2;
            ultraSonicState = -1;
            analogAudioState = -1;
            volumeControlState = (volumeControlState == -1) ? -1 : 1;
            invertPhaseState = -1;
            songcastMode = true;
            digitalAudioState = (magicAudioVersion > 7) ? 1 : -1;
        }

        // The X1 model switches on activeOutMode, which makes the digital output choice pick the
        // resampling option sets and storage keys.
        if (LuminController.getInstance().isLuminX1 ()) {
            ultraSonicState = -1;
            volumeControlState = (volumeControlState == -1) ? -1 : 1;
            activeOutMode = true;
        }


        // Runs after every model override, so a renderer that reports filter support always gets
        // the ultrasonic row, including the S1 model.
        if (LuminController.getInstance().isUsFilterSupported())
        {
            ultraSonicState = 0;
        }

        // Labels must be ready first because rebuildItems builds the resampling titles from
        // pcm384Label and the other labels.
        buildLabels();
        rebuildItems();
    }


    /**
     * The PCM labels join the number and the resource's unit string with no space, as in "44.1"
     * followed by the k_hz text. The DSD and DoP labels are fixed English text. Only
     * nativeRateLabel and the unit come from resources.
     */
    public final void buildLabels()
    {
        // Assemble display strings
        hzUnitLabel = getString2(StringResources.k_hz);

        dsd512Label = "DSD 512";
        dsd256Label = "DSD 256";

        dsd128Label = "DSD 128";
        dsd64Label = "DSD 64";
        dopLabel = "DoP 64";
        pcm384Label = "384" + hzUnitLabel;
        pcm352Label = "352.8" + hzUnitLabel;
        pcm192Label = "192" + hzUnitLabel;
        pcm176Label = "176.4" + hzUnitLabel;
        pcm96Label = "96" + hzUnitLabel;
        pcm88Label = "88.2" + hzUnitLabel;
        pcm48Label = "48" + hzUnitLabel;
        pcm44Label = "44.1" + hzUnitLabel;
        nativeRateLabel = getString2(StringResources._native);
    }

    /**
     * Carries one user choice to the renderer. id is the row's setting id. index is the checked
     * radio id or, for 6042, the seek bar progress. It is called on worker threads from the
     * listeners, and also calls itself for the 6024 bit depth case. Cases that change which rows
     * or options appear set needsReload, so the list is rebuilt afterward.
     */
    public final void applySetting(int id, int index) {
        boolean needsReload = false;
        // The same preference store getView reads from. The one editor is committed inside the
        // cases that use it; nested calls open their own.
        SharedPreferences sharedPref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        switch (id) {
            // The first option ("yes" in getView) stores the current firmware version as the new
            // one, sets update state 1 and starts the firmware check thread. Any other choice
            // stores update state 0. The choice itself is committed together with that state.
            case 6004: {
                editor.putInt("RENDERER_CHECK_NEW_FIRMWARE", index);
                if(index == 0) {
                    int currentFirmwareVersion = sharedPref.getInt("RENDERER_CURRENT_FIRMWARE", -1);
                    sharedPref.edit().putInt("RENDERER_NEW_FIRMWARE", currentFirmwareVersion).commit();
                    UPnP_Manager.getInstance().RendererUpdateState(1);
                    UPnP_Manager.getInstance().RendererCheckFirmwareThread();
                }
                else {
                    editor.putInt("RENDERER_UPDATE_STATE", 0);
                }
                editor.commit();
                break;
            }
            // The index goes to the controller unchanged: 0 bright, 1 normal, 2 dim, 3 off, in the
            // option order getView gives.
            case 6005: {
                LuminController.getInstance().setFrontPanelBrightness (index);
                break;
            }
            // The index becomes an (enable, minutes) pair. 0 gives (0, 0) for never, 1 gives (1,
            // 15), 2 gives (1, 60). Any other index sends nothing.
            case 6006: {
                if (index == 0) {
                    LuminController.getInstance().setScreensaver (0, 0);
                }
                else if (index == 1) {
                    LuminController.getInstance().setScreensaver (1, 15);
                }
                else if (index == 2) {
                    LuminController.getInstance().setScreensaver (1, 60);
                }
                break;
            }
            case 6007: {
                LuminController.getInstance().setAnalogOutputLevel (index);
                break;
            }
            // Index 0 turns de-emphasis off and 1 turns it on. This matches the Off/On order in
            // getView. Other values send nothing.
            case 6008: {
                if (index == 0) {
                    LuminController.getInstance().setDeemphasis (false);
                }
                else if (index == 1) {
                    LuminController.getInstance().setDeemphasis (true);
                }
                break;
            }
            // Turning digital output off (index 0) also clears any saved DSD conversion and tells
            // the controller 0, and that clearing asks for a rebuild. This is the reverse of case
            // 6014, which turns digital output back on when a DSD conversion is picked.
            case 6009: {
                int dsdToPcm;
                if (index == 0) {
                    dsdToPcm = sharedPref.getInt("RENDERER_RESAMPLING_DSDTOPCM", UPnP_Manager.DSD2PCM_DISABLE);
                    if (dsdToPcm != UPnP_Manager.DSD2PCM_DISABLE) {
                        editor.putInt("RENDERER_RESAMPLING_DSDTOPCM", UPnP_Manager.DSD2PCM_DISABLE).commit();
                        LuminController.getInstance().setDsd2Pcm(0);
                        needsReload = true;
                    }
                    LuminController.getInstance().setDigitalAudioEnable(0);
                }
                else if (index == 1) {
                    LuminController.getInstance().setDigitalAudioEnable(1);
                }
                else if (index == 2) {
                    LuminController.getInstance().setDigitalAudioEnable(2);
                }
                // This saved index is read back by getView, rebuildItems and applyResampleSetting.
                // On the X1 it selects analog, SPDIF or USB resampling settings, so the list is
                // rebuilt to show that output's rows.
                editor.putInt("RENDERER_SETTING_DIGITAL_OUT", index).commit();
                if (activeOutMode) {
                    needsReload = true;
                }
                break;
            }
            case 6010: {
                if (index == 0) {
                    LuminController.getInstance().setMagicPlayEnable (false);
                }
                else if (index == 1) {
                    LuminController.getInstance().setMagicPlayEnable (true);
                }
                break;
            }
            case 6011: {
                if (index == 0) {
                    LuminController.getInstance().setInvertPhaseEnable (false);
                }
                else if (index == 1) {
                    LuminController.getInstance().setInvertPhaseEnable(true);
                }
                break;
            }
            case 6012: {
                if (index == 0) {
                    LuminController.getInstance().setUltraSonicFilterDsdEnable (false);
                }
                else if (index == 1) {
                    LuminController.getInstance().setUltraSonicFilterDsdEnable (true);
                }
                break;
            }
            // Saved before anything else, because rebuildItems adds the resampling detail rows
            // only when this value is above 0, and the rebuild requested below reads it.
            case 6013: {
                editor.putInt("RENDERER_RESAMPLING_ENABLE", index).commit();
                if (index == 0) {
                    LuminController.getInstance().setResampling(0);
                } else if (index == 1) {
                    LuminController.getInstance().setResampling(1);
                    // When the row is found (i above -1), the list scrolls to the position two
                    // past it over 200 on the UI thread. For example, i = 20 scrolls to 22, so the
                    // newly added detail rows come into view.
                    final int i = findItemIndex(6013, 3);
                    if (i > -1) {
                        MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.scrollToItem(1 + i + 1, 200);
                            }
                        });
                    }
                }
                needsReload = true;
                break;
            }
            // Index 0 (Bitstream) saves DISABLE. Index 1 (PCM) saves ENABLE and index 2 (DoP)
            // saves DOP, which matches the ids {0, 2, 1} getView gives those options.
            case 6014: {
                if (index == 0) {
                    editor.putInt("RENDERER_RESAMPLING_DSDTOPCM", UPnP_Manager.DSD2PCM_DISABLE).commit();
                } else {
                    // Any conversion choice needs digital output on. If the saved output is 0, it
                    // is switched to 1 and saved before the mode is stored. The default 1 means a
                    // never-saved output is left alone.
                    int digitalOut = sharedPref.getInt("RENDERER_SETTING_DIGITAL_OUT", 1);
                    if (digitalOut == 0) {
                        editor.putInt("RENDERER_SETTING_DIGITAL_OUT", 1).commit();
                        LuminController.getInstance().setDigitalAudioEnable(1);
                    }
                    if (index == 1) {
                        // PCM
                        editor.putInt("RENDERER_RESAMPLING_DSDTOPCM", UPnP_Manager.DSD2PCM_ENABLE).commit();
                    } else if (index == 2) {
                        // DoP
                        editor.putInt("RENDERER_RESAMPLING_DSDTOPCM", UPnP_Manager.DSD2PCM_DOP).commit();
                    }
                }
                // The controller receives the raw option id in every branch. Only the saved
                // preference uses the UPnP_Manager constants.
                LuminController.getInstance().setDsd2Pcm(index);
                needsReload = true;
                break;
            }
            // Maps the three options 176.4, 88.2 and 44.1 to rate codes 4, 2 and 0. For example,
            // index 1 sends 2. The saved bit depth, default 2, goes along in the same call.
            case 6015: {
                int dsdToPcmSampleRate = (index == 0) ? 4 : (index == 1) ? 2 : 0;
                int bitDepth = sharedPref.getInt("RENDERER_RESAMPLING_BIT_DEPTH", 2);
                LuminController.getInstance().setResamplingDetail(1, 3, 12, dsdToPcmSampleRate, bitDepth);
                break;
            }
            // Every per-rate resampling row goes through one mapping to an output profile, a table
            // and a rate code.
            case 6016:
            case 6017:
            case 6018:
            case 6019:
            case 6020:
            case 6021:
            case 6022:
            case 6023:
            case 6029:
            case 6030:
            case 6037:
            case 6038: {
                applyResampleSetting(id, index);
                break;
            }
            // The DSD frequency is saved as 0x10, 0x20 or anything else, and becomes rate code 4,
            // 2 or 0. This is the same code case 6015 sends for 176.4, 88.2 and 44.1.
            case 6024: {
                int dsdToPcmSampleRate = sharedPref.getInt("RENDERER_RESAMPLING_DSD_SAMPLING_FREQ", 0);
                dsdToPcmSampleRate = (dsdToPcmSampleRate == 0x10) ? 4 : (dsdToPcmSampleRate == 0x20) ? 2 : 0;
                // Saved before the calls below because applyResampleSetting reads the bit depth
                // from preferences, not from this index.
                editor.putInt("RENDERER_RESAMPLING_BIT_DEPTH", index).commit();
                // On the DAC the DSD 128 and DSD 64 rows are sent again with their saved choices.
                // Other models send the DSD-to-PCM detail with the new depth instead.
                if (songcastMode) {
                    applySetting(6029, sharedPref.getInt("RENDERER_RESAMPLING_RATE_DSD128", 0));
                    applySetting(6030, sharedPref.getInt("RENDERER_RESAMPLING_RATE_DSD64", 0));
                } else {
                    LuminController.getInstance().setResamplingDetail(1, 3, 12, dsdToPcmSampleRate, index);
                }
                // Each PCM rate row is sent again with its saved choice so that the renderer picks
                // up the new bit depth. The defaults 7, 8, 9, 5 and so on are each row's native
                // option id.
                applySetting(6017, sharedPref.getInt("RENDERER_RESAMPLING_RATE_352K8", 2));
                applySetting(6018, sharedPref.getInt("RENDERER_RESAMPLING_RATE_192K", 7));
                applySetting(6019, sharedPref.getInt("RENDERER_RESAMPLING_RATE_176K4", 3));
                applySetting(6020, sharedPref.getInt("RENDERER_RESAMPLING_RATE_96K", 8));
                applySetting(6021, sharedPref.getInt("RENDERER_RESAMPLING_RATE_88K2", 4));
                applySetting(6022, sharedPref.getInt("RENDERER_RESAMPLING_RATE_48K", 9));
                applySetting(6023, sharedPref.getInt("RENDERER_RESAMPLING_RATE_44K1", 5));
                break;
            }
            // Index 0 (the first option) shows a warning dialog, passes 0 to the controller and
            // stores 100 as max volume. Any other index passes 1.
            case 6027: {
                if (index == 0) {
                    // applySetting runs on a worker thread, so the dialog is built and shown on
                    // the UI thread of the activity.
                    getActivity2().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity2());
                            builder.setTitle(StringResources.warning);
                            builder.setMessage("Volume and Max Volume are reset to 100")
                                    .setCancelable(false)
                                    .setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } );

                    LuminController.getInstance().setVolControlDisable(0);
                    sharedPref.edit().putInt("RENDERER_SETTING_MAX_VOLUME", 100).commit();
                }
                else {
                    LuminController.getInstance().setVolControlDisable(1);
                }

                LuminController.getInstance().getVolControlDisable();
                // A rebuild lets the max volume seek bar read its enabled state and value again.
                needsReload = true;
                break;
            }
            // The DAC's option list drops the first entry (analog out) that other models show, so
            // its index is shifted up by one to send the same mode codes. For example, passthrough
            // is index 2 on the DAC and 3 elsewhere, and both send 3. getView subtracts the 1
            // again when it reads the saved mode.
            case 6031: {
                if (LuminController.getInstance ().isLuminDac ()) {
                    LuminController.getInstance ().setMqaMode (index + 1);
                }
                else {
                    LuminController.getInstance ().setMqaMode (index);
                }
                break;
            }
            case 6032: {
                if (index == 0) {
                    LuminController.getInstance ().setRaatEnable(false);
                } else if (index == 1) {
                    LuminController.getInstance ().setRaatEnable(true);
                }
                break;
            }
            case 6033: {
                if (index == 0) {
                    LuminController.getInstance ().setSpotifyEnable (false);
                } else if (index == 1) {
                    LuminController.getInstance ().setSpotifyEnable (true);
                }
                break;
            }
            case 6035: {
                if (index == 0) {
                    LuminController.getInstance ().setNetworkLed (false);
                } else {
                    LuminController.getInstance ().setNetworkLed (true);
                }
                break;
            }
            // The saved value decides whether rebuildItems adds the "Listen to Sender" row, so the
            // list is rebuilt.
            case 6039: {
                if (index == 0) {
                    LuminController.getInstance ().setSongcastMode (false);
                } else if (index == 1) {
                    LuminController.getInstance ().setSongcastMode (true);
                }
                editor.putInt("RENDERER_SETTING_SONGCAST", index).commit();
                needsReload = true;
                break;
            }
            case 6041: {
                if (index == 0) {
                    LuminController.getInstance ().setLeedhVolumeEnable (false);
                } else {
                    LuminController.getInstance ().setLeedhVolumeEnable (true);
                }
                break;
            }
            // The seek bar runs from 0 to 70, so the sent volume is 30 to 100. For example,
            // progress 45 sends and saves 75. Values outside that range do nothing.
            case 6042: {
                int maxVolume = index + 30;
                if (maxVolume >= 30 && maxVolume <= 100) {
                    LuminController.getInstance().setMaxVolume(maxVolume);
                    sharedPref.edit().putInt("RENDERER_SETTING_MAX_VOLUME", maxVolume).commit();
                }
                break;
            }
            case 6043: {
                if (index == 0) {
                    LuminController.getInstance ().setExternalClockEnable (false);
                } else {
                    LuminController.getInstance ().setExternalClockEnable (true);
                }
                break;
            }
            // The index follows the option order getView gives (discrete, OCXO, external). Any
            // other index sends nothing.
            case 6044: {
                switch (index) {
                    case 0: {
                        Logger.log(TAG, "setPlaybackClockSource PLAYBACK_CLK_DISCRETE");
                        LuminController.getInstance ().setPlaybackClockSource("DISCRETE");
                        break;
                    }
                    case 1: {
                        Logger.log(TAG, "setPlaybackClockSource PLAYBACK_CLK_OCXO");
                        LuminController.getInstance ().setPlaybackClockSource("OCXO");
                        break;
                    }
                    case 2: {
                        Logger.log(TAG, "setPlaybackClockSource PLAYBACK_CLK_EXTERNAL");
                        LuminController.getInstance ().setPlaybackClockSource("EXTERNAL");
                        break;
                    }
                }
                break;
            }
            // The three-option output clock row, used when the saved playback clock is neither
            // OCXO nor external.
            case 6045: {
                switch (index) {
                    case 0: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_DISABLE");
                        LuminController.getInstance ().setOutputClockSource("DISABLE");
                        break;
                    }
                    case 1: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_INTERNAL");
                        LuminController.getInstance ().setOutputClockSource("INTERNAL");
                        break;
                    }
                    case 2: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_EXTERNAL");
                        LuminController.getInstance ().setOutputClockSource("EXTERNAL");
                        break;
                    }
                }
                break;
            }
            // The output clock row used when the saved playback clock is OCXO. It offers only
            // disable and internal.
            case 6046: {
                switch (index) {
                    case 0: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_DISABLE");
                        LuminController.getInstance ().setOutputClockSource("DISABLE");
                        break;
                    }
                    case 1: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_INTERNAL");
                        LuminController.getInstance ().setOutputClockSource("INTERNAL");
                        break;
                    }
                }
                break;
            }
            // The output clock row used when the saved playback clock is external. Its index 1
            // means external, not internal.
            case 6047: {
                switch (index) {
                    case 0: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_DISABLE");
                        LuminController.getInstance ().setOutputClockSource("DISABLE");
                        break;
                    }
                    case 1: {
                        Logger.log(TAG, "setOutputClockSource OUTPUT_CLK_EXTERNAL");
                        LuminController.getInstance ().setOutputClockSource("EXTERNAL");
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The rebuild touches the adapter's items and calls notifyDataSetChanged, so it is posted
        // to the UI thread after a 100 ms pause on a separate thread. If that thread is
        // interrupted, the trace is printed and no rebuild happens.
        if (needsReload) {
            // redraw the list shortly after the change
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        MainWindowController.mainWindow.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rebuildItems();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            })).start();
        }
    }

    /**
     * Turns a per-rate row choice into one resampling call. The row id picks an output profile and
     * a storage table, the option id picks a rate code, and the saved bit depth and the current
     * digital output complete the call. Example: row 6020 with option 8 on a non-X1 model gives
     * profile 3, table 18, rate 3, the saved depth (default 2) and output 0.
     */
    public final void applyResampleSetting(int id, int index) {
        int table = -1;
        int outputProfile = -1;

        // PCM rows 6016 to 6023 use profiles 7 down to 0 and tables 14 to 21. DSD 128, DSD 64, DSD
        // 512 and DSD 256 use profiles 9, 8, 11 and 10. An id not listed leaves both at -1.
        switch (id) {
            case 6016:
                outputProfile = 7;
                table = 14;
                break;
            case 6017:
                outputProfile = 6;
                table = 15;
                break;
            case 6018:
                outputProfile = 5;
                table = 16;
                break;
            case 6019:
                outputProfile = 4;
                table = 17;
                break;
            case 6020:
                outputProfile = 3;
                table = 18;
                break;
            case 6021:
                outputProfile = 2;
                table = 19;
                break;
            case 6022:
                outputProfile = 1;
                table = 20;
                break;
            case 6023:
                outputProfile = 0;
                table = 21;
                break;
            case 6029:
                outputProfile = 9;
                table = 25;
                break;
            case 6030:
                outputProfile = 8;
                table = 24;
                break;
            case 6037:
                outputProfile = 11;
                table = 27;
                break;
            case 6038:
                outputProfile = 10;
                table = 26;
                break;
        }

        // The option ids (the parseSampleRate codes) are translated into the controller's rate
        // codes. For example, 0 (DSD 128) sends 9, 6 (384) sends 7, and 12 (DSD 256) sends 10. An
        // id that isn't listed, such as 10, sends -1.
        int sampleRate = -1;
        switch (index) {
            case 0:
                sampleRate = 9;
                break;
            case 1:
                sampleRate = 8;
                break;
            case 2:
                sampleRate = 6;
                break;
            case 3:
                sampleRate = 4;
                break;
            case 4:
                sampleRate = 2;
                break;
            case 5:
                sampleRate = 0;
                break;
            case 6:
                sampleRate = 7;
                break;
            case 7:
                sampleRate = 5;
                break;
            case 8:
                sampleRate = 3;
                break;
            case 9:
                sampleRate = 1;
                break;
            case 11:
                sampleRate = 11;
                break;
            case 12:
                sampleRate = 10;
                break;
        }
        SharedPreferences sharedPref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE);
        // The default 2 is the id of the Native option in the bit depth row of getView.
        int bitRateIndex = sharedPref.getInt("RENDERER_RESAMPLING_BIT_DEPTH", 2);
        int digitalOut = 0;
        // Outside active out mode the output is always 0. On the X1 a saved 1 gives SPDIF (1), 2
        // gives USB (2), and anything else, including analog 0, gives 0. A never-saved value
        // counts as 1.
        if (activeOutMode) {
            int digitalOutSetting = sharedPref.getInt("RENDERER_SETTING_DIGITAL_OUT", 1);
            if (digitalOutSetting == 1) {
                // SPDIF
                digitalOut = 1;
            } else if (digitalOutSetting == 2) {
                // USB
                digitalOut = 2;
            }
        }
        LuminController.getInstance().setResamplingDetail(1, digitalOut, outputProfile, sampleRate, bitRateIndex);
        // The key is built from the table and the digital output, so each X1 output keeps its own
        // choice per rate. getView reads with the same pair, for example (18, state) for row 6020.
        sharedPref.edit().putInt(UPnP_Manager.ResampleDataKeyForTableID(table, digitalOut), index).commit();
    }

    public String getAboutText() {
        return aboutText;
    }

    /**
     * Holds what the last rebuildItems chose for the output clock row; it is not recalculated
     * here.
     */
    public int getOutputClockValue() {
        return outputClockValue;
    }

    /**
     * Picks the id of the output clock row from the saved playback clock source. OCXO gives 6046
     * (disable or internal) and EXTERNAL gives 6047 (disable or external). Null, any other text,
     * or an exception while reading gives 6045, the three-option row.
     */
    public int getOutputClockCommand() {
        try {
            SharedPreferences sharedPref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE);
            String clockSource = sharedPref.getString("RENDERER_SETTING_PLAYBACK_CLOCK_SOURCE", null);
            if ("OCXO".equalsIgnoreCase(clockSource)) {
                return 6046;
            } else if ("EXTERNAL".equalsIgnoreCase(clockSource)) {
                return 6047;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
        return 6045;
    }

    /**
     * Clears all rows and adds them again in a fixed order from the state fields and saved
     * preferences, then tells the list to redraw. Title rows with empty text and id -1 act as
     * spacers. It changes adapter data, so it runs on the UI thread, from the constructor or from
     * the runnable applySetting posts.
     */
    public void rebuildItems() {

        // Used only in the not-connected branch, as a marker that the spacer before the
        // streaming-service rows has been added.
        int indexStart = 0;

        clearItems();
        // Both flags are read again on every rebuild, so a change of renderer shows up without
        // building a new adapter.
        isLuminConnected = LuminController.getInstance().isMagicAudioSupported();
        songcastMode = LuminController.getInstance().isLuminDac();

        addTitleItemAt("", -1);
        // Only the LUMIN app target gets the power switch, the front panel, sleep, LED, digital
        // output, max volume and most audio rows.
        MainWindowController.AppTarget target = MainWindowController.mainWindow.getAppTarget();
        if (target == MainWindowController.AppTarget.LUMIN) {
            addSwitchItem(getString2(StringResources.power), 6000);
        }
        if (isLuminConnected) {
            if (aboutText.length() > 0) {
                addPlainItemAt(getString2(StringResources.about), 6001);
            }
            if (target == MainWindowController.AppTarget.LUMIN) {
                addTitleItem(getString2(StringResources.lumin_name));
            } else {
                addTitleItem(getString2(StringResources.name));
            }
            addEditItem(deviceName, 6002);
            // Makes sure only one spacer goes before whichever of the radio, Tidal, Qobuz and
            // Spotify service rows comes first.
            boolean separatorAdded = false;
            if (radioState >= 0) {
                separatorAdded = true;
                addTitleItemAt("", -1);
                addPlainItemAt(getString2(StringResources.internet_radio_setting), 6003);
            }
            if (LuminController.getInstance().isTidalSupported ()) {
                if (!separatorAdded) {
                    separatorAdded = true;
                    addTitleItemAt("", -1);
                }
                addPlainItemAt(getString2(StringResources.tidal_setting), 6025);
            }
            if (LuminController.getInstance().isQobuzSupported ()) {
                if (!separatorAdded) {
                    separatorAdded = true;
                    addTitleItemAt("", -1);
                }
                addPlainItemAt(getString2(StringResources.qobuz_setting), 6026);
            }
            if (spotifyState >= 0) {
                if (!separatorAdded) {
                    addTitleItemAt("", -1);
                }
                addPlainItemAt(getString2(StringResources.spotify_setting), 6034);
            }
            // Added for every connected renderer, whatever its capability version.
            addTitleItem(getString2(StringResources.check_for_firmware_updates));
            addRadioItem("Firmware", 6004);
            if (target == MainWindowController.AppTarget.LUMIN) {
                addTitleItem(getString2(StringResources.front_panel_display));
                addRadioItem("Front Panel", 6005);
                addTitleItem(getString2(StringResources.idle_sleep));
                addRadioItem("Sleep", 6006);
            }
            if (target == MainWindowController.AppTarget.LUMIN && ledState >= 0) {
                addTitleItem("Network LED");
                addRadioItem("LED_Control", 6035);
            }

            if (volumeControlState >= 0) {
                addTitleItem(getString2(StringResources.volume_control));
                addRadioItem("VolControl", 6027);
            }

            if (target == MainWindowController.AppTarget.LUMIN && digitalAudioState > 0) {
                addTitleItemAt("", -1);
                addPlainItemAt(getString2(StringResources.digital_audio_output_setting), 6028);
            }
            if (leedhVolumeState >= 0) {
                addTitleItem(getString2(StringResources.leedh_vol));
                addRadioItem("LeedhVol", 6041);
            }
            if (target == MainWindowController.AppTarget.LUMIN && maxVolumeState >= 0) {
                addTitleItem(getString2(StringResources.max_vol));
                addSeekBarItem("MaxVol", 6042);
            }
            if (target == MainWindowController.AppTarget.LUMIN && analogAudioState >= 0) {
                addTitleItem(getString2(StringResources.analog_audio_output_level));
                addRadioItem("AnalogOut", 6007);
            }
            // The digital output row is added only inside the de-emphasis block, so models with
            // de-emphasis hidden (the amp and the DAC) never get it. Its title is the X1's active
            // out text, or the digital audio output text on other models.
            if (target == MainWindowController.AppTarget.LUMIN && deEmphasisState >= 0) {
                addTitleItem(getString2(StringResources.de_emphasis_for_441khz_cd_files));
                addRadioItem("DeEmphasis", 6008);
                if (target == MainWindowController.AppTarget.LUMIN) {
                    if (LuminController.getInstance().isLuminX1()) {
                        addTitleItem(getString2(StringResources.active_out));
                    }
                    else {
                        addTitleItem(getString2(StringResources.digital_audio_output));
                    }
                    addRadioItem("DigiOut", 6009);
                }
            }
            if (target == MainWindowController.AppTarget.LUMIN) {
                if (mqaState >= 0) {
                    addTitleItem(getString2(StringResources.mqa_mode));
                    addRadioItem("MQA", 6031);
                }
                if (streamingState >= 0) {
                    addTitleItem(getString2(StringResources.lumin_streaming));
                    addRadioItem("Stream", 6010);
                }
            }
            if (roonState >= 0) {
                addTitleItem("Roon Ready");
                addRadioItem("Roon", 6032);
            }
            if (spotifyState >= 0) {
                addTitleItem("Spotify Connect");
                addRadioItem("Spotify", 6033);
            }
            // The multi-room row always follows the Spotify row. "Listen to Sender" appears only
            // while the saved songcast choice is 1, which case 6039 saves and then rebuilds.
            if (multiRoomState >= 0) {
                addTitleItem("Multi-Room");
                addRadioItem("Spotify", 6039);
                if (MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE).getInt("RENDERER_SETTING_SONGCAST", 0) == 1) {
                    addPlainItemAt("Listen to Sender", 6040);
                }
            }
            if (externalClockState >= 0) {
                addTitleItem(getString2(StringResources.external_clock));
                addRadioItem("ExternalClk", 6043);
            }
            if (playbackClockState >= 0) {
                addTitleItem(getString2(StringResources.playback_clock_source));
                addRadioItem("PlaybackClk", 6044);
            }
            // The row id changes with the saved playback clock source and is kept in
            // outputClockValue. getView and applySetting pick the matching option set from that
            // id.
            if (outputClockState >= 0) {
                addTitleItem(getString2(StringResources.output_clock_source));
                outputClockValue = getOutputClockCommand();
                addRadioItem("OutputClk", outputClockValue);
            }

            if (target == MainWindowController.AppTarget.LUMIN && invertPhaseState >= 0) {
                addTitleItem(getString2(StringResources.invert_phase));
                addRadioItem("InvertPhase", 6011);
            }
            if (target == MainWindowController.AppTarget.LUMIN) {
                if (ultraSonicState >= 0) {
                    addTitleItem(getString2(StringResources.ultra_sonic_filter_for_dsd_playback));
                    addRadioItem("UltraSonic", 6012);
                }

                if (resamplingState >= 0) {
                    // A never-saved digital output counts as 1 (SPDIF), the same default
                    // applyResampleSetting and getView use.
                    int digitalOut = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE).getInt("RENDERER_SETTING_DIGITAL_OUT", 1);
                    if (activeOutMode) {
                        // On the X1 the title is built as output name, audio, and re-sampling,
                        // each joined with one space. For example, saved 2 gives the USB string
                        // first. Any value other than 0 or 1 is shown as USB.
                        StringBuilder titleBuilder = new StringBuilder();
                        if (digitalOut == 0) {
                            titleBuilder.append(getString2(StringResources.analog));
                        } else if (digitalOut == 1) {
                            titleBuilder.append(getString2(StringResources.spdif));
                        } else {
                            titleBuilder.append(getString2(StringResources.usb));
                        }
                        titleBuilder.append(" ");
                        titleBuilder.append(getString2(StringResources.audio));
                        titleBuilder.append(" ");
                        titleBuilder.append(getString2(StringResources.re_sampling));
                        addTitleItem(titleBuilder.toString());
                    } else {
                        addTitleItem(getString2(StringResources.re_sampling));
                    }
                    addRadioItem("ReSampling", 6013);
                    SharedPreferences sharedPref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE);
                    int resampleState = sharedPref.getInt("RENDERER_RESAMPLING_ENABLE", 0);
                    // The host is told whether resampling is on only for the DAC, or for the X1
                    // when its output isn't SPDIF.
                    if (listener != null && (LuminController.getInstance().isLuminDac() ||
                            (LuminController.getInstance().isLuminX1() && digitalOut != 1))) {
                        listener.setResamplingEnabled(resampleState > 0);
                    }
                    // The detail rows appear only after resampling has been set to custom (saved
                    // value above 0). Turning it on in case 6013 always rebuilds, so they show up.
                    if (resampleState > 0) {
                        // Saved code 1 gives output option 0 with no PCM detail, 2 gives option 1
                        // and shows the DSD-to-PCM row, and 3 gives option 2. Any other code
                        // leaves the fields as they were on the last rebuild.
                        int dsdToPcm = sharedPref.getInt("RENDERER_RESAMPLING_DSDTOPCM", 0);
                        if (dsdToPcm == 1) {
                            dsdOutputMode = 0;
                            dsdToPcmMode = 0;
                        } else if (dsdToPcm == 2) {
                            dsdOutputMode = 1;
                            dsdToPcmMode = 1;
                        } else if (dsdToPcm == 3) {
                            dsdOutputMode = 2;
                            dsdToPcmMode = 0;
                        }
                        // 16, 32 and 48 (the same as 0x10 and 0x20 in case 6024) select the first,
                        // second and third rate option. Other values keep the previous index.
                        int dsdFreq = sharedPref.getInt("RENDERER_RESAMPLING_DSD_SAMPLING_FREQ", 0);
                        if (dsdFreq == 16) {
                            dsdSampleFreqIndex = 0;
                        } else if (dsdFreq == 32) {
                            dsdSampleFreqIndex = 1;
                        } else if (dsdFreq == 48) {
                            dsdSampleFreqIndex = 2;
                        }

                        // The Bitstream, DoP and PCM DSD row is offered only on models that are
                        // neither the DAC nor the X1.
                        if (!songcastMode && !activeOutMode) {
                            addTitleItem(getString2(StringResources.direct_stream_digital));
                            addRadioItem("DSD", 6014);
                            if (dsdToPcmMode == 1) {
                                addTitleItem(getString2(StringResources.dsd_to_pcm));
                                addRadioItem("DSD2PCM", 6015);
                            }
                        }
                        // DSD 512 and DSD 256 rows appear on the X1 for analog and USB outputs,
                        // but not for SPDIF.
                        if (activeOutMode && digitalOut != 1) {
                            addTitleItem(dsd512Label);
                            addRadioItem("DSD512", 6037);
                            addTitleItem(dsd256Label);
                            addRadioItem("DSD256", 6038);
                        }
                        // The DSD 128 and DSD 64 rows belong to the DAC and the X1 only. Other
                        // models use the single DSD row above.
                        if (songcastMode || activeOutMode) {
                            addTitleItem(dsd128Label);
                            addRadioItem("DSD128", 6029);
                            addTitleItem(dsd64Label);
                            addRadioItem("DSD64", 6030);
                        }
                        // Eight PCM rows follow, from 384 down to 44.1. Each is titled with its
                        // label plus " PCM", and the bit depth row comes last.
                        StringBuilder pcmText = new StringBuilder();
                        pcmText.append(pcm384Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("384PCM", 6016);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm352Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("352.8PCM", 6017);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm192Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("192PCM", 6018);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm176Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("176.4PCM", 6019);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm96Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("96PCM", 6020);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm88Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("88.2PCM", 6021);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm48Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("48PCM", 6022);
                        pcmText = new StringBuilder();
                        pcmText.append(pcm44Label);
                        pcmText.append(" PCM");
                        addTitleItem(pcmText.toString());
                        addRadioItem("44.1PCM", 6023);
                        addTitleItem(getString2(StringResources.pcm_output_bit_depth));
                        addRadioItem("BitDepth", 6024);
                    }
                }
            }
        }
        else {
            // Without magic audio support only the streaming-service rows are offered. One spacer
            // goes before the first of them, and indexStart records that it has been added.
            if (LuminController.getInstance().isTidalSupported ()) {
                addTitleItemAt("", -1);
                addPlainItemAt(getString2(StringResources.tidal_setting), 6025);
                indexStart = 1;
            }
            if (LuminController.getInstance().isQobuzSupported ()) {
                if (indexStart == 0) {
                    indexStart = indexStart + 1;
                    addTitleItemAt("", -1);
                }
                addPlainItemAt(getString2(StringResources.qobuz_setting), 6026);
            }
            if (spotifyState >= 0) {
                if (indexStart == 0) {
                    addTitleItemAt("", -1);
                }
                addPlainItemAt(getString2(StringResources.spotify_setting), 6034);
            }
        }
        // A trailing spacer closes every list. The adapter then asks the list to redraw with the
        // new rows.
        addTitleItemAt("", -1);
        notifyDataSetChanged();
    }

    /**
     * Takes effect at the next rebuildItems, where a non-empty text adds the About row.
     */
    public void setAboutText(String text) {
        aboutText = text;
    }

    public void setListener(RendererSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Shown from the next rebuildItems, which passes it to the editable name row.
     */
    public void setDeviceName(String name) {
        deviceName = name;
    }

    /**
     * Lets the base class build or reuse the view, then wires it by row type: 2 title, 3 radio
     * group, 7 name editor, 4 power switch, 8 seek bar. The row's setting id is written into the
     * view's id so that the shared listeners can tell which setting changed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int viewType = getItemViewType(position);
        int id = (int) getItemId(position);
        SharedPreferences sharedPref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE);
        // Saved digital output, read as 1 (SPDIF) if never saved, and 0 outside active out mode as
        // in applyResampleSetting. The resampling rows use it both to pick their option set and as
        // part of the storage key.
        int state = activeOutMode ? sharedPref.getInt("RENDERER_SETTING_DIGITAL_OUT", 1) : 0;

        switch (viewType) {
            case 2: // title
                AutoResizeTextView textItemView = (AutoResizeTextView) view;
                textItemView.resizeText();
                break;
            case 3: // radio group
                boolean enableCheckChangedListener = false;
                int checkedIndex = 0;
                // If the view has no radio group with this id, it is returned as the base class
                // built it, with no id and no listener.
                RadioGroup group = (RadioGroup) view.findViewById(300001);
                if (group == null) {
                    return view;
                }
                // onCheckedChanged reads this id from the radio group's parent, so the group must
                // sit directly inside this view.
                view.setId(id);
                // Each case sets the options and picks the saved choice. RadioGroup.check takes a
                // button id, so for rows built with populateRadioGroupWithIds the checked value is
                // one of the listed ids, and that same id comes back as index in applySetting.
                switch (id) {
                    case 6004:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.yes), getString2(StringResources.no)});
                        checkedIndex = sharedPref.getInt("RENDERER_CHECK_NEW_FIRMWARE", 0);
                        break;
                    case 6005:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.bright), getString2(StringResources.normal), getString2(StringResources.dim), getString2(StringResources.off)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_FP_DISPLAY", 0);
                        break;
                    case 6006:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.never), getString2(StringResources._15_minutes), getString2(StringResources._1_hour)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_FP_SAVER", 1);
                        break;
                    case 6007:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.normal), getString2(StringResources.low)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_ANALOG_AUDIO", 0);
                        break;
                    case 6008:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("AUDIO_PROPERTY_DEEMPHASIS", 0);
                        break;
                    // The X1 offers analog, SPDIF and USB, while other models offer Off and On,
                    // but both read and save under the same key. The default 1 means SPDIF or On.
                    case 6009:
                        enableCheckChangedListener = true;
                        if (LuminController.getInstance().isLuminX1()) {
                            populateRadioGroup(group, new String[]{getString2(StringResources.analog), getString2(StringResources.spdif), getString2(StringResources.usb)});
                        } else {
                            populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        }
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_DIGITAL_OUT", 1);
                        break;
                    case 6010:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_MAGICPLAY", 0);
                        break;
                    case 6011:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("AUDIO_PROPERTY_INVERT_PHASE", 0);
                        break;
                    case 6012:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_USFILTERDSD", 0);
                        break;
                    case 6013:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.custom)});
                        checkedIndex = sharedPref.getInt("RENDERER_RESAMPLING_ENABLE", 0);
                        break;
                    // The ids {0, 2, 1} make Bitstream 0, DoP 2 and PCM 1, matching the branches
                    // in applySetting. The check comes from dsdOutputMode, which rebuildItems
                    // works out.
                    case 6014:
                        enableCheckChangedListener = true;
                        if (dopSupported != 0) {
                            populateRadioGroupWithIds(group, new String[]{getString2(StringResources.bitstream), "DoP", "PCM"}, new int[]{0, 2, 1});
                        } else {
                            populateRadioGroup(group, new String[]{getString2(StringResources.bitstream), "PCM"});
                        }
                        checkedIndex = dsdOutputMode;
                        break;
                    // Checked from dsdSampleFreqIndex. The option order 176.4, 88.2, 44.1 matches
                    // rate codes 4, 2 and 0 in case 6015.
                    case 6015:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{pcm176Label, pcm88Label, pcm44Label});
                        checkedIndex = dsdSampleFreqIndex;
                        break;
                    // There are three option sets. The DAC, or the X1 on analog or USB, gets six
                    // options with DSD 128 and DSD 64. The X1 on SPDIF gets DoP plus PCM rates.
                    // Other models get Native plus PCM rates. In each set the Native option
                    // carries the row's own rate code, 6 for 384.
                    case 6016:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroupWithIds(group, new String[]{dsd128Label, dsd64Label, nativeRateLabel, pcm192Label, pcm96Label, pcm48Label}, new int[]{0, 1, 6, 7, 8, 9});
                        } else  if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm192Label, pcm96Label, pcm48Label}, new int[]{1, 7, 8, 9});
                        } else {
                            populateRadioGroupWithIds(group, new String[]{nativeRateLabel, pcm192Label, pcm96Label, pcm48Label}, new int[]{6, 7, 8, 9});
                        }
                        // Table 14 and the current output state form the same key
                        // applyResampleSetting writes for row 6016.
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(14, state), 0);
                        break;
                    case 6017:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroup(group, new String[]{dsd128Label, dsd64Label, nativeRateLabel, pcm176Label, pcm88Label, pcm44Label});
                        } else  if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm176Label, pcm88Label, pcm44Label}, new int[]{1, 3, 4, 5});
                        } else {
                            populateRadioGroupWithIds(group, new String[]{nativeRateLabel, pcm176Label, pcm88Label, pcm44Label}, new int[]{2, 3, 4, 5});
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(15, state), 0);
                        break;
                    case 6018:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroupWithIds(group, new String[]{dsd128Label, dsd64Label, pcm384Label, nativeRateLabel, pcm96Label, pcm48Label}, new int[]{0, 1, 6, 7, 8, 9});
                        } else if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, nativeRateLabel, pcm96Label, pcm48Label}, new int[]{1, 7, 8, 9});
                        } else {
                            populateRadioGroupWithIds(group, new String[]{nativeRateLabel, pcm96Label, pcm48Label}, new int[]{7, 8, 9});
                        }
                        // The default 7 is this row's Native id. The rows that follow do the same:
                        // 3, 8, 4, 9 and 5 are the native ids of 176.4, 96, 88.2, 48 and 44.1.
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(16, state), 7);
                        break;
                    case 6019:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroup(group, new String[]{dsd128Label, dsd64Label, pcm352Label, nativeRateLabel, pcm88Label, pcm44Label});
                        } else if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, nativeRateLabel, pcm88Label, pcm44Label}, new int[]{1, 3, 4, 5});
                        } else {
                            populateRadioGroupWithIds(group, new String[]{nativeRateLabel, pcm88Label, pcm44Label}, new int[]{3, 4, 5});
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(17, state), 3);
                        break;
                    case 6020:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroupWithIds(group, new String[]{dsd128Label, dsd64Label, pcm384Label, pcm192Label, nativeRateLabel, pcm48Label}, new int[]{0, 1, 6, 7, 8, 9});
                        } else if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm192Label, nativeRateLabel, pcm48Label}, new int[]{1, 7, 8, 9});
                        } else {
                            // Plain models add a "DSD" option (id 1) to the 96 and 88.2 rows only
                            // at dsdSupportLevel 2, that is from version 5.
                            if (dsdSupportLevel >= 2) {
                                populateRadioGroupWithIds(group, new String[]{"DSD", pcm192Label, nativeRateLabel, pcm48Label}, new int[]{1, 7, 8, 9});
                            } else {
                                populateRadioGroupWithIds(group, new String[]{pcm192Label, nativeRateLabel, pcm48Label}, new int[]{7, 8, 9});
                            }
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(18, state), 8);
                        break;
                    case 6021:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroup(group, new String[]{dsd128Label, dsd64Label, pcm352Label, pcm176Label, nativeRateLabel, pcm44Label});
                        } else if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm176Label, nativeRateLabel, pcm44Label}, new int[]{1, 3, 4, 5});
                        } else {
                            if (dsdSupportLevel >= 2) {
                                populateRadioGroupWithIds(group, new String[]{"DSD", pcm176Label, nativeRateLabel, pcm44Label}, new int[]{1, 3, 4, 5});
                            } else {
                                populateRadioGroupWithIds(group, new String[]{pcm176Label, "Native", pcm44Label}, new int[]{3, 4, 5});
                            }
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(19, state), 4);
                        break;
                    case 6022:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroupWithIds(group, new String[]{dsd128Label, dsd64Label, pcm384Label, pcm192Label, pcm96Label, nativeRateLabel}, new int[]{0, 1, 6, 7, 8, 9});
                        } else if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm192Label, pcm96Label, nativeRateLabel}, new int[]{1, 7, 8, 9});
                        } else {
                            // The 48 and 44.1 rows offer "DSD" at any nonzero support level, that
                            // is from version 3.
                            if (dsdSupportLevel != 0) {
                                populateRadioGroupWithIds(group, new String[]{"DSD", pcm192Label, pcm96Label, nativeRateLabel}, new int[]{1, 7, 8, 9});
                            } else {
                                populateRadioGroupWithIds(group, new String[]{pcm192Label, pcm96Label, nativeRateLabel}, new int[]{7, 8, 9});
                            }
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(20, state), 9);
                        break;
                    case 6023:
                        enableCheckChangedListener = true;
                        if (songcastMode || (activeOutMode && state != 1)) {
                            populateRadioGroup(group, new String[]{dsd128Label, dsd64Label, pcm352Label, pcm176Label, pcm88Label, nativeRateLabel});
                        } else if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm176Label, pcm88Label, nativeRateLabel}, new int[]{1, 3, 4, 5});
                        } else {
                            if (dsdSupportLevel != 0) {
                                populateRadioGroupWithIds(group, new String[]{"DSD", pcm176Label, pcm88Label, nativeRateLabel}, new int[]{1, 3, 4, 5});
                            } else {
                                populateRadioGroupWithIds(group, new String[]{pcm176Label, pcm88Label, nativeRateLabel}, new int[]{3, 4, 5});
                            }
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(21, state), 5);
                        break;
                    // The ids {2, 0, 1} make Native 2, 16 bit 0 and 24 bit 1. The default 2
                    // matches the bit depth default in applySetting and applyResampleSetting.
                    case 6024:
                        enableCheckChangedListener = true;
                        populateRadioGroupWithIds(group, new String[]{nativeRateLabel, getString2(StringResources._16_bit), getString2(StringResources._24_bit)}, new int[]{2, 0, 1});
                        checkedIndex = sharedPref.getInt("RENDERER_RESAMPLING_BIT_DEPTH", 2);
                        break;
                    case 6027: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_VOL_CONTROL", 0);
                        break;
                    }
                    // The DSD 128 and DSD 64 rows offer DoP plus PCM rates on X1 SPDIF, and the
                    // six-option list anywhere else.
                    case 6029:
                        enableCheckChangedListener = true;
                        if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm176Label, pcm88Label, pcm44Label}, new int[]{1, 3, 4, 5});
                        } else {
                            populateRadioGroup(group, new String[]{dsd128Label, dsd64Label, pcm352Label, pcm176Label, pcm88Label, pcm44Label});
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(25, state), 0);
                        break;
                    case 6030:
                        enableCheckChangedListener = true;
                        if (activeOutMode && state == 1) {
                            populateRadioGroupWithIds(group, new String[]{dopLabel, pcm176Label, pcm88Label, pcm44Label}, new int[]{1, 3, 4, 5});
                        } else {
                            populateRadioGroup(group, new String[]{dsd128Label, dsd64Label, pcm352Label, pcm176Label, pcm88Label, pcm44Label});
                        }
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(24, state), 0);
                        break;
                    case 6032:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_ROON_READY", 0);
                        break;
                    case 6033:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_SPOTIFY_CONNECT", 0);
                        break;
                    case 6035:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_NETWORK_LED", 0);
                        break;
                    // Each of these rows has a single option, with ids 11 and 12.
                    // applyResampleSetting turns them into rate codes 11 and 10.
                    case 6037:
                        enableCheckChangedListener = true;
                        populateRadioGroupWithIds(group, new String[]{dsd512Label}, new int[]{11});
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(27, state), 0);
                        break;
                    case 6038:
                        enableCheckChangedListener = true;
                        populateRadioGroupWithIds(group, new String[]{dsd256Label}, new int[]{12});
                        checkedIndex = sharedPref.getInt(UPnP_Manager.ResampleDataKeyForTableID(26, state), 0);
                        break;
                    case 6031: {
                        enableCheckChangedListener = true;
                        if (LuminController.getInstance ().isLuminDac ()) {
                            populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.mqa_digital_out), getString2(StringResources.mqa_passthrough)});
                            // Subtracting 1 undoes the +1 applySetting adds for the DAC. For
                            // example, a saved mode 3 checks option 2, passthrough.
                            checkedIndex = sharedPref.getInt("AUDIO_PROPERTY_MQA_MODE", 0) - 1;
                        } else {
                            populateRadioGroup(group, new String[]{getString2(StringResources.mqa_analog_out), getString2(StringResources.off), getString2(StringResources.mqa_digital_out), getString2(StringResources.mqa_passthrough)});
                            checkedIndex = sharedPref.getInt("AUDIO_PROPERTY_MQA_MODE", 0);
                        }
                        break;
                    }
                    case 6039:
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_SONGCAST", 0);
                        break;
                    case 6041: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_LEEDH_VOLUME", 0);
                        break;
                    }
                    case 6042: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_MAX_VOLUME", 0);
                        break;
                    }
                    case 6043: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.off), getString2(StringResources.on)});
                        checkedIndex = sharedPref.getInt("RENDERER_SETTING_EXTERNAL_CLOCK", 0);
                        break;
                    }
                    // A null or unknown saved source checks the first option, discrete. The match
                    // ignores case.
                    case 6044: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.discrete), getString2(StringResources.ocxo), getString2(StringResources.external)});
                        String clockName = sharedPref.getString("RENDERER_SETTING_PLAYBACK_CLOCK_SOURCE", null);
                        if ("OCXO".equalsIgnoreCase(clockName)) {
                            checkedIndex = 1;
                        } else if ("EXTERNAL".equalsIgnoreCase(clockName)) {
                            checkedIndex = 2;
                        } else {
                            checkedIndex = 0;
                        }
                        break;
                    }
                    case 6045: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.disable), getString2(StringResources.internal), getString2(StringResources.external)});
                        String clockSource = sharedPref.getString("RENDERER_SETTING_OUTPUT_CLOCK_SOURCE", null);
                        if ("INTERNAL".equalsIgnoreCase(clockSource)) {
                            checkedIndex = 1;
                        } else if ("EXTERNAL".equalsIgnoreCase(clockSource)) {
                            checkedIndex = 2;
                        } else {
                            checkedIndex = 0;
                        }
                        break;
                    }
                    // Either INTERNAL or EXTERNAL saved checks the second option. The 6047 row
                    // below does the same, even though its second option is external.
                    case 6046: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.disable), getString2(StringResources.internal)});
                        String clockSource = sharedPref.getString("RENDERER_SETTING_OUTPUT_CLOCK_SOURCE", null);
                        if ("INTERNAL".equalsIgnoreCase(clockSource) ||
                                "EXTERNAL".equalsIgnoreCase(clockSource)) {
                            checkedIndex = 1;
                        } else {
                            checkedIndex = 0;
                        }
                        break;
                    }
                    case 6047: {
                        enableCheckChangedListener = true;
                        populateRadioGroup(group, new String[]{getString2(StringResources.disable), getString2(StringResources.external)});
                        String clockSource = sharedPref.getString("RENDERER_SETTING_OUTPUT_CLOCK_SOURCE", null);
                        if ("INTERNAL".equalsIgnoreCase(clockSource) ||
                                "EXTERNAL".equalsIgnoreCase(clockSource)) {
                            checkedIndex = 1;
                        } else {
                            checkedIndex = 0;
                        }
                        break;
                    }
                }
                if (enableCheckChangedListener) {
                    // The restored value is checked while no listener is attached, so restoring
                    // state is not sent back to the renderer.
                    group.setOnCheckedChangeListener(null);
                    group.check(checkedIndex);
                    group.setOnCheckedChangeListener(this);
                }
                break;
            // Only the device name row is wired. Other text rows keep whatever the base class set
            // up.
            case 7: // text input
                if (id != 6002) {
                    break;
                }
                view.setId(id);
                EditText input = (EditText) view;

                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // On Done or Next the trimmed text is committed only if it is non-empty and
                // differs from the current name. In that case it is sent to the controller,
                // reported to the listener, and written into the stored row text so that reused
                // views show it. In every case the field is reset to deviceName, the keyboard is
                // hidden, and true consumes the action.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE ||
                                actionId == EditorInfo.IME_ACTION_NEXT) {
                            String editedDeviceName = v.getText().toString().trim();
                            if (!editedDeviceName.equals(deviceName) && !editedDeviceName.isEmpty()) {
                                deviceName = editedDeviceName;
                                LuminController.getInstance ().setProductRoom (deviceName);
                                listener.updateDeviceName(deviceName);
                                // The row is found by its setting id in the base class's id list,
                                // and the text at the same position is replaced.
                                int deviceNameIndex = itemIds.indexOf(6002);
                                items.set(deviceNameIndex, deviceName);
                            }
                            v.setText(deviceName);
                            MainWindowController.mainWindow.KeyboardHide(v);
                            v.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });
                break;
            // The switch is shown on every time the row is bound. Turning it off closes the
            // settings dialog, puts the renderer in standby on a separate thread, and unloads the
            // renderer straight away without waiting for the standby call to finish.
            case 4: { // power switch
                Switch toggleButton = (Switch) view.findViewById(400001);
                if (toggleButton == null) {
                    return view;
                }
                view.setId(id);
                toggleButton.setChecked(true);
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        if(!isChecked) {
                            DialogFragment dlg = BrowseViewFragment.settingsDialog;
                            if (dlg != null)
                                dlg.dismiss();

                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    LuminController.getInstance().setStandby(true);
                                }

                            })).start();

                            UPnP_Manager.getInstance().unloadRenderer();
                        }
                    }
                });
                break;
            }
            // Only the max volume row is wired. The bar runs 0 to 70 and stands for 30 to 100, so
            // a saved 75 shows progress 45. The bar is enabled only when the saved volume control
            // value is nonzero.
            case 8: { // seek bar
                boolean enableSeekBarListener = false;
                SeekBar seekBar = (SeekBar) view.findViewById(800001);
                TextView seekBarValue = (TextView) view.findViewById(800002);
                view.setId(id);
                if (id == 6042) {
                    enableSeekBarListener = true;
                    int maxVolume = sharedPref.getInt("RENDERER_SETTING_MAX_VOLUME", 0);
                    seekBarValue.setText(String.valueOf(maxVolume));
                    seekBar.setMax(70);
                    seekBar.setProgress(maxVolume - 30);
                    int volControl = sharedPref.getInt("RENDERER_SETTING_VOL_CONTROL", 0);
                    if (volControl == 0) {
                        seekBar.setEnabled(false);
                    } else {
                        seekBar.setEnabled(true);
                    }
                }
                // Rows other than max volume drop any listener a reused view may still carry.
                if (enableSeekBarListener) {
                    seekBar.setOnSeekBarChangeListener(this);
                } else {
                    seekBar.setOnSeekBarChangeListener(null);
                }
                break;
            }
        }
        return view;
    }

    /**
     * The setting id comes from the parent view, and -1 (no id, or a parent that isn't a view) is
     * ignored. The checked button id is passed on as the index. The call runs on a new thread
     * because applySetting talks to the controller and commits preferences.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        int id = -1;
        ViewParent parent = group.getParent();
        if (parent instanceof View) {
            id = ((View) parent).getId();
        }
        if(id == -1) return;

        final int settingId = id;
        final int index = checkedId;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                applySetting(settingId, index);
            }

        })).start();
    }

    /**
     * Only updates the number beside the bar while the user drags. Progress 45 shows 75. Nothing
     * is sent to the renderer until the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = -1;
        ViewParent parent = seekBar.getParent();
        if (parent instanceof View) {
            id = ((View) parent).getId();
        }
        if(id == -1) return;

        if (fromUser) {
            TextView seekBarValue = (TextView) ((View) parent).findViewById(800002);
            if (id == 6042) {
                int value = progress + 30;
                seekBarValue.setText(String.valueOf(value));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends the final progress once per drag, on a new thread. applySetting adds 30 and drops
     * results outside 30 to 100.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = -1;
        ViewParent parent = seekBar.getParent();
        if (parent instanceof View) {
            id = ((View) parent).getId();
        }
        if(id == -1) return;

        final int settingId = id;
        final int progress = seekBar.getProgress();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                applySetting(settingId, progress);
            }

        })).start();
    }
}
