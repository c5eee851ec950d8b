/*
 * Lets the user load, save, rename, delete and search playlists kept as files in one app folder,
 * and export the current queue to TIDAL or Qobuz. onViewCreated binds the views, styles them,
 * fills the list and wires the buttons. refreshPlaylistList rebuilds the adapter and shownNames
 * together, and the item click and the long-press menu both index into shownNames. savePlaylist
 * writes a gzipped serialized array of DIDL strings, and loadPlaylist reads that same format back.
 * Streaming exports collect track ids on the UI thread, do their lookups and uploads on worker
 * threads, and post confirmation dialogs back to the main looper.
 */
package app.queue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velvenia.LuminController;
import com.velrevo.platinum.MediaObject;

import app.resources.StringResources;

import app.browse.QobuzService;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import app.image.DeviceCapabilities;
import app.image.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import streamplayer.common.AutoResizeTextView;
import streamplayer.controller.MainWindowController;

public class SavePlaylistDialog extends DialogFragment implements View.OnTouchListener, AdapterView.OnItemClickListener {
	/**
	 * Created in onCreateDialog; the fragment's own code reaches the window through getDialog()
	 * instead.
	 */
	public Dialog dialog;
	/**
	 * Sorted file names from the last refresh; the Load button accepts only a name found here. It
	 * stays null until refreshPlaylistList has listed a readable folder.
	 */
	public String playlistNames[];
	public final String logTag = SavePlaylistDialog.class.getName();
	public EditText nameEdit;
	/**
	 * Bound in onViewCreated; styleViews and toggleSearchMode both use it, so they must run after
	 * that point.
	 */
	public ImageButton searchButton;
	/**
	 * When true, typing in nameEdit filters the list by substring instead of naming a playlist.
	 */
	public Boolean searchMode = false;
	// names in the order the list currently shows them
	final ArrayList<String> shownNames = new ArrayList<String>();

	/**
	 * Static getters used from the anonymous listeners; each reads the live field at call time.
	 */
	public static EditText getNameEditText(SavePlaylistDialog owner) {
		return owner.nameEdit;
	}

	public static String[] getPlaylistNames(SavePlaylistDialog owner) {
		return owner.playlistNames;
	}

	public static Boolean getSearchMode(SavePlaylistDialog owner) {
		return owner.searchMode;
	}

	/**
	 * Replaces the player's queue with a stored playlist. A true result means the file was read
	 * and every batch was posted, not that the player accepted them. Any failure is caught and
	 * returns false, whether the file is missing, its format is wrong or the cast fails. The queue
	 * is cleared only after the file has been read, so an unreadable file leaves the queue as it
	 * was.
	 */
	public boolean loadPlaylist(String name) {
		FileInputStream fileIn = null;
		try {

			File root = FileUtils.getDirectory(MainWindowController.mainWindow, "PlayListFolder");
			File file = new File(root, name);
			fileIn = new FileInputStream(file);
			ObjectInputStream input = new ObjectInputStream(new GZIPInputStream(fileIn));

			// The file must hold a serialized String[], which is the format savePlaylist writes.
			final String[] curPlaylist = (String[]) (input.readObject());

			LuminController.getInstance().removeAllMusics();

			final int len = curPlaylist.length;
			int startIndex = 0;
			// Items are posted in batches of ten through the browse view's handler, so they run
			// later, in order, on that handler's thread. Example: 23 items give batches 0-9, 10-19
			// and 20-22, after which remaining is 0 and the loop ends; 20 items end right after
			// the second batch.
			while (true) {
				int remaining = len - startIndex;
				// remaining > 9 means at least ten items are left, enough for a full batch.
				if (remaining > 9) {
					final String[] batch = Arrays.copyOfRange(curPlaylist, startIndex, startIndex + 10);
					MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {
						public void run() {
							LuminController.getInstance().openMediaFromIndex(batch, -1, false);
						}
					});
					startIndex += 10;
				} else {
					if (remaining <= 0) {
						break;
					}

					final String[] batch = Arrays.copyOfRange(curPlaylist, startIndex, len);
					MainWindowController.mainWindow.browseViewController.getHandler().post(new Runnable() {
						public void run() {
							LuminController.getInstance().openMediaFromIndex(batch, -1, false);
						}
					});
					startIndex = len;
				}
			}

			// Closing the object stream also closes the gzip and file streams beneath it.
			input.close();

			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			if (fileIn != null) {
				try { fileIn.close(); } catch (Exception e) { }
			}
		}

		return false;
	}

	/**
	 * Applies theme colours and icons to the layout's views, looking each one up by resource name.
	 * It needs getView(), searchButton and nameEdit to exist, so it runs from onViewCreated after
	 * those fields are set.
	 */
	public void styleViews() {

		getView().findViewById(getResources().getIdentifier("load_save_playlist_main", "id",
				 MainWindowController.mainWindow.getPackageName())).setBackgroundColor(
				ContextCompat.getColor(getContext(),
						ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));

		TextView header = (TextView) (getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("load_save_playlist_title_text", "id",
				MainWindowController.mainWindow.getPackageName())));

		header.setBackgroundColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));
		header.setTextColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
		header.setText("Load/Save Playlist");


		Button backButton = (Button)getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("load_save_playlist_back_button", "id",
				MainWindowController.mainWindow.getPackageName()));


		AutoResizeTextView title = (AutoResizeTextView) (getView().findViewById(getResources().getIdentifier("load_save_playlist_header", "id",
				MainWindowController.mainWindow.getPackageName())));

		title.setBackgroundColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));
		title.setTextColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));

		// tint the back icon with the cell text colour
		int color = ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor));

		Bitmap originalIcon = BitmapFactory.decodeResource(this.getResources(),
				ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_back));
		// The copy keeps each pixel's alpha but takes the RGB of the text colour, so the icon's
		// shape is drawn in that colour. Example: a pixel with alpha 128 becomes a
		// half-transparent pixel of the text colour.
		Bitmap updatedIcon = Bitmap.createBitmap(originalIcon.getWidth(), originalIcon.getHeight(),
				originalIcon.getConfig());
		// x walks rows and y walks columns, so getPixel(y, x) reads column y of row x.
		for (int x = 0; x < updatedIcon.getHeight(); x++) {
			for (int y = 0; y < updatedIcon.getWidth(); y++) {
				// get current pixel AARRGGBB
				int pixel = originalIcon.getPixel(y, x);

				int alpha = Color.alpha(pixel);

				// apply filtering on each pixel
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);

				updatedIcon.setPixel(y, x, Color.argb(alpha, red, green, blue));
			}
		}

		// setBackground exists from API 16; older versions fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			backButton.setBackground(new BitmapDrawable(getResources(), updatedIcon));
		} else {
			backButton.setBackgroundDrawable(new BitmapDrawable(getResources(), updatedIcon));
		}



		Button loadButton = (Button) getView().findViewById(getResources().getIdentifier("load_save_playlist_load", "id",
				 MainWindowController.mainWindow.getPackageName()));

		loadButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		loadButton.setTextColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueViewJumpToFontColor)));
		loadButton.setText("Load");

		Button saveButton = (Button) getView().findViewById(getResources().getIdentifier("load_save_playlist_save", "id",
				 MainWindowController.mainWindow.getPackageName()));

		saveButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		saveButton.setTextColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueViewJumpToFontColor)));
		saveButton.setText("Save");


		ImageButton tidalButton = (ImageButton) getView().findViewById(getResources().getIdentifier("load_save_playlist_tidal", "id",
				MainWindowController.mainWindow.getPackageName()));

		tidalButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		tidalButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_tidal_rev));


		ImageButton qobuzButton = (ImageButton) getView().findViewById(getResources().getIdentifier("load_save_playlist_qobuz", "id",
				MainWindowController.mainWindow.getPackageName()));

		qobuzButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		qobuzButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.tab_icon_qobuz_rev));

		//searchButton
		searchButton.setBackgroundResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_bg));
		searchButton.setImageResource(ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.button_icon_search_rev));

		//playlist naming edit text
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));
		drawable.setStroke(2, Color.BLACK);
		nameEdit.setBackground(drawable);
		nameEdit.setTextColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));

		nameEdit.setGravity(Gravity.CENTER_VERTICAL);
		// Top and bottom padding are removed so the text centres vertically within the field's
		// height.
		nameEdit.setPadding(nameEdit.getPaddingLeft(), 0, nameEdit.getPaddingRight(), 0);


		getView().findViewById(getResources().getIdentifier("load_save_playlist_top_view", "id",
				MainWindowController.mainWindow.getPackageName())).setBackgroundColor(
				ContextCompat.getColor(getContext(),
						ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));

		getView().findViewById(getResources().getIdentifier("load_save_playlist_bottom_view", "id",
				MainWindowController.mainWindow.getPackageName())).setBackgroundColor(
				ContextCompat.getColor(getContext(),
						ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));

		ListView settingsList = (ListView) (getView().findViewById(getResources().getIdentifier("load_save_playlist_file_list", "id",
				MainWindowController.mainWindow.getPackageName())));

		settingsList.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
		// A 1-pixel divider in the background colour separates the rows with a thin line.
		settingsList.setDividerHeight(1);

		settingsList.setBackgroundColor(ContextCompat.getColor(getContext(),
				ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));

	}


	/**
	 * Writes the current queue to a file named after name in the playlist folder, replacing any
	 * file with that name. It returns false for a null or empty name, a missing queue, or any I/O
	 * error. If the error comes after the file was opened, the partial file is deleted.
	 */
	public boolean savePlaylist(String name) {
		if (name == null) {
			return false;
		}

		if (name.length() == 0) {
			return false;
		}

		LuminController controller = LuminController.getInstance();
		int[] playlist = controller.getCurrentPlaylist();
		if (playlist == null) {
			return false;
		}

		// Ids with no item are skipped and the array is cut to the items found.
		String[] curPlaylist = new String[playlist.length];

		int i = 0;

		for (int id : playlist) {
			MediaObject item = controller.getPlaylistItem(id);
			if (item != null) {
				curPlaylist[i] = item.getDIDL();
				++i;
			}
		}
		// Example: five ids of which two resolve to no item leave i at 3, so the array becomes
		// length 3 with no null gaps.
		curPlaylist = Arrays.copyOf(curPlaylist, i);

		FileOutputStream fileOut = null;
		File file = null;
		try {

			File root = FileUtils.getDirectory(MainWindowController.mainWindow, "PlayListFolder");
			// The folder is created on the first save; if that fails, opening the file throws and
			// the method returns false.
			if (!root.exists())
				root.mkdirs();

			file = new File(root, name);
			fileOut = new FileOutputStream(file);
			ObjectOutputStream output = new ObjectOutputStream(new GZIPOutputStream(fileOut));
			output.writeObject(curPlaylist);
			// close finishes the gzip stream; a file whose stream was never closed could not be
			// read back by loadPlaylist.
			output.flush();
			output.close();

			return true;

		} catch (Exception ex) {
			if (fileOut != null) {
				try { fileOut.close(); } catch (Exception e) { }
				file.delete();
			}
			Log.v(logTag, ex.getMessage());
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Collects Qobuz track ids from the queue and, if there are any, starts a background check for
	 * an existing Qobuz playlist with the same name. It returns true as soon as that check has
	 * started, before the user confirms or any upload runs. With no Qobuz tracks it shows an error
	 * dialog and returns false, as it also does for a null or empty name or a missing queue.
	 */
	public boolean saveQobuzPlaylist(final String name) {
		if (name == null) {
			return false;
		}

		if (name.length() == 0) {
			return false;
		}


		LuminController controller = LuminController.getInstance();
		int[] playlist = controller.getCurrentPlaylist();
		if (playlist == null) {
			return false;
		}

		ArrayList<String> trackIds = new ArrayList<String>();
		for (int id : playlist) {
			MediaObject item = controller.getPlaylistItem(id);
			if (item != null) {
				// Only items whose URI uses the qobuz scheme count; all others are skipped without
				// notice.
				if (item.getItemURI().startsWith("qobuz://")) {
					// The id comes from the query string of the object id: the first parameter
					// that splits on "=" into two or more parts contributes its second part.
					// Example: "track?track_id=123&x=y" yields "123". TextUtils.split takes a
					// regex, hence the escaped question mark.
					String[] components = TextUtils.split(item.getObjectId(), "\\?");
					if (components.length > 1) {
						String[] params = TextUtils.split(components[1], "&");

						for (String p : params) {
							String[] tmp = TextUtils.split(p, "=");

							if (tmp.length > 1) {
								trackIds.add(tmp[1]);
								break;
							}
						}
					}
				}
			}
		}

		if(trackIds.size() > 0) {
			final String[] tracks = new String[trackIds.size()];
			trackIds.toArray(tracks);

			//Check if the playlist exists
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This lookup runs on the worker thread because it contacts the service; an
					// empty result is taken to mean no playlist with that name exists.
					final String existingPlaylist = QobuzService.findPlaylistId(name);
					if(existingPlaylist.length() > 0) {
						// AlertDialog must be built and shown on the main thread, hence the post
						// to the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

								alert.setTitle("Save Qobuz");
								alert.setMessage("Save as \"" + name + "\" (overwrite existing)?");
								alert.setCancelable(true);
								alert.setPositiveButton(StringResources.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														// Tracks are joined with commas, so {"1","2"}
														// becomes "1,2". The upload runs on its own thread,
														// and its outcome is not shown to the user.
														String trackString = TextUtils.join(",", tracks);
														QobuzService.updatePlaylist(existingPlaylist, "", "", trackString);
													}
												}).start();

												// dismiss() closes this fragment and dialog.cancel()
												// closes the alert; both happen without waiting for
												// the upload.
												dismiss();
												dialog.cancel();
											}
										});

								alert.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

								alert.show();
							}
						});
					} else {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

								alert.setTitle("Save Qobuz");
								alert.setMessage("Save the current playlist to Qobuz as \"" + name + "\"?");
								alert.setCancelable(true);
								alert.setPositiveButton(StringResources.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												new Thread(new Runnable() {
													@Override
													public void run() {
														String trackString = TextUtils.join(",", tracks);
														QobuzService.createPlaylist(name, "", trackString);
													}
												}).start();

												dismiss();
												dialog.cancel();
											}
										});

								alert.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

								alert.show();
							}
						});
					}
				}
			}).start();


			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

			alert.setTitle("Qobuz Error");
			alert.setMessage("Playlist contains 0 Qobuz tracks");
			alert.setCancelable(true);
			alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			alert.show();
		}



		return false;
	}



	public boolean saveTidalPlaylist(String name) {

		if (name == null) {
			return false;
		}

		if (name.length() == 0) {
			return false;
		}

		LuminController controller = LuminController.getInstance();
		int[] playlist = controller.getCurrentPlaylist();
		if (playlist == null) {
			return false;
		}

		final int len = playlist.length;

		ArrayList<String> trackIds = new ArrayList<String>();
		for (int id : playlist) {
			MediaObject item = controller.getPlaylistItem(id);
			if (item != null) {
				if (item.getItemURI().startsWith("tidal://")) {
					String tid = null;
					// Empty segments from leading, doubled or trailing slashes are dropped before
					// the last segment is taken. Example: "/tracks/456/" gives ["tracks", "456"],
					// so the id is "456".
					String[] splitPath = TextUtils.split(item.getObjectId(), "/");
					ArrayList<String> nonZeroSplit = new ArrayList<String>();
					for (String r : splitPath) {
						if (r != null) {
							if (r.length() > 0) {
								nonZeroSplit.add(r);
							}
						}
					}

					splitPath = nonZeroSplit.toArray(new String[nonZeroSplit.size()]);

					// the track id is the last path segment
					if (splitPath.length > 0) {
						tid = splitPath[splitPath.length - 1];
					}

					// tid stays null only when the object id has no non-empty segment; such items
					// are skipped.
					if (tid != null) {
						trackIds.add(tid);
					}
				}
			}
		}

		if(trackIds.size() > 0) {
			final String[] tracks = new String[trackIds.size()];
			trackIds.toArray(tracks);

			new Thread(new TidalSaveTask(this, name, tracks)).start();
			return true;
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

			alert.setTitle("TIDAL Error");
			alert.setMessage("Playlist contains 0 TIDAL tracks");
			alert.setCancelable(true);
			alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			alert.show();
		}


		return false;
	}


	/**
	 * Flips between naming and search modes. The hint changes, and the search button gets a dark
	 * overlay while search is on. The field is then cleared, so the following refresh shows the
	 * unfiltered list.
	 */
	public void toggleSearchMode() {
		if(searchMode) {
			searchMode = false;
			nameEdit.setHint("Playlist Name");

			// A fully transparent filter colour removes the visible overlay.
			searchButton.getBackground().setColorFilter(0x00FFFFFF, PorterDuff.Mode.OVERLAY);
		} else {
			searchMode = true;
			nameEdit.setHint(StringResources.search);

			searchButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.OVERLAY);
		}

		nameEdit.setText("");
		refreshPlaylistList();
	}

	/**
	 * The no-title feature is requested right after the Dialog is created, before any content is
	 * set, which requestFeature requires.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Places the dialog at the bottom left of the window.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// show window lower on screen

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// With BOTTOM gravity, y is measured up from the bottom edge, so the window sits 30dp
		// above it, flush left.
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		lp.x = 0;
		lp.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
		getDialog().getWindow().setAttributes(lp);



		View v = inflater.inflate(getResources().getIdentifier("load_save_playlist_dialog_new",
				"layout", MainWindowController.mainWindow.getPackageName()), container, false);

		return v;
	}

	/**
	 * Besides the normal dismissal, this removes the fragment tagged "loadSavePopUp" from the
	 * browse view controller and clears the queue view's reference to this dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		MainWindowController.mainWindow.browseViewController.removeFragmentByTag("loadSavePopUp");
		MainWindowController.mainWindow.queueViewController.loadSaveDialog = null;
	}

	/**
	 * Copies the tapped name into the edit box through shownNames, so the index matches the
	 * filtered list. In search mode, the text watcher then refilters the list to names containing
	 * that text.
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View arg1, int index, long id) {
		nameEdit.setText(shownNames.get(index));
	}

	/**
	 * Sizes the window each time the fragment resumes: full height, and the screen width capped at
	 * 500dp. Example: 1600 px at density 2 is 800dp, capped to 500dp, giving a window 1000 px
	 * wide. At 1080 px and density 2.625 the width is about 411dp, so the window stays full width.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Width of the dialog

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		float dpWidth = width / metrics.density;
		if (dpWidth > 500)
			dpWidth = 500;


		width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, getResources().getDisplayMetrics()));

		getDialog().getWindow().setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);

		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is consumed on both key down and key up. It dismisses on down, and
				// consuming the matching up event keeps it from being handled anywhere else.
				if (keyCode == KeyEvent.KEYCODE_BACK) { // this is for backbutton
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						dismiss();
						return true;
					} else {
						return true; // consume.
					}
				}
				return false;
			}
		});
	}

	/**
	 * Darkens a Button or ImageButton background while it is pressed and clears the overlay on
	 * release. Returning false lets normal click handling still run.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		int touchAction = e.getAction();
		if (v instanceof ImageButton) {
			if (touchAction == MotionEvent.ACTION_DOWN) {
				((ImageButton) v).getBackground().setColorFilter(0x66000000, PorterDuff.Mode.OVERLAY);
			} else if (touchAction == MotionEvent.ACTION_UP) {
				((ImageButton) v).getBackground().setColorFilter(0x00FFFFFF, PorterDuff.Mode.OVERLAY);
			}
		}

		if (v instanceof Button) {
			if (touchAction == MotionEvent.ACTION_DOWN) {
				((Button) v).getBackground().setColorFilter(0x66000000, PorterDuff.Mode.OVERLAY);
			} else if (touchAction == MotionEvent.ACTION_UP) {
				((Button) v).getBackground().setColorFilter(0x00FFFFFF, PorterDuff.Mode.OVERLAY);
			}
		}

		return false;
	}

	// on view created
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// searchButton and nameEdit must be bound before styleViews and refreshPlaylistList, which
		// both use them.
		searchButton = (ImageButton)getView().findViewById(getResources().getIdentifier("load_save_playlist_search", "id", MainWindowController.mainWindow.getPackageName()));

		nameEdit = (EditText) getView().findViewById(
				getResources().getIdentifier("load_save_playlist_name", "id",  MainWindowController.mainWindow.getPackageName()));

		DeviceCapabilities.adjustLayout(getView().findViewById(getResources().getIdentifier("edit_text_layout", "id", MainWindowController.mainWindow.getPackageName())));

		styleViews();
		refreshPlaylistList();

		LuminController controller = LuminController.getInstance();
		ImageButton tidalButton = (ImageButton) getView().findViewById(getResources().getIdentifier("load_save_playlist_tidal", "id",
				MainWindowController.mainWindow.getPackageName()));
		ImageButton qobuzButton = (ImageButton) getView().findViewById(getResources().getIdentifier("load_save_playlist_qobuz", "id",
				MainWindowController.mainWindow.getPackageName()));

		// The export buttons are made INVISIBLE rather than GONE when their service is unsupported
		// or disabled, so the layout keeps their space.
		tidalButton.setVisibility(((controller.isTidalSupported() && controller.isTidalEnabled()) ? View.VISIBLE : View.INVISIBLE));
		qobuzButton.setVisibility(((controller.isQobuzSupported() && controller.isQobuzEnabled()) ? View.VISIBLE : View.INVISIBLE));

		final ListView songList = (ListView) (getView().findViewById(getResources().getIdentifier("load_save_playlist_file_list", "id",
				MainWindowController.mainWindow.getPackageName())));
		songList.setOnItemClickListener(
				this);

		songList.setOnItemLongClickListener(
				itemLongClickListener);

		Button main = (Button)getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("load_save_playlist_back_button", "id",
				MainWindowController.mainWindow.getPackageName()));
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button loadPlaylistButton = (Button) getView().findViewById(getResources().getIdentifier("load_save_playlist_load", "id",
				MainWindowController.mainWindow.getPackageName()));
		loadPlaylistButton.setOnTouchListener(this);
		loadPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getNameEditText(SavePlaylistDialog.this).getWindowToken(), 0);

				final String name = getNameEditText(SavePlaylistDialog.this).getText().toString();
				if (name.length() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

					alert.setTitle("Load");
					alert.setMessage("Please enter Playlist Name!");
					alert.setCancelable(true);
					alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
					return;
				}

				String[] playlistNames = getPlaylistNames(SavePlaylistDialog.this);

				// Load needs an exact, case-sensitive match with a file name from the last
				// refresh; any other name gets "Playlist Not Found!".
				if (Arrays.asList(playlistNames).contains(name)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

					alert.setTitle("Load");
					alert.setMessage("Load \"" + name + "\" and replace current playlist?");
					alert.setCancelable(true);
					alert.setPositiveButton(StringResources.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// When loading fails, an error dialog is shown, and the
									// fragment is still dismissed afterwards.
									if (!loadPlaylist(name)) {
										AlertDialog.Builder error = new AlertDialog.Builder(MainWindowController.mainWindow);
										error.setTitle("Load");
										error.setMessage("Playlist could not be loaded!");
										error.setNegativeButton(StringResources.ok, null);
										error.show();
									}
									dialog.cancel();
									dismiss();
								}
							});

					alert.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
					return;
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

				alert.setTitle("Load");
				alert.setMessage("Playlist Not Found!");
				alert.setCancelable(true);
				alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alert.show();
				return;
			}
		});

		Button savePlaylistButton = (Button) getView().findViewById(getResources().getIdentifier("load_save_playlist_save", "id",
				MainWindowController.mainWindow.getPackageName()));
		savePlaylistButton.setOnTouchListener(this);
		savePlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getNameEditText(SavePlaylistDialog.this).getWindowToken(), 0);

				final String name = getNameEditText(SavePlaylistDialog.this).getText().toString();
				if (name.length() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

					alert.setTitle("Save");
					alert.setMessage("Please enter Playlist Name!");
					alert.setCancelable(true);
					alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
					return;
				}

				{
					// Save always asks for confirmation; a file with the same name is replaced
					// without a separate warning.
					AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

					alert.setTitle("Save");
					alert.setMessage("Save the current playlist as \"" + name + "\"?");
					alert.setCancelable(true);
					alert.setPositiveButton(StringResources.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// When saving fails, the fragment stays open so the user can
									// try again.
									if (savePlaylist(name)) {
										refreshPlaylistList();
										dismiss();
									}

									dialog.cancel();
								}
							});

					alert.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
					return;
				}
			}
		});

		tidalButton.setOnTouchListener(this);
		tidalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getNameEditText(SavePlaylistDialog.this).getWindowToken(), 0);

				final String name = getNameEditText(SavePlaylistDialog.this).getText().toString();
				if (name.length() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

					alert.setTitle("Save TIDAL");
					alert.setMessage("Please enter Playlist Name!");
					alert.setCancelable(true);
					alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
					return;
				}

				// The return value is ignored here, because the method reports its own errors in
				// dialogs.
				saveTidalPlaylist(name);
			}
		});

		qobuzButton.setOnTouchListener(this);
		qobuzButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getNameEditText(SavePlaylistDialog.this).getWindowToken(), 0);

				final String name = getNameEditText(SavePlaylistDialog.this).getText().toString();
				if (name.length() == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainWindowController.mainWindow);

					alert.setTitle("Save Qobuz");
					alert.setMessage("Please enter Playlist Name!");
					alert.setCancelable(true);
					alert.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

					alert.show();
					return;
				}

				saveQobuzPlaylist(name);
			}
		});

		// Only onTextChanged acts: in search mode, every change to the text rebuilds the list.
		nameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (getSearchMode(SavePlaylistDialog.this))
					refreshPlaylistList();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleSearchMode();
			}
		});
	}

	/**
	 * Rebuilds the list from the folder contents each time it is called. It needs getView(), so it
	 * can only run once the view exists. If the folder cannot be listed, files is null and the
	 * list, the title and playlistNames all stay unchanged.
	 */
	public void refreshPlaylistList() {
		File root = FileUtils.getDirectory(MainWindowController.mainWindow, "PlayListFolder");
		if (!root.exists())
			root.mkdirs();

		final ListView songList = (ListView)getView().findViewById(getResources().getIdentifier("load_save_playlist_file_list", "id",
				MainWindowController.mainWindow.getPackageName()));

		String[] files = root.list();
		if (files != null) {
			playlistNames = files.clone();
			// Names are sorted in natural String order, which is case-sensitive, so "Zed" comes
			// before "abc".
			Arrays.sort(playlistNames);

			SettingsAdapter adapter = new SettingsAdapter(MainWindowController.mainWindow);
			String searchName = nameEdit.getText().toString();
			// shownNames is rebuilt in the same loop as the adapter, so position i in one is
			// position i in the other.
			shownNames.clear();
			for (String name : playlistNames) {
				if (searchMode && searchName.length() > 0) {
					// Filtering is a case-sensitive substring match: "mix" finds "Old mix" but not
					// "Mix".
					if(name.contains(searchName)) {
						adapter.addPlainItem(name);
						shownNames.add(name);
					}
				} else {
					adapter.addPlainItem(name);
					shownNames.add(name);
				}
			}

			AutoResizeTextView title = (AutoResizeTextView)getView().findViewById(getResources().getIdentifier("load_save_playlist_header", "id", MainWindowController.mainWindow.getPackageName()));
			// The title is empty when the folder holds no playlists, and reads "No Result" when a
			// search matches nothing.
			if(adapter.getCount() == 0) {
				if (searchMode && searchName.length() > 0) {
					title.setText("No Result");
				} else {
					title.setText("");
				}
			} else {
				if (searchMode && searchName.length() > 0) {
					title.setText("Saved Playlist: (Filtered)");
				} else {
					title.setText("Saved Playlist:");
				}
			}

			songList.setAdapter(adapter);
		}
	}

	// long click menu
	public AdapterView.OnItemLongClickListener itemLongClickListener = new PlaylistMenuListener(this);

	/**
	 * Deletes the named file in the playlist folder; returns false when the file does not exist or
	 * cannot be deleted.
	 */
	public boolean deletePlaylist(String name) {
		File root = FileUtils.getDirectory(MainWindowController.mainWindow, "PlayListFolder");
		File delFile = new File(root, name);
		if(delFile.exists()) {
			return delFile.delete();
		}
		return false;
	}

	/**
	 * Never overwrites an existing file: if the target name is taken, "_1", "_2" and so on are
	 * appended until a free name is found. Example: with "Mix" and "Mix_1" present, renaming to
	 * "Mix" gives "Mix_2". Renaming a playlist to its own name therefore gives name_1. The result
	 * is that of File.renameTo.
	 */
	public boolean renamePlaylist(String old, String name) {
		File root = FileUtils.getDirectory(MainWindowController.mainWindow, "PlayListFolder");
		File oldFile = new File(root, old);
		File newName = new File(root, name);
		int n = 0;
		while (newName.exists()) {
			newName = new File(root, name + '_' + (++n));
		}

		return oldFile.renameTo(newName);
	}
}
