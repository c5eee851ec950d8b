/*
 * Drives the now-playing control strip: title, artist and album texts, codec, sample-rate,
 * bit-depth and bit-rate labels, time and volume rings drawn as arcs, and transport buttons whose
 * clicks call LuminController on short-lived threads. Setters compare new values with cached
 * static or instance fields and hand only changes to the UI thread, copying format labels into the
 * album-art and full now-playing views when those exist. A HandlerThread started in onViewCreated
 * carries the delayed runnables that refresh the time popup and close the popups after ten
 * seconds. updateSource chooses what to show from UPnP_Manager.CurrentSource, DIDL metadata, the
 * controller's current song and result XML, and showMediaObject fills texts and cover art. Format
 * labels come from renderer settings in SharedPreferences, by one path when getMagicAudioVersion
 * returns more than 8 and from resampling settings otherwise.
 */
package app.nowplaying;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;
import com.velrevo.platinum.RadioChannel;
import com.velrevo.platinum.SourceRef;

import app.theme.ActionCallback;
import app.theme.ThemeResolver;
import app.theme.UiThreadRunner;
import app.settings.RendererSettingsAdapter;
import app.settings.SettingsListAdapter;
import app.image.FileUtils;
import app.image.ImageFetcher2;
import app.image.Logger;
import app.resources.StringResources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import streamplayer.common.AutoResizeTextView;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class NowPlayingFragment2 extends Fragment {
	/**
	 * Gates showVolumePopup; setVolume sets it false when the maximum is 0 and true for any other
	 * maximum.
	 */
	public static boolean volumeAvailable = false;
	/**
	 * Format flags shared by all instances. isDsd and isLossy are set by setCodecFromFormat (MP3
	 * or AAC counts as lossy), and isDsdRate by setSampleRate when a resampled PCM rate equals
	 * 2822400 or 5644800. setBitDepth, setSampleRate and updateCodecInfo read them to choose a
	 * settings path.
	 */
	public static boolean isDsd = false;
	public static boolean isLossy = false;
	public static boolean isDsdRate = false;
	/**
	 * Last shuffle, repeat and mute states, kept static so applyTheme can redraw the buttons and
	 * icons from them.
	 */
	public static boolean shuffleOn = false;
	public static boolean repeatOn = false;
	public static boolean muteOn = false;
	/**
	 * True once showMediaObject has started loading art from a URL; while it is false, applyTheme
	 * replaces the cover with the placeholder.
	 */
	public static boolean artLoaded = false;
	/**
	 * didlItemShown records that a DIDL fallback is on screen; didlMetadata is the last value
	 * given to setPlaybackMetadata, compared case-insensitively to skip repeats; resultXml is
	 * extra XML whose dc:title becomes the artist line for sources 5 and 7.
	 */
	public static boolean didlItemShown = false;
	public static String didlMetadata = "";
	public static String resultXml = "";
	
	/**
	 * Last parsed format values. -1 means no value was given and 0 means the renderer reported
	 * zero; setBitDepth and setSampleRate compare with these to skip unchanged input.
	 * currentSampleRate is the source rate shown first in the label, while reportedSampleRate is
	 * the raw number from the last setSampleRate call, which refreshSourceInfo prefers.
	 */
	public static int currentBitRate;
	public static int currentBitDepth;
	public static int currentSampleRate;
	public static int reportedSampleRate;
	
	/**
	 * Position and duration as passed to updateProgress; formatTime treats them as seconds.
	 * timeAngle and volumeAngle are the ring sweeps in degrees, 0 to 360, kept so applyTheme can
	 * redraw the rings.
	 */
	public static long position;
	public static long duration;
	public static double timeAngle;
	public static long volume;
	public static long volumeMax;
	public static double volumeAngle;
	
	/**
	 * showTimePopup and showVolumePopup create a popup only while the matching field is null, so
	 * one of each is recorded at a time.
	 */
	public static TimePopUpDialog timePopup = null;
	public static VolumePopUpFragment volumePopup = null;
	
	public TextView totalTimeText;
	public TextView currentVolText;
	public TextView totalVolText;
	
	public ImageView horizDivider;
	public ImageView vertDivider1;
	public ImageView vertDivider2;
	public ImageView vertDivider3;
	public RecyclingImageView coverArtView;
	
	/**
	 * Resource id of the placeholder cover. It starts at 0, which getDefaultCoverId returns
	 * unchanged; only after -1 is stored is it recomputed for the current source.
	 */
	public int defaultCoverId;
	
	/**
	 * URL of the art last sent to the image fetcher; a cover click opens album mode only while it
	 * is non-empty, and showInputSource and showMediaObject clear it first.
	 */
	public String albumArtUrl;
	
	/**
	 * Captured in onCreateView so refreshSourceInfo, refreshMqaInfo and updateCodecInfoFromPending
	 * can read renderer settings; they skip their settings work while it is null.
	 */
	public Activity hostActivity;
	
	// true when the tablet layout is shown in portrait orientation
	public boolean wideLayout;
	
	public Button playButton;
	public Button prevButton;
	public Button nextButton;
	public Button repeatButton;
	public Button shuffleButton;
	
	public ImageView timeCircleView;
	public ImageView volCircleView;
	public ImageView volIconView;
	public ImageView radioModeIcon;
	
	public TextView codecText;
	public TextView bitDepthText;
	public TextView bitRateText;
	public TextView sampleRateText;
	public TextView deEmphText;
	
	public AutoResizeTextView songText;
	public AutoResizeTextView artistText;
	public AutoResizeTextView albumText;
	public TextView currentTimeText;
	
	/**
	 * Last texts shown, compared by the setters so an unchanged value posts no UI work. itemUri
	 * and resolution are kept so applyTheme can rerun setCodecIcon; pendingCodec holds a codec
	 * kept back while the MQA authenticity setting is set.
	 */
	public String albumName = "";
	public String artistName = "";
	public String titleName = "";
	public String itemUri = "";
	public String resolution = "";
	public String codecLabel = "";
	public String sampleRateLabel = "";
	public String pendingCodec = "";
	
	/**
	 * Created by startTimeThread from onViewCreated. Every runnable below is posted here, so
	 * updateProgress, scheduleTimeUpdate, the popup timers and onPause must not run before the
	 * view is created.
	 */
	public Handler handler = null;
	public HandlerThread handlerThread = null;
	
	/**
	 * Posted ten seconds after a time popup opens. It runs on the handler thread, so it returns if
	 * the fragment is no longer added and otherwise hops to the UI thread to dismiss the popup.
	 */
	public Runnable hideTimePopupRunnable = new Runnable() {
		@Override
		public void run() {
			Activity a = getActivity();
			if (a == null || !isAdded()) {
				return;
			}
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideTimePopup(NowPlayingFragment2.this);
				}
			} );
		}		
	}; 

	/**
	 * Volume counterpart of hideTimePopupRunnable, posted by showVolumePopup and
	 * restartVolumePopupTimer.
	 */
	public Runnable hideVolumePopupRunnable = new Runnable() {
		@Override
		public void run() {
			Activity a = getActivity();
			if (a == null || !isAdded()) {
				return;
			}
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideVolumePopup(NowPlayingFragment2.this);
				}
			} );
		}		
	}; 
	
	/**
	 * Posted by scheduleTimeUpdate; redraws the main display and any open time popup at position 0
	 * while keeping the stored duration.
	 */
	public Runnable resetProgressRunnable = new Runnable() {
		@Override
		public void run() {
			final Activity a = getActivity();
			if (a == null || !isAdded()) {
				return;
			}
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateProgress(0, currentDuration());	
					if (timePopup != null) {
						timePopup.updateProgress(0, currentDuration());
					}
				}
			} );
		}		
	}; 
	
	/**
	 * Posted at the end of each updateProgress so an open time popup follows the new position; the
	 * main display is already updated by then.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			Activity a = getActivity();
			if (a == null || !isAdded()) {
				return;
			}
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					if (timePopup != null) {
						timePopup.updateProgress(currentPosition(), currentDuration());
					}
				}
			} );
		}		
	}; 
	
	/**
	 * Tag passed to Logger when setting the volume ring fails.
	 */
	public final String logTag = NowPlayingFragment2.class.getName();
	
	/**
	 * Renders m:ss with unbounded minutes, e.g. 125 gives "2:05" and 3725 gives "62:05". Inputs of
	 * 60000 or more are clamped to 59999, shown as "999:59", and negative inputs give "---".
	 */
	public static String formatTime(long timeInSeconds) {
	    if (timeInSeconds >= 60000) {
			timeInSeconds = 59999;
		}
		if (timeInSeconds < 0) {
			return "---";
		}
	    long mins = timeInSeconds / 60;
	    long secs = timeInSeconds % 60;
	    return String.format(Locale.US, "%d:%02d", mins, secs);
	}
	

	/**
	 * Static accessors for the shared playback state, so code without an instance can read it.
	 */
	public static long getVolumeMax() {
		return volumeMax;
	}
	
	public static long getPosition() {
		return position;
	}
	
	public static long getDuration() {
		return duration;
	}
	
	public static long getVolume() {
		return volume;
	}
	
	/**
	 * Copies circleBmp into a new ARGB_8888 bitmap of the same size and strokes two arcs on it.
	 * Angles start at -90, which on an Android canvas is 12 o'clock, and sweep clockwise: the
	 * first arc covers 0 to progress degrees in color, the second progress to progress2 in color2.
	 * Example: progress 90 and progress2 180 draw a quarter from 12 to 3 o'clock, then a quarter
	 * from 3 to 6 o'clock.
	 */
	public static Bitmap drawDualArcBitmap(Bitmap circleBmp, int color, float progress, RectF arcr, float lineWidth, int color2, float progress2) {
		// Pixels per dp, so lineWidth is in dp: a lineWidth of 2 gives a 4 px stroke at density 2.
		float lineOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(lineWidth * lineOffset);

		Bitmap bmp = Bitmap.createBitmap(circleBmp.getWidth(), circleBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		cv.drawBitmap(circleBmp, 0, 0, null);

		
		cv.drawArc(arcr, -90, progress, false, mPaint);
		
		mPaint.setColor(color2);
		cv.drawArc(arcr, -90+progress, progress2-progress, false, mPaint);
		
		return bmp;
	}
	
	/**
	 * Single-arc form of drawDualArcBitmap: the ring image with one clockwise arc from 12 o'clock
	 * over progress degrees, e.g. 180 fills the right half. The source bitmap is left unchanged.
	 */
	public static Bitmap drawArcBitmap(Bitmap circleBmp, int color, float progress, RectF arcr, float lineWidth) {
		float lineOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(lineWidth * lineOffset);

		Bitmap bmp = Bitmap.createBitmap(circleBmp.getWidth(), circleBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		cv.drawBitmap(circleBmp, 0, 0, null);

		
		cv.drawArc(arcr, -90, progress, false, mPaint);
		return bmp;
	}
	
	public static boolean isMutedState() {
		return muteOn;
	}
	
	/**
	 * Static wrappers taking the instance; the anonymous runnables in this class call them to
	 * reach the fragment's fields and methods.
	 */
	public static void hideTimePopup(NowPlayingFragment2 instance) {
		instance.dismissTimePopup();
	}
	
	public static void hideVolumePopup(NowPlayingFragment2 instance) {
		instance.dismissVolumePopup();
	}
	
	public static ImageView getTimeCircleView(NowPlayingFragment2 instance) {
		return instance.timeCircleView;
	}

	public static TextView getCurrentTimeText(NowPlayingFragment2 instance) {
		return instance.currentTimeText;
	}

	public static TextView getCurrentVolText(NowPlayingFragment2 instance) {
		return instance.currentVolText;
	}

	public static TextView getTotalVolText(NowPlayingFragment2 instance) {
		return instance.totalVolText;
	}

	public static TextView getTotalTimeText(NowPlayingFragment2 instance) {
		return instance.totalTimeText;
	}

	public static Button getRepeatButton(NowPlayingFragment2 instance) {
		return instance.repeatButton;
	}

	public static Button getShuffleButton(NowPlayingFragment2 instance) {
		return instance.shuffleButton;
	}

	public static boolean isMuted() {
		return muteOn;
	}

	public static ImageView getVolIconView(NowPlayingFragment2 instance) {
		return instance.volIconView;
	}

	public static String getTitle(NowPlayingFragment2 instance) {
		return instance.titleName;
	}

	public static long currentDuration() {
		return duration;
	}

	public static String getArtistName(NowPlayingFragment2 instance) {
		return instance.artistName;
	}

	public static AutoResizeTextView getArtistText(NowPlayingFragment2 instance) {
		return instance.artistText;
	}

	public static String getAlbum(NowPlayingFragment2 instance) {
		return instance.albumName;
	}

	public static AutoResizeTextView getAlbumText(NowPlayingFragment2 instance) {
		return instance.albumText;
	}

	public static String getCodecLabel(NowPlayingFragment2 instance) {
		return instance.codecLabel;
	}

	public static String setCodecLabel(NowPlayingFragment2 instance, String string) {
		instance.codecLabel = string;
		return string;
	}

	public static String setPendingCodec(NowPlayingFragment2 instance, String string) {
		instance.pendingCodec = string;
		return string;
	}

	public static TextView getCodecText(NowPlayingFragment2 instance) {
		return instance.codecText;
	}

	public static String getSampleRateLabel(NowPlayingFragment2 instance) {
		return instance.sampleRateLabel;
	}

	public static String setSampleRateLabel(NowPlayingFragment2 instance, String string) {
		instance.sampleRateLabel = string;
		return string;
	}

	public static TextView getSampleRateText(NowPlayingFragment2 instance) {
		return instance.sampleRateText;
	}

	public static TextView getBitDepthText(NowPlayingFragment2 instance) {
		return instance.bitDepthText;
	}

	public static long currentPosition() {
		return position;
	}

	public static TextView getBitRateText(NowPlayingFragment2 instance) {
		return instance.bitRateText;
	}

	public static ImageView getVolCircleView(NowPlayingFragment2 instance) {
		return instance.volCircleView;
	}

	public static String getLogTag(NowPlayingFragment2 instance) {
		return instance.logTag;
	}

	public static String getAlbumArtUrl(NowPlayingFragment2 instance) {
		return instance.albumArtUrl;
	}

	public static String setAlbumArtUrl(NowPlayingFragment2 instance, String string) {
		instance.albumArtUrl = string;
		return string;
	}

	public static TextView getDeEmphText(NowPlayingFragment2 instance) {
		return instance.deEmphText;
	}

	public static int setDefaultCoverId(NowPlayingFragment2 instance, int integer) {
		instance.defaultCoverId = integer;
		return integer;
	}

	public static RecyclingImageView getCoverArtView(NowPlayingFragment2 instance) {
		return instance.coverArtView;
	}

	public static boolean setArtLoaded(boolean boolean1) {
		artLoaded = boolean1;
		return boolean1;
	}

	public static AutoResizeTextView getSongText(NowPlayingFragment2 instance) {
		return instance.songText;
	}

	/**
	 * Zero gives an empty string so the label disappears; any other value, negatives included,
	 * prints as "N bit", e.g. 24 gives "24 bit".
	 */
	public static String formatBitDepth(long bitDepth) {
		if (bitDepth == 0) {
			return "";
		}
		return String.format(java.util.Locale.US, "%d bit", bitDepth);
	}
	
	/**
	 * Divides by 1000 at most twice while the value exceeds 1000 and prints four significant
	 * digits with %.4g: 320000 gives "320.0 kbps" and 1411200 gives "1.411 Mbps". Exactly 1000
	 * stays in bps because the loop needs a value above 1000. Zero or negative gives "".
	 */
	public static String formatBitRate(long bitRate) {
		if (bitRate <= 0) {
			return "";
		}
		int b = 0;	// bps
		double br = bitRate;
		while (br > 1000 && b < 2) {
			br /= 1000;
			b++;
		}
		String sBitRate = String.format(java.util.Locale.US, "%.4g", br);
		switch (b) {
			case 0:
				sBitRate += " bps";
				break;
			case 1:
				sBitRate += " kbps";
				break;
			case 2:
				sBitRate += " Mbps";
				break;

		}
		return sBitRate;
	}
	
	/**
	 * Four digits and a space before the unit; see formatSampleRateDetailed.
	 */
	public static String formatSampleRate(long sampleRate) {
		return formatSampleRateDetailed(sampleRate, 4, true);
	}
	
	/**
	 * Scales by 1000 up to MHz. Whole results print as integers, e.g. 48000 gives "48 kHz". Other
	 * results print the double's text truncated, not rounded, to sigDigits+1 characters, the
	 * decimal point included: 44100 gives "44.1 kHz", and 2822400 with sigDigits 4 gives "2.822
	 * MHz". When spaceBeforeUnit is true a space goes before the unit. Zero or negative gives "".
	 */
	public static String formatSampleRateDetailed(long sampleRate, int sigDigits, boolean spaceBeforeUnit) {
		if (sampleRate <= 0) {
			return "";
		}
		int b = 0;	// Hz
		double sr = sampleRate;
		while (sr > 1000 && b < 2) {
			sr /= 1000;
			b++;
		}
		long mysr = (long)sr;
		String sampleRateString;
		// Whole values such as 96.0 or 2.0 print without a decimal part; casting to long and
		// comparing detects them.
		if (sr == mysr) {
			sampleRateString = String.format(java.util.Locale.US, "%d%s", mysr, spaceBeforeUnit ? (" " ) : "");
		} else {
			// The inner format builds a pattern such as "%.4s " and the outer one applies it to
			// the double's text, so digits are cut rather than rounded: 176400 with sigDigits 2
			// and no space gives "176", then "176kHz".
			sampleRateString = String.format(String.format(java.util.Locale.US, "%%.%ds%s", sigDigits+1, spaceBeforeUnit ? (" " ) : ""), sr);
			
		}
		switch (b) {
			case 0:
				sampleRateString += "Hz";
				break;
			case 1:
				sampleRateString += "kHz";
				break;
			case 2:
				sampleRateString += "MHz";
				break;
		}
		return sampleRateString;
	}
	
	/**
	 * Stores position and duration, rewrites the time texts and ring, then posts progressRunnable
	 * so an open time popup follows. With a duration, the ring sweep is pos/dur of 360 degrees,
	 * e.g. 90 of 360 gives 90; a negative position shows 0:00 and an empty ring. With duration 0
	 * only elapsed time shows, and only when the position is non-zero and CurrentState is 0.
	 */
	public void updateProgress(long pos, long dur) {
		if (getActivity() == null) {
			return;
		}
		// A negative delay only cancels a pending reset to 0, so a reset queued earlier cannot
		// overwrite this newer position.
		scheduleTimeUpdate(-1);
		// Drops a popup refresh that has not run yet; a fresh one is posted at the end.
		handler.removeCallbacks(progressRunnable);
		position = pos;
		duration = dur;
		
		if (dur == 0) {
			if (pos != 0 && UPnP_Manager.CurrentState == 0) {
				setTotalTime("");
				setCurrentTime(formatTime(pos));
			} else {
				setTotalTime("");
				setCurrentTime("");
			}
			setTimeRing(0);
		} else {
			setTotalTime("/ " + formatTime(dur));

			if (pos >= 0) {
				setCurrentTime(formatTime(pos));
				setTimeRing(((double)pos) / ((double)dur) * 360);
			} else {
				setCurrentTime(formatTime(0));
				setTimeRing(0);
			}
		}
		handler.post(progressRunnable);
	}

	/**
	 * Skips the post when the view already shows this text, so repeated updates within the same
	 * second cause no UI work.
	 */
	public void setCurrentTime(String timeString) {
		final String str = timeString;
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (!currentTimeText.getText().toString().equals(timeString)) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentTimeText(NowPlayingFragment2.this).setText(str);
				}
			} );
		}
	}

	public void setCurrentVolText(String volString) {
		final String str = volString;
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (!currentVolText.getText().toString().equals(volString)) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentVolText(NowPlayingFragment2.this).setText(str);
				}
			} );
		}
	}

	public void setCodecIcon(String uri, String resolution) {
		final Activity a = getActivity();
		View v = getView();
		if (a == null || v == null || MainWindowController.mainWindow == null) {
			return;
		}
		final SharedPreferences settings = a.getSharedPreferences("DeviceSettingTag", 0);
		// The badge view is found by resource name; a layout without it returns here, before uri
		// and resolution are stored.
		final ImageView mqaIcon = (ImageView)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_mqa_icon", "id", MainWindowController.mainWindow.getPackageName()));
		if (mqaIcon == null) {
			return;
		}
		// Stored before the checks below so applyTheme can call this again with the same values.
		this.itemUri = uri;
		this.resolution = resolution;
		if (itemUri.length() == 0) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mqaIcon.setVisibility(View.INVISIBLE);
					songText.setCompoundDrawables(null, null, null, null);
					songText.resizeText();
				}
			});
			return;
		}
		// Display mode from device preference key 4017, 0 when unset.
		int displayMode = settings.getInt(SettingsListAdapter.getPreferenceKey(4017), 0);
		
		if (displayMode == 2) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mqaIcon.setVisibility(View.INVISIBLE);
					songText.setCompoundDrawables(null, null, null, null);
					songText.resizeText();
				}
			});
			return;
		}

		int iconId = 0;
		if (itemUri.startsWith("tidal://")) {
			if (resolution.equalsIgnoreCase("MQA_HI_RES")) {
				iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.MQAIcon);
			} else {
				iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_tidal);
			}
		} else if (itemUri.startsWith("qobuz://")) {
			if (resolution.equalsIgnoreCase("QOBUZ_HI_RES")) {
				iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.HiResIcon);
			} else {
				iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_qobuz);
			}
		} else if (itemUri.startsWith("spotify://")) {
			iconId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_spotify);
		}

		if (iconId != 0) {
			final int mode = displayMode;
			final int iconIdf = iconId;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Display button on album art
					if (mode == 1) {
						mqaIcon.setVisibility(View.VISIBLE);
						mqaIcon.setImageResource(iconIdf);
						songText.setCompoundDrawables(null, null, null, null);
						songText.resizeText();
					} else {
						mqaIcon.setVisibility(View.INVISIBLE);
						Drawable d = ContextCompat.getDrawable(a, iconIdf);
						int h = (int)(20 * MainWindowController.mainWindow.getResources().getDisplayMetrics().density);
						d.setBounds(0, 0, h, h);
						songText.setCompoundDrawables(d, null, null, null);
						songText.setCompoundDrawablePadding(2);
						songText.resizeText();
					}		
				}
			});
		} else {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mqaIcon.setVisibility(View.INVISIBLE);
					songText.setCompoundDrawables(null, null, null, null);
					songText.resizeText();
				}
			});	
		}
	}
	
	/**
	 * An output bit depth below 1 means "same as current". When the two differ the label reads
	 * "source (output)", e.g. current 24 and output 16 gives "24 bit (16 bit)". A current depth
	 * below 1 clears the label here and in the album art and full views.
	 */
	public void updateBitDepthLabel(int outputBitDepth) {
		final Activity a = getActivity();
		if (a == null) {
			return;
		}
		// Tests the cached source depth, not the argument: an unknown or zero source depth clears
		// the label, and an already empty label posts nothing.
		if (currentBitDepth < 1) {
			if (!bitDepthText.getText().toString().equals("")) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getBitDepthText(NowPlayingFragment2.this).setText("");
						if (MainWindowController.mainWindow != null) {
							if (MainWindowController.mainWindow.albumartViewController != null) {
								MainWindowController.mainWindow.albumartViewController.setDetailFifth("");
							}
							if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
								MainWindowController.mainWindow.nowPlayingFullViewController.setFormatInfo("");
							}
						}
					}
				});
			}
			return;
		}
		final int bitDepthf = outputBitDepth >= 1 ? outputBitDepth : currentBitDepth;
		if (bitDepthf != currentBitDepth) {
			final String bitDepthString = formatBitDepth(currentBitDepth) + " (" + formatBitDepth(bitDepthf) + ")";
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getBitDepthText(NowPlayingFragment2.this).setText(bitDepthString);
					if (MainWindowController.mainWindow != null) {
						if (MainWindowController.mainWindow.albumartViewController != null) {
							MainWindowController.mainWindow.albumartViewController.setDetailFifth(bitDepthString);
						}
						if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
							MainWindowController.mainWindow.nowPlayingFullViewController.setFormatInfo(bitDepthString);
						}
					}
				}
			});
		} else {
			final String bitDepthString = formatBitDepth(bitDepthf);			
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getBitDepthText(NowPlayingFragment2.this).setText(bitDepthString);
					if (MainWindowController.mainWindow != null) {
						if (MainWindowController.mainWindow.albumartViewController != null) {
							MainWindowController.mainWindow.albumartViewController.setDetailFifth(bitDepthString);
						}
						if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
							MainWindowController.mainWindow.nowPlayingFullViewController.setFormatInfo(bitDepthString);
						}
					}
				}
			});			
		}	
	}

	/**
	 * The icon depends only on CurrentState: state 0 shows pause and any other state shows play.
	 * Outside sources 5 and 8, states 1 and 2 also dim the elapsed-time text; the normal color is
	 * set first so a dim color from an earlier call does not stay. It touches views directly, so
	 * it must run on the UI thread.
	 */
	public void updatePlayButton() {
		Context context = getContext();
		if (getActivity() == null || !isAdded() || context == null) {
			return;
		}
		currentTimeText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontColor)));
		if (UPnP_Manager.CurrentSource == 5 || UPnP_Manager.CurrentSource == 8) {
			if (UPnP_Manager.CurrentState == 0) {
				playButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_pause));
			} else {
				playButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_play));
			}
		} else {
			if (UPnP_Manager.CurrentState == 0) {
				playButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_pause));
			} else {
				if (UPnP_Manager.CurrentState == 2 || UPnP_Manager.CurrentState == 1) {
					currentTimeText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontDisableColor)));
				}
				if (MainWindowController.mainWindow == null || MainWindowController.mainWindow.queueViewController == null || MainWindowController.mainWindow.queueViewController.getListAdapter() == null || MainWindowController.mainWindow.queueViewController.getListAdapter().getCount() <= 0) {
					playButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_play));
				} else {
					playButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_play));
				}
			}
		}	
	}
	
	/**
	 * -1 means not yet chosen for the current source; resetNowPlaying and applyTheme store -1 to
	 * force a new choice.
	 */
	public int getDefaultCoverId() {
		if (defaultCoverId == -1) {
			defaultCoverId = computeDefaultCoverId(); 
		}
		return defaultCoverId;
	}
	
	/**
	 * The field is written before the post and the runnable reads it back through getTitle, so
	 * after two quick calls both posts show the later title.
	 */
	public void setTitle(String title) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (!titleName.equals(title)) {
			titleName = title;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getSongText(NowPlayingFragment2.this).setText(getTitle(NowPlayingFragment2.this));
					getSongText(NowPlayingFragment2.this).resizeText();
				}
			} );
		}
	}
	
	/**
	 * Source 5 gets the radio placeholder and source 3 the NetAux one, the numbers updateSource
	 * pairs with the "Radio" and "NetAux" source types. Other sources get the blank placeholder
	 * when a renderer is selected and the queue has entries, otherwise the now-playing blank.
	 */
	public int computeDefaultCoverId() {
		int defaultCoverId = 0;
		switch (UPnP_Manager.CurrentSource) {
			case 5:
				defaultCoverId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_radio_150x150);
				break;
			case 3:
				defaultCoverId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_netaux_150x150);
				break;
			default:
				// Reads mainWindow and the queue's list adapter without null checks, so a main
				// window and, once queueViewController exists, an adapter are required.
				if (LuminController.getInstance().isRendererSelected() && MainWindowController.mainWindow.queueViewController != null && MainWindowController.mainWindow.queueViewController.getListAdapter().getCount() > 0) {
					defaultCoverId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_blank_150x150);
				} else {
					defaultCoverId = ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.cover_art_now_playing_blank);
				}
				break;
		}
		return defaultCoverId;
	}
	
	
	public void setTotalTime(String timeString) {
		final String str = timeString;
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (!totalTimeText.getText().toString().equals(timeString)) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getTotalTimeText(NowPlayingFragment2.this).setText(str);
				}
			} );
		}
	}

	public void setTotalVolText(String volString) {
		final String str = volString;
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (!totalVolText.getText().toString().equals(volString)) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getTotalVolText(NowPlayingFragment2.this).setText(str);
				}
			} );
		}
	}

	/**
	 * Example: 25 of 100 gives texts "25" and "/100" and a 90 degree ring. A maximum of 0 marks
	 * volume unavailable, which turns showVolumePopup into a no-op. An open volume popup gets the
	 * new range, and the mute state is reapplied so the volume text keeps its muted color.
	 */
	public void setVolume(int volume_, int volumeMax_) {
		if (getActivity() == null || !isAdded()) {
			return;
		}
		volume = volume_;
		volumeMax = volumeMax_;

		if (volumeMax_ == 0) {
			volumeAvailable = false;
			setCurrentVolText("");
			setTotalVolText("");
			setVolumeRing(0);
		} else {
			volumeAvailable = true;
			setTotalVolText("/" + String.format("%d", volumeMax_));
			setCurrentVolText(String.format("%d", volume_));

			setVolumeRing(((double)volume_) / ((double)volumeMax_) * 360);
		}
		if (volumePopup != null) {
			volumePopup.setVolumeRange(volume, volumeMax);
		}
		setMuteState(muteOn);
	}
	
	/**
	 * Empty strings take each setter's clearing path, which resets cached depth, rate and bit rate
	 * to -1, clears the codec and pending codec and ends DSD mode, and blanks the album-art and
	 * full-view details.
	 */
	public void clearTrackInfo() {
		setCodecFromFormat("");
		setSampleRate("");
		setBitDepth("");
		setBitRate("");
		final Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getDeEmphText(NowPlayingFragment2.this).setText("");
				}	
			} );
		}
	}
	
	/**
	 * Pushes the automatic close back to ten seconds from now while a popup exists; nothing
	 * happens otherwise.
	 */
	public void restartTimePopupTimer(){
		if (timePopup != null) {
			handler.removeCallbacks(hideTimePopupRunnable);	
			handler.postDelayed(hideTimePopupRunnable, 10 * 1000);
		}
	}
	
	public void restartVolumePopupTimer(){
		if (volumePopup != null) {
			handler.removeCallbacks(hideVolumePopupRunnable);	
			handler.postDelayed(hideVolumePopupRunnable, 10 * 1000);
		}
	}

	/**
	 * Builds the ring bitmap on the calling thread and sets it only on the UI thread. Negative
	 * angles draw as 0, and the clamped value is kept in timeAngle for applyTheme.
	 */
	public void setTimeRing(double angle) {
		Context context = getContext();
		final Activity a = getActivity();
		if (a == null || !isAdded() || context == null || MainWindowController.mainWindow == null) {
			return;
		}
		final Bitmap ring;
		double finalAngle = angle > 0 ? angle : 0;
		timeAngle = finalAngle;
		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());
		// The stock ring image is scaled to the view's current size; before layout the view
		// measures 0 and the unscaled image is used.
		Bitmap circleBmp = BitmapFactory.decodeResource(getResources(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_circle_display));
		
		int w = timeCircleView.getWidth();
		int h = timeCircleView.getHeight();
		if (h > 0 && w > 0) {
			Bitmap bitmapResized = Bitmap.createScaledBitmap(circleBmp, w, h, true);
			if (bitmapResized != null) {
				circleBmp = bitmapResized;
			}
		}
		
		RectF arcr = new RectF();
		// The arc's bounds sit 4 dp inside each edge, e.g. a 100 px view at density 2 gets bounds
		// from 8 to 92 px.
		float p = offset * 4;
		arcr.set(p, p, w-p, h-p);
		ring = drawArcBitmap(circleBmp, ContextCompat.getColor(context, this.getResources().getIdentifier("time_circle_color", "color", MainWindowController.mainWindow.getPackageName())), (float)finalAngle, arcr, 2);
		
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || !isAdded()) {
					return;
				}
				getTimeCircleView(NowPlayingFragment2.this).setImageDrawable(new BitmapDrawable(getResources(), ring));
			}
		} );
	}

	/**
	 * Same drawing as setTimeRing in vol_circle_color, except that the angle is stored and drawn
	 * as given, without clamping.
	 */
	public void setVolumeRing(double angle) {
		Context context = getContext();
		final Activity a = getActivity();
		if (a == null || !isAdded() || context == null) {
			return;
		}
		if (MainWindowController.mainWindow == null) {
			return;
		}
		final Bitmap ring;
		volumeAngle = angle;
		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());
		Bitmap circleBmp = BitmapFactory.decodeResource(getResources(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_circle_display));
		int w = volCircleView.getWidth();
		int h = volCircleView.getHeight();
		if (h > 0 && w > 0) {
			Bitmap bitmapResized = Bitmap.createScaledBitmap(circleBmp, w, h, true);
			if (bitmapResized != null) {
				circleBmp = bitmapResized;
			}
		}
		RectF arcr = new RectF();
		float p = offset * 4;
		arcr.set(p, p, w-p, h-p);
		ring = drawArcBitmap(circleBmp, ContextCompat.getColor(context, this.getResources().getIdentifier("vol_circle_color", "color", MainWindowController.mainWindow.getPackageName())), (float)angle, arcr, 2);
		
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fragment.getResources throws IllegalStateException once the fragment is
				// detached, which can happen between the post and the run; the error is logged
				// instead of propagating.
				try {
					getVolCircleView(NowPlayingFragment2.this).setImageDrawable(new BitmapDrawable(getResources(), ring));
				} catch (IllegalStateException e) {
					Logger.error(getLogTag(NowPlayingFragment2.this), e.toString());
				}
			}
		} );
	}
	
	/**
	 * Does nothing for source 5 or while a popup is recorded. The pending hide is removed before
	 * the new popup's ten second timer is posted, so an older timer cannot close the new popup
	 * early.
	 */
	public void showTimePopup() {
		if (getActivity() == null || !isAdded()) {
			return;
		}
		if (UPnP_Manager.CurrentSource == 5) {
			return;
		}
		if (timePopup == null) {
			handler.removeCallbacks(hideTimePopupRunnable);	

			FragmentManager fragmentManager  = getFragmentManager();
			if (fragmentManager != null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				timePopup = new TimePopUpDialog();
				timePopup.show(fragmentManager, "TimePopUp");
				fragmentTransaction.commit();
			}
			handler.postDelayed(hideTimePopupRunnable, 10 * 1000);
		}
	}
	
	/**
	 * Swaps the volume icon for the numeric texts; dismissVolumePopup swaps them back. The texts
	 * are shown even when a popup already exists.
	 */
	public void showVolumePopup() {
		if (!volumeAvailable) {
			return;
		}
		
		if (volumePopup == null) {
			handler.removeCallbacks(hideVolumePopupRunnable);	

			FragmentManager fragmentManager  = getFragmentManager();
			if (fragmentManager != null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				volumePopup = new VolumePopUpFragment();
				volumePopup.show(fragmentManager, "VolPopUp");
				fragmentTransaction.commit();
			}
			handler.postDelayed(hideVolumePopupRunnable, 10 * 1000); 			
		}
		currentVolText.setVisibility(View.VISIBLE);
		totalVolText.setVisibility(View.VISIBLE);
		volIconView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Quits any earlier thread before replacing it, so repeated calls leave one live looper;
	 * runnables still queued on the old handler are dropped with its looper.
	 */
	public void startTimeThread() {
		if (handlerThread != null) {
			handlerThread.quit();
		}
		handlerThread = new HandlerThread("timeUpdateHandler");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	/**
	 * Phone layout for page 1 and later, chosen by updateVisibility: cover, title and artist
	 * visible, album, previous button and two dividers gone, and the remaining buttons at fixed dp
	 * margins.
	 */
	public void layoutSecondPage() {
		coverArtView.setVisibility(View.VISIBLE);
		
		songText.setVisibility(View.VISIBLE);
		artistText.setVisibility(View.VISIBLE);
		albumText.setVisibility(View.GONE);
		
		horizDivider.setVisibility(View.GONE);
		vertDivider2.setVisibility(View.GONE);
		prevButton.setVisibility(View.GONE);
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)playButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(36, "DP");
		params.leftMargin = (int)MainWindowController.DimensionConvert(68, "DP");
		playButton.setLayoutParams(params); 
				
		params = (FrameLayout.LayoutParams)nextButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(36, "DP");
		params.leftMargin = (int)MainWindowController.DimensionConvert(110, "DP");
		nextButton.setLayoutParams(params); 
				
		params = (FrameLayout.LayoutParams)repeatButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(37, "DP");
		params.rightMargin = (int)MainWindowController.DimensionConvert(141, "DP");
		repeatButton.setLayoutParams(params); 
		
		params = (FrameLayout.LayoutParams)shuffleButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(37, "DP");
		params.rightMargin = (int)MainWindowController.DimensionConvert(176, "DP");
		shuffleButton.setLayoutParams(params); 

		params = (FrameLayout.LayoutParams)vertDivider1.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(39, "DP");
		params.leftMargin = (int)MainWindowController.DimensionConvert(102, "DP");
		vertDivider1.setLayoutParams(params); 
	}
	
	/**
	 * Phone layout for page 0: texts and cover hidden and the transport spaced by a column width k
	 * derived from the view width.
	 */
	public void layoutFirstPage() {
		View v = getView();
		if (v == null) {
			return;
		}
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		float density = dm.density;
		// k = (width in dp - 177) / 3, so a 360 dp view gives k = 61 and, with integer division,
		// places play at 7 + 61 + (61 - 10 - 32) / 2 = 77 dp, next at 122 + 9 = 131 dp and
		// previous at (61 - 32) / 2 + 10 = 24 dp.
		int separatorWidth = (int)((v.getWidth()/density - 177)/3);
		
		coverArtView.setVisibility(View.GONE);
		
		songText.setVisibility(View.GONE);
		artistText.setVisibility(View.GONE);
		albumText.setVisibility(View.GONE);	
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)playButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(18, "DP");
		int k = separatorWidth;
		params.leftMargin = (int)MainWindowController.DimensionConvert(7+k+(k-10-32)/2, "DP");
		playButton.setLayoutParams(params); 
				
		params = (FrameLayout.LayoutParams)nextButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(18, "DP");
		params.leftMargin = (int)MainWindowController.DimensionConvert(k*2+(k-10-32)/2, "DP");
		nextButton.setLayoutParams(params); 

		// Sources 7 and 8 get no previous button or divider placement here; their visibility stays
		// as updateVisibility set it.
		if (UPnP_Manager.CurrentSource != 7 && UPnP_Manager.CurrentSource != 8) {
			prevButton.setVisibility(View.VISIBLE);
			
			params = (FrameLayout.LayoutParams)prevButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(18, "DP");
			params.leftMargin = (int)MainWindowController.DimensionConvert((k-32)/2+10, "DP");
			prevButton.setLayoutParams(params); 

			horizDivider.setVisibility(View.VISIBLE);
			
			params = (FrameLayout.LayoutParams)horizDivider.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(34, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(142, "DP");
			horizDivider.setLayoutParams(params); 
			
			vertDivider1.setVisibility(View.VISIBLE);
			
			params = (FrameLayout.LayoutParams)vertDivider1.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(20, "DP");
			params.leftMargin = (int)MainWindowController.DimensionConvert(k+5, "DP");
			vertDivider1.setLayoutParams(params); 
					
			vertDivider2.setVisibility(View.VISIBLE);
			
			params = (FrameLayout.LayoutParams)vertDivider2.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(20, "DP");
			params.leftMargin = (int)MainWindowController.DimensionConvert(k*2-5, "DP");
			vertDivider2.setLayoutParams(params); 
		}

		params = (FrameLayout.LayoutParams)shuffleButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(5, "DP");
		params.rightMargin = (int)MainWindowController.DimensionConvert(142, "DP");
		shuffleButton.setLayoutParams(params); 
				
		params = (FrameLayout.LayoutParams)repeatButton.getLayoutParams();
		params.topMargin = (int)MainWindowController.DimensionConvert(36, "DP");
		params.rightMargin = (int)MainWindowController.DimensionConvert(142, "DP");
		repeatButton.setLayoutParams(params); 
	}

	/**
	 * Recomputes the summary line, shows a kept-back codec once the MQA authenticity setting is
	 * empty or "false", then re-derives the sample-rate label through refreshSourceInfo.
	 */
	public void refreshMqaInfo() {
		updateCodecInfo();
		if (hostActivity != null) {
			SharedPreferences settings = hostActivity.getSharedPreferences(UPnP_Manager.RendererData, 0);
			String authenticity = settings.getString("AUDIO_PROPERTY_MQA_AUTHENTICITY", "");
			if (authenticity.equalsIgnoreCase("") || authenticity.equalsIgnoreCase("false")) {
				if (pendingCodec.length() > 0) {
					setCodecFromFormat(pendingCodec);
				}
			}
		}
		refreshSourceInfo();
		
	}
	
	/**
	 * Parses the source depth and, if it changed, works out the output depth the label shows in
	 * parentheses. When getMagicAudioVersion exceeds 8 and the renderer reports an output depth,
	 * that depth is used; otherwise, for lossless tracks with resampling enabled, resampling
	 * settings decide. Non-empty text must be a decimal integer or parseInt throws, and source 8
	 * is treated like empty input.
	 */
	public void setBitDepth(String bitDepthString) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		int bitDepth = -1;
		if (bitDepthString != null && bitDepthString.length() != 0 && UPnP_Manager.CurrentSource != 8) {
			bitDepth = Integer.parseInt(bitDepthString);	
			if (bitDepth == 0) {
				currentBitDepth = 0;
				if (bitDepthText.getText().toString().equals("")) {
					return;
				}
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getBitDepthText(NowPlayingFragment2.this).setText("");
						if (MainWindowController.mainWindow != null) {
							if (MainWindowController.mainWindow.albumartViewController != null) {
								MainWindowController.mainWindow.albumartViewController.setDetailFifth("");
							}
							if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
								MainWindowController.mainWindow.nowPlayingFullViewController.setFormatInfo("");
							}
						}
					}
				});
				return;
			}
			// An unchanged depth returns before any settings are read, which is why reapplyRates
			// sets currentBitDepth to 0 first.
			if (bitDepth == currentBitDepth) {
				return;
			}
		} else {
			currentBitDepth = -1;
			if (bitDepthText.getText().toString().equals("")) {
				return;
			}
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getBitDepthText(NowPlayingFragment2.this).setText("");
					if (MainWindowController.mainWindow != null) {
						if (MainWindowController.mainWindow.albumartViewController != null) {
							MainWindowController.mainWindow.albumartViewController.setDetailFifth("");
						}
						if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
							MainWindowController.mainWindow.nowPlayingFullViewController.setFormatInfo("");
						}
					}
				}
			});
			return;
		}
		// Stored before the output depth is derived, because updateBitDepthLabel compares its
		// argument with this field.
		currentBitDepth = bitDepth;
		if (updateCodecInfoFromPending()) {
			return;
		}
		if (!isLossy) {
			SharedPreferences settings = a.getSharedPreferences(UPnP_Manager.RendererData, 0);
			if (settings.getInt("RENDERER_RESAMPLING_ENABLE", -1) == 1) {
				int resamplingBitDepth = settings.getInt("RENDERER_RESAMPLING_BIT_DEPTH", -1);
				if (!isDsd) {
					int resamplingSampleRate = -1;
					// The per-rate resampling setting is read only for the listed PCM rates; any
					// other rate keeps -1, which takes the same path as a setting other than 0 or
					// 1.
					switch (currentSampleRate) {
						case 44100:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_44K1", -1);
							break;
						case 48000:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_48K", -1);
							break;
						case 88200:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_88K2", -1);
							break;
						case 96000:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_96K", -1);
							break;
						case 176400:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_176K4", -1);
							break;
						case 192000:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_192K", -1);
							break;
						case 352800:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_352K8", -1);
							break;
						case 384000:
							resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_384K", -1);
							break;
					}
					int adjustedBitDepth;
					if (resamplingSampleRate != 0 && resamplingSampleRate != 1) {
						// At 352800 or 384000 Hz a 32-bit source is shown as 24 bit unless the
						// bit-depth setting is 1 or 2, giving "32 bit (24 bit)".
						if ((currentSampleRate != 352800 && currentSampleRate != 384000) || bitDepth != 32 || resamplingBitDepth == 1 || resamplingBitDepth == 2) {
							adjustedBitDepth = bitDepth;
						} else {
							adjustedBitDepth = 24;
						}
					} else {
						adjustedBitDepth = 1;
					}
					// When the adjusted depth equals the source depth, bit-depth setting 0 means
					// 16 and 1 means 24, e.g. a 24-bit source with setting 0 shows "24 bit (16
					// bit)"; other settings keep the source depth.
					if (adjustedBitDepth == bitDepth) {
						if (resamplingBitDepth == 0) {
							bitDepth = 16;
						} else if (resamplingBitDepth == 1) {
							bitDepth = 24;
						}
					} else {
						bitDepth = adjustedBitDepth;
					}
				} else {
					// DSD sources: with DSD-to-PCM setting 2 and a rate below 5644800 the
					// bit-depth setting picks 16 or 24; then a RENDERER_RESAMPLING_RATE_DSD64 or
					// DSD128 setting other than 0, 1 or -1 applies the same mapping.
					int resamplingFormat = settings.getInt("RENDERER_RESAMPLING_DSDTOPCM", -1);
					if (resamplingFormat > -1) {
						if (resamplingFormat == 2) {
							if (currentSampleRate < 5644800) {
								if (resamplingBitDepth == 2) {
									bitDepth = 24;
								} else if (resamplingBitDepth == 0) {
									bitDepth = 16;
								} else if (resamplingBitDepth == 1) {
									bitDepth = 24;
								}
							} 
						}
					}
					int resamplingSampleRate;
					if (currentSampleRate < 5644800) {
						resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_DSD64", -1);					
					} else {
						resamplingSampleRate = settings.getInt("RENDERER_RESAMPLING_RATE_DSD128", -1);					
					} 					
					if (resamplingSampleRate != 0 && resamplingSampleRate != 1 && resamplingSampleRate != -1) {
						if (resamplingBitDepth == 0) {
							bitDepth = 16;
						} else if (resamplingBitDepth == 1) {
							bitDepth = 24;
						} else if (resamplingBitDepth == 2) {
							bitDepth = 24;
						}
					}
				}
			}
		}

		updateBitDepthLabel(bitDepth);
	}

	
	/**
	 * Normalizes and shows the codec name and sets isDsd and isLossy, which the rate and depth
	 * code reads. ALAC and WAV get display names, DSD may gain a conversion suffix from renderer
	 * settings, and MP3 or AAC mark the track lossy. Empty or null input clears the label and
	 * pending codec and ends DSD mode.
	 */
	public void setCodecFromFormat(String codec) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (codec == null || codec.length() == 0) { 
			if (!codecLabel.isEmpty()) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCodecLabel(NowPlayingFragment2.this, "");
						setPendingCodec(NowPlayingFragment2.this, "");
						getCodecText(NowPlayingFragment2.this).setText(getCodecLabel(NowPlayingFragment2.this));
						if (MainWindowController.mainWindow != null) {
							if (MainWindowController.mainWindow.albumartViewController != null) {
								MainWindowController.mainWindow.albumartViewController.setDetailFirst(getCodecLabel(NowPlayingFragment2.this));
							}
							if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
								MainWindowController.mainWindow.nowPlayingFullViewController.setCodecInfo(getCodecLabel(NowPlayingFragment2.this));
							}
						}
					}
				});
			}
			isDsd = false;
			return;
		}
		SharedPreferences settings = a.getSharedPreferences(UPnP_Manager.RendererData, 0);
		int magicVersion = LuminController.getInstance().getMagicAudioVersion();
		// While the renderer reports an MQA authenticity value other than empty or "false", a
		// codec not starting with "MQA" goes to pendingCodec and is not shown; refreshMqaInfo and
		// updateCodecInfo show it once the value clears.
		if (magicVersion > 8) {
			String authenticity = settings.getString("AUDIO_PROPERTY_MQA_AUTHENTICITY", "");
			if (!authenticity.equalsIgnoreCase("") && !authenticity.equalsIgnoreCase("false")) {
				if (!codec.startsWith("MQA")) {
					pendingCodec = codec;
					return;
				}
			}
		}
		pendingCodec = "";
		if (codec.equalsIgnoreCase("ALAC")) {
			codec = "Apple Lossless";
		} else if (codec.equalsIgnoreCase("WAV")) {
			codec = "Wave";
		}
		// Reset on every non-empty call, so a lossless codec after an MP3 clears it.
		isLossy = false;
		
		if (codec.equalsIgnoreCase("DSD")) {
			if (!isDsd) {
				isDsd = true; 
			}
			// When getMagicAudioVersion is below 9 the suffix comes from resampling settings: with
			// IsLumin_U set the label stays "DSD"; otherwise, below 5644800, DSD-to-PCM setting 2
			// gives "DSD (PCM)" and 3 gives "DSD (DoP)". From version 9 the format-conversion text
			// is read directly.
			if (magicVersion < 9) {
				if (settings.getInt("RENDERER_RESAMPLING_ENABLE", -1) == 1) {
					if (UPnP_Manager.IsLumin_U) {
						if (currentSampleRate == 5644800) {
							settings.getInt("RENDERER_RESAMPLING_RATE_DSD128", -1);
						} else if (currentSampleRate == 2822400) {
							settings.getInt("RENDERER_RESAMPLING_RATE_DSD64", -1);
						}
						codec = "DSD";
					} else {
						if (currentSampleRate < 5644800) {
							int resamplingValue = settings.getInt("RENDERER_RESAMPLING_DSDTOPCM", -1);
							if (resamplingValue > -1) {
								if (resamplingValue == 2) {
									codec = "DSD (PCM)";
								} else if (resamplingValue == 3) {
									codec = "DSD (DoP)";
								}					
							}
						}
					}
				}
			} else {
				String formatConvert = settings.getString("AUDIO_PROPERTY_FORMAT_CONVERSION", "");
				if (formatConvert.equalsIgnoreCase("DSD to PCM")) {
					codec = "DSD (PCM)";
				} else if (formatConvert.equalsIgnoreCase("DSD to DoP")) {
					codec = "DSD (Dop)";
				} 
			}
		} else {
			if (codec.equalsIgnoreCase("MP3") || codec.equalsIgnoreCase("AAC")) {
				isLossy = true;
			}
			if (isDsd) {
				isDsd = false;
			}
		}
		// The flags above are already updated when an unchanged label returns here without
		// posting.
		if (!codecLabel.equals(codec)) {
			codecLabel = codec;
		} else {
			return;
		}
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getCodecText(NowPlayingFragment2.this).setText(getCodecLabel(NowPlayingFragment2.this));
				if (MainWindowController.mainWindow != null) {
					if (MainWindowController.mainWindow.albumartViewController != null) {
						MainWindowController.mainWindow.albumartViewController.setDetailFirst(getCodecLabel(NowPlayingFragment2.this));
					}
					if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
						MainWindowController.mainWindow.nowPlayingFullViewController.setCodecInfo(getCodecLabel(NowPlayingFragment2.this));
					}
				}
			}
		});
	}
	
	/**
	 * Parses the source rate, caches it, works out the rate the renderer outputs and hands that to
	 * updateSampleRateLabel. When refreshSourceInfo handles the rate it returns at once.
	 * Otherwise, for lossless tracks with resampling enabled, the output rate is
	 * RendererSettingsAdapter.SAMPLE_RATES indexed by the per-rate setting when it lies in 0 to 9,
	 * or for DSD below 5644800 with DSD-to-PCM setting 2, sampling-frequency setting 16, 32 or 48
	 * maps to 176400, 88200 or 44100. Non-empty text must be a decimal integer.
	 */
	public void setSampleRate(String sampleRateString) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (sampleRateString != null && sampleRateString.length() != 0) {
			int sampleRate = Integer.parseInt(sampleRateString);	
			reportedSampleRate = sampleRate;
			// Only the exact text "0" takes this clearing branch; "00" also parses to 0 but goes
			// on to the general path.
			if (sampleRate == 0 && sampleRateString.equalsIgnoreCase("0")) {
				currentSampleRate = 0;
				reportedSampleRate = 0;
				if (!sampleRateLabel.isEmpty()) {
					final ActionCallback ac = new ActionCallback() {
						@Override
						public void onComplete() {
							setSampleRateLabel(NowPlayingFragment2.this, "");
							getSampleRateText(NowPlayingFragment2.this).setText(getSampleRateLabel(NowPlayingFragment2.this));
							if (MainWindowController.mainWindow != null) {
								if (MainWindowController.mainWindow.albumartViewController != null) {
									MainWindowController.mainWindow.albumartViewController.setDetailSecond(getSampleRateLabel(NowPlayingFragment2.this));
								}
								if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
									MainWindowController.mainWindow.nowPlayingFullViewController.setSampleRateInfo(getSampleRateLabel(NowPlayingFragment2.this));
								}
							}
						}
					};
					new UiThreadRunner(a, ac).runOnUiThreadAndWait();
				}
				updateCodecInfo();
				return;
			}
			// refreshSourceInfo reads reportedSampleRate, which is why it is stored above before
			// this call.
			if (refreshSourceInfo()) {
				return;
			}
			isDsdRate = false;
			// An unchanged rate skips the resampling lookup; reapplyRates sets currentSampleRate
			// to 0 first to force it.
			if (sampleRate == currentSampleRate) {
				updateCodecInfo();
				return;
			}
			currentSampleRate = sampleRate;
			if (!isLossy) {
				SharedPreferences settings = a.getSharedPreferences(UPnP_Manager.RendererData, 0);
				if (settings.getInt("RENDERER_RESAMPLING_ENABLE", -1) == 1) {
					if (isDsd) {
						if (UPnP_Manager.IsLumin_U) {
							int resamplingValue = -1;
							if (sampleRate == 5644800) {
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_DSD128", -1);
							} else if (sampleRate == 2822400) {
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_DSD64", -1);
							}
							if (resamplingValue > -1 && resamplingValue < 10) {
								sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
							}
						} else if (sampleRate < 5644800 && settings.getInt("RENDERER_RESAMPLING_DSDTOPCM", -1) == 2) {
							int samplingFreq = settings.getInt("RENDERER_RESAMPLING_DSD_SAMPLING_FREQ", -1);
							if (samplingFreq == 16) {
								sampleRate = 176400;
							} else if (samplingFreq == 32) {
								sampleRate = 88200;
							} else if (samplingFreq == 48) {
								sampleRate = 44100;					
							}	
						}
					} else {
						int resamplingValue;
						switch (sampleRate) {
							case 44100:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_44K1", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 48000:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_48K", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 88200:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_88K2", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 96000:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_96K", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 176400:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_176K4", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 192000:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_192K", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 352800:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_352K8", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
							case 384000:
								resamplingValue = settings.getInt("RENDERER_RESAMPLING_RATE_384K", -1);
								if (resamplingValue > -1 && resamplingValue < 10) {
									sampleRate = RendererSettingsAdapter.SAMPLE_RATES[resamplingValue];
								}
								break;
						}
						// A resampled PCM rate of 2822400 or 5644800 sets isDsdRate, which
						// updateCodecInfo turns into a PCM-to-DSD or DoP summary on older
						// renderers.
						if (sampleRate == 2822400 || sampleRate == 5644800) {
							isDsdRate = true;
						}
					}
				}
			}
			updateSampleRateLabel(sampleRate);
			return;
		}
		currentSampleRate = -1;
		reportedSampleRate = -1;
		if (!sampleRateLabel.isEmpty()) {
			final ActionCallback ac = new ActionCallback() {
				@Override
				public void onComplete() {
					setSampleRateLabel(NowPlayingFragment2.this, "");
					getSampleRateText(NowPlayingFragment2.this).setText(getSampleRateLabel(NowPlayingFragment2.this));
					if (MainWindowController.mainWindow != null) {
						if (MainWindowController.mainWindow.albumartViewController != null) {
							MainWindowController.mainWindow.albumartViewController.setDetailSecond(getSampleRateLabel(NowPlayingFragment2.this));
						}
						if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
							MainWindowController.mainWindow.nowPlayingFullViewController.setSampleRateInfo(getSampleRateLabel(NowPlayingFragment2.this));
						}
					}
				}
			};
			new UiThreadRunner(a, ac).runOnUiThreadAndWait();
		}
		updateCodecInfo();
	}
	
	/**
	 * Stores the state before posting so the runnable, which reads it through isMuted, shows the
	 * latest value. Muted uses the muted icon and the disabled text color; the mute button inside
	 * the volume popup is switched too when its view exists.
	 */
	public void setMuteState(boolean muted) {
		final Activity a = getActivity();
		if (a == null || !isAdded() || MainWindowController.mainWindow == null) {
			return;
		}
		muteOn = muted;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Context context = getContext();
				if (getActivity() == null || !isAdded() || context == null) {
					return;
				}
				if (isMuted()) {
					getVolIconView(NowPlayingFragment2.this).setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_volume_muted));
					getCurrentVolText(NowPlayingFragment2.this).setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontDisableColor)));
				} else {
					getVolIconView(NowPlayingFragment2.this).setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_volume));
					getCurrentVolText(NowPlayingFragment2.this).setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontColor)));
				}
				
				Fragment f = volumePopup;
				if (f != null) {
					View v = f.getView();
					if (v != null) {
						if (isMuted()) {
							ImageButton volBarMuteButton = (ImageButton)v.findViewById(getResources().getIdentifier("vol_bar_mute_button", "id", MainWindowController.mainWindow.getPackageName()));
							volBarMuteButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_mute_cancel));
						} else {
							ImageButton volBarMuteButton = (ImageButton)v.findViewById(getResources().getIdentifier("vol_bar_mute_button", "id", MainWindowController.mainWindow.getPackageName()));
							volBarMuteButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_mute));
						}
					}
				}
			}
		});
	}
	
	/**
	 * Builds "current (output)" when the output rate differs from currentSampleRate, each part cut
	 * by formatSampleRateDetailed with no space: 48000 with output 192000 gives "48kHz (192kHz)"
	 * and 44100 with 96000 gives "44.1kHz (96kHz)". Equal rates, or an argument below 1, give the
	 * single spaced form from formatSampleRate. An unknown current rate or source 8 gives an empty
	 * label.
	 */
	public void updateSampleRateLabel(int sampleRate) {
		final Activity a = getActivity();
		final String sampleRateString;
		
		if (currentSampleRate < 1 || UPnP_Manager.CurrentSource == 8) {
			sampleRateString = "";
		} else {
			if (sampleRate < 1) {
				sampleRate = currentSampleRate;
			}
			if (sampleRate == currentSampleRate) {
				sampleRateString = formatSampleRate(currentSampleRate);
			} else {
				// Fewer digits for rates above 1 MHz, so 2822400 prints as "2.8MHz".
				int sigDigits = (int)(currentSampleRate > 1000000 ? 2 : 3);
				int sigDigitsOrig = (int)((sampleRate < 100000 || (currentSampleRate == 44100 && sampleRate > 1000000) || (currentSampleRate == 88200 && sampleRate > 1000000)) ? 2 : 3);

				
				String substitudeString;
				if (sampleRate < 90000 && sampleRate > 100000) {
					substitudeString = formatSampleRateDetailed(currentSampleRate, sigDigits, false) + "(" + formatSampleRateDetailed(sampleRate, sigDigitsOrig, false) + ")";				
				} else {
					substitudeString = formatSampleRateDetailed(currentSampleRate, sigDigits, false) + " (" + formatSampleRateDetailed(sampleRate, sigDigitsOrig, false) + ")";
				}
				sampleRateString = substitudeString;
			}			
		}		
		if (a != null) {
			final ActionCallback ac = new ActionCallback() {
				@Override
				public void onComplete() {
					setSampleRateLabel(NowPlayingFragment2.this, sampleRateString);
					getSampleRateText(NowPlayingFragment2.this).setText(sampleRateString);
					if (MainWindowController.mainWindow != null) {
						if (MainWindowController.mainWindow.albumartViewController != null) {
							MainWindowController.mainWindow.albumartViewController.setDetailSecond(sampleRateString);
						}
						if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
							MainWindowController.mainWindow.nowPlayingFullViewController.setSampleRateInfo(sampleRateString);
						}
					}
				}
			};
			new UiThreadRunner(a, ac).runOnUiThreadAndWait();
		}
		updateCodecInfo();
	}
	
	/**
	 * Stores the flag for applyTheme and swaps the button background on the UI thread; the repeat
	 * click handler only asks the controller to toggle, so the icon changes when this is called.
	 */
	public void setRepeatState(final boolean repeat) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}	
		repeatOn = repeat;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || !isAdded()) {
					return;
				}
				if (repeat) {
					getRepeatButton(NowPlayingFragment2.this).setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_repeat_on));
				} else {
					getRepeatButton(NowPlayingFragment2.this).setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_repeat_off));
				}
			}
		});
	}
	
	/**
	 * Returns false without doing anything when no activity was captured or getMagicAudioVersion
	 * is 8 or less, so setSampleRate falls back to its settings path. Otherwise it picks the rates
	 * from renderer properties and returns true once the label is handled.
	 */
	public boolean refreshSourceInfo() {
		if (hostActivity == null) {
			return false;
		}
		
		int magicVersion = LuminController.getInstance().getMagicAudioVersion();
		if (magicVersion > 8) {
			SharedPreferences settings = hostActivity.getSharedPreferences(UPnP_Manager.RendererData, 0);
			final String mqaProvenance = settings.getString("AUDIO_PROPERTY_MQA_PROVENANCE", "");
			final String mqaAuthenticity = settings.getString("AUDIO_PROPERTY_MQA_AUTHENTICITY", "");
			int mqaSampleRate = settings.getInt("AUDIO_PROPERTY_MQA_SAMPLE_RATE", -1);
			int outputSampleRate = settings.getInt("AUDIO_PROPERTY_OUTPUT_SAMPLE_RATE", -1);
			// Without MQA authenticity the source rate prefers the last reported rate and falls
			// back to the renderer's output rate, and the output rate goes in parentheses:
			// reported 44100 with output 96000 shows "44.1kHz (96kHz)".
			if (mqaAuthenticity.equalsIgnoreCase("") || mqaAuthenticity.equalsIgnoreCase("false")) {
				if (currentSampleRate > 0) {
					if (reportedSampleRate > 0) {
						if (reportedSampleRate != currentSampleRate) {
							currentSampleRate = reportedSampleRate;
						}
					} else {
						currentSampleRate = outputSampleRate;
					}
				} else if (reportedSampleRate > 0) {
					currentSampleRate = reportedSampleRate;
				} else {
					currentSampleRate = outputSampleRate;
				}
				mqaSampleRate = outputSampleRate;
			} else {
				
				// With MQA authenticity a numeric provenance becomes both rates, so one value
				// shows, e.g. "352800" gives "352.8 kHz". Non-numeric provenance text is shown as
				// the label as it stands. An empty provenance uses AUDIO_PROPERTY_MQA_SAMPLE_RATE
				// for both.
				if (mqaProvenance != null && mqaProvenance.length() > 0) {
					try {
						mqaSampleRate = Integer.parseInt(mqaProvenance);
						currentSampleRate = mqaSampleRate;
					} catch (final NumberFormatException nfe) {
						final Activity a = getActivity();
						if (a != null) {
							final ActionCallback ac = new ActionCallback() {
								@Override
								public void onComplete() {
									setSampleRateLabel(NowPlayingFragment2.this, mqaProvenance);
									getSampleRateText(NowPlayingFragment2.this).setText(getSampleRateLabel(NowPlayingFragment2.this));
									if (MainWindowController.mainWindow != null) {
										if (MainWindowController.mainWindow.albumartViewController != null) {
											MainWindowController.mainWindow.albumartViewController.setDetailSecond(getSampleRateLabel(NowPlayingFragment2.this));
										}
										if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
											MainWindowController.mainWindow.nowPlayingFullViewController.setSampleRateInfo(getSampleRateLabel(NowPlayingFragment2.this));
										}
									}
								}
							};
							new UiThreadRunner(a, ac).runOnUiThreadAndWait();
						}
						updateCodecInfo();
						return true;
					}
				} else {
					currentSampleRate = mqaSampleRate;
				}
			}
			updateSampleRateLabel(mqaSampleRate);	
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shuffle counterpart of setRepeatState.
	 */
	public void setShuffleState(final boolean shuffle) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}	
		shuffleOn = shuffle;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null || !isAdded()) {
					return;
				}
				if (shuffle) {
					getShuffleButton(NowPlayingFragment2.this).setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_shuffle_on));
				} else {
					getShuffleButton(NowPlayingFragment2.this).setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_shuffle_off));
				}
			}
		});
	}
	
	/**
	 * Clears every text, the progress, the badge and the other views, then puts the placeholder
	 * cover back. Storing -1 in defaultCoverId makes getDefaultCoverId choose again for the
	 * current source. artLoaded is cleared at once on the calling thread, while the cover change
	 * runs later on the UI thread.
	 */
	public void resetNowPlaying() {
		setTitle("");
		setArtist("");
		setAlbum("");
		clearTrackInfo();		
		updateProgress(0, 0);
		setCodecIcon("", "");

		if (MainWindowController.mainWindow != null) {
			if (MainWindowController.mainWindow.albumartViewController != null) {
				MainWindowController.mainWindow.albumartViewController.resetAlbumArt();
			}
			if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
				MainWindowController.mainWindow.nowPlayingFullViewController.clearDisplay();
			}
		}
		final Activity a = getActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDefaultCoverId(NowPlayingFragment2.this, -1);
					if (getCoverArtView(NowPlayingFragment2.this) != null) {
						ImageFetcher2.cancelWork(getCoverArtView(NowPlayingFragment2.this));
						getCoverArtView(NowPlayingFragment2.this).setImageResource(getDefaultCoverId());
					}
				}
			});
		}
		artLoaded = false;
	}
	
	/**
	 * Reruns the DSD label derivation against the current renderer settings; non-DSD labels are
	 * left as they are.
	 */
	public void reapplyDsd() {
		if (isDsd) {
			setCodecFromFormat("DSD");
		}
	}
	
	/**
	 * Reloads every themed color, shadow, divider and icon, then redraws the state-dependent parts
	 * from the stored fields: visibility, play button, mute, shuffle and repeat icons, both rings
	 * from their stored angles, and the codec badge. Returns early without a view, context,
	 * activity or main window.
	 */
	public void applyTheme() {
		View v = getView();
		Context context = getContext();
		Activity a = getActivity();
		if (v == null || context == null || a == null || MainWindowController.mainWindow == null) {
			return;
		}
		View t = v.findViewById(getResources().getIdentifier("now_playing_main_frame", "id", MainWindowController.mainWindow.getPackageName()));
		t.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.bg_3d_now_playing));
		View viewBorder = v.findViewById(getResources().getIdentifier("NowPlayingBorder", "id", MainWindowController.mainWindow.getPackageName()));
		viewBorder.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.BrowseTopBorderColor));
		// A cover loaded from a URL is kept; otherwise the placeholder is recomputed for the
		// current theme and source.
		if (!artLoaded) {
			defaultCoverId = -1;
			coverArtView.setImageResource(getDefaultCoverId());
		}
		
		songText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowSongLabelFontColor)));
		artistText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowArtistLabelFontColor)));
		albumText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowAlbumLabelFontColor)));

		int shadows[] = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowSongLabelFontShadowColor);
		int shadowsA[] = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowArtistLabelFontShadowColor);
		int shadowsB[] = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowAlbumLabelFontShadowColor);
		// A shadow needs at least an x and a y offset; shorter or missing arrays turn the shadow
		// off.
		if (shadows != null && shadows.length > 1) {
			songText.setShadowLayer(1, shadows[0], shadows[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowSongLabelFontShadowColor)));
		} else {
			songText.setShadowLayer(0, 0, 0, 0);
		}

		if (shadowsA != null && shadowsA.length > 1) {
			artistText.setShadowLayer(1, shadowsA[0], shadowsA[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowArtistLabelFontShadowColor)));
		} else {
			artistText.setShadowLayer(0, 0, 0, 0);
		}

		if (shadowsB != null && shadowsB.length > 1) {
			albumText.setShadowLayer(1, shadowsB[0], shadowsB[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowAlbumLabelFontShadowColor)));
		} else {
			albumText.setShadowLayer(0, 0, 0, 0);
		}
		codecText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontColor)));
		bitDepthText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontColor)));
		bitRateText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontColor)));
		sampleRateText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontColor)));
		deEmphText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontColor)));
		
		int shadowsD[] = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor);

		if (shadowsD != null && shadowsD.length > 1) {
			codecText.setShadowLayer(1, shadowsD[0], shadowsD[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor)));
			bitDepthText.setShadowLayer(1, shadowsD[0], shadowsD[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor)));
			bitRateText.setShadowLayer(1, shadowsD[0], shadowsD[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor)));
			sampleRateText.setShadowLayer(1, shadowsD[0], shadowsD[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor)));
			deEmphText.setShadowLayer(1, shadowsD[0], shadowsD[1], ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.MainWindowCodecLabelFontShadowColor)));
		} else {
			codecText.setShadowLayer(0, 0, 0, 0);
			bitDepthText.setShadowLayer(0, 0, 0, 0);
			bitRateText.setShadowLayer(0, 0, 0, 0);
			sampleRateText.setShadowLayer(0, 0, 0, 0);
			deEmphText.setShadowLayer(0, 0, 0, 0);
		}

		horizDivider.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_divider_horiz));
		vertDivider1.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_divider_vert));
		vertDivider2.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_divider_vert));
		vertDivider3.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_divider_vert));

		currentTimeText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontColor)));
		totalTimeText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontColor)));
		currentVolText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontColor)));
		totalVolText.setTextColor(ContextCompat.getColor(context, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.NowPlayingTextFontColor)));
		
		radioModeIcon.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_radio));
				
		SharedPreferences settings = a.getSharedPreferences("DeviceSettingTag", 0);
		// The drop-shadow frame is dropped when preference 4008 is 1 or the source is 5; otherwise
		// padding is 2 px left and top and 5 dp right and bottom, e.g. 15 px at density 3.
		if (settings.getInt(SettingsListAdapter.getPreferenceKey(4008), 0) == 1 || 5 == UPnP_Manager.CurrentSource) {
			coverArtView.setBackgroundResource(0);
			coverArtView.setPadding(0,0,0,0);
		} else {
			int pixels = (int)((5)*getResources().getDisplayMetrics().density);
			coverArtView.setBackgroundResource(this.getResources().getIdentifier("dropshadow", "drawable", MainWindowController.mainWindow.getPackageName()));
			coverArtView.setPadding(2,2,pixels,pixels);
		}
		updateVisibility();
		updatePlayButton();
		setMuteState(muteOn);
		setShuffleState(shuffleOn);
		setRepeatState(repeatOn);	
		setVolumeRing(volumeAngle);
		setTimeRing(timeAngle);
		setCodecIcon(itemUri, resolution);
	}

	/**
	 * Replays the cached depth and rate through the setters so they are derived again from current
	 * settings. Each cache is set to 0 first because both setters return early on an unchanged
	 * value.
	 */
	public void reapplyRates() {
		int depth = currentBitDepth;
		if (depth > 0) {
			currentBitDepth = 0;
			setBitDepth(String.valueOf(depth));
		}
		int rate = currentSampleRate;
		if (rate > 0) {
			currentSampleRate = 0;
			setSampleRate(String.valueOf(rate));
		}
	}

	/**
	 * Draws two arcs on the time ring, 0 to n and n to m degrees, both in time_circle_color, and
	 * sets the result on the UI thread.
	 */
	public void updateCoverRing(double n, double m) {
		final Activity a = getActivity();
		Context c = getContext();
		if (a == null || c == null || MainWindowController.mainWindow == null) {
			return;
		}
		final Bitmap ring;
		float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());
		
		int w = timeCircleView.getWidth();
		int h = timeCircleView.getHeight();
		Bitmap circleBmp = BitmapFactory.decodeResource(getResources(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_circle_display));
		if (h > 0 && w > 0) {
			Bitmap bitmapResized = Bitmap.createScaledBitmap(circleBmp, w, h, true);
			if (bitmapResized != null) {
				circleBmp = bitmapResized;
			}
		}
		RectF arcr = new RectF();
		float p = offset * 4;
		arcr.set(p, p, w-p, h-p);
		
		ring = drawDualArcBitmap(circleBmp, ContextCompat.getColor(c, this.getResources().getIdentifier("time_circle_color", "color", MainWindowController.mainWindow.getPackageName())), (float)n, arcr, 2, ContextCompat.getColor(getContext(), this.getResources().getIdentifier("time_circle_color", "color", MainWindowController.mainWindow.getPackageName())), (float)m);
		
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getTimeCircleView(NowPlayingFragment2.this).setImageDrawable(new BitmapDrawable(getResources(), ring));
			}
		});
	}
	
	/**
	 * Shows times in time_circle_color without touching the ring or the stored position. The total
	 * uses "/" with no space, unlike updateProgress; a zero duration shows "0:00" and "/0:00".
	 */
	public void updateTimeText(long pos, long dur) {
		
		final Activity a = getActivity();
		final Context context = getContext();
		if (a != null && context != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (MainWindowController.mainWindow != null) {
						getCurrentTimeText(NowPlayingFragment2.this).setTextColor(ContextCompat.getColor(context, getResources().getIdentifier("time_circle_color", "color", MainWindowController.mainWindow.getPackageName())));
					}
				}
			});
		}
		
		if (dur == 0) {
			setTotalTime("/0:00");
			setCurrentTime("0:00");
		} else {
			setTotalTime("/" + formatTime(dur));
			setCurrentTime(formatTime(pos));
		}
	}

	/**
	 * Runs the full reset and redisplay on the UI thread: clear, play button, visibility, then
	 * updateSource to fill in the current item.
	 */
	public void reloadNowPlaying() {
		final FragmentActivity a = getActivity();
		if (a != null && isAdded()) {
			final ActionCallback ac = new ActionCallback() {
				@Override
				public void onComplete() {
					resetNowPlaying();
					updatePlayButton();
					updateVisibility();
					updateSource();
				}
			};
			new UiThreadRunner(a, ac).runOnUiThreadAndWait();
		}
	}
	
	/**
	 * Any pending reset is removed first, so at most one is queued. A negative delay only cancels,
	 * 0 posts at once and a positive delay is in milliseconds.
	 */
	public void scheduleTimeUpdate(int delay) {
		handler.removeCallbacks(resetProgressRunnable);	
		if (delay < 0) {
			return;
		}
		if (delay == 0) {
			handler.post(resetProgressRunnable);
		} else {
			handler.postDelayed(resetProgressRunnable, delay);
		}
	}
	
	// Repositions the tablet controls for portrait or landscape orientation
	public void layoutNowPlayingButtons(boolean portrait) {
		// Phones return here; their layout comes from layoutFirstPage and layoutSecondPage.
		if (!getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()))) {
			return;
		}
		Activity a = getActivity();
		if (a == null) {
			return;
		}
		wideLayout = portrait;
		// Only the LUMIN app target uses the wide layout; other targets always get the other
		// arrangement.
		if (MainWindowController.mainWindow.getAppTarget() != MainWindowController.AppTarget.LUMIN) {
			wideLayout = false;
		}
		View songInfo = a.findViewById(getResources().getIdentifier("now_playing_song_info", "id", MainWindowController.mainWindow.getPackageName()));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)songInfo.getLayoutParams();
		params.rightMargin = (int)MainWindowController.DimensionConvert(wideLayout ? 330 : 386, "DP");
		songInfo.setLayoutParams(params);
		if (wideLayout) {
			params = (FrameLayout.LayoutParams)playButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(15, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(240, "DP");
			playButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)prevButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(18, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(295, "DP");
			prevButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)nextButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(18, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(191, "DP");
			nextButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)repeatButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(60, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(268, "DP");
			repeatButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)shuffleButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(60, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(218, "DP");
			shuffleButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)vertDivider1.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(16, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(286, "DP");
			vertDivider1.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)vertDivider2.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(16, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(230, "DP");
			vertDivider2.setLayoutParams(params);
		} else {
			params = (FrameLayout.LayoutParams)playButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(31, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(284, "DP");
			playButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)prevButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(34, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(339, "DP");
			prevButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)nextButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(34, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(235, "DP");
			nextButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)repeatButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(52, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(190, "DP");
			repeatButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)shuffleButton.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(16, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(190, "DP");
			shuffleButton.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)vertDivider1.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(32, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(330, "DP");
			vertDivider1.setLayoutParams(params);
			
			params = (FrameLayout.LayoutParams)vertDivider2.getLayoutParams();
			params.topMargin = (int)MainWindowController.DimensionConvert(32, "DP");
			params.rightMargin = (int)MainWindowController.DimensionConvert(274, "DP");
			vertDivider2.setLayoutParams(params);
		}
		// Dividers are swapped only while shuffle is visible, so sources that hide shuffle keep
		// their dividers hidden.
		if (shuffleButton.getVisibility() == View.VISIBLE) {
			if (wideLayout) {
				horizDivider.setVisibility(View.INVISIBLE);
				vertDivider3.setVisibility(View.VISIBLE);
			} else {
				horizDivider.setVisibility(View.VISIBLE);
				vertDivider3.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Inflates the tablet or phone layout, chosen by the isTablet boolean resource, and finds
	 * every view by resource name through getIdentifier. Click handlers send transport commands to
	 * LuminController on new threads, keeping those calls off the UI thread; the displayed state
	 * changes only when the matching setters are later called.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cached for the settings reads in refreshSourceInfo, refreshMqaInfo and
		// updateCodecInfoFromPending, which use it instead of getActivity.
		hostActivity = getActivity();
				
		View view = inflater.inflate(getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName())) ? 
					getResources().getIdentifier("now_playing_control_view", "layout", MainWindowController.mainWindow.getPackageName()) :
					getResources().getIdentifier("now_playing_control_view_phone", "layout", MainWindowController.mainWindow.getPackageName()), container, false);
		playButton = (Button)view.findViewById(getResources().getIdentifier("now_playing_play_button", "id", MainWindowController.mainWindow.getPackageName()));
		prevButton = (Button)view.findViewById(getResources().getIdentifier("now_playing_prev_button", "id", MainWindowController.mainWindow.getPackageName()));
		nextButton = (Button)view.findViewById(getResources().getIdentifier("now_playing_next_button", "id", MainWindowController.mainWindow.getPackageName()));
		repeatButton = (Button)view.findViewById(getResources().getIdentifier("now_playing_repeat_button", "id", MainWindowController.mainWindow.getPackageName()));
		shuffleButton = (Button)view.findViewById(getResources().getIdentifier("now_playing_shuffle_button", "id", MainWindowController.mainWindow.getPackageName()));
		
		timeCircleView = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_time_circle", "id", MainWindowController.mainWindow.getPackageName()));
		
		volCircleView = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_vol_circle", "id", MainWindowController.mainWindow.getPackageName()));
		volIconView = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_vol_icon", "id", MainWindowController.mainWindow.getPackageName()));
		radioModeIcon = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_radio_mode", "id", MainWindowController.mainWindow.getPackageName()));

		codecText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_codec_text", "id", MainWindowController.mainWindow.getPackageName()));
		bitDepthText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_bit_depth_text", "id", MainWindowController.mainWindow.getPackageName()));
		bitRateText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_bit_rate_text", "id", MainWindowController.mainWindow.getPackageName()));
		sampleRateText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_sample_rate_text", "id", MainWindowController.mainWindow.getPackageName()));
		deEmphText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_de_em_inv_ph_text", "id", MainWindowController.mainWindow.getPackageName()));

		songText = (AutoResizeTextView)view.findViewById(getResources().getIdentifier("now_playing_song_text", "id", MainWindowController.mainWindow.getPackageName()));
		artistText = (AutoResizeTextView)view.findViewById(getResources().getIdentifier("now_playing_artist_text", "id", MainWindowController.mainWindow.getPackageName()));
		albumText = (AutoResizeTextView)view.findViewById(getResources().getIdentifier("now_playing_album_text", "id", MainWindowController.mainWindow.getPackageName()));
		if (getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()))) {
			songText.setMinTextSize(13);
			artistText.setMinTextSize(15);
			albumText.setMinTextSize(15);
			// Tablets for other app targets get a 40 dp play button at a fixed position.
			if (MainWindowController.mainWindow.getAppTarget() != MainWindowController.AppTarget.LUMIN) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)playButton.getLayoutParams();
				params.width = (int)MainWindowController.DimensionConvert(40, "DP");
				params.height = (int)MainWindowController.DimensionConvert(40, "DP");
				params.topMargin = (int)MainWindowController.DimensionConvert(30, "DP");
				params.rightMargin = (int)MainWindowController.DimensionConvert(283, "DP");
				playButton.setLayoutParams(params); 
			}				
		}
		currentTimeText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_current_time", "id", MainWindowController.mainWindow.getPackageName()));
		totalTimeText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_total_time", "id", MainWindowController.mainWindow.getPackageName()));
		currentVolText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_current_vol", "id", MainWindowController.mainWindow.getPackageName()));
		totalVolText = (TextView)view.findViewById(getResources().getIdentifier("now_playing_total_vol", "id", MainWindowController.mainWindow.getPackageName()));

		horizDivider = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_hori_div", "id", MainWindowController.mainWindow.getPackageName()));
		vertDivider1 = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_vert_div_1", "id", MainWindowController.mainWindow.getPackageName()));
		vertDivider2 = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_vert_div_2", "id", MainWindowController.mainWindow.getPackageName()));
		vertDivider3 = (ImageView)view.findViewById(getResources().getIdentifier("now_playing_vert_div_3", "id", MainWindowController.mainWindow.getPackageName()));
		horizDivider.setVisibility(View.VISIBLE);
		vertDivider3.setVisibility(View.GONE);
		
		coverArtView = (RecyclingImageView)view.findViewById(getResources().getIdentifier("now_playing_coverart_icon", "id", MainWindowController.mainWindow.getPackageName()));
		
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State 0 is the state that shows the pause icon, so the click pauses; any other
				// state sends play.
				if (UPnP_Manager.CurrentState == 0) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							LuminController.getInstance().pause();
						}}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							LuminController.getInstance().play();
						}}).start();
				}
				
			}
		});
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In state 1 the previous button stops instead of skipping back.
				if (UPnP_Manager.CurrentState == 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							LuminController.getInstance().stop();
						}}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							LuminController.getInstance().previous();
						}}).start();
				}
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						LuminController.getInstance().next();
					}}).start();
			}
		});
				
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value is read from the controller on the UI thread; only the set call
				// runs on the new thread.
				final boolean newValue = !(LuminController.getInstance().getRepeat());
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						LuminController.getInstance().setRepeat(newValue);
					}}).start();
			}
		});
				
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean newValue = !(LuminController.getInstance().getShuffle());
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						LuminController.getInstance().setShuffle(newValue);
					}}).start();
			}
		});
		
		timeCircleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int source = UPnP_Manager.CurrentSource;
				// No time popup for sources 5 and 7; showTimePopup itself also refuses source 5.
				if (5 != source && 7 != source) {
					showTimePopup();
				}
			}
		});
		
		volCircleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumePopup();
			}
		});
		
		coverArtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getAlbumArtUrl(NowPlayingFragment2.this) != null && !getAlbumArtUrl(NowPlayingFragment2.this).isEmpty()) {
					if (MainWindowController.mainWindow != null) {
						MainWindowController.mainWindow.ShowAlbumMode();
					}
				}
			}
		});
		
		return view;
	}
	
	/**
	 * Removes all four runnables so no popup refresh, reset or hide runs while paused; the thread
	 * stays and is replaced only by startTimeThread.
	 */
	@Override
	public void onPause() {
		super.onPause();		
		handler.removeCallbacks(progressRunnable);

		handler.removeCallbacks(hideVolumePopupRunnable);
		handler.removeCallbacks(hideTimePopupRunnable);
		handler.removeCallbacks(resetProgressRunnable);
	}	
	
	@Override
	public void onResume() {
		super.onResume();	

		updateVisibility();
	}	
	
	/**
	 * The timer thread starts first so handler exists before anything posts to it. Volume numbers
	 * stay hidden until the volume popup shows them, and the tablet arrangement follows the
	 * display's shape, height greater than width meaning portrait.
	 */
	@Override
	public void onViewCreated(View v, Bundle b) {
		super.onViewCreated(v, b);
		startTimeThread();
		codecText.setTypeface(MainWindowController.luminTypeface);
		bitDepthText.setTypeface(MainWindowController.luminTypeface);
		bitRateText.setTypeface(MainWindowController.luminTypeface);
		sampleRateText.setTypeface(MainWindowController.luminTypeface);
		deEmphText.setTypeface(MainWindowController.luminTypeface);
		songText.setTypeface(MainWindowController.luminTypeface);
		artistText.setTypeface(MainWindowController.luminTypeface);
		albumText.setTypeface(MainWindowController.luminTypeface);
		currentTimeText.setTypeface(MainWindowController.luminTypeface);
		totalTimeText.setTypeface(MainWindowController.luminTypeface);
		currentVolText.setTypeface(MainWindowController.luminTypeface);
		totalVolText.setTypeface(MainWindowController.luminTypeface);
		
		currentVolText.setVisibility(View.INVISIBLE);
		totalVolText.setVisibility(View.INVISIBLE);
		
		if (MainWindowController.mainWindow != null) {
			DisplayMetrics dm = MainWindowController.mainWindow.getResources().getDisplayMetrics();
			if (dm.heightPixels > dm.widthPixels) {
				layoutNowPlayingButtons(true);
			} else {
				layoutNowPlayingButtons(false);
			}
		}
		
		applyTheme();
	}

	/**
	 * Same caching and posting as setTitle.
	 */
	public void setAlbum(String album) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) { 
			return;
		}
		if (!albumName.equals(album)) {
			this.albumName = album;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getAlbumText(NowPlayingFragment2.this).setText(getAlbum(NowPlayingFragment2.this));
					getAlbumText(NowPlayingFragment2.this).resizeText();
				}
			});
		}
	}
	
	/**
	 * Shows the renderer controls only when a renderer is selected, then sets controls per source:
	 * 3 hides transport, time and dividers; 7 hides skip, shuffle, repeat and dividers and leaves
	 * play and time as they were; 5 shows skip only for more than one radio channel and total time
	 * only for a positive duration; 8 hides all; others show the full set. It ends by laying out
	 * the phone page.
	 */
	public void updateVisibility() {
		final Activity a = getActivity();
		if (a == null || !isAdded() || MainWindowController.mainWindow == null) {
			return;
		}
		View v = a.findViewById(this.getResources().getIdentifier("now_playing_renderer_control", "id", MainWindowController.mainWindow.getPackageName()));
		if (LuminController.getInstance().isRendererSelected()) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.INVISIBLE);
			return;
		}
		
		if (UPnP_Manager.CurrentSource == 3) {
			playButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			
			vertDivider1.setVisibility(View.INVISIBLE);
			vertDivider2.setVisibility(View.INVISIBLE);
			vertDivider3.setVisibility(View.INVISIBLE);
			horizDivider.setVisibility(View.INVISIBLE);
			
			shuffleButton.setVisibility(View.INVISIBLE);
			repeatButton.setVisibility(View.INVISIBLE);
			
			radioModeIcon.setVisibility(View.INVISIBLE);
			
			currentTimeText.setVisibility(View.INVISIBLE);
			totalTimeText.setVisibility(View.INVISIBLE);
			timeCircleView.setVisibility(View.INVISIBLE);
			if (timePopup != null) {
				dismissTimePopup();
			}	
		} else if (UPnP_Manager.CurrentSource == 7) {
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			
			vertDivider1.setVisibility(View.INVISIBLE);
			vertDivider2.setVisibility(View.INVISIBLE);
			vertDivider3.setVisibility(View.INVISIBLE);
			horizDivider.setVisibility(View.INVISIBLE);
			
			shuffleButton.setVisibility(View.INVISIBLE);
			repeatButton.setVisibility(View.INVISIBLE);
			
			radioModeIcon.setVisibility(View.INVISIBLE);
		} else if (UPnP_Manager.CurrentSource == 5) {
			playButton.setVisibility(View.VISIBLE);
			
			int[] radioList = LuminController.getInstance().getCurrentRadioList();
			int radioChannels = radioList != null ? radioList.length : 0;
			
			// A null channel list counts as zero channels.
			if (radioChannels > 1) {
				nextButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.VISIBLE);
				
				vertDivider1.setVisibility(View.VISIBLE);
				vertDivider2.setVisibility(View.VISIBLE);
				
				nextButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_next));
				prevButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_prev));
			} else {
				nextButton.setVisibility(View.INVISIBLE);
				prevButton.setVisibility(View.INVISIBLE);
				
				vertDivider1.setVisibility(View.INVISIBLE);
				vertDivider2.setVisibility(View.INVISIBLE);				
			}
			vertDivider3.setVisibility(View.INVISIBLE);
			horizDivider.setVisibility(View.INVISIBLE);
			
			shuffleButton.setVisibility(View.INVISIBLE);
			repeatButton.setVisibility(View.INVISIBLE);
			
			radioModeIcon.setVisibility(View.VISIBLE);
			
			currentTimeText.setVisibility(View.VISIBLE);
			if (0 < currentDuration()) {
				totalTimeText.setVisibility(View.VISIBLE);
			}
			timeCircleView.setVisibility(View.VISIBLE);
			if (timePopup != null) {
				dismissTimePopup();
			}	
		} else if (UPnP_Manager.CurrentSource == 8) {
			playButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			
			vertDivider1.setVisibility(View.INVISIBLE);
			vertDivider2.setVisibility(View.INVISIBLE);
			vertDivider3.setVisibility(View.INVISIBLE);
			horizDivider.setVisibility(View.INVISIBLE);
			
			shuffleButton.setVisibility(View.INVISIBLE);
			repeatButton.setVisibility(View.INVISIBLE);
			
			radioModeIcon.setVisibility(View.INVISIBLE);
			
			currentTimeText.setVisibility(View.INVISIBLE);
			totalTimeText.setVisibility(View.INVISIBLE);
			timeCircleView.setVisibility(View.INVISIBLE);
		} else {
			playButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			
			vertDivider1.setVisibility(View.VISIBLE);
			vertDivider2.setVisibility(View.VISIBLE);
			// The wide layout uses the third vertical divider where the other arrangement uses the
			// horizontal one.
			if (this.wideLayout) {
				vertDivider3.setVisibility(View.VISIBLE);
			} else {
				horizDivider.setVisibility(View.VISIBLE);
			}
			
			shuffleButton.setVisibility(View.VISIBLE);
			repeatButton.setVisibility(View.VISIBLE);
			
			radioModeIcon.setVisibility(View.INVISIBLE);
			
			currentTimeText.setVisibility(View.VISIBLE);
			totalTimeText.setVisibility(View.VISIBLE);
			timeCircleView.setVisibility(View.VISIBLE);

			if (UPnP_Manager.CurrentState == 0) {
				nextButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_next));
				prevButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_prev));
			} else {
				if (UPnP_Manager.CurrentSource != 5 || UPnP_Manager.CurrentSource != 7) {
					try {
						// With a state other than 0 and an empty or missing queue, the skip and
						// play icons are disabled and the time popup is closed.
						if (MainWindowController.mainWindow.queueViewController != null && MainWindowController.mainWindow.queueViewController.getListAdapter().getCount() > 0) {
							nextButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_next));
							prevButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_prev));				
						} else {
							dismissTimePopup();

							nextButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_next_disabled));
							prevButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_skip_prev_disabled));
							playButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.controls_icon_play_disabled));
						}
					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}
				}
			}
		}
		// A negative page number lays out neither page; 0 is the first page and any higher number
		// the second.
		int currentPage = MainWindowController.mainWindow.getCurrentPhonePage();
		if (currentPage >= 0) {
			if (currentPage == 0) {
				layoutFirstPage();
			} else {
				layoutSecondPage();
			}
		}
	}

	/**
	 * Same caching and posting as setTitle.
	 */
	public void setArtist(String artist) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		if (!artistName.equals(artist)) {
			artistName = artist;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getArtistText(NowPlayingFragment2.this).setText(getArtistName(NowPlayingFragment2.this));
					getArtistText(NowPlayingFragment2.this).resizeText();
				}
			} );
		}
	}

	/**
	 * Builds the one-line summary under the format labels from de-emphasis, phase inversion and
	 * DSD or PCM conversion, and moves the codec info block up while one is shown. An unknown
	 * sample rate clears the summary instead. The summary also goes to the album-art and full
	 * views.
	 */
	public void updateCodecInfo() {
		View v = getView();
		final Activity a = getActivity();
		if (a == null || !isAdded() || v == null || MainWindowController.mainWindow == null) {
			return;
		}
		if (currentSampleRate < 1) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDeEmphText(NowPlayingFragment2.this).setText("");
                    if (MainWindowController.mainWindow != null) {
                        if (MainWindowController.mainWindow.albumartViewController != null) {
                            MainWindowController.mainWindow.albumartViewController.setDetailFourth("");
                        }
                        if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
                            MainWindowController.mainWindow.nowPlayingFullViewController.setChannelInfo("");
                        }
                    }
                }
            });
			return;
		}
		
		final ViewGroup codecInfo = (ViewGroup)v.findViewById(this.getResources().getIdentifier("now_playing_codec_info", "id", MainWindowController.mainWindow.getPackageName()));
		RelativeLayout.LayoutParams codecInfoParams = new RelativeLayout.LayoutParams(codecInfo.getLayoutParams());
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, MainWindowController.mainWindow.getResources().getDisplayMetrics());
		// Default position is 175 dp from the left and 105 dp from the top; branches that show a
		// summary move the top to 100 dp.
		int left = (int)(175*px);
		int top = (int)(105*px);
		
		codecInfoParams.setMargins(left, top, 0, 0);
		boolean deEmphasis = false;
		boolean invertPhase = false;
		// conversion flags: source format (DSD or PCM) and output format (native DSD or DoP)
		boolean dsdSource = false;
		boolean pcmSource = false;
		boolean dsdOutput = false;
		boolean dopOutput = false;
		String summary = "";
				
		SharedPreferences settings = a.getSharedPreferences(UPnP_Manager.RendererData, 0);
		int magicVersion = LuminController.getInstance().getMagicAudioVersion();
		// Newer renderers report conversion and output flags as strings; the flags are true only
		// for the text "true", in any case.
		if (magicVersion > 8) {
			try {
				String formatConvert = settings.getString("AUDIO_PROPERTY_FORMAT_CONVERSION", "");
				String mqaAuthenticity = settings.getString("AUDIO_PROPERTY_MQA_AUTHENTICITY", "");
				String deEmphasis_ = settings.getString("AUDIO_PROPERTY_OUTPUT_DE_EMPHASIS", "");
				String invertPhase_ = settings.getString("AUDIO_PROPERTY_OUTPUT_INVERT_PHASE", "");

				if (deEmphasis_.length() > 0) {
					deEmphasis = deEmphasis_.equalsIgnoreCase("true") ? true : false; 
				}
				if (invertPhase_.length() > 0) {
					invertPhase = invertPhase_.equalsIgnoreCase("true") ? true : false; 
				}	
				
				if (formatConvert.length() != 0) {
					if (formatConvert.equalsIgnoreCase("DSD to PCM")) {
						dsdSource = true;
					} else if (formatConvert.equalsIgnoreCase("DSD to DoP")) {
						dsdSource = true;
						dopOutput = true;	
					} else if (formatConvert.equalsIgnoreCase("PCM to DSD")) {
						pcmSource = true;
						dsdOutput = true;
					} else if (formatConvert.equalsIgnoreCase("PCM to DoP")) {
						pcmSource = true;
						dopOutput = true;
					}
				
					// A DSD conversion with a DSD codec label reruns setCodecFromFormat("DSD"),
					// which puts the conversion in the codec label, and clears de-emphasis and DoP
					// so the summary does not repeat it.
					if (dsdSource && codecLabel.startsWith("DSD")) {
						setCodecFromFormat("DSD");
						deEmphasis = false;
						dopOutput = false;
					}
				} else {
					// With no conversion, a codec kept back for MQA is shown once authenticity is
					// empty or "false".
					if ((mqaAuthenticity.length() == 0 || mqaAuthenticity.equalsIgnoreCase("false")) && pendingCodec.length() > 0) {
						setCodecFromFormat(pendingCodec);
					}
				}
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		} else {
			int de_emphasis = settings.getInt("AUDIO_PROPERTY_DEEMPHASIS", -1);
			int invert_phase = settings.getInt("AUDIO_PROPERTY_INVERT_PHASE", -1);
			// Older renderers flag de-emphasis only for lossless 44100 Hz PCM with resampling
			// enabled and the 44K1 resampling setting equal to 5.
			if (de_emphasis == 1) {
				if (!isLossy) {
					if (settings.getInt("RENDERER_RESAMPLING_ENABLE", -1) == 1) {
						if (!isDsd) {
							if (currentSampleRate == 44100) {
								if (settings.getInt("RENDERER_RESAMPLING_RATE_44K1", -1) == 5) {
									deEmphasis = true;
								}
							}
						}
					}
				}
			}
			
			if (invert_phase == 1) {
				invertPhase = true;
			}
			
			// A DSD-rate output from setSampleRate reads as DoP when the DSD-to-PCM setting is 3
			// and as PCM-to-DSD otherwise.
			if (isDsdRate) {
				int resamplingFormat = settings.getInt("RENDERER_RESAMPLING_DSDTOPCM", -1);
				if (resamplingFormat > -1 && resamplingFormat == 3) {
					dsdSource = true;
					dopOutput = true;
				} else {
					pcmSource = true;
					dsdOutput = true;
				}
			}
		}
		

		// Precedence: both flags, then phase inversion with a DoP or DSD note, then de-emphasis,
		// then DSD-to-DoP, then PCM conversion. A DSD source without DoP shows nothing and keeps
		// the default top margin.
		if (invertPhase && deEmphasis) {
			codecInfoParams.setMargins(left, (int)(px*100), 0, 0);			
			summary = "De-Emp&Inv-Ph";
		} else if (invertPhase) {
			if (dopOutput) {
				summary = "DoP & Inv-Ph";
			} else if (dsdOutput) {
				summary = "DSD & Inv-Ph";
			} else {
				summary = getString(StringResources.invert_phase);
			}
			codecInfoParams.setMargins(left, (int)(px*100), 0, 0);			
		} else if (deEmphasis) {
			summary = getString(StringResources.de_emphasis);
			codecInfoParams.setMargins(left, (int)(px*100), 0, 0);			
		} else if (dsdSource) {
			if (dopOutput) {
				codecInfoParams.setMargins(left, (int)(px*100), 0, 0);			
				summary = "DSD (DoP)";
			}
		} else if (pcmSource) {
			if (dopOutput) {
				summary = "DSD (DoP)";				
			} else if (dsdOutput) {
				summary = getString(StringResources.pcm_to_dsd);				
			}
			codecInfoParams.setMargins(left, (int)(px*100), 0, 0);			
		} else {
			codecInfoParams.setMargins(left, top, 0, 0);			
		}
		// The margins are copied into FrameLayout parameters, the type the codec info block
		// receives.
		final FrameLayout.LayoutParams codecParams = new FrameLayout.LayoutParams(codecInfoParams);
		final String summaryf = summary;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getDeEmphText(NowPlayingFragment2.this).setText(summaryf);
				codecInfo.setLayoutParams(codecParams);
				if (MainWindowController.mainWindow != null) {
					if (MainWindowController.mainWindow.albumartViewController != null) {
						MainWindowController.mainWindow.albumartViewController.setDetailFourth(summaryf);
					}
					if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
						MainWindowController.mainWindow.nowPlayingFullViewController.setChannelInfo(summaryf);
					}
				}
			}
		});
	}
	
	/**
	 * Returns true after labelling the bit depth with the renderer's reported output depth, when
	 * getMagicAudioVersion exceeds 8 and that depth is positive; otherwise false, and setBitDepth
	 * uses resampling settings instead.
	 */
	public boolean updateCodecInfoFromPending() {
		if (hostActivity == null) {
			return false;
		}
		
		int magicVersion = LuminController.getInstance().getMagicAudioVersion();
		if (magicVersion > 8) {
			SharedPreferences settings = hostActivity.getSharedPreferences(UPnP_Manager.RendererData, 0);
			int outputBitDepth = settings.getInt("AUDIO_PROPERTY_OUTPUT_BIT_DEPTH", -1);
		
			if (outputBitDepth > 0) {
				updateBitDepthLabel(outputBitDepth);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a changed rate posts, formatted by formatBitRate, e.g. 320000 shows "320.0 kbps". Empty
	 * input or source 8 stores -1 and clears a label that shows anything. Non-empty text must be a
	 * decimal integer.
	 */
	public void setBitRate(String bitRateString) {
		final Activity a = getActivity();
		if (a == null || !isAdded()) {
			return;
		}
		int bitRate = -1;
		if (bitRateString != null && bitRateString.length() != 0 && UPnP_Manager.CurrentSource != 8) {
			bitRate = Integer.parseInt(bitRateString);	
			if (bitRate != currentBitRate) {
				currentBitRate = bitRate;
				final String bitRateStringf = formatBitRate(bitRate);
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getBitRateText(NowPlayingFragment2.this).setText(bitRateStringf);
						if (MainWindowController.mainWindow != null) {
							if (MainWindowController.mainWindow.albumartViewController != null) {
								MainWindowController.mainWindow.albumartViewController.setDetailThird(bitRateStringf);
							}
							if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
								MainWindowController.mainWindow.nowPlayingFullViewController.setBitrateInfo(bitRateStringf);
							}
						}
					}
				});
			}
		} else {
			currentBitRate = -1;
			if (!bitRateText.getText().toString().equals("")) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getBitRateText(NowPlayingFragment2.this).setText("");
						if (MainWindowController.mainWindow != null) {
							if (MainWindowController.mainWindow.albumartViewController != null) {
								MainWindowController.mainWindow.albumartViewController.setDetailThird("");
							}
							if (MainWindowController.mainWindow.nowPlayingFullViewController != null) {
								MainWindowController.mainWindow.nowPlayingFullViewController.setBitrateInfo("");
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Removes the pending auto-hide and stops the popup's seek repeat before dismissing it;
	 * timePopup itself keeps its value here.
	 */
	public final void dismissTimePopup() {
		handler.removeCallbacks(hideTimePopupRunnable);	
		if (timePopup != null) {
			timePopup.stopSeekRepeat();
			timePopup.dismiss();	
		}	
	}
	
	/**
	 * Shows an input source: everything reset, the art URL cleared so a cover click does nothing,
	 * the cover sized to 150 dp with the icon mapped from the source type, and the source name as
	 * title. updateSource calls it on the UI thread for source 8.
	 */
	public void showInputSource(SourceRef sr) {
		resetNowPlaying();
				
		albumArtUrl = null;
		coverArtView.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, MainWindowController.mainWindow.getResources().getDisplayMetrics());
		coverArtView.getLayoutParams().width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, MainWindowController.mainWindow.getResources().getDisplayMetrics());
		if (sr != null) {
			ThemeResolver.IconDrawableKey icon = UPnP_Manager.inputIconMap.get(sr.SourceType);
			if (icon != null) {
				int resourceId = ThemeResolver.getIconResourceId(icon);
				coverArtView.setImageResource(resourceId);
			}
			setTitle(sr.SourceName);
		}
		// Update full view
		if (MainWindowController.mainWindow != null && MainWindowController.mainWindow.nowPlayingFullViewController != null) {
			MainWindowController.mainWindow.nowPlayingFullViewController.refresh();
		}
	}

	
	public final void dismissVolumePopup() {
		handler.removeCallbacks(hideVolumePopupRunnable);	
		
		if (volumePopup != null) {
			volumePopup.stopRepeat();
			volumePopup.dismiss();		
		}
		// Reverses showVolumePopup: numbers hidden, icon shown. It touches views directly, so it
		// needs the UI thread, which hideVolumePopupRunnable provides.
		currentVolText.setVisibility(View.INVISIBLE);
		totalVolText.setVisibility(View.INVISIBLE);
		volIconView.setVisibility(View.VISIBLE);
	}

	/**
	 * New metadata, compared case-insensitively with the last, clears the result XML and the
	 * DIDL-shown flag before updateSource redraws; identical metadata does nothing.
	 */
	public void setPlaybackMetadata(String metaData) {
		if (didlMetadata.equalsIgnoreCase(metaData)) {
			return;
		}
		didlMetadata = metaData;
		didlItemShown = false;
		resultXml = "";
		updateSource();
	}

	/**
	 * Unlike setPlaybackMetadata, stores and redraws even when the XML is unchanged.
	 */
	public void setResultXml(String metaData) {
		resultXml = metaData;
		updateSource();
	}
	
	/**
	 * First aligns UPnP_Manager.CurrentSource with the selected source's type, pairing Playlist
	 * with 1, UpnpAv 2, NetAux 3, Queue 4, Radio 5, Spotify 6, Receiver 7 and input types 8; a
	 * mismatch calls CurrentSelectedSource. It then fills the display per source; sources without
	 * their own branch show the controller's current song, falling back to the DIDL metadata.
	 */
	public void updateSource() {
		final Activity a = getActivity();
		if (a == null || !isAdded()) { 
			return;
		}
		
		if (LuminController.getInstance().getSelectedSourceRef() != null) {
			String sourceType = LuminController.getInstance().getSelectedSourceRef().SourceType;
			if (sourceType == null) {
				return;
			}
			if ((sourceType.equals("Playlist") && 1 != UPnP_Manager.CurrentSource) ||
				(sourceType.equals("UpnpAv") && 2 != UPnP_Manager.CurrentSource) || 
				(sourceType.equals("NetAux") && 3 != UPnP_Manager.CurrentSource) || 
				(sourceType.equals("Queue") && 4 != UPnP_Manager.CurrentSource) || 
				(sourceType.equals("Spotify") && 6 != UPnP_Manager.CurrentSource) || 
				(sourceType.equals("Receiver") && 7 != UPnP_Manager.CurrentSource) || 
				(sourceType.equals("Radio") && 5 != UPnP_Manager.CurrentSource) ||
				(UPnP_Manager.getInstance().sourceIsInputType(sourceType) && 8 != UPnP_Manager.CurrentSource)) {
				UPnP_Manager.getInstance().CurrentSelectedSource(sourceType);
			}
		}
		
		// Source 0 leaves the display as it is.
		if (0 == UPnP_Manager.CurrentSource) {
			return;
		}
				
		if (3 == UPnP_Manager.CurrentSource) {
			resetNowPlaying();
			SourceRef sourceRef = LuminController.getInstance().getSelectedSourceRef();
			if (sourceRef != null) {
				setTitle(sourceRef.getSourceName());
			}
			return;
		} else if (7 == UPnP_Manager.CurrentSource) {

			// With no metadata yet, a non-empty getSongcastSender value also triggers a metadata
			// request after the reset.
			if (didlMetadata.equals("")) {
				if (!LuminController.getInstance().getSongcastSender().isEmpty()) {
					resetNowPlaying();
					LuminController.getInstance().sendMetadataActions();
					return;
				}
				resetNowPlaying();
				return;
			}
			MediaObject mo = MediaObject.getMediaObjectFromDIDL(didlMetadata);
			if (mo != null) {
				showMediaObject(mo);
			}
			// The result XML supplies the artist line: the text of a dc:title start tag inside an
			// item. Namespace processing is off, so the prefixed tag name is matched literally. If
			// parsing fails, the raw XML is shown as the artist.
			if (resultXml.length() > 0) { 
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					ByteArrayInputStream istr = new ByteArrayInputStream(resultXml.getBytes(Charset.forName("UTF-8")));  
					xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				
					xpp.setInput(istr , null); 
					int eventType = xpp.getEventType();  
					boolean inItem = false;
					while (eventType != XmlPullParser.END_DOCUMENT){  
						String name = null; 
						switch (eventType){ 
							case XmlPullParser.START_DOCUMENT: 
								inItem = false; 
								break; 
							case XmlPullParser.START_TAG: 
								name = xpp.getName();  
								if (name.equals("item")){ 
									inItem = true; 
								} else if (inItem == true) { 
									if (name.equals("dc:title")){ 
										setArtist(xpp.nextText());
									} 
								} 
								break;
							case XmlPullParser.END_TAG: 
								inItem = false; 
								break; 
						} 
						eventType = xpp.next();  
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					setArtist(resultXml);
				} catch (IOException e) {
					setArtist(resultXml);
				}
			} 
			return;
		} else if (5 == UPnP_Manager.CurrentSource) {
			// Radio without metadata falls back to the DIDL of the current channel; with no
			// current channel, id -1, the display is reset.
			if (didlMetadata.equals("")) {
				int id = LuminController.getInstance().getCurrentRadioId();
				if (id > -1) {
					RadioChannel info = LuminController.getInstance().getRadioChannel(id);
					if (info != null) {
						MediaObject mo = MediaObject.getMediaObjectFromDIDL(info.MetaData);
						showMediaObject(mo);
					} 
				} else {
					resetNowPlaying();
					return;
				}
			} else {
				MediaObject mo = MediaObject.getMediaObjectFromDIDL(didlMetadata);
				if (mo != null) {
					showMediaObject(mo);
				}
			}
			
			if (resultXml.length() > 0) { 
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					ByteArrayInputStream istr = new ByteArrayInputStream(resultXml.getBytes(Charset.forName("UTF-8")));  
					xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				
					xpp.setInput(istr , null); 
					int eventType = xpp.getEventType();  
					boolean inItem = false;
					while (eventType != XmlPullParser.END_DOCUMENT){  
						String name = null; 
						switch (eventType){ 
							case XmlPullParser.START_DOCUMENT: 
								inItem = false; 
								break; 
							case XmlPullParser.START_TAG: 
								name = xpp.getName();  
								if (name.equals("item")){ 
									inItem = true; 
								} else if (inItem == true) { 
									if (name.equals("dc:title")){ 
										setArtist(xpp.nextText());
									} 
								} 
								break;
							case XmlPullParser.END_TAG: 
								inItem = false; 
								break; 
						} 
						eventType = xpp.next();  
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					setArtist(resultXml);
				} catch (IOException e) {
					setArtist(resultXml);
				}
			} 
			return;
		} else if (6 == UPnP_Manager.CurrentSource) {
			// An empty or unparsable DIDL resets the display; a parsed one sets didlItemShown.
			if (didlMetadata.equals("")) {
				resetNowPlaying();
			} else {
				MediaObject mo = MediaObject.getMediaObjectFromDIDL(didlMetadata);
				if (mo != null) {
					didlItemShown = true;
					showMediaObject(mo);
				} else {
					didlMetadata = "";
					resetNowPlaying();
				}
			}
			return;
		} else if (8 == UPnP_Manager.CurrentSource) {
			// Input source 8 is shown only when the selected source really is an input type.
			SourceRef sr = LuminController.getInstance().getSelectedSourceRef();
			if (!(sr == null || !UPnP_Manager.getInstance().sourceIsInputType(sr.SourceType))) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInputSource(sr);
					}
				});
			}
			return;
		}
		// A song index of -1 means no current song, so everything is cleared.
		if (LuminController.getInstance().getCurrentSongIndex() == -1) {
			resetNowPlaying();
			return;
		}
		final MediaObject mediaObject = LuminController.getInstance().getCurrentSongItem();
		// Without a song object from the controller, the DIDL metadata is used unless none was
		// received and nothing is shown; an unparsable DIDL clears the stored metadata and resets.
		if (mediaObject == null) {
			if (!didlItemShown && didlMetadata.equals("")) {
				resetNowPlaying();
				return;
			}
			MediaObject mo = MediaObject.getMediaObjectFromDIDL(didlMetadata);
			if (mo == null) {
				didlMetadata = "";
				didlItemShown = false;
				resetNowPlaying();
				return;
			}
			showMediaObject(mo);
			didlItemShown = true;
		} else {
			showMediaObject(mediaObject);
		}	
		// Only this final path, not the per-source branches above, refreshes the queue view.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MainWindowController.mainWindow != null) {
					if (MainWindowController.mainWindow.queueViewController != null) {
						MainWindowController.mainWindow.queueViewController.updateNowPlaying();
					}
				}
			}
		});	
	}
	
	/**
	 * Fills title, album, artist, badge and cover from a media object. Cover choice: the radio
	 * now-playing art URL if present, else the album art URL, else the placeholder. A null object
	 * clears texts and badge but leaves the cover.
	 */
	public void showMediaObject(MediaObject mediaObject) { 
		if (mediaObject == null) {
			setCodecIcon("", "");
			setTitle("");
			setAlbum("");
			setArtist("");
			return;
		}
		final Activity a = getActivity();
		if (a == null || MainWindowController.mainWindow == null) {
			return;
		}
		final String title = mediaObject.getTitle();
		final String album = mediaObject.getAlbum();
		albumArtUrl = null;
		final String radioAlbumArt = mediaObject.getRadioNPAlbumArt();
		if (radioAlbumArt != null && !radioAlbumArt.isEmpty()) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Looks for a cached copy, first in the image cache and then in the server's
					// album art cache, under the name FileUtils.getCacheFileName gives the URL. A
					// copy found goes to setLoadingBitmap; otherwise the default cover id goes to
					// setLoadingImage.
					Bitmap bmp = null;
					String mCacheDirectory = MainWindowController.cacheParams.diskCacheDir.toString()+File.separator;
					String mContentCacheDirectory = mCacheDirectory + "Image_Cache"+File.separator;
					String fileName = mContentCacheDirectory + FileUtils.getCacheFileName(radioAlbumArt);	
					File f = new File(fileName);
					if (f.exists()) {
						bmp = BitmapFactory.decodeFile(fileName);
					}
					if (bmp == null) {
						mCacheDirectory = MainWindowController.cacheParams.diskCacheDir.toString()+File.separator;
						mContentCacheDirectory = mCacheDirectory + UPnP_Manager.CurrentServerData + File.separator + "AlbumArt" + File.separator;
						fileName = mContentCacheDirectory + FileUtils.getCacheFileName(radioAlbumArt);	
						f = new File(fileName);
						if (f.exists()) {
							bmp = BitmapFactory.decodeFile(fileName);
						}
					}
					// The cached copy, if any, goes to setLoadingBitmap and the placeholder
					// otherwise; albumArtUrl and artLoaded are set only when an image fetcher
					// exists.
					try {
						URL url = new URL(radioAlbumArt);
						
						ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;
						if (mImageFetcher != null) {
							if (bmp != null) {
								mImageFetcher.setLoadingBitmap(bmp);
							} else {
								mImageFetcher.setLoadingImage(computeDefaultCoverId());
							}
							coverArtView.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, MainWindowController.mainWindow.getResources().getDisplayMetrics());
							coverArtView.getLayoutParams().width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, MainWindowController.mainWindow.getResources().getDisplayMetrics());
							mImageFetcher.loadImage(url, coverArtView, 4);
							
							setAlbumArtUrl(NowPlayingFragment2.this, radioAlbumArt);
							setArtLoaded(true);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			});
		} else if (mediaObject.getAlbumArt() != null && !mediaObject.getAlbumArt().isEmpty()) {
			final String albumArt = mediaObject.getAlbumArt();
			if (albumArt != null && !albumArt.isEmpty()) {
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap bmp = null;
						String mCacheDirectory = MainWindowController.cacheParams.diskCacheDir.toString()+File.separator;
						String mContentCacheDirectory = mCacheDirectory + "Image_Cache"+File.separator;
						String fileName = mContentCacheDirectory + FileUtils.getCacheFileName(albumArt);	
						File f = new File(fileName);
						if (f.exists()) {
							bmp = BitmapFactory.decodeFile(fileName);
						}
						if (bmp == null) {
							mCacheDirectory = MainWindowController.cacheParams.diskCacheDir.toString()+File.separator;
							mContentCacheDirectory = mCacheDirectory + UPnP_Manager.CurrentServerData + File.separator + "AlbumArt" + File.separator;
							fileName = mContentCacheDirectory + FileUtils.getCacheFileName(albumArt);	
							f = new File(fileName);
							if (f.exists()) {
								bmp = BitmapFactory.decodeFile(fileName);
							}
						}
						try {
							URL url = new URL(albumArt);
							
							ImageFetcher2 mImageFetcher = MainWindowController.mImageFetcher;
							if (mImageFetcher != null) {
								if (bmp != null) {
									mImageFetcher.setLoadingBitmap(bmp);
								} else {
									mImageFetcher.setLoadingImage(computeDefaultCoverId());
								}
								coverArtView.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, MainWindowController.mainWindow.getResources().getDisplayMetrics());
								coverArtView.getLayoutParams().width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, MainWindowController.mainWindow.getResources().getDisplayMetrics());
								mImageFetcher.loadImage(url, coverArtView, 4);
								
								setAlbumArtUrl(NowPlayingFragment2.this, albumArt);
								setArtLoaded(true);
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
							ImageFetcher2.cancelWork(coverArtView);
							coverArtView.setImageResource(getDefaultCoverId());
						}
					}
				});
			}
		} else {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageFetcher2.cancelWork(coverArtView);
					coverArtView.setImageResource(getDefaultCoverId());
				}
			});
		}
		// Badge and texts are set on the calling thread after the cover work is posted, each
		// through its own caching setter.
		setCodecIcon(mediaObject.getItemURI(), mediaObject.getResolution());
		
		setTitle(title);
		setAlbum(album);
		// Artists are joined with ", ", e.g. ["A", "B"] gives "A, B"; when none are listed, the
		// album artists are used instead.
		StringBuilder sb = new StringBuilder();
		for( String artist : mediaObject.getArtist() ) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append( artist );
		}
		if (sb.length() == 0) {
			for( String artist : mediaObject.getAlbumArtist() ) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append( artist );
			}
		}
		setArtist(sb.toString());
	}
}
