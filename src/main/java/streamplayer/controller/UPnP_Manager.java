/*
 * Connects the app's screens to LuminController: one lazily created instance receives its device,
 * playback, setting and firmware callbacks, and static helpers load media servers and renderers.
 * Reported renderer values go into the SharedPreferences file named by RendererData, and server
 * values into the file named by CurrentServerData. UI changes reach
 * MainWindowController.mainWindow's fragments, mostly through runOnUiThread. LoadServer and
 * LoadRenderer select a device, record it in LastServer/LastRenderer and persist it, then start
 * threads that query settings, sync the local MediaLibraryDatabase and fetch album art. Firmware
 * upgrades run as a state machine: RendererCheckFirmwareThread or ServerCheckFirmwareThread sends
 * the request for the current state, and the matching *FirmwareMessage callback parses the reply,
 * moves the state and triggers the next request. Most state is public static, shared with other
 * classes and touched from both worker threads and the UI thread.
 */
package streamplayer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import app.browse.BrowseViewFragment;
import app.browse.BrowseData;
import app.browse.LoadingDialog;
import app.browse.MediaLibraryDatabase;
import app.browse.QobuzService;
import app.browse.TidalProvider;
import app.browse.TidalService;
import app.browse.TidalService2;
import app.browse.UpgradeDialog;
import app.image.DeviceCapabilities;
import app.image.FileUtils;
import app.image.ImageUtils;
import app.image.Logger;
import app.queue.QueueAdapter;
import app.resources.StringResources;
import app.settings.DeviceListAdapter;
import app.settings.DeviceListFragment;
import app.settings.RendererSettingsAdapter;
import app.settings.RendererSettingsFragment;
import app.settings.ServerSettingsAdapter;
import app.settings.ServerOptionsFragment;
import app.settings.SettingsListAdapter;
import app.settings.SettingsListFragment;
import app.theme.ActionCallback;
import app.theme.InputSource;
import app.theme.ThemeResolver;
import app.theme.UiThreadRunner;

import com.velvenia.LuminController;
import com.velvenia.SQLService;
import com.velrevo.platinum.DeviceData;
import com.velrevo.platinum.MediaObject;
import com.velrevo.platinum.SourceRef;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance field is loadingRenderer; everything else is static. A new instance from
 * getInstance therefore starts with loadingRenderer false but sees whatever static state earlier
 * code left behind.
 */
public class UPnP_Manager {

	public static final String TAG = UPnP_Manager.class.getSimpleName();
	public static final String serverListPath = "/Server";
	/**
	 * Creates the instance on the first call. After ClearAllData sets upnp_manager to null, the
	 * next call builds a fresh object.
	 */
	public static UPnP_Manager getInstance() { if(upnp_manager==null) upnp_manager = new UPnP_Manager(); return upnp_manager; }
	/**
	 * Firmware update states, kept in ServerFirmwareUpdateState and RendererFirmwareUpdateState
	 * and persisted under UPDATE_STATE. The two *CheckFirmwareThread methods switch on these codes
	 * to choose which request to send next.
	 */
	public static final int kIdle = 0,kChecking = 1;
	public static final int kDownloading = 2,kUpgrading = 3;
	public static final int kCheckDone = 4, kCancelUpgrade = 5,kDownloadingAndUpgrade = 6;
	/**
	 * Remote-access settings, read from the current server's preferences file (named by
	 * CurrentServerData). A REMOTE_PORT above 0 replaces both host and port in media URLs;
	 * otherwise only the host is replaced.
	 */
	public static final String REMOTE_ENABLE = "REMOTE_SETTING_ENABLE";
	public static final String REMOTE_HOST = "REMOTE_SETTING_HOST";
	public static final String REMOTE_PORT = "REMOTE_SETTING_PORT";
	/**
	 * Names the per-server SharedPreferences file. Several keys below live in files named by the
	 * server or renderer UDN, not in one global file.
	 */
	public static final String	MEDIA_DATABASE = "MEDIA_DATABASE";
	/**
	 * Preference file names. RendererData is RENDERER_STORE_PATH followed by the renderer UDN, and
	 * SaveServerDevice uses SERVER_INFO_PATH followed by the server UUID. RENDERER_STORE_PATH and
	 * SERVER_STORE_PATH on their own name the files that hold LAST_RENDERER and LAST_SERVER.
	 */
	public static final String RENDERER_STORE_PATH = "RendererStoreDataTag";
	public static final String SERVER_STORE_PATH = "ServerStoreDataTag";
	public static final String SERVER_INFO_PATH = "ServerInfoDataTag";
	/**
	 * Keys written into the RendererData file when LoadRenderer confirms a renderer and when the
	 * Current* callbacks report settings.
	 */
	public static final String RENDERER_ID = "RENDERER_ID";
	public static final String RENDERER_NAME = "RENDERER_SETTING_NAME";
	public static final String RENDERER_POWER = "RENDERER_SETTING_POWER";
	public static final String SERVER_ID ="SERVER_ID";
	public static final String SERVER_NAME = "SERVER_NAME_TAG";
	public static final String SERVER_ICONURL = "SERVER_ICONURL_TAG";
	public static final String SERVER_UUID = "SERVER_UUID_TAG";
	public static final String SERVER_MODELNAME = "SERVER_MODEL_TAG";
	public static final String SERVER_DEVICEURL = "SERVER_URL_TAG";
	public static final String SERVER_MANUFACTURER = "SERVER_MANU_TAG";
	/**
	 * Renderer setting keys. Each Current* callback below stores the value the device reports
	 * under one of them, mostly as int 0/1 or as a raw int.
	 */
	public static final String RENDERER_MAX_VOL = "RENDERER_SETTING_MAX_VOLUME";
	public static final String RENDERER_VOL_CONTROL = "RENDERER_SETTING_VOL_CONTROL";
	public static final String RENDERER_FP_SAVER = "RENDERER_SETTING_FP_SAVER";
	public static final String RENDERER_FP_DISPLAY = "RENDERER_SETTING_FP_DISPLAY";
	public static final String RENDERER_DIGITAL_OUT = "RENDERER_SETTING_DIGITAL_OUT";
	public static final String RENDERER_ANALOG_AUDIO = "RENDERER_SETTING_ANALOG_AUDIO";
	public static final String RENDERER_OUTPUTENABLE_BNC = "RENDERER_SETTING_ENABLE_BNC";
	public static final String RENDERER_OUTPUTENABLE_AES = "RENDERER_SETTING_ENABLE_AES";
	public static final String RENDERER_OUTPUTENABLE_COAXIAL = "RENDERER_SETTING_ENABLE_COAXIAL";
	public static final String RENDERER_OUTPUTENABLE_OPTICAL = "RENDERER_SETTING_ENABLE_OPTICAL";
	public static final String RENDERER_MAGICPLAY ="RENDERER_SETTING_MAGICPLAY";
	public static final String RENDERER_UPGRADE = "RENDERER_SETTING_UPGRADE";
	/**
	 * NEW_FIRMWARE and CURRENT_FIRMWARE hold FirmwareInfo.versionDate ints; the CheckNew handlers
	 * compare them to decide whether to offer an upgrade.
	 */
	public static final String NEW_FIRMWARE = "RENDERER_NEW_FIRMWARE";
	public static final String CURRENT_FIRMWARE = "RENDERER_CURRENT_FIRMWARE";
	/**
	 * The two firmware handlers read this key with different types: RendererFirmwareMessage reads
	 * an int and checks when it is 0 (the default), while ServerFirmwareMessage reads a boolean
	 * that defaults to true.
	 */
	public static final String AUTO_CHECK_FIRMWARE = "RENDERER_CHECK_NEW_FIRMWARE";
	public static final String UPDATE_STATE = "RENDERER_UPDATE_STATE";
	/**
	 * Holds the positive protocol number from a Protocol reply. At kCheckDone a value of 1 selects
	 * a plain download and 2 or more selects download-and-upgrade.
	 */
	public static final String PROTOCOL_VERSION = "RENDERER_FIRMWARE_PROTOCOL_VERSION";
	public static final String RENDERER_EXT_CLK = "RENDERER_SETTING_EXTERNAL_CLOCK";
	public static final String RENDERER_NETLED = "RENDERER_SETTING_NETWORK_LED";
	public static final String RENDERER_LEEDH_VOL = "RENDERER_SETTING_LEEDH_VOLUME";
	public static final String RENDERER_ROON = "RENDERER_SETTING_ROON_READY";
	public static final String RENDERER_SPOTIFY = "RENDERER_SETTING_SPOTIFY_CONNECT";
	public static final String RENDERER_SONGCAST = "RENDERER_SETTING_SONGCAST";
	public static final String RENDERER_TUNEIN_RADIO = "RENDERER_SETTING_TUNEIN_RADIO";
	public static final String RENDERER_USFILTERDSD = "RENDERER_SETTING_USFILTERDSD";
	public static final String LUMIN_SERVER_VER = "LUMIN_SERVER_DATABASE_VERSION";
	public static final String RENDERER_PLAYBACK_CLK_SOURCE = "RENDERER_SETTING_PLAYBACK_CLOCK_SOURCE";
	public static final String RENDERER_OUTPUT_CLK_SOURCE = "RENDERER_SETTING_OUTPUT_CLOCK_SOURCE";
	public static final String LAST_SERVER = "LAST_SERVER_TAG";
	/**
	 * JSON keys that ParseJSON_FirmwareInfo reads, in this order, from a firmware reply.
	 */
	public static final String FIRMWARE_NAME_KEY = "VERSION_NAME";
	public static final String FIRMWARE_ID_KEY = "VERSION_ID";
	public static final String FIRMWARE_DATE_KEY = "VERSION_DATE";
	/**
	 * Command names matched case-insensitively against the command argument of
	 * RendererFirmwareMessage and ServerFirmwareMessage.
	 */
	public static final String FirmwareCmd_CheckNewVersion = "CheckNew";
	public static final String FirmwareCmd_DownloadUpgrade = "DownloadUpgrade";
	public static final String FirmwareCmd_Download = "Download";
	public static final String FirmwareCmd_Progress = "Progress";
	public static final String FirmwareCmd_Upgrade = "Upgrade";
	public static final String FirmwareCmd_Currentversion = "Current";
	public static final String FirmwareCmd_LastCheckNew = "LastCheckNew";
	public static final String FirmwareCmd_Protocol = "Protocol";
	public static final String LAST_RENDERER = "LAST_RENDERER_TAG";

	/**
	 * View-mode identifiers. In this file only ALBUM_MODE is used, passed to applyViewMode when a
	 * login-error dialog is confirmed.
	 */
	public static final String	INPUT_MODE = "INPUT_VIEW_MODE";
	public static final String	QOBUZ_MODE = "QOBUZ_VIEW_MODE";
	public static final String	TIDAL_MODE = "TIDAL_VIEW_MODE";
	public static final String	UPNP_MODE = "UPNP__VIEW_MODE";
	public static final String	ALBUM_MODE = "ALBUM_VIEW_MODE";
	public static final String	SONG_ROOT ="ALL_SONG_PATH";
	public static final String	ALBUM_ROOT ="ALBUM_ROOT_PATH";
	public static final String	ARTIST_ROOT ="ARTIST_ROOT_PATH";
	public static final String	CHILD_FOLDER = "MEDIA_CHILD";
	public static final String	ALBUM_SEARCH_INFO = "ALBUM_BROWSE_SEARCH_INFO";
	public static final String	SONG_SEARCH_INFO = "SONG_BROWSE_SEARCH_INFO";
	public static final String	ARTIST_SEARCH_INFO = "ARTIST_BROWSE_SEARCH_INFO";
	public static final String	ALBUM_ARTIST_MODE = "ALBUM_ARTIST_VIEW_MODE";
	public static final String	ARTIST_MODE = "ARTIST_VIEW_MODE";
	/**
	 * Object id passed to totalMatch in BackGroundUpdateDB. Any non-zero count for it adds exactly
	 * one to the server's total.
	 */
	public static final String	UNTAGGED_ALBUM = "0$untagged";
	public static final String	SONG_COUNT = "TOTAL_SONG_COUNT";
	public static final String	NAME_MODE = "NAME_VIEW_MODE";
	public static final String	GENRE_MODE = "GENRE_VIEW_MODE";
	public static final String	YEAR_MODE = "YEAR_VIEW_MODE";
	public static final String	COMPOSER_MODE = "COMPOSER_VIEW_MODE";
	public static final String	LAST_MOD_MODE = "LAST_MOD_VIEW_MODE";
	public static final String	SEARCH_ON_OFF ="SEARCH_ON_OFF_KEY";
	public static final String  FOLDER_PATH = "PATH";
	public static final String  GENRE_SEARCH_INFO = "GENRE_BROWSE_SEARCH_INFO";
	public static final String  YEAR_SEARCH_INFO = "YEAR_BROWSE_SEARCH_INFO";
	public static final String  COMPOSER_SEARCH_INFO = "COMPOSER_BROWSE_SEARCH_INFO";
	public static final String  LAST_MOD_SEARCH_INFO = "LAST_MOD_BROWSE_SEARCH_INFO";

	/**
	 * Per-server keys for saved list positions in each view.
	 */
	public static final String	UPNP_POS = "UPNP__POSITION_INDEX";
	public static final String	ALBUM_POS = "ALBUM_POSITION_INDEX";
	public static final String	NAME_POS = "NAME_POSITION_INDEX";
	public static final String	ARTIST_POS = "ARTIST_POSITION_INDEX";
	public static final String	ALBUM_ARTIST_POS = "ALBUM_ARTIST_POSITION_INDEX";
	public static final String	GENRE_POS = "GENRE_POSITION_INDEX";
	public static final String	YEAR_POS = "YEAR_POSITION_INDEX";
	public static final String	COMPOSER_POS = "COMPOSER_POSITION_INDEX";
	public static final String	LAST_MOD_POS = "LAST_MOD_POSITION_INDEX";
	public static final String  RADIO_MODE = "RADIO_VIEW_MODE";
	public static final String  RADIO_POS = "RADIO_POSITION_INDEX";
	public static final String  UPNP_SEARCH_INFO = "UPNP_BROWSE_SEARCH_INFO";
	/**
	 * Per-server keys for the section the user last scrolled to in each view.
	 */
	public static final String	UPNP_SECTION = "UPNP_SECTION_LOCATION";
	public static final String	ALBUM_SECTION = "ALBUM_SECTION_LOCATION";
	public static final String	ARTIST_SECTION = "ARTIST_SECTION_LOCATION";
	public static final String	GENRE_SECTION = "GENRE_SECTION_LOCATION";
	public static final String	YEAR_SECTION = "YEAR_SECTION_LOCATION";
	public static final String	COMPOSER_SECTION = "COMPOSER_SECTION_LOCATION";
	public static final String  SONG_SECTION = "SONG_SECTION_LOCATION";
	public static final String	LAST_MOD_SECTION = "LAST_MOD_SECTION_LOCATION";
	/**
	 * Stores the sort-mode code per server. LoadServer and ScanStateCallback read it back: code 0
	 * shows the all-song view, and any other code shows the album view.
	 */
	public static final String	LAST_SORT = "LAST_SORT_MODE";

	public static final String  YEAR_HEAD = "YEAR_POSITION_INDEX_FOR_HEADER_VIEW";
	public static final String  GENRE_HEAD = "GENRE_POSITION_INDEX_FOR_HEADER_VIEW";

	/**
	 * Audio property keys written by the CurrentDX* and MQA callbacks into the RendererData file,
	 * after which the now-playing codec display is refreshed.
	 */
	public static final String  AUDIO_PROP_FORMAT_CONV = "AUDIO_PROPERTY_FORMAT_CONVERSION";
	public static final String  AUDIO_PROP_MQA_PROV = "AUDIO_PROPERTY_MQA_PROVENANCE";
	public static final String  AUDIO_PROP_MQA_AUTH = "AUDIO_PROPERTY_MQA_AUTHENTICITY";
	public static final String  AUDIO_PROP_MQA_MODE = "AUDIO_PROPERTY_MQA_MODE";
	public static final String  AUDIO_PROP_MQA_SAM_RATE = "AUDIO_PROPERTY_MQA_SAMPLE_RATE";
	public static final String  AUDIO_PROP_MQA_CID = "AUDIO_PROPERTY_MQA_CREATOR_ID";
	public static final String  AUDIO_PROP_OUT_INV_PH = "AUDIO_PROPERTY_OUTPUT_INVERT_PHASE";
	public static final String  AUDIO_PROP_OUT_DE_EMP = "AUDIO_PROPERTY_OUTPUT_DE_EMPHASIS";
	public static final String  AUDIO_PROP_INV_PH = "AUDIO_PROPERTY_INVERT_PHASE";
	public static final String  AUDIO_PROP_DE_EM = "AUDIO_PROPERTY_DEEMPHASIS";
	public static final String	AUDIO_PROP_OUT_SAM_RATE = "AUDIO_PROPERTY_OUTPUT_SAMPLE_RATE";
	public static final String	AUDIO_PROP_OUT_BIT_DEP = "AUDIO_PROPERTY_OUTPUT_BIT_DEPTH";

	/**
	 * Resampling keys for mode 0. ResampleDataKeyForTableID maps a table ID to one of these when
	 * the renderer is not isLuminX1 or the mode is 0.
	 */
	public static final String	RESAMPLING_DSDTOPCM = "RENDERER_RESAMPLING_DSDTOPCM";
	public static final String	RESAMPLING_ENABLE = "RENDERER_RESAMPLING_ENABLE";
	public static final String	RESAMPLING_DSD_FREQ = "RENDERER_RESAMPLING_DSD_SAMPLING_FREQ";
	public static final String	RESAMPLING_BIT_DEPTH = "RENDERER_RESAMPLING_BIT_DEPTH";
	public static final String	RESAMPLING_RATE_384K = "RENDERER_RESAMPLING_RATE_384K";
	public static final String	RESAMPLING_RATE_352K8 = "RENDERER_RESAMPLING_RATE_352K8";
	public static final String	RESAMPLING_RATE_192K = "RENDERER_RESAMPLING_RATE_192K";
	public static final String	RESAMPLING_RATE_176K4 = "RENDERER_RESAMPLING_RATE_176K4";
	public static final String	RESAMPLING_RATE_96K = "RENDERER_RESAMPLING_RATE_96K";
	public static final String	RESAMPLING_RATE_88K2 = "RENDERER_RESAMPLING_RATE_88K2";
	public static final String	RESAMPLING_RATE_48K = "RENDERER_RESAMPLING_RATE_48K";
	public static final String	RESAMPLING_RATE_44K1 = "RENDERER_RESAMPLING_RATE_44K1";
	public static final String	RESAMPLING_RATE_DSD_512 = "RENDERER_RESAMPLING_RATE_DSD512";
	public static final String	RESAMPLING_RATE_DSD_256 = "RENDERER_RESAMPLING_RATE_DSD256";
	public static final String	RESAMPLING_RATE_DSD_128 = "RENDERER_RESAMPLING_RATE_DSD128";
	public static final String	RESAMPLING_RATE_DSD_64 = "RENDERER_RESAMPLING_RATE_DSD64";
	/**
	 * Mode-specific resampling keys: RESAMP_*_SPF_* serve mode 1 and RESAMP_*_USB_* serve mode 2.
	 * Only USB has DSD256/DSD512 keys, which matches loadResamplingInfo querying tables 26 and 27
	 * only for modes 0 and 2.
	 */
	public static final String RESAMP_RATE_SPF_384K = "RENDERER_RESAMP_RATE_SPF_384K";
	public static final String RESAMP_RATE_SPF_352K8 = "RENDERER_RESAMP_RATE_SPF_352K8";
	public static final String RESAMP_RATE_SPF_192K = "RENDERER_RESAMP_RATE_SPF_192K";
	public static final String RESAMP_RATE_SPF_176K4 = "RENDERER_RESAMP_RATE_SPF_176K4";
	public static final String RESAMP_RATE_SPF_96K = "RENDERER_RESAMP_RATE_SPF_96K";
	public static final String RESAMP_RATE_SPF_88K2 = "RENDERER_RESAMP_RATE_SPF_88K2";
	public static final String RESAMP_RATE_SPF_48K = "RENDERER_RESAMP_RATE_SPF_48K";
	public static final String RESAMP_RATE_SPF_44K1 = "RENDERER_RESAMP_RATE_SPF_44K1";
	public static final String RESAMP_RATE_USB_384K = "RENDERER_RESAMP_RATE_USB_384K";
	public static final String RESAMP_RATE_USB_352K8 = "RENDERER_RESAMP_RATE_USB_352K8";
	public static final String RESAMP_RATE_USB_192K = "RENDERER_RESAMP_RATE_USB_192K";
	public static final String RESAMP_RATE_USB_176K4 = "RENDERER_RESAMP_RATE_USB_176K4";
	public static final String RESAMP_RATE_USB_96K = "RENDERER_RESAMP_RATE_USB_96K";
	public static final String RESAMP_RATE_USB_88K2 = "RENDERER_RESAMP_RATE_USB_88K2";
	public static final String RESAMP_RATE_USB_48K = "RENDERER_RESAMP_RATE_USB_48K";
	public static final String RESAMP_RATE_USB_44K1 = "RENDERER_RESAMP_RATE_USB_44K1";
	public static final String RESAMP_BIT_SPF_DEPTH = "RENDERER_RESAMP_BIT_SPF_DEPTH";
	public static final String RESAMP_BIT_USB_DEPTH = "RENDERER_RESAMP_BIT_USB_DEPTH";
	public static final String RESAMP_RATE_SPF_DSD_128 = "RENDERER_RESAMP_RATE_SPF_DSD_128";
	public static final String RESAMP_RATE_SPF_DSD_64 = "RENDERER_RESAMP_RATE_SPF_DSD_64";
	public static final String RESAMP_RATE_USB_DSD_512 = "RENDERER_RESAMP_RATE_USB_DSD_512";
	public static final String RESAMP_RATE_USB_DSD_256 = "RENDERER_RESAMP_RATE_USB_DSD_256";
	public static final String RESAMP_RATE_USB_DSD_128 = "RENDERER_RESAMP_RATE_USB_DSD_128";
	public static final String RESAMP_RATE_USB_DSD_64 = "RENDERER_RESAMP_RATE_USB_DSD_64";

	/**
	 * Clock-source strings stored by CurrentPlaybackClkSource and CurrentOutputClkSource.
	 * PLAYBACK_CLK_EXTERNAL and OUTPUT_CLK_EXTERNAL are the same text "EXTERNAL".
	 */
	public static final String PLAYBACK_CLK_OCXO = "OCXO";
	public static final String PLAYBACK_CLK_DISCRETE = "DISCRETE";
	public static final String PLAYBACK_CLK_EXTERNAL = "EXTERNAL";
	public static final String OUTPUT_CLK_DISABLE = "DISABLE";
	public static final String OUTPUT_CLK_INTERNAL = "INTERNAL";
	public static final String OUTPUT_CLK_EXTERNAL = "EXTERNAL";

	/**
	 * Source categories held in CurrentSource. CurrentSelectedSource maps the renderer's
	 * source-type string to one of these.
	 */
	public static final int	SOURCE_TYPE_UNKNOWN = 0;
	public static final int	SOURCE_TYPE_PLAYLIST = 1;
	public static final int	SOURCE_TYPE_UPNPAV = 2;
	public static final int	SOURCE_TYPE_NETAUX = 3;
	public static final int	SOURCE_TYPE_QUEUE = 4;
	public static final int	SOURCE_TYPE_RADIO = 5;
	public static final int	SOURCE_TYPE_SPOTIFY = 6;
	public static final int	SOURCE_TYPE_SONGCAST = 7;
	public static final int SOURCE_TYPE_INPUT = 8;
	/**
	 * Returned for an unrecognised source string, in which case CurrentSelectedSource leaves
	 * CurrentSource unchanged.
	 */
	public static final int SOURCE_TYPE_UNSUPPORT = -1;

	/**
	 * Source-type strings as the renderer reports them. They are compared with equals, so case
	 * must match exactly.
	 */
	public static final String	LUMIN_SOURCETYPE_NETAUX = "NetAux";
	public static final String	LUMIN_SOURCETYPE_PLAYLIST = "Playlist";
	public static final String	LUMIN_SOURCETYPE_UPNPAV = "UpnpAv";
	public static final String	LUMIN_SOURCETYPE_QUEUE = "Queue";
	public static final String	LUMIN_SOURCETYPE_RADIO = "Radio";
	public static final String	LUMIN_SOURCETYPE_SPOTIFY = "Spotify";
	/**
	 * The renderer's "Receiver" source maps to SOURCE_TYPE_SONGCAST, so the constant name and its
	 * value differ.
	 */
	public static final String	LUMIN_SOURCETYPE_SONGCAST = "Receiver";
	public static final String	LUMIN_SOURCETYPE_INPUT_ANALOG_RCA = "Analog";
	public static final String	LUMIN_SOURCETYPE_INPUT_ANALOG_BALANCE = "Analog XLR";
	public static final String	LUMIN_SOURCETYPE_INPUT_DIGITAL_RCA = "SPDIF";
	public static final String	LUMIN_SOURCETYPE_INPUT_DIGITAL_OPTICAL = "Toslink";
	public static final String	LUMIN_SOURCETYPE_INPUT_DIGITAL_AES = "AES";
	public static final String	LUMIN_SOURCETYPE_INPUT_DIGITAL_USB = "USB";
	public static final String  LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI = "HDMI";
	public static final String  LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI1 = "HDMI 1";
	public static final String  LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI2 = "HDMI 2";
	public static final String  LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI3 = "HDMI 3";
	public static final String  LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI4 = "HDMI 4";
	public static final String  LUMIN_SOURCETYPE_INPUT_HDMI_ARC = "HDMI ARC";

	/**
	 * Exact names that sourceIsInputType treats as physical inputs. Plain "HDMI" is not listed but
	 * still counts, because of the prefix test in sourceIsInputType.
	 */
	public static final String[] LUMIN_SOURCETYPE_INPUT_LIST = {LUMIN_SOURCETYPE_INPUT_HDMI_ARC,LUMIN_SOURCETYPE_INPUT_DIGITAL_USB,LUMIN_SOURCETYPE_INPUT_DIGITAL_RCA,LUMIN_SOURCETYPE_INPUT_DIGITAL_OPTICAL,LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI1,LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI2,LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI3,LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI4,LUMIN_SOURCETYPE_INPUT_DIGITAL_AES,LUMIN_SOURCETYPE_INPUT_ANALOG_RCA,LUMIN_SOURCETYPE_INPUT_ANALOG_BALANCE};
	/**
	 * Built with double-brace initialisation, which creates an anonymous HashMap subclass holding
	 * 12 entries.
	 */
	public static final Map<String, ThemeResolver.IconDrawableKey> inputIconMap = new HashMap<String, ThemeResolver.IconDrawableKey>() {{
		put(LUMIN_SOURCETYPE_INPUT_HDMI_ARC, ThemeResolver.IconDrawableKey.input_hdmi_arc);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_USB, ThemeResolver.IconDrawableKey.input_digital_usb);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_RCA, ThemeResolver.IconDrawableKey.input_digital_rca);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_OPTICAL, ThemeResolver.IconDrawableKey.input_digital_optical);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI1, ThemeResolver.IconDrawableKey.input_digital_hdmi1);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI2, ThemeResolver.IconDrawableKey.input_digital_hdmi2);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI3, ThemeResolver.IconDrawableKey.input_digital_hdmi3);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI4, ThemeResolver.IconDrawableKey.input_digital_hdmi4);
		// Plain "HDMI" shares the first HDMI input's icon.
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI, ThemeResolver.IconDrawableKey.input_digital_hdmi1);
		put(LUMIN_SOURCETYPE_INPUT_DIGITAL_AES, ThemeResolver.IconDrawableKey.input_digital_aes);
		put(LUMIN_SOURCETYPE_INPUT_ANALOG_BALANCE, ThemeResolver.IconDrawableKey.input_analog_balanced);
		put(LUMIN_SOURCETYPE_INPUT_ANALOG_RCA, ThemeResolver.IconDrawableKey.input_analog_rca);
	}};

	/**
	 * Playback states received by CurrentPlaybackState. LUMIN_START is the initial value of
	 * CurrentState and the value ClearAllData restores.
	 */
	public static final int LUMIN_PLAYING = 0;
	public static final int LUMIN_PAUSED = 1;
	public static final int LUMIN_STOPPED = 2;
	public static final int LUMIN_BUFFERING = 3;
	public static final int LUMIN_START = 4;
	/**
	 * Values CurrentDSD2PCM stores under RESAMPLING_DSDTOPCM: a reported 0 becomes DISABLE (1), 2
	 * becomes DOP (3), and any other value becomes ENABLE (2).
	 */
	static public final int DSD2PCM_DISABLE = 1;
	static public final int DSD2PCM_ENABLE = 2;
	static public final int DSD2PCM_DOP = 3;
	/**
	 * Values stored under RESAMPLING_DSD_FREQ for table 13. They are 16, 32 and 48, so they occupy
	 * bits 4–5 and never overlap the 1–3 codes above.
	 */
	static public final int DSD2PCM_176K = 16;
	static public final int DSD2PCM_88K = 32;
	static public final int DSD2PCM_44K = 48;
	/**
	 * 240 is 0xF0 and 15 is 0x0F, so these masks split an int into the frequency nibble (16/32/48)
	 * and the enable nibble (1/2/3).
	 */
	static public final int DSD2PCM_ADV_MASK = 240;
	static public final int DSD2PCM_ENABLE_MASK = 15;

	/**
	 * Values of RENDERER_DIGITAL_OUT.
	 */
	static public final int DIGITALAUDIO_NATIVE = 0;
	static public final int DIGITALAUDIO_CUSTOM = 1;

	/**
	 * Values of RENDERER_ANALOG_AUDIO.
	 */
	static public final int ANALOGAUDIO_NORMAL = 0;
	static public final int ANALOGAUDIO_LOW = 1;

	/**
	 * View codes for the browse screen.
	 */
	public static final int	ALBUM_VIEW = 0;
	public static final int	ALLSONG_VIEW = 1;
	public static final int	HEADER_VIEW = 2;

	/**
	 * Stored under RENDERER_FP_SAVER. CurrentScreensaverMode derives them from the device's mode
	 * and delay.
	 */
	static public final int FP_SAVER_NEVER = 0;
	static public final int FP_SAVER_15MIN = 1;
	static public final int FP_SAVER_1HR = 2;

	/**
	 * Authenticity strings compared case-insensitively in CurrentMQAAuthenticity to pick the codec
	 * label.
	 */
	static public final String LUMIN_MQAAUTHENTICITY_OFF = "false";
	static public final String LUMIN_MQAAUTHENTICITY_MQA = "true";
	static public final String LUMIN_MQAAUTHENTICITY_MQASTUDIO = "MQAStudio";

	/**
	 * Result of ParseJSON_FirmwareInfo. Only versionDate is compared when deciding whether newer
	 * firmware exists; versionName is used only for display.
	 */
	static public class FirmwareInfo
	{
		public String versionName = null;
		/**
		 * Remains -1 when the JSON is missing, invalid, or lacks VERSION_NAME or VERSION_ID,
		 * because parsing stops at the first failing key.
		 */
		public int versionDate = -1;
	}


	/**
	 * Set true by LoadRenderer and by MRAddToController for the remembered renderer. Once true,
	 * RandomLoadRenderer and the random branches of MRAddToController do nothing. This file never
	 * sets it back to false.
	 */
	public static boolean RendererIsLoaded = false;
	/**
	 * Prevents MRAddToController from scheduling more than one delayed RandomLoadRenderer thread.
	 * This file sets it true but never resets it.
	 */
	public static boolean RandomThreadRunning = false;

	/**
	 * Clock sources posted from callback threads. postValue may be called off the main thread;
	 * observers receive the latest value on the main thread, so fast successive posts may deliver
	 * only the last one.
	 */
	public static MutableLiveData<String> playbackClkSourceLive = new MutableLiveData<>();
	public static MutableLiveData<String> outputClkSourceLive = new MutableLiveData<>();

	/**
	 * Null until a Current reply for the server has been parsed. GetFirmwareName(true) and the
	 * server CheckNew branch read it, so they depend on that reply having arrived first.
	 */
	public static FirmwareInfo ServerVerInfo = null;
	/**
	 * Current server upgrade state (a k* code). Change it through ServerUpdateState so the value
	 * is also persisted.
	 */
	public static int ServerFirmwareUpdateState = 0;
	/**
	 * Set from a positive Protocol reply; ServerCheckFirmwareThread sets it to 2 when starting
	 * from kIdle.
	 */
	public static int ServerFirmwareProtocol = -1;
	public static FirmwareInfo RendererVerInfo = null;
	public static int RendererFirmwareUpdateState = 0;
	public static int RendererFirmwareProtocol = -1;
	/**
	 * UDN of the selected server. It names the per-server SharedPreferences file, the AlbumArt
	 * folder and the <udn>.db database file. It is set at the start of LoadServer, so later reads
	 * already target the new server.
	 */
	public static String CurrentServerData = "";
	/**
	 * RENDERER_STORE_PATH plus the renderer UDN once LoadRenderer confirms a renderer; set to ""
	 * when confirmation fails and by ClearAllData.
	 */
	public static String RendererData = "";
	/**
	 * Downloads every album's cover into <rootDir>/<server UDN>/AlbumArt/ on a background thread.
	 * Cover URLs are rewritten to the remote host and port when a remote connection is up,
	 * otherwise to the current server's host. An offline server without remote access downloads
	 * nothing.
	 */
	public static void BackGroundDownloadMissingAlbumArt()
	{
		// Builds a path such as <rootDir>/<udn>/AlbumArt/. The directory is created before the
		// window check, so it exists even when no download follows.
		final String localCoverPath = String.format("%s/%s/AlbumArt/",FileUtils.rootDir.toString(),CurrentServerData);
		File file = new File(localCoverPath);
		if(file.exists() == false)
			file.mkdirs();
		// SharedPreferences come from the activity, so without a main window no host can be
		// resolved and the method stops.
		if(MainWindowController.mainWindow==null) return;
		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData,0);
		final String finalHost;
		int host_port = -1;
		DeviceData server = LuminController.getInstance().getCurrentServer();
		// isOfflineAvailable is tested before isOfflineMode, so a reachable remote host takes
		// priority. A stored port of 0 (the default here) leads to host-only replacement below.
		if (BrowseViewFragment.isOfflineAvailable) {
			finalHost = settings.getString(REMOTE_HOST, "");
			host_port = settings.getInt(REMOTE_PORT,0);
		} else if (BrowseViewFragment.isOfflineMode) return;
		else if(server!=null) {
			// A malformed device URL leaves host null, and album-art URLs are then fetched
			// unchanged.
			String host = null;
			try {
				URL uri = new URL(server.getDeviceURL());
				host = uri.getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			finalHost = host;
		}
		else
			finalHost = null;
		// The anonymous Runnable can capture only final or effectively final locals, hence the
		// final copies of host and port.
		final int finalHost_port = host_port;

		// Clears the stop flag just before the thread starts. LoadServer, ClearLastServer and
		// ScanStateCallback set it true so that a running loop leaves at its next album.
		StopDownloadCover = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Ids come from whichever database file MediaLibraryDatabase has open, which
				// LoadServer switches with setDbFileName and reopen.
				List<String> tracks = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getAlbumIds();
				if (tracks == null) return;
				MainWindowController.mainWindow.browseViewController.setProgressVisible(true);
				for(String id : tracks) {
					// Checked once per album, so a stop request takes effect only after the
					// current download finishes.
					if(StopDownloadCover)
					{
						try {
							MainWindowController.mainWindow.browseViewController.setProgressVisible(false);
						}
						catch (Exception e) { e.printStackTrace(); }
						return;
					}
					// Albums without an object or without an album-art URL are skipped silently.
					MediaObject object = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getMediaObject(id);
					if(object!=null) {
						String url = object.getAlbumArt();
						if(url!=null&&url.length()!=0) {
							// The cache file name is derived from the stored URL before host
							// rewriting, so one cover maps to the same file whether it is fetched
							// locally or through the remote host.
							String imgPath = localCoverPath + FileUtils.getCacheFileName(url);
							if (finalHost != null) {
								if (finalHost_port > 0)
									url = replaceHostAndPortInURL(url, finalHost, finalHost_port);
								else url =replaceHostInURL(url, finalHost);
							}
							// DownloadfromURL is static synchronized, so downloads from
							// overlapping cover threads run one at a time.
							DownloadfromURL(url, imgPath);
						}
					}
				}
				// Hides the progress indicator after a full pass; the stop path above hides it
				// too.
				try {
					MainWindowController.mainWindow.browseViewController.setProgressVisible(false);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}).start();
	}
	/**
	 * On a worker thread, decides whether the local database for the current server must be
	 * rebuilt. When isLuminserver is true it compares database versions and calls
	 * processDatabaseInBackground; otherwise it compares getAlbumCount with the server's
	 * totalMatch count and calls loadMediaInBackground. reindex forces a rebuild in either branch,
	 * except where the early returns below apply.
	 */
	public static void BackGroundUpdateDB(final boolean reindex)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean bReIndex = reindex;
				// Without a current server (offline mode, for example) the thread does nothing.
				DeviceData server = LuminController.getInstance().getCurrentServer();
				if (server!=null) {
					if(LuminController.getInstance().isLuminserver()) {
						int serverState = LuminController.getInstance().getServerState();
						// When getServerState returns 4 or 5, any loading dialog is replaced by
						// the library-scanning dialog and no rebuild starts.
						if (serverState == 4 || serverState == 5) {
							if (MainWindowController.mainWindow != null) {
								MainWindowController.mainWindow.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (MainWindowController.mLoadDialog != null)
												MainWindowController.mLoadDialog.dismiss();
											MainWindowController.mainWindow.browseViewController.showLibraryScanningDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							}
							return;
						}
						// getVersion returns -1 for a database with no version, which forces
						// processing.
						int dbVersion = MediaLibraryDatabase.getVersion();
						// Example: local version 12 against server version 13 starts processing;
						// 13 against 13 starts it only when reindex is true.
						if(dbVersion == -1 || dbVersion != LuminController.getInstance().getServerDbVersion() || bReIndex) {
							try {
								MainWindowController.mainWindow.browseViewController.setProgressVisible(true);
							}
							catch (Exception e) { e.printStackTrace(); }
							SQLService.getInstance().processDatabaseInBackground(server.UUID);
						}
					}
					else {
						// An empty root means there is nothing to browse, so the progress
						// indicator is hidden and no load starts.
						String serverRoot = SQLService.getInstance().findRootForServer(server.UUID);
						if (serverRoot.isEmpty()) {
							try {
								MainWindowController.mainWindow.browseViewController.setProgressVisible(false);
							}
							catch (Exception e) { e.printStackTrace(); }
							return;
						}
						// Local count from getAlbumCount, compared below with totalMatch on the
						// server root.
						int databaseTrackCount = MediaLibraryDatabase.getAlbumCount();
						int serverTrackCount = LuminController.getInstance().totalMatch(serverRoot);
						int unTaggedCount = LuminController.getInstance().totalMatch(UNTAGGED_ALBUM);
						// Untagged items add one to the total however many there are, e.g. 499
						// plus any untagged items gives 500.
						if(unTaggedCount!=0)
							++serverTrackCount;
						// the server reports far fewer items than the local database holds
						if(serverTrackCount < databaseTrackCount * 0.1) return;
						// Example: local 500, server 499 plus untagged gives 500, so nothing
						// reloads unless reindex is set. Local 500 against server 40 was already
						// stopped by the 10% test (40 < 50).
						if( (databaseTrackCount != serverTrackCount) || bReIndex) {
							try {
								MainWindowController.mainWindow.browseViewController.setProgressVisible(true);
							}
							catch (Exception e) { e.printStackTrace(); }
							SQLService.getInstance().loadMediaInBackground(server.UUID, serverRoot);
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Resets static session state: firmware states and protocols, version info, server and
	 * renderer ids, current source and playback state. RendererIsLoaded, RandomThreadRunning,
	 * StopDownloadCover, IsLumin_U/M and the clock-source LiveData are left as they are.
	 */
	public static void ClearAllData()
	{
		ServerFirmwareUpdateState = 0;
		ServerFirmwareProtocol = -1;
		RendererFirmwareUpdateState = 0;
		RendererFirmwareProtocol = -1;
		RendererVerInfo = null;
		ServerVerInfo = null;
		CurrentServerData="";
		RendererData="";
		CurrentSource = 0;
		CurrentInputType = null;
		CurrentState = LUMIN_START;
		LastServer="";
		LastRenderer="";
		// Posting null tells observers the input list is empty. updateRendererSourceList treats
		// null like an empty list.
		rendererSourceList.postValue(null);

		loadLastRendererThread = null;
		// Drops the singleton so that the next getInstance creates a new one with loadingRenderer
		// false.
		upnp_manager = null;
	}
	/**
	 * Downloads url into localPath, then decodes the file downsampled for a target of 720 px (360
	 * on small screens) and rewrites it as a compressed bitmap at quality 70. The method is static
	 * synchronized, so calls from different threads run one after another.
	 */
	public static synchronized void DownloadfromURL(String url, String localPath) {
		File file = new File(localPath);
		// An existing file is kept when it is under seven days old; otherwise it is downloaded
		// again and overwritten.
		if(file.exists())
		{
			// keep cached covers younger than a week
			long min = (int) ((Calendar.getInstance().getTimeInMillis() - file.lastModified()) / 1000) / 60;
			int day = (int)min / 60 / 24;
			if(day < 7)
				return;
		}
		// The same value is passed as required width and height to calculateInSampleSize.
		int targetWidth = 720;
		if(MainWindowController.SmallScreen) targetWidth = 360;
		FileOutputStream output = null;
		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		Bitmap bitmap = null;
		// Checked after the age test, so a fresh cached file is kept even for a null or empty URL.
		if(url == null || url.length() == 0)
			return;
		try {
			// Opening the stream truncates the cached file before the download has succeeded; any
			// IOException from here on deletes the file in the catch.
			output = new FileOutputStream(file);
			URL urlo = new URL(url);
			urlConnection = (HttpURLConnection) urlo.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			out = new BufferedOutputStream(output, 8192);

			int d;
			// Copies one byte per call; the 8192-byte buffered streams keep each call cheap.
			while ((d = in.read()) != -1) {
				out.write(d);
			}
			// The raw download must be flushed and closed before decodeFile reads it back from
			// disk. Nulling out and in stops the finally block from closing them a second time.
			out.flush();
			out.close();
			out = null;
			in.close();
			in = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the dimensions, so the sample size can be chosen without
			// loading the whole image into memory.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(localPath, options);
			// The sample size comes from the real image size against the 720 or 360 target.
			options.inSampleSize = ImageUtils.calculateInSampleSize(options, targetWidth, targetWidth);
			options.inJustDecodeBounds = false;
			// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves memory;
			// alpha is lost.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Purgeable and input-shareable decoding are requested only where DeviceCapabilities
			// reports support; Android ignores these flags from API 21 on.
			if (DeviceCapabilities.isPurgeableSupported()) {
				options.inPurgeable = true;
				options.inInputShareable = true;
			}
			bitmap = BitmapFactory.decodeFile(localPath, options);
			// Opening the file again truncates it, so the compressed bitmap replaces the raw
			// download at the same path.
			output = new FileOutputStream(file);
			if (bitmap != null)
				bitmap.compress(FileUtils.compressFormat, 70, output);

		} catch (IOException e) {
			// Any I/O failure, including an HTTP error that makes getInputStream throw, deletes
			// the partial file, so the next pass sees no file and retries.
			e.printStackTrace();
			file.delete();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null)
					in.close();
				if (bitmap!=null)
					bitmap.recycle();
				if (output!=null) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
			}
		}
	}
	/**
	 * Returns the versionName from the last Current reply for the server or the renderer. The
	 * matching VerInfo must already have been set by ServerFirmwareMessage or
	 * RendererFirmwareMessage.
	 */
	public static String GetFirmwareName(boolean server)
	{
		if(server)
			return ServerVerInfo.versionName;
		return RendererVerInfo.versionName;
	}
	/**
	 * Returns the saved search text for a sort mode from the current server's preferences. An
	 * absent main window, or a mode without a case here, gives "".
	 */
	public static String GetSearchStringForSort(BrowseData.SortMode sortMode)
	{
		if(MainWindowController.mainWindow==null) return "";
		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData,0);
		switch(sortMode)
		{
			case kSortByName:
				return settings.getString(UPnP_Manager.SONG_SEARCH_INFO,"");
			case kSortByAlbum:
				return settings.getString(UPnP_Manager.ALBUM_SEARCH_INFO,"");
			case kSortByYear:
				return settings.getString(UPnP_Manager.YEAR_SEARCH_INFO,"");
			case kSortByGenre:
				return settings.getString(UPnP_Manager.GENRE_SEARCH_INFO,"");
			case kSortByArtist:
			// Artist and album-artist sorts share one search string.
			case kSortByAlbumArtist:
				return settings.getString(UPnP_Manager.ARTIST_SEARCH_INFO,"");
			case kSortByComposer:
				return settings.getString(UPnP_Manager.COMPOSER_SEARCH_INFO,"");
			case kSortByLastMod:
				return settings.getString(UPnP_Manager.LAST_MOD_SEARCH_INFO,"");
			default:break;
		}
		return "";
	}

	/**
	 * On a worker thread, re-requests the volume-control state and, for isLuminDac devices, the
	 * enable state of outputs 0–3. These indices match CurrentOutputEnable's BNC, coaxial, AES and
	 * optical keys. Nothing is requested unless the magic-audio version is above 7.
	 */
	public static void LoadOutputEnable()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(LuminController.getInstance().isMagicAudioSupported()){
					try {
						// The 1–2 ms sleeps space the requests out; the replies arrive later
						// through the Current* callbacks.
						if(LuminController.getInstance().getMagicAudioVersion()>7) {
							Thread.sleep(1);
							LuminController.getInstance().getVolControlDisable();
							if(LuminController.getInstance().isLuminDac()) {
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(0);
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(1);
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(2);
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(3);
							}
						}

					}
					catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		}).start();
	}
	/**
	 * Rebuilds a DeviceData from the SERVER_INFO_PATH+udn preferences written by SaveServerDevice.
	 * For a UDN never saved it still returns an object, with every field null.
	 */
	static public DeviceData LoadServerDevice(String udn)
	{
		if(udn==null || udn.length()==0) return null;
		if(MainWindowController.mainWindow==null) return null;
		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(SERVER_INFO_PATH+udn,0);
		// Every field is read back with a null default, so a partially saved entry yields nulls
		// for the missing fields.
		DeviceData server = new DeviceData();
		server.setFriendlyName(settings.getString(SERVER_NAME, null));
		server.setIconUrl(settings.getString(SERVER_ICONURL, null));
		server.setUUID(settings.getString(SERVER_UUID, null));
		server.setModelName(settings.getString(SERVER_MODELNAME, null));
		server.setDeviceURL(settings.getString(SERVER_DEVICEURL, null));
		server.setManufacturerName(settings.getString(SERVER_MANUFACTURER, null));
		return server;
	}
	/**
	 * Maps a resampling table ID and output mode (0, 1 = SPF, 2 = USB) to its preference key.
	 * Renderers that are not isLuminX1 are sent back through the recursion with mode 0. Example:
	 * (16, 2) gives RESAMP_RATE_USB_192K on an X1 and RESAMPLING_RATE_192K elsewhere. Unknown
	 * tables give "".
	 */
	public static String ResampleDataKeyForTableID(int TableID,int mode)
	{
		// The recursion runs at most once, because the second call has mode 0.
		if(!LuminController.getInstance().isLuminX1()&&mode!=0) return ResampleDataKeyForTableID(TableID,0);
		switch(TableID)
		{
			case 14:
				if(mode==0) return RESAMPLING_RATE_384K;
				else if(mode==1) return RESAMP_RATE_SPF_384K;
				else if(mode==2) return RESAMP_RATE_USB_384K;
				break;
			case 15:
				if(mode==0) return RESAMPLING_RATE_352K8;
				else if(mode==1) return RESAMP_RATE_SPF_352K8;
				else if(mode==2) return RESAMP_RATE_USB_352K8;
				break;
			case 16:
				if(mode==0) return RESAMPLING_RATE_192K;
				else if(mode==1) return RESAMP_RATE_SPF_192K;
				else if(mode==2) return RESAMP_RATE_USB_192K;
				break;
			case 17:
				if(mode==0) return RESAMPLING_RATE_176K4;
				else if(mode==1) return RESAMP_RATE_SPF_176K4;
				else if(mode==2) return RESAMP_RATE_USB_176K4;
				break;
			case 18:
				if(mode==0) return RESAMPLING_RATE_96K;
				else if(mode==1) return RESAMP_RATE_SPF_96K;
				else if(mode==2) return RESAMP_RATE_USB_96K;
				break;
			case 19:
				if(mode==0) return RESAMPLING_RATE_88K2;
				else if(mode==1) return RESAMP_RATE_SPF_88K2;
				else if(mode==2) return RESAMP_RATE_USB_88K2;
				break;
			case 20:
				if(mode==0) return RESAMPLING_RATE_48K;
				else if(mode==1) return RESAMP_RATE_SPF_48K;
				else if(mode==2) return RESAMP_RATE_USB_48K;
				break;
			case 21:
				if(mode==0) return RESAMPLING_RATE_44K1;
				else if(mode==1) return RESAMP_RATE_SPF_44K1;
				else if(mode==2) return RESAMP_RATE_USB_44K1;
				break;
			case 24:
				if(mode==0) return RESAMPLING_RATE_DSD_64;
				else if(mode==1) return RESAMP_RATE_SPF_DSD_64;
				else if(mode==2) return RESAMP_RATE_USB_DSD_64;
				break;
			case 25:
				if(mode==0) return RESAMPLING_RATE_DSD_128;
				else if(mode==1) return RESAMP_RATE_SPF_DSD_128;
				else if(mode==2) return RESAMP_RATE_USB_DSD_128;
				break;
			// Tables 26 and 27 have no mode-1 key, so (26, 1) falls through to break and returns
			// "".
			case 26:
				if(mode==0) return RESAMPLING_RATE_DSD_256;
				else if(mode==2) return RESAMP_RATE_USB_DSD_256;
				break;
			case 27:
				if(mode==0) return RESAMPLING_RATE_DSD_512;
				else if(mode==2) return RESAMP_RATE_USB_DSD_512;
				break;
			// Table 22 selects a bit-depth key, not a sample-rate key.
			case 22:
				if(mode==0) return RESAMPLING_BIT_DEPTH;
				else if(mode==1) return RESAMP_BIT_SPF_DEPTH;
				else if(mode==2) return RESAMP_BIT_USB_DEPTH;
				break;
			default:break;
		}
		return "";
	}
	/**
	 * Stores six device fields under SERVER_INFO_PATH plus the device UUID so that
	 * LoadServerDevice can rebuild the server while it is offline.
	 */
	public static void SaveServerDevice(DeviceData device)
	{
		if(device==null) return;
		if(MainWindowController.mainWindow==null) return;
		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(SERVER_INFO_PATH+device.getUUID(),0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SERVER_NAME,device.getFriendlyName()).putString(SERVER_ICONURL,device.getIconUrl()).putString(SERVER_UUID,device.getUUID()).putString(SERVER_MODELNAME,device.getModelName()).putString(SERVER_DEVICEURL,device.getDeviceURL()).putString(SERVER_MANUFACTURER,device.getManufacturerName());
		// apply writes the values to disk asynchronously; an immediate LoadServerDevice still sees
		// them, because the in-memory SharedPreferences is updated at once.
		editor.apply();
	}
	/**
	 * Passes a metadata or URL string through convertDidl together with the host to use. Offline
	 * with remote access, that is REMOTE_HOST/REMOTE_PORT; offline without it, the string comes
	 * back unchanged; online, it is the host of the current server's device URL with port 0. Null
	 * or empty input is returned as is.
	 */
	public static String checkAndFixIP(String ip)
	{
		if(ip!=null&&ip.length()!=0)
		{
			int host_port = 0;
			String host = null;
			if(BrowseViewFragment.isOfflineMode)
			{
				if(BrowseViewFragment.isOfflineAvailable)
				{
					try {
						// A missing main window is caught, leaving host null and port 0 for
						// convertDidl.
						SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData, 0);
						host = settings.getString(REMOTE_HOST, "");
						host_port = settings.getInt(REMOTE_PORT,0);
					}
					catch (Exception e) { e.printStackTrace(); }
				}
				else return ip;
			}
			else
			{
				// Online with no current server, host stays null.
				DeviceData server = LuminController.getInstance().getCurrentServer();
				if(server!=null) {
					try {
						URL uri = new URL(server.getDeviceURL());
						host = uri.getHost();
					} catch (MalformedURLException e) { e.printStackTrace(); }
				}
			}
			ip = LuminController.getInstance().convertDidl(ip, host, host_port);
		}
		return ip;
	}

	/**
	 * On a worker thread, tests whether the remote host serves the current server's media. Each of
	 * up to 3 rounds picks a random item URI, rewrites it to the remote host and sends HEAD
	 * requests, at most 3 per round, so at most 9 requests in all. The result is written to
	 * isOfflineAvailable.
	 */
	public static void checkRemoteServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs only when a server has been chosen, a main window exists and REMOTE_ENABLE
				// is true for that server.
				if(LastServer==null||LastServer.length()==0) return;
				if(MainWindowController.mainWindow==null) return;
				// Captured so that a server switch during probing can be detected and the result
				// dropped.
				final String oldUdn = LastServer;
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData,0);
				boolean bRemoteEnable = settings.getBoolean(REMOTE_ENABLE, false);
				if( bRemoteEnable == false) return;
				final String finalHost;
				final int host_port;
				finalHost = settings.getString(REMOTE_HOST, "");
				// The default is -1 here but 0 elsewhere; either way a value at or below 0 means
				// host-only replacement.
				host_port = settings.getInt(REMOTE_PORT,-1);
				boolean bConnected = false;
				int count = 0;
				String itemUri;
				String strBaseURL;
				while(count<3) {
					if (bConnected) break;
					// Tested at the start of each round, so switching servers ends the probe
					// early.
					if(!oldUdn.equalsIgnoreCase(LastServer)) return;
					// A fresh random item each round, so a single missing file cannot fail all
					// rounds.
					itemUri = MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).getRandomItemUri();
					if (finalHost != null && finalHost.length() > 0) {
						if (host_port > 0) strBaseURL = replaceHostAndPortInURL(itemUri, finalHost, host_port);
						else strBaseURL = replaceHostInURL(itemUri, finalHost);
						int i = 0;
						// Retries the same URL up to 3 times, and only on 404.
						while (i < 3) {
							try {
								URL url = new URL(strBaseURL);
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								// HEAD asks for headers only, so media files are not downloaded.
								connection.setRequestMethod("HEAD");
								connection.connect();
								// Any status other than 404, redirects and server errors included,
								// counts as reachable.
								int responseCode = connection.getResponseCode();
								if (responseCode == 404) {
									++i;
									connection.disconnect();
									bConnected = false;
								}
								else {
									bConnected = true;
									break;
								}
							} catch (IOException e) {
								// An I/O failure leaves bConnected false and ends this round; the
								// outer loop tries another item.
								e.printStackTrace();
								break;
							}
						}
					}
					++count;
				}
				// Checked again so that a probe for an old server cannot overwrite the new
				// server's flag.
				if(!oldUdn.equalsIgnoreCase(LastServer)) return;
				BrowseViewFragment.isOfflineAvailable = bConnected;
			}
		}).start();
	}

	/**
	 * "" means no renderer is loaded; unloadRenderer and ClearAllData reset it.
	 */
	public static String getLastRenderer() {
		return LastRenderer;
	}
	/**
	 * The lazily created singleton; ClearAllData sets it back to null.
	 */
	public static UPnP_Manager upnp_manager = null;
	/**
	 * UDN of the loaded server, or "" when none is loaded. LoadServer compares it
	 * case-insensitively to skip reloading the same server, and MSRemovedFromController clears it
	 * to force a reload.
	 */
	public static String LastServer = "";
	public static String LastRenderer = "";
	public static String getLastServer() {
		return LastServer;
	}
	public static String replaceHostInURL(String urlString, String newHost) {
		try {
			URL url = new URL(urlString);
			// getFile does not include a #fragment, so a fragment is not carried over to the
			// result.
			URL newUrl = new URL(url.getProtocol(), newHost, url.getPort(), url.getFile());
			return newUrl.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return urlString;
	}
	public static String replaceHostAndPortInURL(String urlString, String newHost,int newPort) {
		try {
			URL url = new URL(urlString);
			URL newUrl = new URL(url.getProtocol(), newHost, newPort, url.getFile());
			return newUrl.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return urlString;
	}
	/**
	 * Resolves an object id to its album-art URL through LuminController.
	 */
	public static String getURLFromObject(String id)
	{
		return LuminController.getInstance().getAlbumArt(id);
	}
	/**
	 * Guards against overlapping LoadRenderer calls on this instance. Both outcomes of the
	 * renderer check at the end reset it to false.
	 */
	public boolean loadingRenderer = false;
	/**
	 * Switches the controller to renderer udn. It resets the now-playing UI, selects the renderer,
	 * and only if getCurrentRenderer then reports that UDN does it record
	 * RendererData/LastRenderer, persist them and start the settings queries, credential logins
	 * and event subscription. Calls for the renderer already loaded, and calls made while a load
	 * is running, return at once.
	 */
	public void LoadRenderer(String udn) {
		DeviceData rendererDevice = LuminController.getInstance().getCurrentRenderer();
		// A repeat request for the current renderer is ignored only while a renderer device is
		// set. After unloadRenderer clears LastRenderer, the same UDN loads again.
		if(rendererDevice!=null&&LastRenderer.equalsIgnoreCase(udn)) return;
		if(loadingRenderer) return;
		// Set before the device is confirmed, which stops pending RandomLoadRenderer threads from
		// choosing a different renderer.
		RendererIsLoaded = true;
		loadingRenderer = true;
		// Drops the old renderer's event subscription before switching.
		if(rendererDevice!=null)
			LuminController.getInstance().unsubscribeLinnService();
		// Clearing the source makes the next CurrentSelectedSource count as a change and update
		// the UI.
		CurrentSource = 0;
		CurrentInputType = null;
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setPlaybackMetadata("");
			((QueueAdapter) MainWindowController.mainWindow.queueViewController.getListAdapter()).reloadItems(true);
			// On loadLastRendererThread the reset is skipped. On other threads,
			// runOnUiThreadAndWait blocks this thread until now-playing and volume have been reset
			// on the UI thread.
			if(Thread.currentThread() != loadLastRendererThread) {
				new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {
					@Override
					public void onComplete() {
						try {
							MainWindowController.mainWindow.nowPlayingViewController.resetNowPlaying();
							MainWindowController.mainWindow.nowPlayingViewController.setVolume(0,0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).runOnUiThreadAndWait();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		// The selection is read back right after being requested; a null device or a different
		// UUID counts as failure.
		LuminController.getInstance().setCurrentRenderer(udn);
		LuminController.getInstance().requestMagicAudioVersion();
		rendererDevice = LuminController.getInstance().getCurrentRenderer();
		if(rendererDevice != null && rendererDevice.getUUID().equalsIgnoreCase(udn)) {
			RendererData = RENDERER_STORE_PATH + udn;
			LastRenderer = udn;
			if (MainWindowController.mainWindow != null) {
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RendererData, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(RENDERER_ID, udn);
				// commit writes synchronously, so a new renderer always starts with UPDATE_STATE
				// at kIdle on disk.
				editor.putInt(UPDATE_STATE, kIdle);
				editor.commit();
			}

			// Source list, resampling queries and subscription run only for renderers where
			// isLinnSupported is true.
			if (LuminController.getInstance().isLinnSupported()) {
				loadResamplingInfo();
				// Runs before the worker thread below, so input sources are published before
				// updateSource runs.
				updateRendererSourceList();

				// Unsubscribes again here; the worker thread below subscribes afresh.
				LuminController.getInstance().unsubscribeLinnService();
				if (MainWindowController.mainWindow != null) {
					SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RENDERER_STORE_PATH, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(LAST_RENDERER, udn).commit();
				}
				// Credentials come first, then time, firmware protocol, mute and volume queries.
				// After 500 ms updateSource runs on the main thread, and last comes the
				// subscription loop.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (LuminController.getInstance().isTidalSupported()) {
								// Magic-audio versions above 14 use the oauth2 credential id with
								// TidalService2; older versions use the other id with
								// TidalService.
								if(LuminController.getInstance().getMagicAudioVersion()>14) {
									LuminController.getInstance().getCredential("tidal.oauth2");
									TidalService2.getInstance().resetLoginRetries();
									LuminController.getInstance().loginCredentialService("tidal.oauth2");
								} else {
									LuminController.getInstance().getCredential("tidalhifi.com");
									TidalService.getInstance().resetRetry();
									LuminController.getInstance().loginCredentialService("tidalhifi.com");
								}
							}
							if (LuminController.getInstance().isQobuzSupported()) {
								LuminController.getInstance().getCredential("qobuz.com");
							}
							// magicAudio_FirmwareProtocol starts the renderer firmware flow, whose
							// Protocol reply arrives in RendererFirmwareMessage.
							LuminController.getInstance().getTimeAction();
							LuminController.getInstance().magicAudio_FirmwareProtocol(0);
							LuminController.getInstance().getMute();
							LuminController.getInstance().getVolume();
							// A fixed 500 ms wait gives the mute and volume replies time before
							// the source display refreshes.
							Thread.sleep(500);
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										MainWindowController.mainWindow.nowPlayingViewController.updateSource();
									}
									catch (Exception e) { e.printStackTrace(); }
								}
							});
							// Up to 5 attempts with a 5 s sleep after each failure, the last one
							// included, so about 25 s in the worst case.
							int i = 0;
							while (i < 5) {
								if (!LuminController.getInstance().subscribeLinnService())
									Thread.sleep(5000);
								else break;
								++i;
							}
						} catch (InterruptedException e) {}
					}
				}).start();
			}
			// If the renderer comes back while the state is kUpgrading, the upgrade dialog is
			// closed and the state returns to kIdle.
			if (LuminController.getInstance().isMagicAudioSupported()) {
				if(RendererFirmwareUpdateState==kUpgrading)
				{
					FirmwareUpgradeFinish();
					RendererUpdateState(kIdle);
				}
				// These flags are cleared again by unloadRenderer.
				IsLumin_U = LuminController.getInstance().isLuminDac();
				IsLumin_M = LuminController.getInstance().isLuminAmp();
			}
			// Refreshes the settings list and the renderer list if they are showing. Fragment
			// lookups can throw IllegalStateException once the dialog is detached, so those are
			// logged.
			if (BrowseViewFragment.settingsDialog != null) {
				try {
					SettingsListFragment settingsListFragment = (SettingsListFragment) BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag("SettingViewController");
					if (settingsListFragment != null && settingsListFragment.isVisible() ) {
						try {
							// Looks the fragment up again inside the runnable, because the
							// instance found above may have been replaced by the time the UI
							// thread runs it.
							MainWindowController.mainWindow.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										((SettingsListFragment) BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag("SettingViewController")).refreshList();
									} catch (IllegalStateException stateException) {
										Logger.error(TAG, stateException.toString());
									}
								}
							});
						} catch (Exception e) { e.printStackTrace(); }
					}

					DeviceListFragment deviceListFragment = (DeviceListFragment) BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag("RendererListViewController");
					if (deviceListFragment != null && deviceListFragment.isVisible()) {
						try {
							MainWindowController.mainWindow.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										((DeviceListAdapter) ((DeviceListFragment) BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag("RendererListViewController")).getListAdapter()).loadDevices();
									} catch (IllegalStateException stateException) {
										Logger.error(TAG, stateException.toString());
									}
								}
							});
						} catch (Exception e) { e.printStackTrace(); }
					}
				} catch (IllegalStateException stateException) {
					Logger.error(TAG, stateException.toString());
				}
			}
			// Reloads the radio list for the newly selected renderer.
			try {
				MainWindowController.mainWindow.browseViewController.startRadioLoad();
			} catch (Exception e) { e.printStackTrace(); }
			// Cleared only after all requests have been queued, so a second LoadRenderer for
			// another UDN waits out this whole setup.
			loadingRenderer = false;
		}
		else {
			// Failure leaves RendererData empty; RendererIsLoaded stays true.
			RendererData = "";
			loadingRenderer = false;
		}
	}
	/**
	 * Switches browsing to server udn. It saves the previous server, resets the browse UI, selects
	 * the new server and then takes one of three paths: offline (device not found), a browse-only
	 * server (three hard-coded models), or a normal server whose local <udn>.db is opened or
	 * built. Being synchronized, calls on the same instance run one at a time.
	 */
	public synchronized void LoadServer(String udn) {
		// Reselecting the same server is skipped unless the app is offline, where a repeat call
		// retries reaching the live device.
		if(LastServer.equalsIgnoreCase(udn) && !BrowseViewFragment.isOfflineMode)
			return;
		// Saves the previous server before CurrentServerData changes.
		if (LastServer.length() > 0) SaveServerData();

		if(MainWindowController.mainWindow!=null&&MainWindowController.mainWindow.browseViewController!=null)
		{
			MainWindowController.mainWindow.browseViewController.resetSort();
			MainWindowController.mainWindow.browseViewController.browseModel.reset();
		}
		// Set first so that every preference read or write below targets the new server's file.
		CurrentServerData = udn;
		// Stops cover downloads and database conversion still running for the previous server.
		StopDownloadCover = true;
		SQLService.getInstance().stopConversion();
		LuminController  lupnp =LuminController.getInstance();
		lupnp.setCurrentServer(udn);
		// Cleared here; the offline path below sets isOfflineMode again.
		BrowseViewFragment.isOfflineMode = false;
		BrowseViewFragment.isOfflineAvailable = false;

		// A server upgrade reaching this point in kUpgrading is treated as finished.
		if(lupnp.isLuminserver()) {
			if(ServerFirmwareUpdateState == UPnP_Manager.kUpgrading) {
				FirmwareUpgradeFinish();
				ServerUpdateState(UPnP_Manager.kIdle);
			}
		}
		// settings stays null without a main window; the remote-access step below checks for that.
		SharedPreferences settings = null;
		if (MainWindowController.mainWindow != null) {
			settings = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData, 0);
			settings.edit().putString(SERVER_ID,udn).putInt(UPDATE_STATE,kIdle).commit();
		}
		// A null device means the server is not currently discovered, so the offline path follows.
		final DeviceData server = lupnp.getCurrentServer();

		if (server == null) {
			// The saved device record provides the URL to search with while the server is missing.
			DeviceData savedServer = LoadServerDevice(udn);
			if (savedServer != null) {
				final String finalURL = savedServer.getDeviceURL();
				// Searches at the saved URL on a worker thread; the remote-URL search below runs
				// on the calling thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (finalURL != null && udn != null)
							LuminController.getInstance().searchUpnpDevice(finalURL, udn);
					}
				}).start();
				// With remote access on, the same device is also searched through the remote host.
				if (settings != null && settings.getBoolean(REMOTE_ENABLE, false)) {
					String url;
					final String finalHost;
					final int host_port;
					finalHost = settings.getString(REMOTE_HOST, "");
					host_port = settings.getInt(REMOTE_PORT,0);

					if (finalHost.length() > 0) {
						if (host_port > 0)
							url = replaceHostAndPortInURL(finalURL, finalHost, host_port);
						else url = replaceHostInURL(finalURL, finalHost);

						if (url != null && udn != null)
							lupnp.searchUpnpDevice(url, udn);
					}
				}
			}
			// Offline mode is recorded, yet LastServer is still set, so the UI shows this server
			// and MSAddToController can reload it when it appears.
			BrowseViewFragment.isOfflineMode = true;
			LastServer = udn;
			if (MainWindowController.mainWindow != null) {
				SharedPreferences settings2 = MainWindowController.mainWindow.getSharedPreferences(SERVER_STORE_PATH, 0);
				SharedPreferences.Editor editor = settings2.edit();
				editor.putString(LAST_SERVER, udn);
				editor.apply();
			}
			try {
				// With no saved record, savedServer is null here and the call throws; the catch
				// leaves the image fetcher unchanged.
				MainWindowController.mImageFetcher.setServerInfo(LastServer, savedServer.getDeviceURL());
				MainWindowController.mImageFetcher.onServerChanged(LastServer);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without a local database the offline path shows nothing to browse.
			if (SQLService.getInstance().serverDbExists(udn)) {
				try {
					MediaLibraryDatabase.setDbFileName(LastServer + ".db");
					MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).reopen();
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								final BrowseViewFragment bf = MainWindowController.mainWindow.browseViewController;
								bf.browseModel.setHidden(false);
								bf.browseModel.selectServer();
								SharedPreferences settings3 = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData, 0);
								int sortMode = settings3.getInt(LAST_SORT,BrowseData.SortMode.sortModeToCode(BrowseData.SortMode.kSortByAlbum));
								// Here remote availability is taken from the REMOTE_ENABLE setting
								// rather than from a probe.
								BrowseViewFragment.isOfflineAvailable = settings3.getBoolean(REMOTE_ENABLE, false);

								bf.resetSort();
								BrowseData.SortMode sm = BrowseData.SortMode.sortModeFromCode(sortMode);
								bf.setSortMode(sm);
								// Sort code 0 shows all songs; any other code shows albums.
								if(sortMode != 0) bf.showAlbumView();
								else bf.showAllSongView();
							} catch (Exception e) { e.printStackTrace(); }
						}
					});
				} catch (Exception e) { e.printStackTrace(); }
			}
        }
		else {
			// The live server is found: it is recorded and remembered under LAST_SERVER.
			LastServer = udn;
			if (MainWindowController.mainWindow != null)
			{
				SharedPreferences settings2 = MainWindowController.mainWindow.getSharedPreferences(SERVER_STORE_PATH, 0);
				SharedPreferences.Editor editor = settings2.edit();
				editor.putString(LAST_SERVER, udn);
				editor.apply();
			}
			// Tells the image fetcher which server and URL cover requests should target.
			if(MainWindowController.mImageFetcher != null)
			{
				MainWindowController.mImageFetcher.setServerInfo(udn, server.getDeviceURL());
				MainWindowController.mImageFetcher.onServerChanged(udn);
			}
			BrowseViewFragment.isOfflineMode = false;
			BrowseViewFragment.isOfflineAvailable = false;
			// For these three model and manufacturer pairs no local database is used. The browser
			// is hidden and forced into kSortUPNP after 500 ms, and the return below skips the
			// server firmware check and the album-art download.
			if( (server.ModelName.equalsIgnoreCase("LUMIN USB Server") && server.ManufacturerName.equalsIgnoreCase("Pixel Magic Systems Ltd.") )
					|| (server.ModelName.equalsIgnoreCase("TEAC USB Server") && server.ManufacturerName.equalsIgnoreCase("TEAC Corporation") )
					|| (server.ModelName.equalsIgnoreCase("ESOTERIC USB Server") && server.ManufacturerName.equalsIgnoreCase("ESOTERIC COMPANY") ))
			{
				MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// new Handler() binds to the looper of the thread it is created on, here
						// the UI thread, and delays the view change by 500 ms.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									MainWindowController.mainWindow.browseViewController.browseModel.setHidden(true);
									// The saved code only chooses between album and song view; the
									// sort itself is forced to kSortUPNP.
									int sortMode = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData,0).getInt(LAST_SORT,BrowseData.SortMode.sortModeToCode(BrowseData.SortMode.kSortUPNP));
									MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortUPNP);
									if(sortMode != 0) MainWindowController.mainWindow.browseViewController.showAlbumView();
									else MainWindowController.mainWindow.browseViewController.showAllSongView();
								}
								catch (Exception  e) { e.printStackTrace(); }
							}
						}, 500);
					}
				});
				// Ends LoadServer here, before the firmware query and the delayed cover download
				// at the end of the method.
				return;
			}
			else {
				// A local database exists: it is opened and shown at once, then BackGroundUpdateDB
				// checks whether it is out of date.
				if (SQLService.getInstance().serverDbExists(LastServer)) {
					try {
						MediaLibraryDatabase.setDbFileName(LastServer + ".db");
						MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).reopen();
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (MainWindowController.mainWindow == null) return;
									// While the activity is paused, the view update is skipped.
									if (MainWindowController.mainWindow.IsPaused()) return;
									MainWindowController.mainWindow.browseViewController.browseModel.setHidden(false);
									MainWindowController.mainWindow.browseViewController.browseModel.selectServer();
									// Code from sortModeToCode(kSortByAlbum) unless this server
									// saved another one.
									int sortMode = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData, 0).getInt(LAST_SORT, BrowseData.SortMode.sortModeToCode(BrowseData.SortMode.kSortByAlbum));
									MainWindowController.mainWindow.browseViewController.resetSort();
									BrowseData.SortMode sm = BrowseData.SortMode.sortModeFromCode(sortMode);
									MainWindowController.mainWindow.browseViewController.setSortMode(sm);
									if (sortMode != 0) MainWindowController.mainWindow.browseViewController.showAlbumView();
									else MainWindowController.mainWindow.browseViewController.showAllSongView();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					// false: rebuild only when versions or counts differ.
					BackGroundUpdateDB(false);
				} else {
					// No local database: a worker thread downloads or builds it with a loading
					// dialog showing, and the browse view appears afterwards.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Checked again inside the thread, because the database may have
								// appeared since the check above.
								if (!SQLService.getInstance().serverDbExists(LastServer)) {
									MainWindowController.mainWindow.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												if (MainWindowController.mLoadDialog != null)
													MainWindowController.mLoadDialog.dismiss();
												// Any previous loading dialog is dismissed first so
												// only one is shown; ScanProgressStatusReturn and
												// ScanStateCallback update this one.
												MainWindowController.mLoadDialog = new LoadingDialog();
												MainWindowController.mLoadDialog.setStyle(1, 0);
												MainWindowController.mLoadDialog.setCancelable(false);
												CharSequence a = MainWindowController.mainWindow.getString(StringResources.load_server);
												MainWindowController.mLoadDialog.setMainText(a + " ...");
												MainWindowController.mLoadDialog.setVisible(0);
												FragmentManager fm = MainWindowController.mainWindow.getFragmentManager();
												MainWindowController.mLoadDialog.show(fm, "LoadingTag");
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									// Blocks this worker thread until the server media load
									// returns.
									final int scanErr = SQLService.getInstance().loadServerMedia(LastServer);
									// Results -1 and -2 both end the load here. After 500 ms the
									// scan is marked finished and the browser is hidden; -1 also
									// closes the loader and shows the server-busy dialog.
									if(scanErr == -2 || scanErr == -1)
									{
										// Only -1 leads to the server-busy dialog.
										final boolean deleteErr = scanErr == -1;
										MainWindowController.mainWindow.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new Handler().postDelayed(new Runnable() {
													@Override
													public void run() {
														try {
															// ScanStateCallback(5) dismisses the loader, reopens
															// <LastServer>.db and shows the saved view, then
															// schedules a cover download.
															ScanStateCallback(5);
															MainWindowController.mainWindow.browseViewController.browseModel.setHidden(true);
															if(deleteErr)
															{
																if(MainWindowController.mLoadDialog!=null)
																	MainWindowController.mLoadDialog.dismiss();
																MainWindowController.mainWindow.browseViewController.showServerBusyDialog();
																MainWindowController.mainWindow.browseViewController.browseModel.selectServer();
															}
															int sortMode = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData,0).getInt(LAST_SORT,BrowseData.SortMode.sortModeToCode(BrowseData.SortMode.kSortByAlbum));
															BrowseData.SortMode sm = BrowseData.SortMode.sortModeFromCode(sortMode);
															MainWindowController.mainWindow.browseViewController.setSortMode(sm);
															if(sortMode != 0) MainWindowController.mainWindow.browseViewController.showAlbumView();
															else MainWindowController.mainWindow.browseViewController.showAllSongView();
														}
														catch (Exception  e) { e.printStackTrace(); }
													}
												}, 500);
											}
										});
										return;
									}
								}
								// Reached when loadServerMedia returned any other value, or when
								// the database already existed at the recheck.
								MediaLibraryDatabase.setDbFileName(LastServer + ".db");
								MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).reopen();
								MainWindowController.mainWindow.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// Saves the server's device info now that its database
											// is in place.
											SaveServerData();
											MainWindowController.mainWindow.browseViewController.browseModel.setHidden(false);
											MainWindowController.mainWindow.browseViewController.browseModel.selectServer();
											SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData, 0);
											int sortMode = settings.getInt(LAST_SORT, BrowseData.SortMode.sortModeToCode(BrowseData.SortMode.kSortByAlbum));
											BrowseData.SortMode sm = BrowseData.SortMode.sortModeFromCode(sortMode);
											MainWindowController.mainWindow.browseViewController.setSortMode(sm);
											if (sortMode != 0) MainWindowController.mainWindow.browseViewController.showAlbumView();
											else MainWindowController.mainWindow.browseViewController.showAllSongView();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
			// For servers where isLuminserver is true, requests the server name, then after 500 ms
			// the firmware protocol, which starts the server firmware flow in
			// ServerFirmwareMessage.
			if(LuminController.getInstance().isLuminserver()) {
				LuminController.getInstance().getLuminServerName();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The 500 ms delay keeps the protocol request from being sent together
							// with the name request.
							Thread.sleep(500);
							LuminController.getInstance().luminServer_FirmwareProtocol(0);
						} catch (InterruptedException e) { e.printStackTrace(); }
					}
				}).start();
			}
		}
		// Both the offline path and the normal path end here and schedule a cover download 5 s
		// later.
		if (MainWindowController.mainWindow!=null) {
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Stops any download loop that is running now; the new
					// BackGroundDownloadMissingAlbumArt clears the flag again when it starts.
					StopDownloadCover = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							BackGroundDownloadMissingAlbumArt();
						}
					}, 5000);
				}
			});
		}
	}
	/**
	 * When LoadRenderer runs on this thread it skips its blocking UI reset. In this file the field
	 * is only ever set to null.
	 */
	public static Thread loadLastRendererThread = null;
	@SuppressWarnings("unused")
	public void MRAddToController(DeviceData d) {
		if(MainWindowController.mainWindow==null) return;
		final String udn = d.getUUID();
		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RENDERER_STORE_PATH, 0);
		final String last_udn = settings.getString(LAST_RENDERER, "");

		// Nothing happens once a renderer is selected.
		if(!LuminController.getInstance().isRendererSelected()) {
			// Sets RendererIsLoaded before the 200 ms delay, so a random-load thread already
			// waiting gives way.
			if (last_udn.equalsIgnoreCase(d.getUUID())) {
				RendererIsLoaded = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(200);
							LoadRenderer(udn);
						}
						catch (InterruptedException e) { e.printStackTrace(); }
					}
				}).start();
			} else if (!last_udn.isEmpty()) {
				// Some other renderer is remembered: the random choice waits 5 s. If the
				// remembered one appears within that time, its load sets RendererIsLoaded and
				// RandomLoadRenderer returns.
				if(RendererIsLoaded) return;
				if(RandomThreadRunning) return;
				RandomThreadRunning = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000);
							RandomLoadRenderer();
						}
						catch (InterruptedException e) { e.printStackTrace(); }
					}
				}).start();
			} else {
				// Nothing is remembered: a random renderer is picked after 1 s.
				if(RendererIsLoaded) return;
				if(RandomThreadRunning) return;
				RandomThreadRunning = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							RandomLoadRenderer();
						}catch (InterruptedException e) { e.printStackTrace(); }
					}
				}).start();
			}
		}
	}

	/**
	 * Only removal of the current renderer unloads it; the UI work runs on the UI thread.
	 */
	public void MRRemovedFromController(DeviceData d, boolean isCurrent) {
		if(MainWindowController.mainWindow==null) return;
		// Removing any other renderer changes nothing here.
		if (isCurrent) {
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					unloadRenderer();
				}
			});
		}
	}

	@SuppressWarnings("unused")
	public void MSAddToController(DeviceData d) {
		if(MainWindowController.mainWindow==null) return;
		// With a server already current, newly discovered servers are ignored.
		if(LuminController.getInstance().getCurrentServer()==null) {
			SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(SERVER_STORE_PATH, 0);
			final String udn = settings.getString(LAST_SERVER, "");

			// Compares UDNs case-insensitively; other servers are ignored.
			if (udn.equalsIgnoreCase(d.getUUID())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(200);
							LoadServer(udn);
						}
						catch (InterruptedException e) { e.printStackTrace(); }
					}
				}).start();
			}
		}
	}

	/**
	 * When the remembered server disappears, it is reloaded at once: with no device found,
	 * LoadServer takes the offline path.
	 */
	public void MSRemovedFromController(DeviceData d) {
		if(MainWindowController.mainWindow==null) return;
		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(SERVER_STORE_PATH, 0);
		final String udn = settings.getString(LAST_SERVER, "");
		// Only the remembered server triggers this; other servers disappearing are ignored.
		if (udn.equalsIgnoreCase(d.getUUID())) {
			// Clearing LastServer stops LoadServer from returning early as "same server".
			LastServer = "";
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoadServer(udn);
				}
			});
		}
	}
	/**
	 * Parses a firmware JSON reply. It always returns a FirmwareInfo; null, empty or invalid input
	 * leaves versionName null and versionDate -1. Example: {"VERSION_NAME":"x","VERSION_DATE":5}
	 * gives name x and date -1, because the missing VERSION_ID throws before the date is read.
	 */
	public FirmwareInfo ParseJSON_FirmwareInfo(String jInfo)
	{
		FirmwareInfo firmwareInfo = new FirmwareInfo();
		// Keys are read in a fixed order and the first JSONException ends parsing; fields already
		// set keep their values.
		if(jInfo!=null&&!jInfo.isEmpty())
		{
			JSONObject jsnobject = null;
			try {
				jsnobject = new JSONObject(jInfo);
				firmwareInfo.versionName = jsnobject.getString(FIRMWARE_NAME_KEY);
				int firmwareID = jsnobject.getInt(FIRMWARE_ID_KEY);
				firmwareInfo.versionDate = jsnobject.getInt(FIRMWARE_DATE_KEY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return firmwareInfo;
	}
	public void PositionInfoFromController(long lElapsedSecond, long lTotalSecond) {

	}

	/**
	 * Forwards elapsed and total seconds to the now-playing progress. Without a main window the
	 * exception is caught and printed.
	 */
	public void PlaybackTime(long lElapsedSecond, long lTotalSecond) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateProgress(lElapsedSecond, lTotalSecond);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	@SuppressWarnings("unused")
	public void SongcastAddToController(DeviceData d) {

	}
	@SuppressWarnings("unused")
	public void SongcastRemovedFromController(DeviceData d) {

	}

	/**
	 * Skips the update when the now-playing fragment is not attached. Here 100 is passed as the
	 * second argument, while resets pass 0 for both.
	 */
	public void CurrentRendererVolume(int value) {
		try {
			if (MainWindowController.mainWindow.nowPlayingViewController.getActivity()!=null)
				MainWindowController.mainWindow.nowPlayingViewController.setVolume(value,100);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Like the other forwarding callbacks, a missing window or fragment only produces a printed
	 * stack trace.
	 */
	public void CurrentMuteState(boolean mute) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setMuteState(mute);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void CurrentRepeatState(boolean repeat) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setRepeatState(repeat);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void CurrentShuffleState(boolean shuffle) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setShuffleState(shuffle);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Metadata goes to setPlaybackMetadata; LoadRenderer and unloadRenderer pass "" to clear it.
	 */
	public void CurrentMetaData(String metaData) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setPlaybackMetadata(metaData);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Meta text goes to setResultXml.
	 */
	public void CurrentMetaText(String metaText) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setResultXml(metaText);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Refreshes the now-playing source when the track changes. A negative track number ends the
	 * call; a non-numeric one is logged and processing continues.
	 */
	public void CurrentTrackNumber(String trackNumber) {
		try {
			// Example: "-1" returns, "3" continues, and "abc" prints a NumberFormatException and
			// continues.
			if (Integer.parseInt(trackNumber) < 0) return;
		}
		catch (NumberFormatException e) { e.printStackTrace(); }
		try {
			// With a negative song index updateSource is called directly on the callback thread;
			// otherwise it runs on the UI thread together with the optional scroll.
			if (LuminController.getInstance().getCurrentSongIndex() < 0)
				MainWindowController.mainWindow.nowPlayingViewController.updateSource();
			else
				MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							MainWindowController.mainWindow.nowPlayingViewController.updateSource();
							// Scrolls the queue to the playing item only when device setting 4016
							// is 1.
							if (1 == MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", 0).getInt(SettingsListAdapter.getPreferenceKey(4016), 0))
								MainWindowController.mainWindow.queueViewController.scrollToNowPlaying();
						}
						catch (Exception e) { e.printStackTrace(); }
					}
				});
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void CurrentPlaylistFull() {

	}

	public void CurrentVolumeControl(int v) {

	}

	/**
	 * Stores the reported maximum volume in the renderer's preferences. commit writes
	 * synchronously, so readers see the value as soon as the call returns.
	 */
	public void CurrentMaxVolume(int n) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_MAX_VOL, n);
		editor.commit();
	}

	/**
	 * Stores the raw volume-control value as reported.
	 */
	public void CurrentVolumeControlEnable(int n) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_VOL_CONTROL, n);
		editor.commit();
	}

	/**
	 * Stores front-panel brightness as reported.
	 */
	public void CurrentFPBrightness(int n) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_FP_DISPLAY, n);
		editor.commit();
	}

	/**
	 * Maps the device's mode and delay to an FP_SAVER code.
	 */
	public void CurrentScreensaverMode(int mode, long delay) {
		// Example: mode 1 with delay 60 gives FP_SAVER_1HR (2); mode 1 with delay 30 gives
		// FP_SAVER_NEVER (0); mode 0 gives FP_SAVER_NEVER whatever the delay.
		int storedValue = ( (mode != 0) ? ((delay == 15L) ? FP_SAVER_15MIN : (delay == 60L) ? FP_SAVER_1HR : FP_SAVER_NEVER) : FP_SAVER_NEVER);
		Activity activity = MainWindowController.mainWindow;
		if(activity ==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_FP_SAVER, storedValue);
		editor.commit();
	}
	/**
	 * Shows the about text only while the renderer options fragment is visible; otherwise the text
	 * is dropped.
	 */
	public void CurrentAboutString(final String a) {
		if(BrowseViewFragment.settingsDialog!=null) {
			try {
				final RendererSettingsFragment v = (RendererSettingsFragment)BrowseViewFragment.settingsDialog.getChildFragmentManager().
			     			findFragmentByTag("RendererOptionViewController");
				// The fragment may be absent or hidden while the dialog stays open.
				if (v == null) return;
				if (v.isVisible() == false) return;
				RendererSettingsAdapter adapter = (RendererSettingsAdapter) v.getListAdapter();
				if (adapter == null) return;
				if (MainWindowController.mainWindow==null) return;
                // The adapter is fetched again on the UI thread and updated there before its items
                // are rebuilt.
                MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					public void run() {
						((RendererSettingsAdapter) v.getListAdapter()).setAboutText(a);
						((RendererSettingsAdapter) v.getListAdapter()).rebuildItems();
					}
                });
			} catch(IllegalStateException stateException)
			{
				Logger.error(TAG,stateException.toString());
			}
		}
	}

	/**
	 * Sets the server version text on the calling thread, then rebuilds the list on the UI thread
	 * and waits for it to finish. Nothing happens unless the server options fragment is visible.
	 */
	public void AboutStringForServer(final String copyrightC) {

		if(BrowseViewFragment.settingsDialog!=null) {
			final ServerOptionsFragment v;
			try {
				v = (ServerOptionsFragment) BrowseViewFragment.settingsDialog.getChildFragmentManager().
						findFragmentByTag("ServerOptionViewController");
				if (v == null) return;
				if (v.isVisible() == false) return;
				// A null adapter skips setVersion; the rebuild below still runs.
				if ((ServerSettingsAdapter) v.getListAdapter() != null)
					((ServerSettingsAdapter) v.getListAdapter()).setVersion(copyrightC);

			} catch(IllegalStateException stateException)
			{
				Logger.error(TAG,stateException.toString());
				return;
			}
			// runOnUiThreadAndWait blocks the callback thread until the list has been rebuilt.
			try {
				new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {
					@Override
					public void onComplete() {
						((ServerSettingsAdapter) v.getListAdapter()).rebuildList();
					}
				}).runOnUiThreadAndWait();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Passes the server name to the settings list only while it is visible.
	 */
	public void CurrentLuminServerName(final String name) {
		try {
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (BrowseViewFragment.settingsDialog != null) {
						try {
							SettingsListFragment settingsListFragment = (SettingsListFragment) BrowseViewFragment.settingsDialog.getChildFragmentManager().findFragmentByTag("SettingViewController");
							if (settingsListFragment != null && settingsListFragment.isVisible())
								((SettingsListAdapter) settingsListFragment.getListAdapter()).setServerName(name);
						} catch (IllegalStateException stateException) {
							Logger.error(TAG, stateException.toString());
						}
					}
				}
			});
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores the enable state of one output. Index 0 maps to BNC, 1 to coaxial, 2 to AES and 3 to
	 * optical; other indices are ignored.
	 */
	public void CurrentOutputEnable(int output,int enable)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		// The mapping order (coaxial before AES) differs from the order in which the key constants
		// are declared.
		switch(output)
		{
			case 0: settings.edit().putInt(UPnP_Manager.RENDERER_OUTPUTENABLE_BNC,enable).commit(); break;
			case 1: settings.edit().putInt(UPnP_Manager.RENDERER_OUTPUTENABLE_COAXIAL,enable).commit(); break;
			case 2: settings.edit().putInt(UPnP_Manager.RENDERER_OUTPUTENABLE_AES,enable).commit(); break;
			case 3: settings.edit().putInt(UPnP_Manager.RENDERER_OUTPUTENABLE_OPTICAL,enable).commit(); break;
		}
	}
	/**
	 * Booleans are stored as int 1/0, as in the callbacks that follow.
	 */
	public void CurrentLeedhVolumeEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_LEEDH_VOL, enable ? 1 : 0);
		editor.commit();
	}
	/**
	 * RAAT state is stored under RENDERER_ROON.
	 */
	public void CurrentRAATEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_ROON, enable ? 1 : 0);
		editor.commit();
	}

	/**
	 * MagicPlay state is stored as 1/0.
	 */
	public void CurrentMagicPlayEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_MAGICPLAY, enable ? 1 : 0);
		editor.commit();
	}
	public void CurrentNetworkLEDEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_NETLED, enable ? 1 : 0);
		editor.commit();
	}

	/**
	 * Songcast state is stored as 1/0.
	 */
	public void CurrentSongcastMode(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_SONGCAST, enable ? 1 : 0);
		editor.commit();
	}

	/**
	 * Stores the raw analog level, compared elsewhere with ANALOGAUDIO_NORMAL and ANALOGAUDIO_LOW.
	 */
	public void CurrentAnalogOutputLevel(int level) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_ANALOG_AUDIO, level);
		editor.commit();
	}

	/**
	 * Stores the raw digital mode, compared elsewhere with DIGITALAUDIO_NATIVE and
	 * DIGITALAUDIO_CUSTOM.
	 */
	public void CurrentDigitalAudioEnable(int enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_DIGITAL_OUT, enable);
		editor.commit();
	}
	/**
	 * External clock state is stored as 1/0.
	 */
	public void CurrentExternalClkEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_EXT_CLK, enable ? 1 : 0);
		editor.commit();
	}
	/**
	 * Stores de-emphasis as 1/0, then refreshes the codec info shown on now playing.
	 */
	public void CurrentDeemphasisMode(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_DE_EM, enable ? 1 : 0);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores phase inversion as 1/0, then refreshes the codec info.
	 */
	public void CurrentInvertPhaseEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_INV_PH, enable ? 1 : 0);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Converts the device's DSD-to-PCM value into a DSD2PCM code, stores it and re-applies the DSD
	 * display.
	 */
	public void CurrentDSD2PCM(int enable) {
		if(MainWindowController.mainWindow==null) return;
		// Example: 0 gives DSD2PCM_DISABLE (1), 2 gives DSD2PCM_DOP (3), and 1 or any other value
		// gives DSD2PCM_ENABLE (2).
		int i = DSD2PCM_ENABLE;
		if(enable==0) i = DSD2PCM_DISABLE;
		else if(enable== 2) i= DSD2PCM_DOP;

		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RESAMPLING_DSDTOPCM, i);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.reapplyDsd();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Any non-zero value is stored as 1.
	 */
	public void CurrentResamplingMode(int enable) {
		if(MainWindowController.mainWindow==null) return;
		boolean bEnabled = true;
		if(enable==0) bEnabled = false;

		SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RESAMPLING_ENABLE, bEnabled ? 1 : 0);
		editor.commit();
	}
	/**
	 * Stores one resampling table entry reported by the device. tableID must parse as an int. The
	 * sample-rate tables store parseSampleRate(fsString) under the key for the table and file
	 * type, table 22 stores a bit depth, and table 13 stores a DSD frequency plus a bit depth. One
	 * commit follows, then reapplyRates.
	 */
	public void CurrentResamplingModeDetails(final String tableID, final String fsString, final String bitDepthString, final String filePathName) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		int fileType;
		// Only on an X1 does filePathName select the key set: FILETYPE_SPDIF gives mode 1,
		// FILETYPE_USB mode 2, anything else mode 0.
		if (LuminController.getInstance().isLuminX1()) {
			settings.getInt(RENDERER_DIGITAL_OUT,DIGITALAUDIO_CUSTOM);
			if(filePathName.equalsIgnoreCase("FILETYPE_SPDIF")) fileType = 1;
			else if(filePathName.equalsIgnoreCase("FILETYPE_USB")) fileType = 2;
			else fileType = 0;
		}
		else fileType = 0;

		int v;
		// Unlisted table IDs write nothing, yet commit and reapplyRates still run.
		switch(Integer.parseInt(tableID))
		{
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 26:
			case 27:
			case 24:
			case 25:
			{
				// Example: table 16 on an X1 with FILETYPE_USB stores the parsed rate under
				// RESAMP_RATE_USB_192K.
				v = RendererSettingsAdapter.parseSampleRate(fsString);
				editor.putInt(ResampleDataKeyForTableID(Integer.parseInt(tableID),fileType),v);
				break;
			}
			// Bit depth: BITDEPTH_UNCHANGE gives 2, BITDEPTH_16 gives 0, BITDEPTH_24 gives 1, and
			// an unknown string also gives 0.
			case 22:
				v = 0;
				if(bitDepthString.equalsIgnoreCase("BITDEPTH_UNCHANGE")) v = 2;
				else if(bitDepthString.equalsIgnoreCase("BITDEPTH_16")) v = 0;
				else if(bitDepthString.equalsIgnoreCase("BITDEPTH_24")) v = 1;
				editor.putInt(RESAMPLING_BIT_DEPTH, v);
				break;
			// Example: SRATE_88K2 with BITDEPTH_24 stores DSD2PCM_88K (32) under
			// RESAMPLING_DSD_FREQ and 1 under RESAMPLING_BIT_DEPTH; an unknown rate falls back to
			// DSD2PCM_176K.
			case 13:
				v = DSD2PCM_176K;
				if(fsString.equalsIgnoreCase("SRATE_176K4")) v = DSD2PCM_176K;
				else if(fsString.equalsIgnoreCase("SRATE_88K2")) v = DSD2PCM_88K;
				else if(fsString.equalsIgnoreCase("SRATE_44K1")) v = DSD2PCM_44K;
				editor.putInt(RESAMPLING_DSD_FREQ, v);

				// an unknown bit depth keeps the frequency value
				if(bitDepthString.equalsIgnoreCase("BITDEPTH_UNCHANGE"))  v = 2;
				else if(bitDepthString.equalsIgnoreCase("BITDEPTH_16")) v = 0;
				else if(bitDepthString.equalsIgnoreCase("BITDEPTH_24")) v = 1;
				editor.putInt(RESAMPLING_BIT_DEPTH, v);
				break;
		}
		// One commit for every key written, then now playing re-applies the rates.
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.reapplyRates();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * The output bit depth refreshes codec info from its pending state rather than the plain
	 * updateCodecInfo.
	 */
	public void CurrentDXOutputBitDepth(int bitDepth)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_OUT_BIT_DEP, bitDepth);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfoFromPending();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * The output sample rate and the MQA values below refresh the MQA display.
	 */
	public void CurrentDXOutputSampleRate(int sampleRate)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_OUT_SAM_RATE, sampleRate);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.refreshMqaInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores the MQA sample rate as reported.
	 */
	public void CurrentDXMQASampleRate(int sampleRate)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_MQA_SAM_RATE, sampleRate);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.refreshMqaInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores the provenance string as reported.
	 */
	public void CurrentDXMQAProvenance(String Provenance)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AUDIO_PROP_MQA_PROV, Provenance);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.refreshMqaInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Output phase and de-emphasis are stored as strings, unlike the 1/0 ints of
	 * CurrentInvertPhaseEnable and CurrentDeemphasisMode.
	 */
	public void CurrentDXOutputInvertPhase(String invertPhase)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AUDIO_PROP_OUT_INV_PH, invertPhase);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	public void CurrentDXOutputDeemphasis(String deemphasis)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AUDIO_PROP_OUT_DE_EMP, deemphasis);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores the format conversion name, then refreshes the codec info.
	 */
	public void CurrentDXFormatConversion(String name)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AUDIO_PROP_FORMAT_CONV, name);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores the raw DSD ultrasonic filter value.
	 */
	public void CurrentUltraSonicFilterDSDEnable(int enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_USFILTERDSD, enable);
		editor.commit();
	}
	/**
	 * Stores the raw MQA mode, then refreshes the codec info.
	 */
	public void CurrentMQAMode(int mode)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_MQA_MODE, mode);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void CurrentMQASupport(boolean enable) {

	}
	/**
	 * Stores the authenticity string and picks the codec label from it.
	 */
	public void CurrentMQAAuthenticity(String name)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AUDIO_PROP_MQA_AUTH, name);
		editor.commit();
		try {
			// Example: "true" shows MQA, "MQAStudio" shows MQA Studio, and "false" or anything
			// else clears the label.
			if(name.equalsIgnoreCase(LUMIN_MQAAUTHENTICITY_MQA))
				MainWindowController.mainWindow.nowPlayingViewController.setCodecFromFormat("MQA");
			else if(name.equalsIgnoreCase(LUMIN_MQAAUTHENTICITY_MQASTUDIO))
				MainWindowController.mainWindow.nowPlayingViewController.setCodecFromFormat("MQA Studio");
			else
				MainWindowController.mainWindow.nowPlayingViewController.setCodecFromFormat("");
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Stores the creator id, then refreshes the codec info.
	 */
	public void CurrentDXMQACreatorId(int id)
	{
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(AUDIO_PROP_MQA_CID, id);
		editor.commit();
		try {
			MainWindowController.mainWindow.nowPlayingViewController.updateCodecInfo();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Logs, stores and then publishes the playback clock source, so the value is on disk before
	 * observers react.
	 */
	public void CurrentPlaybackClkSource(String source) {
		Logger.log(TAG, "CurrentPlaybackClkSource:"+source);
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(RENDERER_PLAYBACK_CLK_SOURCE, source);
		editor.commit();
		// Posted only after the commit; observers may read the preference.
		playbackClkSourceLive.postValue(source);
	}

	/**
	 * Same order as CurrentPlaybackClkSource, for the output clock.
	 */
	public void CurrentOutputClkSource(String source) {
		Logger.log(TAG, "CurrentOutputClkSource:"+source);
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(RENDERER_OUTPUT_CLK_SOURCE, source);
		editor.commit();
		outputClkSourceLive.postValue(source);
	}
	/**
	 * Spotify state is stored as 1/0.
	 */
	public void CurrentSpotifyEnable(boolean enable) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		SharedPreferences settings = activity.getSharedPreferences(RendererData, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(RENDERER_SPOTIFY, enable ? 1 : 0);
		editor.commit();
	}
	public void CurrentChannelChanged() {


	}

	/**
	 * Bit depth, sample rate and bit rate arrive as display strings and go straight to now
	 * playing.
	 */
	public void CurrentBitDepth(String bitDepth) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setBitDepth(bitDepth);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void CurrentSampleRate(String sampleRate) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setSampleRate(sampleRate);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public void CurrentBitRate(String bitRate) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setBitRate(bitRate);

		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Codec name as reported; CurrentMQAAuthenticity overrides it with its own labels.
	 */
	public void CurrentCodecName(String s) {
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setCodecFromFormat(s);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	public void CurrentLuminServerVersionRespond()
	{

	}

	public void CurrentLuminServerStateRespond()
	{

	}
	/**
	 * On one worker thread, sends a fixed series of settings queries to the renderer, 1–3 ms
	 * apart; the replies come back through the Current* callbacks. Extra queries depend on the
	 * magic-audio version and the device's feature checks. It runs from LoadRenderer and on every
	 * LUMIN_PLAYING state.
	 */
	public void loadResamplingInfo()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Renderers without magic-audio support get no queries at all.
				if(LuminController.getInstance().isMagicAudioSupported()) {
					try {
						LuminController.getInstance().getResampling();
						Thread.sleep(3);
						LuminController.getInstance().getDsd2Pcm();
						Thread.sleep(3);
						// Arguments are table ID, a fixed 1, mode and an index; table 13 is the
						// only one sent with mode 3.
						LuminController.getInstance().getResamplingDetail(13, 1, 3, 12);//dsd to pcm
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(14, 1, 0, 7);//384k
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(15, 1, 0, 6);//352k8
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(16, 1, 0, 5);//192k
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(17, 1, 0, 4);//176k4
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(18, 1, 0, 3);//96k
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(19, 1, 0, 2);//88k2
						Thread.sleep(3);
						LuminController.getInstance().getResamplingDetail(20, 1, 0, 1);//48k
						LuminController.getInstance().getResamplingDetail(21, 1, 0, 0);//44k1
						Thread.sleep(3);
						LuminController.getInstance().getFrontPanelBrightness();
						Thread.sleep(1);
						LuminController.getInstance().getAnalogOutputLevel();
						Thread.sleep(1);
						LuminController.getInstance().getScreensaver();
						Thread.sleep(1);
						// Each threshold below adds queries, e.g. a version of 9 gets all groups
						// up to the MQA/RAAT checks, but not Spotify, LED, Songcast or later ones.
						int version = LuminController.getInstance().getMagicAudioVersion();
						Logger.log(TAG, "MagicAudioVersion:"+version);
						// Version above 0: de-emphasis and digital audio mode.
						if(version>0) {
							LuminController.getInstance().getDeemphasis();
							Thread.sleep(2);
							LuminController.getInstance().getDigitalAudioEnable();
							Thread.sleep(2);
						}
						if(version>1) {
							LuminController.getInstance().getMagicPlayEnable();
							Thread.sleep(2);
							LuminController.getInstance().getInvertPhaseEnable();
							Thread.sleep(2);
						}
						// Version above 6: DSD ultrasonic filter.
						if(version>6) {
							LuminController.getInstance().getUltraSonicFilterDsdEnable();
							Thread.sleep(2);
						}
						// Version above 7: volume-control state; isLuminDac devices also get
						// DSD128/DSD64 in mode 0 and outputs 0–3.
						if(version>7) {
							LuminController.getInstance().getVolControlDisable();
							Thread.sleep(2);
							if(LuminController.getInstance().isLuminDac()) {
								LuminController.getInstance().getResamplingDetail(25, 1, 0, 9);//dsd128
								Thread.sleep(3);
								LuminController.getInstance().getResamplingDetail(24, 1, 0, 8);//dsd64
								Thread.sleep(3);
								LuminController.getInstance().getOutputEnable(0);
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(1);
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(2);
								Thread.sleep(2);
								LuminController.getInstance().getOutputEnable(3);
								Thread.sleep(2);
							}
						}
						// Version above 8: MQA mode and RAAT state, each only where the feature
						// check passes.
						if(version>8) {
							if(LuminController.getInstance().isMqaSupported()) {
								Thread.sleep(2);
								LuminController.getInstance().getMqaMode();
							}
							if(LuminController.getInstance().isRaatSupported()) {
								Thread.sleep(2);
								LuminController.getInstance().getRaatEnable();
							}
							// Nested inside the >8 block: Spotify needs above 9, LED and Songcast
							// above 10, and Leedh volume, maximum volume and clock sources above
							// 13.
							if(version>9) {
								if (LuminController.getInstance().isSpotifySupported()) {
									Thread.sleep(2);
									LuminController.getInstance().getSpotifyEnable();
								}
								// The LED and Songcast checks need version above 10 even though
								// they sit in the >9 block.
								if (version > 10&&LuminController.getInstance().isLedControl()) {
									Thread.sleep(2);
									LuminController.getInstance().getNetworkLed();
								}
								if (version > 10 && LuminController.getInstance().isSongcastSupported()) {
									Thread.sleep(2);
									LuminController.getInstance().getSongcastMode();
								}
								// Version above 13: Leedh volume, maximum volume, and clock
								// sources only where an external clock is supported.
								if(version>13) {
									if (LuminController.getInstance().isLeedhVolumeSupported()) {
										Thread.sleep(2);
										LuminController.getInstance().getLeedhVolumeEnable();
									}
									if (LuminController.getInstance().isVolumeControlSupported()) {
										Thread.sleep(2);
										LuminController.getInstance().getMaxVolume();
									}
									if(LuminController.getInstance().isExternalClockSupported()) {
										Thread.sleep(2);
										LuminController.getInstance().getPlaybackClockSource();
										Thread.sleep(2);
										LuminController.getInstance().getOutputClockSource();
										Thread.sleep(2);
									}
								}
							}
						}
						// X1 renderers are also queried per mode. Mode 0 adds DSD512–DSD64, mode 1
						// gets DSD128/64 and the PCM rates, and mode 2 gets everything. This
						// matches ResampleDataKeyForTableID, where mode 1 has no DSD256/512 key.
						if(LuminController.getInstance().isLuminX1()) {
							LuminController.getInstance().getResamplingDetail(27, 1, 0, 11);//dsd512
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(26, 1, 0, 10);//dsd256
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(25, 1, 0, 9);//dsd128
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(24, 1, 0, 8);//dsd64
							Thread.sleep(3);

							// Mode 1 skips tables 26 and 27.
							LuminController.getInstance().getResamplingDetail(25, 1, 1, 9);//dsd128
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(24, 1, 1, 8);//dsd64
							Thread.sleep(3);

							LuminController.getInstance().getResamplingDetail(14, 1, 1, 7);//384k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(15, 1, 1, 6);//352k8
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(16, 1, 1, 5);//192k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(17, 1, 1, 4);//176k4
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(18, 1, 1, 3);//96k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(19, 1, 1, 2);//88k2
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(20, 1, 1, 1);//48k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(21, 1, 1, 0);//44k1
							Thread.sleep(3);

							// Mode 2 repeats the full list.
							LuminController.getInstance().getResamplingDetail(27, 1, 2, 11);//dsd512
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(26, 1, 2, 10);//dsd256
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(25, 1, 2, 9);//dsd128
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(24, 1, 2, 8);//dsd64
							Thread.sleep(3);

							LuminController.getInstance().getResamplingDetail(14, 1, 2, 7);//384k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(15, 1, 2, 6);//352k8
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(16, 1, 2, 5);//192k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(17, 1, 2, 4);//176k4
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(18, 1, 2, 3);//96k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(19, 1, 2, 2);//88k2
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(20, 1, 2, 1);//48k
							Thread.sleep(3);
							LuminController.getInstance().getResamplingDetail(21, 1, 2, 0);//44k1
							Thread.sleep(3);
						}
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		}).start();
	}

	public void BadTuneInIdCallback() {

	}

	@SuppressWarnings("unused")
	public void UnlockMovingNonCurrentSongThread(String strOldID) {

	}
	/**
	 * Changes the server firmware state and persists it in the current server's preferences; an
	 * unchanged state writes nothing.
	 */
	public void ServerUpdateState(int newState)
	{
		// The comparison skips redundant synchronous commits during progress polling.
		if(ServerFirmwareUpdateState!=newState) {
			ServerFirmwareUpdateState = newState;
			if (MainWindowController.mainWindow != null) {
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
				settings.edit().putInt(UPDATE_STATE, ServerFirmwareUpdateState).commit();
			}
		}
	}
	/**
	 * Same for the renderer, written to the RendererData file.
	 */
	public void RendererUpdateState(int newState)
	{
		if(RendererFirmwareUpdateState!=newState) {
			RendererFirmwareUpdateState = newState;
			if (MainWindowController.mainWindow != null) {
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, 0);
				settings.edit().putInt(UPDATE_STATE, RendererFirmwareUpdateState).commit();
			}
		}
	}
	/**
	 * Handles the user's answer to the server upgrade prompt. -1 and 0 return to kIdle; 1 moves to
	 * kCheckDone and sends the download request for the stored protocol; any other value is
	 * ignored.
	 */
	public void PopUpServerReply(int reply)
	{
		switch(reply)
		{
			case -1:ServerUpdateState(kIdle);break;
			case 0: ServerUpdateState(kIdle);break;
			// kCheckDone makes ServerCheckFirmwareThread send Download or DownloadUpgrade
			// according to PROTOCOL_VERSION.
			case 1:  ServerUpdateState(kCheckDone);ServerCheckFirmwareThread();break;
		}
	}

	/**
	 * Same as PopUpServerReply, for the renderer.
	 */
	public void PopUpMessageReply(int reply)
	{
		switch (reply)
		{
			case -1:RendererUpdateState(kIdle);break;
			case 0: RendererUpdateState(kIdle);break;
			case 1: RendererUpdateState(kCheckDone); RendererCheckFirmwareThread();break;
		}
	}
	/**
	 * Saves the current server. Device fields always go to preferences through SaveServerDevice; a
	 * gzip-compressed serialized DeviceData under serverListPath is written only for servers
	 * outside the three hard-coded model and manufacturer pairs.
	 */
	public void SaveServerData()
	{
		DeviceData server = LuminController.getInstance().getCurrentServer();
		if(server==null) return;
		// Runs before the model check, so browse-only servers are still saved to preferences.
		SaveServerDevice(server);
		if(server!=null)
		{
			String strModel = server.ModelName;
			String strManu = server.ManufacturerName;
			// The same three model and manufacturer pairs that LoadServer treats as browse-only
			// servers.
			if(  (strModel.equalsIgnoreCase("LUMIN USB Server") && strManu.equalsIgnoreCase("Pixel Magic Systems Ltd.")) ||
					(strModel.equalsIgnoreCase("TEAC USB Server") && strManu.equalsIgnoreCase("TEAC Corporation") ) ||
					(strModel.equalsIgnoreCase("ESOTERIC USB Server") && strManu.equalsIgnoreCase("ESOTERIC COMPANY") )) {
				return;
			}
		}
		try {
			// Created if missing, so the first save also creates the folder.
			File folder = FileUtils.getDirectory(MainWindowController.mainWindow,UPnP_Manager.serverListPath);
			if (folder.isDirectory() == false || folder.exists() == false)
				folder.mkdirs();

			// One file per server, named by its UUID; any old copy is deleted first.
			File serverInfo = new File(folder, server.UUID);
			if(serverInfo.exists())
				serverInfo.delete();

			// writeObject needs DeviceData and its fields to be Serializable; otherwise it throws,
			// the catch prints the error, and no copy is written.
			ObjectOutputStream oos = new ObjectOutputStream(
					new GZIPOutputStream(new FileOutputStream(serverInfo)));
			oos.writeObject(server);
			oos.flush();
			oos.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Refreshes tab visibility on the UI thread when the renderer's subscribed services change.
	 */
	public void SubscriptionServiceChangedCallback() {
		if(MainWindowController.mainWindow!=null)
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(MainWindowController.mainWindow.browseViewController!=null)
						MainWindowController.mainWindow.browseViewController.updateTabVisibility();
				}
			});
	}

	/**
	 * Forgets the current and the remembered server and stops work for it. Because LAST_SERVER is
	 * removed, MSAddToController will not reload it automatically.
	 */
	public void ClearLastServer() {
		LastServer = "";
		CurrentServerData = "";
		if (MainWindowController.mainWindow != null)
			MainWindowController.mainWindow.getSharedPreferences(SERVER_STORE_PATH, 0).edit().remove(LAST_SERVER).apply();
		SQLService.getInstance().stopConversion();
		StopDownloadCover = true;
	}

	/**
	 * Closes any upgrade dialog on the UI thread; LoadServer and LoadRenderer call it when a
	 * device comes back while kUpgrading.
	 */
	public void FirmwareUpgradeFinish() {
		try {
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(MainWindowController.mUpgradeDialog != null)
						MainWindowController.mUpgradeDialog.dismiss();
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Handles a renderer firmware reply. Protocol stores the number and asks for the current
	 * version; Current stores that and may start a check; CheckNew may show the upgrade prompt;
	 * Download(Upgrade) shows progress and moves the state; Progress updates the bar and polls
	 * until 100; LastCheckNew starts polling.
	 */
	public void RendererFirmwareMessage(String command,String data)
	{
		// data must not be null; surrounding whitespace is trimmed before parsing.
		String variable = data.trim();
		// Protocol replies are handled first and return at once.
		if(command.equalsIgnoreCase(FirmwareCmd_Protocol))
		{
			int protocol = -1;
			try { protocol = Integer.parseInt(variable); } catch(NumberFormatException e) { e.printStackTrace(); }
			// A non-numeric or non-positive protocol is ignored and the flow stops here.
			if(protocol>0) {
				RendererFirmwareProtocol = protocol;
				if(MainWindowController.mainWindow!=null)
				{
					SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RendererData,0);
					settings.edit().putInt(UPnP_Manager.PROTOCOL_VERSION,RendererFirmwareProtocol).commit();
				}
				LuminController.getInstance().magicAudio_FirmwareGetCurrent(0);
			}
			return;
		}
		// Each Current reply replaces RendererVerInfo, which the CheckNew branch reads later.
		if(command.equalsIgnoreCase(FirmwareCmd_Currentversion))
		{
			RendererVerInfo = ParseJSON_FirmwareInfo(variable);

			if(MainWindowController.mainWindow!=null)
			{
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RendererData,0);
				settings.edit().putInt(UPnP_Manager.CURRENT_FIRMWARE,RendererVerInfo.versionDate).commit();
				// The renderer's auto-check setting is an int, and 0 (also the default) means
				// check.
				if(settings.getInt(AUTO_CHECK_FIRMWARE, 0) == 0)
				{
					RendererUpdateState(kChecking);
					RendererCheckFirmwareThread();
				}
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_CheckNewVersion))
		{
			// The offered firmware; a bad reply gives versionDate -1, and no prompt follows.
			final FirmwareInfo firmwareInfo = ParseJSON_FirmwareInfo(variable);
			SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(RendererData,0);
			// Example: stored NEW_FIRMWARE 20 and CURRENT_FIRMWARE 25 give newest 25. An offered
			// date of 30 shows the prompt, and NEW_FIRMWARE then becomes 30, so the next CheckNew
			// for 30 stays silent.
			int newestFirmware = settings.getInt(NEW_FIRMWARE,-1);
			int currentFirmware = settings.getInt(CURRENT_FIRMWARE,-1);
			// The baseline is the larger of the last offered and the current version.
			if(newestFirmware < currentFirmware) newestFirmware = currentFirmware;
			// If the running firmware is newer than the stored baseline, NEW_FIRMWARE is raised to
			// it; the local newestFirmware is not changed.
			if(newestFirmware < RendererVerInfo.versionDate)
			{
				settings.edit().putInt(NEW_FIRMWARE,RendererVerInfo.versionDate).commit();
			}
			// Shows the prompt only for a strictly newer date.
			if(newestFirmware < firmwareInfo.versionDate)
			{
				final String currentName = RendererVerInfo.versionName;
				final String newName = firmwareInfo.versionName;
				try {
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						public void run() {
							if(MainWindowController.mUpgradeDialog != null)
								MainWindowController.mUpgradeDialog.dismiss();
							MainWindowController.mUpgradeDialog = new UpgradeDialog();
							MainWindowController.mUpgradeDialog.setCancelable(false);
							FragmentManager fm = MainWindowController.mainWindow.getFragmentManager();
							MainWindowController.mUpgradeDialog.show(fm, "UpgradeTag");
							MainWindowController.mUpgradeDialog.setOptions(false,RendererVerInfo.versionName);
							MainWindowController.mUpgradeDialog.setState(1);
							if(MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN)
								MainWindowController.mUpgradeDialog.setMessage(MainWindowController.mainWindow.getString(StringResources.new_renderer_firmware));
							else
								MainWindowController.mUpgradeDialog.setMessage(MainWindowController.mainWindow.getString(StringResources.new_firmware));

							MainWindowController.mUpgradeDialog.setTitle(String.format(MainWindowController.mainWindow.getString(StringResources.upgrade_from_s_to_s_q), currentName,newName));
						}
					});
				} catch (Exception e) { e.printStackTrace(); }
			}
			// Always records the offered date, so each offer prompts only once.
			settings.edit().putInt(NEW_FIRMWARE,firmwareInfo.versionDate).commit();
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_DownloadUpgrade)|| command.equalsIgnoreCase(FirmwareCmd_Download))
		{
			// When the user cancelled, the dialog switches to "Cancelling Upgrade..." and progress
			// polling starts; the cancel finishes when Progress reports 100.
			if(RendererFirmwareUpdateState == kCancelUpgrade)
			{
				try {
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						public void run() {
							if(MainWindowController.mUpgradeDialog == null) return;
							MainWindowController.mUpgradeDialog.setState(2);
							MainWindowController.mUpgradeDialog.setTitle("Cancelling Upgrade...");
						}
					});
				} catch (Exception e) { e.printStackTrace(); }
				LuminController.getInstance().magicAudio_FirmwareProgress(0);
			}
			else
			{
				// Otherwise a fresh progress dialog in state 2 replaces any existing one.
				try {
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						public void run() {
							if(MainWindowController.mUpgradeDialog != null)
								MainWindowController.mUpgradeDialog.dismiss();
							MainWindowController.mUpgradeDialog = new UpgradeDialog();
							MainWindowController.mUpgradeDialog.setCancelable(false);
							MainWindowController.mUpgradeDialog.setOptions(false,RendererVerInfo.versionName);
							MainWindowController.mUpgradeDialog.setState(2);
							FragmentManager fm = MainWindowController.mainWindow.getFragmentManager();
							MainWindowController.mUpgradeDialog.show(fm, "UpgradeTag");

						}
					});
				} catch (Exception e) { e.printStackTrace(); }

				// Download leaves the upgrade for later (kDownloading); DownloadUpgrade covers
				// both steps (kDownloadingAndUpgrade). Either state makes the next call send
				// LastCheck.
				if(command.equalsIgnoreCase(FirmwareCmd_Download))
					RendererUpdateState(kDownloading);
				else
					RendererUpdateState(kDownloadingAndUpgrade);
				// With the state updated first, this sends magicAudio_FirmwareLastCheck.
				RendererCheckFirmwareThread();
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_Progress))
		{
			// A non-numeric value leaves -1: no progress update, but polling goes on.
			int percent = -1;
			try { percent = Integer.parseInt(variable); } catch(NumberFormatException e) { e.printStackTrace(); }

			// At 100 the download is done or the cancel has finished.
			if(percent == 100)
			{
				// A completed cancel returns to kIdle and closes the dialog without upgrading.
				if(RendererFirmwareUpdateState == kCancelUpgrade)
				{
					RendererUpdateState(kIdle);
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {
							if(MainWindowController.mUpgradeDialog != null)
								MainWindowController.mUpgradeDialog.dismiss();
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
					return;
				}
				else {

					// The UI runnable unloads the renderer, since it will restart, and sets
					// kUpgrading. The renderer callback only reaches LoadRenderer's finish path
					// when the device reappears.
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {
								unloadRenderer();
								if(MainWindowController.mUpgradeDialog == null) return;
								MainWindowController.mUpgradeDialog.setState(3);
								RendererUpdateState(kUpgrading);
							}
						});
					} catch (Exception e) { e.printStackTrace(); }

					// Runs on the callback thread right after posting. If the state is still
					// kDownloading, the Download path also sends the upgrade request; the
					// DownloadUpgrade path sends none here.
					if(RendererFirmwareUpdateState==kDownloading) {
						RendererUpdateState(kUpgrading);
						RendererCheckFirmwareThread();
					}
				}
			}
			else{
				// Values 0–99 move the progress bar.
				if(percent!=-1) {
					final int i = percent;
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {
								if(MainWindowController.mUpgradeDialog == null) return;
								MainWindowController.mUpgradeDialog.setProgress(i);
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
				}
				// Polls again after 200 ms; each Progress reply below 100 schedules the next poll.
				final Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LuminController.getInstance().magicAudio_FirmwareProgress(0);
					}
				},200);
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_Upgrade))
		{

		}
		else if(command.equalsIgnoreCase(FirmwareCmd_LastCheckNew))
		{
			// LastCheckNew replies start progress polling.
			LuminController.getInstance().magicAudio_FirmwareProgress(0);
		}
	}
	/**
	 * Server version of RendererFirmwareMessage, working on ServerVerInfo and the
	 * CurrentServerData preferences. Its auto-check setting is a boolean that defaults to true,
	 * the prompt puts the version text in the message instead of the title, and at 100% the browse
	 * view is reset and LastServer cleared so the server reloads when it returns.
	 */
	public void ServerFirmwareMessage(String command,String data)
	{
		String variable = data.trim();
		// Protocol replies return at once, as on the renderer side.
		if(command.equalsIgnoreCase(FirmwareCmd_Protocol))
		{
			int protocol = -1;
			try { protocol = Integer.parseInt(variable); } catch(NumberFormatException e) { e.printStackTrace(); }
			if(protocol>0) {
				ServerFirmwareProtocol = protocol;
				if(MainWindowController.mainWindow!=null)
				{
					SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData,0);
					settings.edit().putInt(UPnP_Manager.PROTOCOL_VERSION,ServerFirmwareProtocol).commit();
				}
				LuminController.getInstance().luminServer_FirmwareGetCurrent(0);
			}
			return;
		}
		// Each Current reply replaces ServerVerInfo.
		if(command.equalsIgnoreCase(FirmwareCmd_Currentversion))
		{
			ServerVerInfo = ParseJSON_FirmwareInfo(variable);

			if(MainWindowController.mainWindow!=null)
			{
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData,0);
				settings.edit().putInt(UPnP_Manager.CURRENT_FIRMWARE,ServerVerInfo.versionDate).commit();
				// Read as a boolean here, unlike the renderer's int key; absent means check.
				if(settings.getBoolean(AUTO_CHECK_FIRMWARE, true))
				{
					ServerUpdateState(kChecking);
					ServerCheckFirmwareThread();
				}
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_CheckNewVersion))
		{
			// Same baseline test as the renderer branch, except that nothing runs without a main
			// window.
			final FirmwareInfo firmwareInfo = ParseJSON_FirmwareInfo(variable);
			// Example: NEW_FIRMWARE -1 and CURRENT_FIRMWARE 40 give newest 40; an offer of 41
			// prompts and then stores 41.
			if(MainWindowController.mainWindow!=null)
			{
				SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData,0);
				int newestFirmware = settings.getInt(NEW_FIRMWARE,-1);
				int currentFirmware = settings.getInt(CURRENT_FIRMWARE,-1);
				if(newestFirmware < currentFirmware) newestFirmware = currentFirmware;
				if(newestFirmware < ServerVerInfo.versionDate)
				{
					settings.edit().putInt(NEW_FIRMWARE,ServerVerInfo.versionDate).commit();
				}
				if(newestFirmware < firmwareInfo.versionDate)
				{
					final String currentName = ServerVerInfo.versionName;
					final String newName = firmwareInfo.versionName;
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {

								if(MainWindowController.mUpgradeDialog != null)
									MainWindowController.mUpgradeDialog.dismiss();
								MainWindowController.mUpgradeDialog = new UpgradeDialog();
								MainWindowController.mUpgradeDialog.setCancelable(false);
								FragmentManager fm = MainWindowController.mainWindow.getFragmentManager();
								MainWindowController.mUpgradeDialog.show(fm, "UpgradeTag");
								// true marks the dialog as a server upgrade.
								MainWindowController.mUpgradeDialog.setOptions(true,ServerVerInfo.versionName);
								MainWindowController.mUpgradeDialog.setState(1);
								// Title and message are swapped compared with the renderer prompt:
								// here the title holds the prompt and the message holds the
								// from-to versions.
								if(MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN)
									MainWindowController.mUpgradeDialog.setTitle(MainWindowController.mainWindow.getString(StringResources.new_server_firmware));
								else
									MainWindowController.mUpgradeDialog.setTitle(MainWindowController.mainWindow.getString(StringResources.new_firmware));

								MainWindowController.mUpgradeDialog.setMessage(String.format(MainWindowController.mainWindow.getString(StringResources.upgrade_from_s_to_s_q), currentName,newName));
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
				}
				settings.edit().putInt(NEW_FIRMWARE,firmwareInfo.versionDate).commit();
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_DownloadUpgrade)|| command.equalsIgnoreCase(FirmwareCmd_Download))
		{
			// A cancel shows "Cancelling Upgrade..." and polls until Progress reaches 100.
			if(ServerFirmwareUpdateState == kCancelUpgrade)
			{
				try {
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						public void run() {
							if(MainWindowController.mUpgradeDialog == null) return;
							MainWindowController.mUpgradeDialog.setState(2);
							MainWindowController.mUpgradeDialog.setTitle("Cancelling Upgrade...");
						}
					});
				} catch (Exception e) { e.printStackTrace(); }
				LuminController.getInstance().luminServer_FirmwareProgress(0);
			}
			else
			{
				try {
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						public void run() {
							if(MainWindowController.mUpgradeDialog != null)
								MainWindowController.mUpgradeDialog.dismiss();
							MainWindowController.mUpgradeDialog = new UpgradeDialog();
							MainWindowController.mUpgradeDialog.setCancelable(false);
							MainWindowController.mUpgradeDialog.setOptions(true,ServerVerInfo.versionName);
							MainWindowController.mUpgradeDialog.setState(2);
							FragmentManager fm = MainWindowController.mainWindow.getFragmentManager();
							MainWindowController.mUpgradeDialog.show(fm, "UpgradeTag");

						}
					});
				} catch (Exception e) { e.printStackTrace(); }

				// As for the renderer, the state is set before ServerCheckFirmwareThread sends
				// LastCheck.
				if(command.equalsIgnoreCase(FirmwareCmd_Download))
					ServerUpdateState(kDownloading);
				else
					ServerUpdateState(kDownloadingAndUpgrade);
				ServerCheckFirmwareThread();
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_Progress))
		{
			int percent = -1;
			try { percent = Integer.parseInt(variable); } catch(NumberFormatException e) { e.printStackTrace(); }

			// At 100 the server download is done or the cancel has finished.
			if(percent == 100)
			{
				if(ServerFirmwareUpdateState == kCancelUpgrade)
				{
					ServerUpdateState(kIdle);
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {
								if(MainWindowController.mUpgradeDialog != null)
									MainWindowController.mUpgradeDialog.dismiss();
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
					return;
				}
				else {

					// Resets browsing and leaves offline mode before the server restarts into its
					// upgrade.
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {
								MainWindowController.mainWindow.browseViewController.resetSort();
								MainWindowController.mainWindow.browseViewController.browseModel.reset();
								BrowseViewFragment.isOfflineMode = false;
								// Forgets the current server but not the remembered one, so
								// MSAddToController's LoadServer reloads it when it comes back
								// from the upgrade.
								LastServer = "";

								if(MainWindowController.mUpgradeDialog == null) return;

								MainWindowController.mUpgradeDialog.setState(3);
								ServerUpdateState(kUpgrading);
							}
						});
					} catch (Exception e) { e.printStackTrace(); }

					// The kDownloading path then asks the server to upgrade.
					if(ServerFirmwareUpdateState==kDownloading) {
						ServerUpdateState(kUpgrading);
						ServerCheckFirmwareThread();
					}
				}
			}
			else{
				if(percent!=-1) {
					final int i = percent;
					try {
						MainWindowController.mainWindow.runOnUiThread(new Runnable() {
							public void run() {

								if(MainWindowController.mUpgradeDialog == null) return;

								MainWindowController.mUpgradeDialog.setProgress(i);
							}
						});
					} catch (Exception e) { e.printStackTrace(); }
				}
				// Polls the server progress every 200 ms until it reports 100.
				final Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LuminController.getInstance().luminServer_FirmwareProgress(0);
					}
				},200);
			}
		}
		else if(command.equalsIgnoreCase(FirmwareCmd_Upgrade))
		{

		}
		else if(command.equalsIgnoreCase(FirmwareCmd_LastCheckNew))
		{
			LuminController.getInstance().luminServer_FirmwareProgress(0);
		}
	}
	/**
	 * Sends the server firmware request that matches ServerFirmwareUpdateState; the reply arrives
	 * in ServerFirmwareMessage.
	 */
	public void ServerCheckFirmwareThread()
	{
		switch(ServerFirmwareUpdateState)
		{
			case kIdle:
				// From kIdle, protocol 2 is assumed and the current version requested directly,
				// without a Protocol query.
				ServerFirmwareProtocol = 2;
				LuminController.getInstance().luminServer_FirmwareGetCurrent(0);
				break;
			case kChecking:
				LuminController.getInstance().luminServer_FirmwareCheck(0);
				break;
			case kDownloading:
			case kDownloadingAndUpgrade:
				LuminController.getInstance().luminServer_FirmwareLastCheck(0);
				break;
			case kUpgrading:
				LuminController.getInstance().luminServer_FirmwareUpgrade(0);
				break;
			case kCancelUpgrade:
				LuminController.getInstance().luminServer_FirmwareDownload(0);
				break;
			// Protocol 1 sends Download and 2 or more sends DownloadUpgrade; 0 or a missing value
			// sends nothing.
			case kCheckDone:
				if(MainWindowController.mainWindow!=null) {
					// PROTOCOL_VERSION was stored by an earlier Protocol reply.
					int firmwareProtocol = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData,0).getInt(PROTOCOL_VERSION,0);
					if(firmwareProtocol==1)
						LuminController.getInstance().luminServer_FirmwareDownload(0);
					if(firmwareProtocol>=2)
						LuminController.getInstance().luminServer_FirmwareDownloadUpgrade(0);
				}
				break;
		}
	}
	/**
	 * Sends the renderer firmware request that matches RendererFirmwareUpdateState; the reply
	 * arrives in RendererFirmwareMessage.
	 */
	public void RendererCheckFirmwareThread()
	{
		switch(RendererFirmwareUpdateState)
		{
			// Unlike the server side, kIdle starts with a Protocol query.
			case kIdle:
				LuminController.getInstance().magicAudio_FirmwareProtocol(0);
				break;
			case kChecking:
				LuminController.getInstance().magicAudio_FirmwareCheck(0);
				break;
			case kDownloading:
			case kDownloadingAndUpgrade:
					LuminController.getInstance().magicAudio_FirmwareLastCheck(0);
				break;
			case kUpgrading:
				LuminController.getInstance().magicAudio_FirmwareUpgrade(0);
				break;
			case kCancelUpgrade:
				LuminController.getInstance().magicAudio_FirmwareDownload(0);
				break;
			// Same protocol rule as the server: 1 sends Download, 2 or more sends DownloadUpgrade.
			case kCheckDone:
				if(MainWindowController.mainWindow!=null) {
					int firmwareProtocol = MainWindowController.mainWindow.getSharedPreferences(RendererData,0).getInt(PROTOCOL_VERSION,0);
					if(firmwareProtocol==1)
					LuminController.getInstance().magicAudio_FirmwareDownload(0);
					if(firmwareProtocol>=2)
					LuminController.getInstance().magicAudio_FirmwareDownloadUpgrade(0);
				}
				break;
		}
	}
	/**
	 * Clears the renderer on the app side and in the UI. The controller's unselect runs on a
	 * worker thread, and the UI resets run on the calling thread.
	 */
	public void unloadRenderer()
	{
		// Clearing LastRenderer lets LoadRenderer reload the same UDN later.
		LastRenderer = "";
		// Publishing null empties the input list for observers.
		rendererSourceList.postValue(null);
		IsLumin_M = false;
		IsLumin_U = false;

		// unselectMediaRenderer runs off the calling thread, which is often the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LuminController.getInstance().unselectMediaRenderer();
			}
		}).start();

		// Must run on the UI thread, which is why the callers reach it through runOnUiThread.
		try {
			MainWindowController.mainWindow.nowPlayingViewController.setPlaybackMetadata("");
			((QueueAdapter) MainWindowController.mainWindow.queueViewController.getListAdapter()).reloadItems(true);
			MainWindowController.mainWindow.nowPlayingViewController.resetNowPlaying();
			MainWindowController.mainWindow.nowPlayingViewController.setVolume(0,0);
			MainWindowController.mainWindow.nowPlayingViewController.updatePlayButton();
			MainWindowController.mainWindow.queueViewController.reloadQueue();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Treats standby like removal of the renderer, on the UI thread.
	 */
	public void RendererGoesToStandby() {
		if(MainWindowController.mainWindow==null) return;
		MainWindowController.mainWindow.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				unloadRenderer();
			}
		});
	}

	/**
	 * Loads the first renderer in the controller's list, unless a renderer has already been
	 * loaded.
	 */
	public void RandomLoadRenderer() {
		if(RendererIsLoaded) return;
		// A null list skips loading.
		DeviceData[] renderers = LuminController.getInstance().getRendererList();
		if(renderers!=null)
			LoadRenderer(renderers[0].getUUID());
	}

	/**
	 * Reloads the queue without the visible refresh.
	 */
	public void ReloadPlayList() {
		try {
			MainWindowController.mainWindow.queueViewController.reloadQueueSilently();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Restarts the radio list load.
	 */
	public void ReloadRadioList() {
		try {
			MainWindowController.mainWindow.browseViewController.startRadioLoad();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Refreshes the Qobuz login when its token changes; nothing happens without a Qobuz manager.
	 */
	public void QobuzTokenUpdatedCallback() {
		QobuzService qobuzService = MainWindowController.mQobuzManager;
		if(qobuzService!=null)
			qobuzService.refreshLogin();
	}

	/**
	 * Shows a login-error dialog on the UI thread. OK switches browsing to albums; Clear Login
	 * deletes the stored credential on a worker thread.
	 */
	public void QobuzLoginError(final String message) {
		MainWindowController.mainWindow.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow.browseViewController.getActivity());
				builder.setTitle("");
				builder.setMessage(message).setCancelable(false)
						.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// Leaves the Qobuz view by going back to album sort.
								MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortByAlbum);
								MainWindowController.mainWindow.browseViewController.applyViewMode(ALBUM_MODE);
							}
						}).setNegativeButton("Clear Login", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// clearCredential runs off the UI thread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										LuminController.getInstance().clearCredential("qobuz.com");
									}
								}).start();
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * Shows the Tidal login-error dialog only when TidalProvider's getCount returns -2; otherwise
	 * the error is only logged.
	 */
	public void TidalLoginErrorCallback(final String message) {
		Logger.log(TAG, "!!!!!!!!!!TidalLoginErrorCallback: ");
		// Any other count skips the dialog.
		if(TidalProvider.getProvider().getCount() == -2) {
			try {
				MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow.browseViewController.getActivity());
						builder.setTitle("");
						builder.setMessage(message).setCancelable(false)
								.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.kSortByAlbum);
										MainWindowController.mainWindow.browseViewController.applyViewMode(ALBUM_MODE);
									}
								}).setNegativeButton("Clear Login", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										new Thread(new Runnable() {
											@Override
											public void run() {
												// Clear Login logs the provider out, then clears the
												// credential stored under the provider's root id.
												TidalProvider provider = TidalProvider.getProvider();
												provider.logout();
												LuminController.getInstance().clearCredential(provider.getRootId());
											}
										}).start();
									}
								});
						builder.create().show();
					}
				});
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Reloads the Tidal provider when its token changes.
	 */
	public void TidalTokenUpdatedCallback() {
		Logger.log(TAG, "!!!!!!!!!!TidalTokenUpdatedCallback: ");
		TidalProvider.getProvider().refresh();
	}

	/**
	 * Replaces the current server's database file with the downloaded one. The open database is
	 * closed first so the file can be swapped.
	 */
	public void DBReplaceCallback(String udn, String database) {
		// Closed here; later code reopens it through reopen.
		MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).close();
		// The target name comes from CurrentServerData, not from the udn argument.
		File file = new File(FileUtils.rootDir, CurrentServerData + ".db");
		if(file.exists())
			file.delete();
		// The new file is moved into place only if it exists.
		File newFile = new File(database);
		if(newFile.exists())
			newFile.renameTo(file);
	}

	/**
	 * Applies an updated database as the browse filter. A missing udn does nothing, and a missing
	 * path defaults to <rootDir>/<udn>.db.
	 */
	public void PlistUpdateCallback(String udn, String database) {
		if(udn==null||udn.length()==0) return;
		// Example: udn X with an empty path gives <rootDir>/X.db.
		if(database==null||database.length()==0)
			database = new File(FileUtils.rootDir, udn + ".db").toString();
		final String file = database;
		final String id = udn;
		// State 6 changes the loader text only when a loader exists.
		ScanStateCallback(6);
		try {
			MainWindowController.mainWindow.browseViewController.setBrowseFilter(id, file);
			MainWindowController.mainWindow.browseViewController.setProgressVisible(false);
		} catch (Exception e) { e.printStackTrace(); }

	}

	/**
	 * Shows scan progress in the loading dialog; it does nothing without a dialog.
	 */
	public void ScanProgressStatusReturn(final int current, final int total) {
		// Checked again on the UI thread, because the dialog can close in between.
		if(MainWindowController.mLoadDialog==null) return;
		try {
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(MainWindowController.mLoadDialog!=null) {
							MainWindowController.mLoadDialog.setMainText(MainWindowController.mainWindow.getString(StringResources.loading));
							// Example: current 12 and total 340 show "<album> 12 / 340" with the
							// bar at 12 of 340.
							MainWindowController.mLoadDialog.setSubText(MainWindowController.mainWindow.getString(StringResources.album) + " " + current + " / " + total);
							MainWindowController.mLoadDialog.setVisible(1);
							MainWindowController.mLoadDialog.setMaxProgress(total);
							MainWindowController.mLoadDialog.setProgress(current);
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			});
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Handles scan state codes: 0–4 and 6 update the loader text when a loader exists, 7 sets it
	 * regardless, and 5 finishes the scan and shows the library.
	 */
	public void ScanStateCallback(int state) {
		// Hides the browse progress indicator before the UI thread work that state 5 adds below.
		if(state == 5) {
			MainWindowController activity = MainWindowController.mainWindow;
			if(activity!=null) {
				BrowseViewFragment browseViewController = activity.browseViewController;
				if(browseViewController!=null)
					browseViewController.setProgressVisible(false);
			}
		}
		// Stays null for state 5 and unknown states, so no text update follows.
		String message = null;
		switch(state) {
			case 0:
				if(MainWindowController.mLoadDialog!=null)
					message = MainWindowController.mainWindow.getString(StringResources.analysing) + "...";
				break;
			case 1:
				if(MainWindowController.mLoadDialog!=null)
					message = MainWindowController.mainWindow.getString(StringResources.deleting_database) + "...";
				break;
			case 2:
				if(MainWindowController.mLoadDialog!=null)
					message = MainWindowController.mainWindow.getString(StringResources.downloading_database) + "...";
				break;
			case 3:
				if(MainWindowController.mLoadDialog!=null)
					message = MainWindowController.mainWindow.getString(StringResources.extracting_database) + "...";
				break;
			case 4:
				if(MainWindowController.mLoadDialog!=null)
					message = MainWindowController.mainWindow.getString(StringResources.load_album) + "...";
				break;
			case 5:
				// Finishes the scan on the UI thread: closes the loader, reopens <LastServer>.db,
				// shows the saved view and starts covers after 2 s.
				try {
					MainWindowController.mainWindow.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Paused activities and a missing browse fragment skip the finish.
								if(MainWindowController.mainWindow.browseViewController==null || MainWindowController.mainWindow.IsPaused()) return;
								if(MainWindowController.mLoadDialog!=null)
									MainWindowController.mLoadDialog.dismiss();
								MainWindowController.mLoadDialog = null;
								MainWindowController.mainWindow.browseViewController.resetSort();
								MainWindowController.mainWindow.browseViewController.browseModel.reset();
								// Reopens the database under the current LastServer, which may
								// differ from the server that started the scan.
								MediaLibraryDatabase.setDbFileName(LastServer + ".db");
								MediaLibraryDatabase.getInstance(MainWindowController.mainWindow).reopen();
								MainWindowController.mainWindow.browseViewController.browseModel.setHidden(false);
								MainWindowController.mainWindow.browseViewController.browseModel.selectServer();
								SharedPreferences settings = MainWindowController.mainWindow.getSharedPreferences(CurrentServerData, 0);
								int sortMode = settings.getInt(LAST_SORT, BrowseData.SortMode.sortModeToCode(BrowseData.SortMode.kSortByAlbum));
								// Remote availability is taken from the setting, without a probe.
								BrowseViewFragment.isOfflineAvailable = settings.getBoolean(REMOTE_ENABLE, false);
								MainWindowController.mainWindow.browseViewController.setSortMode(BrowseData.SortMode.sortModeFromCode(sortMode));
								if(sortMode != 0) MainWindowController.mainWindow.browseViewController.showAlbumView();
								else MainWindowController.mainWindow.browseViewController.showAllSongView();
								// Stops a running cover loop; the delayed call restarts it for
								// this server.
								StopDownloadCover = true;
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										BackGroundDownloadMissingAlbumArt();
									}
								}, 2000);
							} catch (Exception e) { e.printStackTrace(); }
						}
					});
				} catch (Exception e) { e.printStackTrace(); }
				break;
			case 6:
				if(MainWindowController.mLoadDialog!=null)
					message = MainWindowController.mainWindow.getString(StringResources.indexing_database) + "...";
				break;
			// Unlike the other text states, 7 does not check for a loader first.
			case 7:
				message = MainWindowController.mainWindow.getString(StringResources.indexing_database) + "...";
				break;
			default:
				break;
		}
		// The text update runs on the UI thread and resets the loader to its plain mode
		// (setVisible(0)).
		if(message!=null) {
			try {
				final String text = message;
				MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							MainWindowController.mLoadDialog.setVisible(0);
							MainWindowController.mLoadDialog.setMainText(text);
						} catch (Exception e) { e.printStackTrace(); }
					}
				});
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Category of the renderer's selected source; CurrentSelectedSource changes it only for
	 * recognised types.
	 */
	public static int CurrentSource = UPnP_Manager.SOURCE_TYPE_UNKNOWN;
	/**
	 * Returns true for an exact match in LUMIN_SOURCETYPE_INPUT_LIST or any name starting with
	 * "HDMI". Example: "USB" and "HDMI 5" are inputs, "usb" and "Radio" are not. null gives false.
	 */
	public boolean sourceIsInputType(String sourceType)
	{
		if(sourceType!=null)
		{
			for (String input : LUMIN_SOURCETYPE_INPUT_LIST) {
				if(input.equals(sourceType)) return true;
			}
			// Catches HDMI names missing from the list, such as plain "HDMI".
			if(sourceType.startsWith(LUMIN_SOURCETYPE_INPUT_DIGITAL_HDMI)) return true;
		}
		return false;
	}

	/**
	 * Rebuilds the list of input sources from the renderer's source refs and posts it only when it
	 * differs from the current value.
	 */
	private void updateRendererSourceList()
	{
		SourceRef[] sourceRefs = LuminController.getInstance().getSourceRefs();
		ArrayList<InputSource> targetList = new ArrayList<>();
		if (sourceRefs != null) {
			// Each InputSource keeps its position in the full sourceRefs array, not in the
			// filtered list. Example: refs [Playlist, USB, Radio, SPDIF] give USB index 1 and
			// SPDIF index 3.
			for (int i = 0; i != sourceRefs.length; i++) {
				if (sourceIsInputType(sourceRefs[i].SourceType)) {
					InputSource target = new InputSource(sourceRefs[i].SourceName, sourceRefs[i].SourceType, sourceRefs[i].IsVisible, i);
					targetList.add(target);
				}
			}
		}
		// getValue returns the last value set or posted; a value posted but not yet delivered may
		// not be visible here.
		ArrayList<InputSource> currentList = rendererSourceList.getValue();
		// An empty result is not posted when the list is already null or empty, so observers are
		// not notified again.
		if (currentList == null || currentList.size() <= 0) {
			if (targetList.size() <= 0) return;
		} else {
			// Lists of different sizes always count as changed.
			if (currentList.size() == targetList.size())
			{
				Boolean bSame = true;
				for (int i = 0; i < currentList.size(); i++)
				{
					// Two lists count as the same when visible, index, name and type match pair by
					// pair. A null name or type on the current side is not compared.
					if (bSame) bSame = (currentList.get(i).visible == targetList.get(i).visible && currentList.get(i).index == targetList.get(i).index);
					if (currentList.get(i).name != null) {
						if (bSame) bSame = currentList.get(i).name.equals(targetList.get(i).name);
					}
					if (currentList.get(i).type != null) {
						if (bSame) bSame = currentList.get(i).type.equals(targetList.get(i).type);
					}
				}
				if (bSame) return;
			}
		}
		// postValue lets this run on callback threads; observers are updated on the main thread.
		rendererSourceList.postValue(targetList);
	}
	/**
	 * Input sources for observers; null means none, posted by unloadRenderer and ClearAllData.
	 */
	public static MutableLiveData<ArrayList<InputSource>> rendererSourceList = new MutableLiveData<>();

	/**
	 * Exact source string of the current input; it distinguishes one input from another when
	 * CurrentSource stays SOURCE_TYPE_INPUT.
	 */
	public static String CurrentInputType = null;
	/**
	 * Maps the renderer's source string to a SOURCE_TYPE code and refreshes now playing when the
	 * category changes or, for inputs, when the input name changes. Example: switching from USB to
	 * SPDIF keeps SOURCE_TYPE_INPUT but still refreshes.
	 */
	public void CurrentSelectedSource(String SourceType) {
		int sourceType = SOURCE_TYPE_UNSUPPORT;
		Logger.log(TAG, "!!!!!!!!!!CurrentSelectedSource: " + SourceType);
		// The source list is refreshed even when the type turns out unsupported.
		updateRendererSourceList();
		if (SourceType.equals(LUMIN_SOURCETYPE_PLAYLIST))
			sourceType = SOURCE_TYPE_PLAYLIST;
		else if (SourceType.equals(LUMIN_SOURCETYPE_UPNPAV))
			sourceType = SOURCE_TYPE_UPNPAV;
		else if (SourceType.equals(LUMIN_SOURCETYPE_NETAUX))
			sourceType = SOURCE_TYPE_NETAUX;
		else if (SourceType.equals(LUMIN_SOURCETYPE_QUEUE))
			sourceType = SOURCE_TYPE_QUEUE;
		else if (SourceType.equals(LUMIN_SOURCETYPE_RADIO))
			sourceType = SOURCE_TYPE_RADIO;
		else if (SourceType.equals(LUMIN_SOURCETYPE_SPOTIFY))
			sourceType = SOURCE_TYPE_SPOTIFY;
		else if (SourceType.equals(LUMIN_SOURCETYPE_SONGCAST))
			sourceType = SOURCE_TYPE_SONGCAST;
		else if (sourceIsInputType(SourceType))
			sourceType = SOURCE_TYPE_INPUT;

		// Unrecognised strings leave CurrentSource and CurrentInputType unchanged.
		if(sourceType != SOURCE_TYPE_UNSUPPORT) {
			// Non-input sources refresh only on a category change; switching between two non-input
			// names of one category cannot happen, because each maps to its own code.
			if((CurrentSource != sourceType) ||
					( (sourceType == SOURCE_TYPE_INPUT) && (SourceType.equals(CurrentInputType) == false)) )
			{
				CurrentSource = sourceType;
				CurrentInputType = SourceType;
				try {
					MainWindowController.mainWindow.nowPlayingViewController.updateSource();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}

	}

	/**
	 * Records the playback state, optionally keeps the screen on, and refreshes now playing
	 * according to the state.
	 */
	public void CurrentPlaybackState(int state) {
		Activity activity = MainWindowController.mainWindow;
		if(activity==null) return;
		// Stored before the UI runnable reads it, so the runnable sees this state or a later one.
		CurrentState = state;
		// With device setting 4005 set to 1, the screen stays on for every state except stopped
		// and paused.
		if(activity.getSharedPreferences("DeviceSettingTag",0).getInt(SettingsListAdapter.getPreferenceKey(4005),0)==1)
			MainWindowController.mainWindow.runOnUiThread(new Runnable() {
				public void run() {
					// Buffering and start count as playing for the screen, so it stays on while
					// buffering.
					boolean isPlaying = (CurrentState!=LUMIN_STOPPED) && (CurrentState!=LUMIN_PAUSED);
					MainWindowController.mainWindow.SetAlwaysON(isPlaying);
				}});
		// Unknown states change only CurrentState and the screen setting.
		switch (state) {
			case LUMIN_PLAYING:
            	MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					public void run() {
						try {
							MainWindowController.mainWindow.nowPlayingViewController.updateVisibility();
							MainWindowController.mainWindow.nowPlayingViewController.updatePlayButton();
						} catch (Exception e) { e.printStackTrace(); }
					}
            	});
        		// Each time playback starts, the renderer's settings are queried again.
        		loadResamplingInfo();
        		break;
			// Stopped schedules a time refresh after 1000 ms, then shares paused's UI refresh.
			case LUMIN_STOPPED:
				try {
					MainWindowController.mainWindow.nowPlayingViewController.scheduleTimeUpdate(1000);
				}
				catch (Exception e) { e.printStackTrace(); }
				// falls through
			case LUMIN_PAUSED:
				MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					public void run() {
						try {
							MainWindowController.mainWindow.nowPlayingViewController.updateVisibility();
							MainWindowController.mainWindow.nowPlayingViewController.updatePlayButton();
						} catch (Exception e) { e.printStackTrace(); }
					}
				});
				break;
			// Buffering refreshes the UI and schedules a time refresh after 2000 ms.
			case LUMIN_BUFFERING:
				MainWindowController.mainWindow.runOnUiThread(new Runnable() {
					public void run() {
						try {
							MainWindowController.mainWindow.nowPlayingViewController.updateVisibility();
							MainWindowController.mainWindow.nowPlayingViewController.updatePlayButton();
						} catch (Exception e) { e.printStackTrace(); }
					}
				});
				try {
					MainWindowController.mainWindow.nowPlayingViewController.scheduleTimeUpdate(2000);
				}
				catch (Exception e) { e.printStackTrace(); }
				break;

			// LUMIN_START needs no UI work.
			case LUMIN_START:
				break;
		}
	}
	/**
	 * Last playback state; LUMIN_START until the first callback and after ClearAllData.
	 */
	public static int CurrentState = LUMIN_START;

	/**
	 * Copied from isLuminDac when a magic-audio renderer loads; cleared by unloadRenderer.
	 */
	public static boolean IsLumin_U = false;

	/**
	 * Copied from isLuminAmp when a magic-audio renderer loads; cleared by unloadRenderer.
	 */
	public static boolean IsLumin_M = false;

	/**
	 * Stop request for the album-art loop. It is read once per album, set true by server changes,
	 * and cleared when a new loop starts.
	 */
	public static boolean StopDownloadCover = false;
}
