/*
 * Shows a small popup anchored top-right with a seek bar and rewind, fast-forward and replay
 * buttons, and turns user input into a pending seek that is sent to the player after a short
 * pause. seekPosition holds the user's target and playbackPosition the position the player last
 * reported. While the two differ, the cover ring and time text in the now-playing view show the
 * target instead of playback. Holding a seek button steps the target by 2 at once, then every 100
 * ms after 400 ms, all on a background HandlerThread. Each step pushes the send back to 500 ms
 * after the latest change. onViewCreated starts that thread, so it must run before any button is
 * touched; onDestroy stops it.
 */
package app.nowplaying;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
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
 * TimePopUpDialog: Implement time control popup
 *
 */
public class TimePopUpDialog extends DialogFragment implements View.OnTouchListener {
	/**
	 * Assigned in onCreateDialog and returned to the fragment as its window.
	 */
	public Dialog dialog;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress leaves
	 * the thumb where the finger put it.
	 */
	public boolean seeking = false;
	/**
	 * Direction used by seekRepeater; startForward and startRewind set it.
	 */
	public boolean forward = false;
	/**
	 * Target position, cast to int and passed to seekSecondAbsolute. It equals playbackPosition
	 * whenever no seek is pending.
	 */
	public long seekPosition = 0;
	public long playbackPosition = 0;
	public long duration = 0;
	/**
	 * Playback progress as degrees of a full turn; it is 0 whenever duration is 0.
	 */
	public double angle = 0;
	/**
	 * Bound to handlerThread's looper, so seekRepeater and seekApplier run off the main thread; it
	 * stays null until startHandlerThread runs.
	 */
	public Handler handler = null;
	public HandlerThread handlerThread = null;

	// Keeps stepping the seek position while a seek button is held down
	public Runnable seekRepeater = new Runnable() {
		// Reposts itself 100 ms later on each run, so it continues until removed on touch up or
		// cancel, by stopSeekRepeat, or in onDestroy. Each step goes through applySeekDelta, which
		// reschedules seekApplier.
		public void run() {
			if (forward)
				applySeekDelta(2);
			else
				applySeekDelta(-2);
			handler.postAtTime(this, SystemClock.uptimeMillis() + 100);
		}
	};

	public Runnable seekApplier = new Runnable() {
		// Sends the target, then sets playbackPosition to it so the next updateProgress sees no
		// pending seek and follows the player again.
		public void run() {
			LuminController.getInstance().seekSecondAbsolute((int) seekPosition);
			playbackPosition = seekPosition;
		}
	};

	/**
	 * Called from onViewCreated only while handler is null, so one thread serves the dialog.
	 */
	public void startHandlerThread() {
		handlerThread = new HandlerThread("timeCtrlHandler");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}

	/**
	 * The ring shows playback progress and the second angle the target; the time text also shows
	 * the target rather than the reported position.
	 */
	public void updateNowPlaying(double ringAngle, double progressAngle) {
		MainWindowController.mainWindow.nowPlayingViewController.updateCoverRing(ringAngle, progressAngle);
		MainWindowController.mainWindow.nowPlayingViewController.updateTimeText(seekPosition, duration);
	}

	/**
	 * Looks up views by resource name at runtime and needs getView() to be non-null. All three
	 * buttons share the themed button background and each gets its own icon.
	 */
	public void styleControls() {
		ImageButton back_button = (ImageButton) this.getView()
				.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_back_button",
						"id", MainWindowController.mainWindow.getPackageName()));
		ImageButton forward_button = (ImageButton) this.getView()
				.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_forward_button",
						"id", MainWindowController.mainWindow.getPackageName()));
		ImageButton replay_button = (ImageButton) this.getView()
				.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_repeat_button",
						"id", MainWindowController.mainWindow.getPackageName()));

		ThemeResolver.IconDrawableKey button_bg_id = ThemeResolver.IconDrawableKey.button_bg;
		back_button.setBackgroundResource(ThemeResolver.getIconResourceId(button_bg_id));
		ThemeResolver.IconDrawableKey button_icon_rewind = ThemeResolver.IconDrawableKey.button_icon_rewind;
		back_button.setImageResource(ThemeResolver.getIconResourceId(button_icon_rewind));

		forward_button.setBackgroundResource(ThemeResolver.getIconResourceId(button_bg_id));
		ThemeResolver.IconDrawableKey button_icon_fast_forward = ThemeResolver.IconDrawableKey.button_icon_fast_forward;
		forward_button.setImageResource(ThemeResolver.getIconResourceId(button_icon_fast_forward));

		replay_button.setBackgroundResource(ThemeResolver.getIconResourceId(button_bg_id));
		ThemeResolver.IconDrawableKey button_icon_replay = ThemeResolver.IconDrawableKey.button_icon_replay;
		replay_button.setImageResource(ThemeResolver.getIconResourceId(button_icon_replay));

		android.view.View time_bar_layout_view = this.getView().findViewById(MainWindowController.mainWindow .getResources().getIdentifier("time_bar_layout", "id", MainWindowController.mainWindow.getPackageName()));
		time_bar_layout_view.setBackgroundColor(ContextCompat.getColor(this.getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.PopupBackgroundColor)));

		SeekBar seekBar = (SeekBar) this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_seek_bar", "id", MainWindowController.mainWindow.getPackageName()));
		android.graphics.drawable.Drawable seek_bar_thumb = ContextCompat.getDrawable(this.getContext(), ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.slider_tap));
		// Sets the bounds to the drawable's intrinsic size before it becomes the thumb.
		seek_bar_thumb.setBounds(new Rect(0, 0, seek_bar_thumb.getIntrinsicWidth(), seek_bar_thumb.getIntrinsicHeight()));
		seekBar.setThumb(seek_bar_thumb);
		seekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), ThemeResolver.getViewDrawableResourceId(ThemeResolver.ViewDrawableKey.TimeProgressBar)));
	}

	/**
	 * The immediate +2 makes a short tap move once. Removing the repeater before posting stops two
	 * repeat chains from running together, and the 400 ms delay separates a tap from a hold.
	 */
	public final void startForward() {
		forward = true;
		applySeekDelta(2);
		handler.removeCallbacks(seekRepeater);
		handler.postDelayed(seekRepeater, 400);
	}

	public final void startRewind() {
		forward = false;
		applySeekDelta(-2);
		handler.removeCallbacks(seekRepeater);
		handler.postDelayed(seekRepeater, 400);
	}

	/**
	 * Does nothing when duration is 0. Removing before posting debounces the send: steps at t=0
	 * and t=100 with delay 500 produce one seek at t=600.
	 */
	public final void scheduleSeekApply(int delay) {
		if (duration == 0)
			return;
		handler.removeCallbacks(seekApplier);
		if (delay == 0)
			handler.post(seekApplier);
		else
			handler.postDelayed(seekApplier, delay);
	}

	public void stopSeekRepeat() {
		handler.removeCallbacks(seekRepeater);
	}

	/**
	 * updateProgress
	 *
	 * @param position
	 *            current playback position
	 * @param media_length
	 *            length of the current media
	 */
	public void updateProgress(long position, long media_length) {
		// May be called before the view exists or after it is gone, so the update is skipped then.
		if (this.getView() == null) {
			return;
		}

		// Follows the player only when no seek is pending; otherwise the user's target survives
		// progress updates until seekApplier runs.
		if (seekPosition == playbackPosition) {
			seekPosition = position;
		}
		playbackPosition = position;

		// A new media length resets the angle and duration before the seek bar is sized.
		if (media_length != duration) {
			angle = 0;
			duration = media_length;
		}
		SeekBar seekBar = (SeekBar) this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_seek_bar", "id", MainWindowController.mainWindow.getPackageName()));

		ImageButton back_button = (ImageButton) this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_back_button", "id", MainWindowController.mainWindow.getPackageName()));

		ImageButton forward_button = (ImageButton) this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_forward_button", "id", MainWindowController.mainWindow.getPackageName()));

		if (duration == 0) {
			angle = 0;
			seekBar.setMax(0);
			back_button.setEnabled(false);
			forward_button.setEnabled(false);

		} else {
			// For example, position 60 of duration 240 gives 60 / 240 × 360 = 90 degrees.
			angle = (double) playbackPosition / duration * 360.;
			seekBar.setMax((int) duration);
			if (!this.seeking) {
				seekBar.setProgress((int) playbackPosition);
			}

			back_button.setEnabled(true);
			forward_button.setEnabled(true);
		}

		// The cover ring is redrawn here only while a seek is pending; otherwise nothing more is
		// done.
		if (seekPosition == playbackPosition)
			return;
		updateNowPlaying(angle, (double) seekPosition / duration * 360.);
	}

	/**
	 * Clamps to the range 0 to duration: with duration 240 and target 239, +2 gives 240. It
	 * restarts the popup timer so the popup stays up while the user adjusts.
	 */
	public final void applySeekDelta(int delta) {
		if (duration == 0)
			return;
		seekPosition += delta;
		if (seekPosition > duration)
			seekPosition = duration;
		if (seekPosition < 0)
			seekPosition = 0;
		updateNowPlaying(angle, (double) seekPosition / duration * 360.);
		scheduleSeekApply(500);
		MainWindowController.mainWindow.nowPlayingViewController.restartTimePopupTimer();
	}

	@Override
	public android.app.Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		// Removes the title bar; this request has to come before the dialog's content is set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, ViewGroup container,
			android.os.Bundle savedInstanceState) {
		// Anchors the window to the top right, 100 dp below the top edge.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.x = 0;
		params.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
				getResources().getDisplayMetrics());
		this.getDialog().getWindow().setAttributes(params);

		return inflater.inflate(MainWindowController.mainWindow.getResources()
				.getIdentifier("time_pop_up_view", "layout", MainWindowController.mainWindow.getPackageName()),
				container,false);
	}


	@Override
	public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Clears the fragment tag entry and the static reference so a later popup starts fresh.
        MainWindowController.mainWindow.browseViewController.removeFragmentByTag("TimePopUp");
        NowPlayingFragment2.timePopup = null;
	}

	@Override
	public void onDestroy() {
		// handler is null if the view was never created. quitSafely drops messages due in the
		// future, so a seek still waiting on its delay is not sent.
		if (handler != null)
			handler.removeCallbacks(seekRepeater);
		if (handlerThread != null)
			handlerThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fixes the window at 350 × 75 dp each time the dialog resumes.
		int sizex = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350,
				getResources().getDisplayMetrics());
		int sizey = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
				getResources().getDisplayMetrics());
		getDialog().getWindow().setLayout(sizex, sizey);

		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Back is consumed on both down and up, but the dialog is dismissed only on down,
				// so one press dismisses once.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() != KeyEvent.ACTION_DOWN)
						return true;
					dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Darkens the pressed button's background on down and clears the filter on up. Returning false
	 * lets the replay button's click listener still fire.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		if (v instanceof ImageButton) {
			if (action == MotionEvent.ACTION_DOWN)
				((ImageButton) v).getBackground().setColorFilter(0xaa000000, PorterDuff.Mode.OVERLAY);
			else if (action == MotionEvent.ACTION_UP)
				((ImageButton) v).getBackground().setColorFilter(0x00ffffff, PorterDuff.Mode.OVERLAY);

		}
		// Button ids are resolved by name on each event. Up or cancel stops stepping, but the last
		// seekApplier post still fires after its 500 ms delay.
		if (v.getId() == MainWindowController.mainWindow.getResources().getIdentifier("time_bar_back_button", "id", MainWindowController.mainWindow.getPackageName())) {
			if (action == MotionEvent.ACTION_DOWN) {
				startRewind();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				handler.removeCallbacks(seekRepeater);
			}

		} else if (v.getId() == MainWindowController.mainWindow.getResources().getIdentifier("time_bar_forward_button", "id", MainWindowController.mainWindow.getPackageName())) {
			if (action == MotionEvent.ACTION_DOWN) {
				startForward();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				handler.removeCallbacks(seekRepeater);
			}
		}

		return false;
	}

	@Override
	public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(handler == null)
			startHandlerThread();
		styleControls();
		SeekBar seekBar = (SeekBar) this.getView().findViewById(MainWindowController.mainWindow .getResources().getIdentifier("time_bar_seek_bar", "id", MainWindowController.mainWindow.getPackageName()));

		ImageButton back_button = (ImageButton) this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_back_button", "id", MainWindowController.mainWindow.getPackageName()));

		ImageButton forward_button = (ImageButton) this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_forward_button", "id", MainWindowController.mainWindow.getPackageName()));

		// Takes the starting state from NowPlayingFragment2, with the target equal to playback, so
		// the popup opens with no pending seek.
		duration = NowPlayingFragment2.getDuration();
		this.playbackPosition = NowPlayingFragment2.getPosition();
		this.seekPosition = playbackPosition;

		if (duration == 0) {
			angle = 0;
			seekBar.setMax(0);
			back_button.setEnabled(false);
			forward_button.setEnabled(false);
		} else {
			angle = (double) playbackPosition / duration * 360.;
			seekBar.setMax((int) duration);
			seekBar.setProgress((int) playbackPosition);
			back_button.setEnabled(true);
			forward_button.setEnabled(true);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Acts only during a drag, so setProgress calls made by updateProgress are
				// ignored. While dragging only the preview changes and nothing is sent.
				if (seeking) {
					seekPosition = seekBar.getProgress();
					if (duration > 0)
						updateNowPlaying(angle, (double) seekPosition / duration * 360.);
					MainWindowController.mainWindow.nowPlayingViewController.restartTimePopupTimer();
					MainWindowController.mainWindow.nowPlayingViewController.scheduleTimeUpdate(-1);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the target is sent at once with delay 0, but only when duration is
				// known.
				seeking = false;
				seekPosition = seekBar.getProgress();
				if (duration > 0) {
					updateNowPlaying(angle, (double) seekPosition / duration * 360.);
					scheduleSeekApply(0);
				}
				MainWindowController.mainWindow.nowPlayingViewController.restartTimePopupTimer();
				MainWindowController.mainWindow.nowPlayingViewController.scheduleTimeUpdate(1000);
			}

		});

		back_button.setOnTouchListener(this);
		forward_button.setOnTouchListener(this);
		ImageButton replay_button = (ImageButton) this.getView()
				.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("time_bar_repeat_button",
						"id", MainWindowController.mainWindow.getPackageName()));

		replay_button.setOnTouchListener(this);
		replay_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When CurrentState is nonzero it calls play. Otherwise it seeks to 0 and resets
				// both positions so no seek is left pending.
				if (UPnP_Manager.CurrentState != 0) {
					LuminController.getInstance().play();
				} else {
					LuminController.getInstance().seekSecondAbsolute(0);
					playbackPosition = 0;
					seekPosition = 0;
				}

				MainWindowController.mainWindow.nowPlayingViewController.restartTimePopupTimer();
			}
		});
	}
}
