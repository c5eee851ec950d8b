/*
 * Shows a small popup dialog for changing playback volume with a seek bar, hold-to-repeat up/down
 * buttons and a mute toggle. The target level is kept in `volume` and sent to LuminController on a
 * background HandlerThread through applyVolumeRunnable. Each user action also restarts the
 * now-playing view's popup timer. onViewCreated must run before any volume method: it starts the
 * thread, themes the views, reads current and max volume from NowPlayingFragment2 and wires the
 * listeners. After that, setVolumeRange syncs volume changes reported from elsewhere, and
 * dismissal stops repeating and restores the inline volume indicators.
 */
package app.nowplaying;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velvenia.LuminController;

import app.theme.ThemeResolver;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Implements OnTouchListener so the mute, up and down buttons all share onTouch for press tinting
 * and hold-to-repeat.
 */
public class VolumePopUpFragment extends DialogFragment implements View.OnTouchListener {

	public Dialog dialog;

	//true while the user drags the seek bar
	public boolean tracking = false;

	//volume
	public boolean volumeUp = false;
	/**
	 * Target level the user is setting; applyVolumeRunnable sends it, so it can run ahead of
	 * currentVolume until a new level is reported.
	 */
	public long volume = 0;
	public long currentVolume = 0;
	/**
	 * A value of 0 means the range is unknown; stepping and applying then do nothing, and the bar
	 * gets a max of 0.
	 */
	public long maxVolume = 0;
	/**
	 * Runs on handlerThread, not the UI thread, and stays null until onViewCreated, so
	 * start/step/schedule calls need the view to exist first.
	 */
	public Handler handler = null;
	public HandlerThread handlerThread = null;
	/**
	 * Each run steps once in the direction given by volumeUp and reposts itself 200 ms later,
	 * until removeCallbacks stops it.
	 */
	public Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (volumeUp) {
				stepVolume(1);
			} else {
				stepVolume(-1);
			}
			handler.postAtTime(this, SystemClock.uptimeMillis() + 200);
		}
	};
	/**
	 * Casts the long target to int for the controller, then asks it for the volume again.
	 */
	public Runnable applyVolumeRunnable = new Runnable() {
		@Override
		public void run() {
			LuminController.getInstance().setVolume((int)volume);
            LuminController.getInstance().getVolume();
		}
	};

	public VolumePopUpFragment() {

	}

    /**
     * Views are found by resource name through getIdentifier on the main window's package, so this
     * needs getView() non-null. The mute icon shows the mute state only as it was when this method
     * ran.
     */
    public void styleViews() {
		ImageButton muteButton = (ImageButton)getView().findViewById(
			MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_mute_button",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		ImageButton volUpButton = (ImageButton)getView().findViewById(
			MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_vol_up_button",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		ImageButton volDownButton = (ImageButton)getView().findViewById(
			MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_vol_down_button",
			"id",
			MainWindowController.mainWindow.getPackageName()));

		muteButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		if(NowPlayingFragment2.isMutedState()) {
			muteButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_mute_cancel));
		} else {
			muteButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_mute));
		}

		volUpButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		volUpButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_vol_up));

		volDownButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		volDownButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_vol_down));

		getView().findViewById(
			MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_layout",
			"id",
			MainWindowController.mainWindow.getPackageName())).setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.PopupBackgroundColor)));

		SeekBar progress = (SeekBar)getView().findViewById(
			MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_seek_bar",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		// Gives the thumb drawable bounds equal to its intrinsic size before handing it to the
		// seek bar.
		Drawable seekBarDrawablePress = ContextCompat.getDrawable(getContext(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.slider_tap));
		seekBarDrawablePress.setBounds(new Rect(0,0,
				seekBarDrawablePress.getIntrinsicWidth(),
				seekBarDrawablePress.getIntrinsicHeight() ));
		progress.setThumb(seekBarDrawablePress);
		progress.setProgressDrawable(ContextCompat.getDrawable(getContext(),ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.VolProgressBar)));
	}

	/**
	 * Steps once at once, then starts the repeat after 400 ms; removing first keeps a second press
	 * from running two chains. Holding for one second steps at 0, 400, 600, 800 and 1000 ms, five
	 * steps in all.
	 */
	public final void startVolumeDown() {
		volumeUp = false;
		stepVolume(-1);
		handler.removeCallbacks(repeatRunnable);
		handler.postDelayed(repeatRunnable, 400);
	}

	public final void startVolumeUp() {
		volumeUp = true;
		stepVolume(1);
		handler.removeCallbacks(repeatRunnable);
		handler.postDelayed(repeatRunnable, 400);
	}

	//updates the seek bar from a volume change reported from outside the popup
	public void setVolumeRange(long currentLevel, long maxLevel) {
		// Returns before storing anything if the view is not created yet or is gone, so a report
		// that arrives then is lost.
		if (getView() == null) return;
		currentVolume = currentLevel;
		maxVolume = maxLevel;
		SeekBar volBar = (SeekBar) getView().findViewById(MainWindowController.mainWindow.getResources()
		.getIdentifier("vol_bar_seek_bar",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		if (maxVolume == 0) {
			volBar.setMax(0);
		} else {
			volBar.setMax((int) maxVolume);
			// While the user drags, incoming reports update the range but not the thumb or the
			// target, so the thumb does not jump under the finger.
			if (!tracking) {
				volBar.setProgress((int) currentVolume);
				volume = currentVolume;
			}
		}
	}

	//postDelayed interval in ms
	public final void scheduleVolumeApply(int delay) {
		// Removing first merges rapid changes: only the most recent pending apply runs, and it
		// always sends the latest `volume`.
		if (maxVolume == 0) return;
		handler.removeCallbacks(applyVolumeRunnable);
		if (delay == 0) {
			handler.post(applyVolumeRunnable);
		} else {
			handler.postDelayed(applyVolumeRunnable, delay);
		}
	}

	/**
	 * Clamps to 0..maxVolume. With max 100, 100 + 1 gives 101 and is clamped to 100; 0 - 1 gives
	 * -1 and becomes 0. The apply is still scheduled when the clamp leaves the value unchanged.
	 */
	public final void stepVolume(int step) {
		if (maxVolume == 0) return;
		volume += step;
		if (volume > maxVolume) volume = maxVolume;
		if (volume <= 0) volume = 0;
		scheduleVolumeApply(0);
		// Keeps the popup from timing out while the user is still adjusting.
		MainWindowController.mainWindow.nowPlayingViewController.restartVolumePopupTimer();
	}

	public void stopRepeat() {
		handler.removeCallbacks(repeatRunnable);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Plain Dialog with its title feature removed; the content comes from onCreateView.
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Anchors the window at the top end, 100 dp below the top. The dp value is scaled by
		// density, so at 2.0 it is 200 px.
		WindowManager.LayoutParams paramsWm = new WindowManager.LayoutParams();
		paramsWm.gravity = Gravity.END | Gravity.TOP;
		paramsWm.x = 0;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		paramsWm.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
		getDialog().getWindow().setAttributes(paramsWm);

		// Layout is looked up by name at runtime rather than through a generated constant.
		return inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("volume_pop_up_view",
			"layout",
			MainWindowController.mainWindow.getPackageName()), container, false);
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		super.onDismiss(dialogInterface);
		// Stops the repeat chain first, so a held button cannot keep changing the volume after the
		// popup closes.
		stopRepeat();
		MainWindowController.mainWindow.browseViewController.removeFragmentByTag("VolPopUp");
        NowPlayingFragment2.volumePopup = null;
        // If the now-playing controller has no activity or a view is missing, the exception is
        // logged instead of crashing the dismiss. The inline icon is shown again and the
        // current/total labels are hidden.
        try {
			MainWindowController.mainWindow.nowPlayingViewController.getActivity().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("now_playing_current_vol","id",MainWindowController.mainWindow.getPackageName())).setVisibility(View.INVISIBLE);
			MainWindowController.mainWindow.nowPlayingViewController.getActivity().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("now_playing_total_vol","id",MainWindowController.mainWindow.getPackageName())).setVisibility(View.INVISIBLE);
			MainWindowController.mainWindow.nowPlayingViewController.getActivity().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("now_playing_vol_icon","id",MainWindowController.mainWindow.getPackageName())).setVisibility(View.VISIBLE);
		} catch(IllegalStateException exception) {
			exception.printStackTrace();
		} catch(NullPointerException exception) {
			exception.printStackTrace();
		}
    }

	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 350 × 75 dp, converted with the same density scaling as the y offset.
		int mDialogWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, metrics);
		int mDialogHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, metrics);
		getDialog().getWindow().setLayout(mDialogWidth,mDialogHeight);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Back is consumed on both down and up but dismisses only on down, so one press
				// dismisses once.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(keyEvent.getAction() != KeyEvent.ACTION_DOWN)
						return true;
					dismiss();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		if (view instanceof ImageButton) {
			// Darkens the button background while it is pressed and resets the filter on release.
			if (action == MotionEvent.ACTION_DOWN) {
				((ImageButton) view).getBackground().setColorFilter(0x66000000, PorterDuff.Mode.OVERLAY);
			} else if(action == MotionEvent.ACTION_UP) {
				((ImageButton) view).getBackground().setColorFilter(0xFFFFFF, PorterDuff.Mode.OVERLAY);
			}
		}
		// Ids are compared to runtime-resolved ids; the mute button matches neither branch and
		// only gets the tint.
		if (view.getId() == MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_vol_down_button",
			"id",
			MainWindowController.mainWindow.getPackageName())) {
			if (action == MotionEvent.ACTION_DOWN) {
				startVolumeDown();
			} else if (action == MotionEvent.ACTION_UP) {
				// Lifting only stops the repeat; steps already taken have already been scheduled
				// for sending.
				handler.removeCallbacks(repeatRunnable);
			}
		} else if (view.getId() == MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_vol_up_button",
			"id",
			MainWindowController.mainWindow.getPackageName())) {
			if (action == MotionEvent.ACTION_DOWN) {
				startVolumeUp();
			} else if (action == MotionEvent.ACTION_UP) {
				handler.removeCallbacks(repeatRunnable);
			}
		}

		// Returning false lets the view's own handling, such as the mute button's click listener,
		// still run.
		return false;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Creates the background thread once per instance, even if the view is created again.
		if (handler == null) {
			startHandlerThread();
		}
		styleViews();

		currentVolume = NowPlayingFragment2.getVolume();
		maxVolume = NowPlayingFragment2.getVolumeMax();
		volume = currentVolume;
		final SeekBar volBar = (SeekBar) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_seek_bar",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		// With an unknown max the progress is left alone, because the value would not fit a 0
		// range.
		if (maxVolume == 0) {
			volBar.setMax(0);
		} else {
			volBar.setMax((int) maxVolume);
			volBar.setProgress((int) currentVolume);
		}
		volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// Only drags by the user apply volume; setProgress calls from setVolumeRange also
				// trigger this callback but are ignored because tracking is false then.
				if (tracking) {
					volume = volBar.getProgress();
					scheduleVolumeApply(0);
					MainWindowController.mainWindow.nowPlayingViewController.restartVolumePopupTimer();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tracking = false;
			}
		});

		ImageButton muteButton = (ImageButton) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_mute_button",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Requests the opposite of the current shared mute state; the icon here is not
                // updated by this click.
                LuminController.getInstance().setMute(! NowPlayingFragment2.isMutedState());
				MainWindowController.mainWindow.nowPlayingViewController.restartVolumePopupTimer();
			}
		});
		muteButton.setOnTouchListener(this);
		final ImageButton volUp = (ImageButton) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_vol_up_button",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		final ImageButton volDown = (ImageButton) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("vol_bar_vol_down_button",
			"id",
			MainWindowController.mainWindow.getPackageName()));
		volUp.setOnTouchListener(this);
		volDown.setOnTouchListener(this);
		// Defaults to 1 (enabled); a stored 0 disables the bar and the up/down buttons, but mute
		// stays usable.
		int rendererSettingVolControl = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData,0).getInt("RENDERER_SETTING_VOL_CONTROL", 1);

		volBar.setEnabled(rendererSettingVolControl != 0);
		volUp.setEnabled(rendererSettingVolControl != 0);
		volDown.setEnabled(rendererSettingVolControl != 0);



	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handlerThread != null) {
			// quitSafely lets messages that are already due, such as a pending apply, finish
			// before the looper stops.
			handlerThread.quitSafely();
		}
	}

	/**
	 * Must run before any use of handler; the looper exists once start() returns, so getLooper()
	 * can be used right away.
	 */
	public void startHandlerThread() {
		handlerThread = new HandlerThread("volumeCtrlHandler");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
}
