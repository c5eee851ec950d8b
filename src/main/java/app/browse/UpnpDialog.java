/*
 * Shows the Qobuz browse trail from BrowseData as a single-choice list and moves to the entry the
 * user taps. The adapter lists qobuzItems in reverse order, labelled by element [1], and ends with
 * a "Qobuz" row, so positions run from 0 to the item count. onCreateView inflates the list, fills
 * it and installs the click handler. onViewCreated then checks the row whose position equals
 * countQobuzRemaining.
 */
package app.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.browse.BrowseData.ViewMode;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;
import app.theme.ThemeResolver.ColorKey;
import streamplayer.controller.MainWindowController;

public class UpnpDialog extends DialogFragment {
	public class UpnpAdapter extends SettingsAdapter {
	    public UpnpAdapter(Activity activity) {
	        super(activity);
	    }

		/**
		 * Reads qobuzItems despite the local name; with [A, B, C] the rows read C, B, A, Qobuz at
		 * positions 0 to 3, and a null list gives only the Qobuz row.
		 */
		public void loadItems() {
			BrowseData browseData = MainWindowController.mainWindow.browseViewController.browseModel;

			ArrayList<String[]> upnpItems = browseData.qobuzItems;
			if(upnpItems != null) {
				for(int ii=upnpItems.size()-1; ii>=0; ii--) {
					addPlainItem(browseData.qobuzItems.get(ii)[1]);
				}
			}
			// Always added, so the list never has zero rows.
			addPlainItem("Qobuz");
		}

	    @Override
	    public int getCount() {
	        // Counts the inherited items list, so the Qobuz row is included.
	        return items.size();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        if (row == null) {
	            // Creates a row only when none is recycled; the height, text and background below
	            // are reset on every call, so recycled rows never keep stale state.
	            row = createViewForType(getItemViewType(position));
	        }
			float scale = activity.getResources().getDisplayMetrics().density;
			// 40 dp in pixels, truncated by the int cast: density 3.0 gives 120 px, density 1.5
			// gives 60 px.
			int padding = (int)(40*scale);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding);
			// The cast requires createViewForType to return a TextView for this view type.
			TextView tv = (TextView)row;
			tv.setLayoutParams(layoutParams);

	        tv.setText(getItem(position));
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

	        ListView lv = (ListView)parent;
			// The checked row uses SelectedCellColor; all other rows use ItemCellColor.
			if(lv.isItemChecked(position))
				row.setBackgroundResource(ThemeResolver.getColorResourceId(ColorKey.SelectedCellColor));
			else {
				// On Android 10 (Q) and later the cell color is a tint over a white base; earlier
				// versions use the color resource as the background.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					row.setBackgroundColor(Color.WHITE);
					row.setBackgroundTintList(ContextCompat.getColorStateList(UpnpDialog.this.getContext(), ThemeResolver.getColorResourceId(ColorKey.ItemCellColor)));
				} else {
					row.setBackgroundResource(ThemeResolver.getColorResourceId(ColorKey.ItemCellColor));
				}
			}
			return row;
	    }
	}	
	public Dialog dialog;
	public ListView upnpList;

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		// Stored in the public dialog field and also returned.
		dialog = new Dialog(getActivity());

		// No title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset the window attributes to their defaults
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		getDialog().getWindow().setAttributes(layoutParams);

		// Inflates the layout named upnp_dialog and finds the list under UpnpDialog_List.
		View v = inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("upnp_dialog", "layout", MainWindowController.mainWindow.getPackageName()), container, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			v.setBackgroundColor(Color.WHITE);
			v.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), ThemeResolver.getColorResourceId(ColorKey.ItemCellColor)));
		} else {
			v.setBackgroundResource(ThemeResolver.getColorResourceId(ColorKey.ItemCellColor));
		}
		upnpList = (ListView)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpnpDialog_List", "id", MainWindowController.mainWindow.getPackageName()));		

		final UpnpAdapter adapter = new UpnpAdapter(getActivity());

		upnpList.setAdapter(adapter);
		// Items are loaded after the adapter has been attached to the list.
		adapter.loadItems();

		// Single choice allows one checked row, set in onViewCreated and read by getView through
		// isItemChecked.
		upnpList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		upnpList.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BrowseData browseData = MainWindowController.mainWindow.browseViewController.browseModel;
				// The row position is passed straight to getQobuzItemAt, so rows and model indexes
				// share one numbering, with the Qobuz row last. The following line reads
				// qobuzValues at qobuzId, so this call has to leave them describing the chosen
				// entry.
				browseData.getQobuzItemAt(position);
				ViewMode viewMode = ViewMode.parseViewMode(browseData.qobuzValues.getAsString(browseData.qobuzId));
				if(viewMode == ViewMode.kHeaderView)
					MainWindowController.mainWindow.browseViewController.showHeaderView();
				else
					MainWindowController.mainWindow.browseViewController.showAlbumView();
				// Dismisses only after the header or album view has been shown.
				dismiss();
			}
		});

		return v;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal clears the shared BrowseViewFragment.tidalListDialog reference.
		BrowseViewFragment.tidalListDialog = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BrowseData browseData = MainWindowController.mainWindow.browseViewController.browseModel;
		int qobuzIndex = browseData.countQobuzRemaining();
		// countQobuzRemaining is used as the row index, e.g. 0 checks the first row; upnpList is
		// already bound because onCreateView ran first.
		upnpList.setItemChecked(qobuzIndex, true);
	}
}
