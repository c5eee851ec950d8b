/*
 * Shows release-note text as a list inside the settings dialog. The text travels in the fragment
 * arguments under releaseNotes, and onActivityCreated reads it from there to build the
 * L1NotesAdapter. Because of this, a fragment recreated through the empty constructor still has
 * its text. Tapping the Release note row closes the settings dialog and opens a web page anchored
 * at the firmware name; any other tap pops the parent's back stack.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.browse.BrowseViewFragment;
import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class L1NotesFragment extends ListFragment {
    public L1NotesAdapter adapter;
    /**
     * Set by the text constructor and set again from the arguments in onActivityCreated.
     */
    public String releaseNotes;
    /**
     * The framework restores the page through this one, and the text from its arguments.
     */
    public L1NotesFragment() {
        super();
    }

    public L1NotesFragment(String newsText) {
        super();
        releaseNotes = newsText;
        Bundle arguments = new Bundle();
        arguments.putString("releaseNotes", newsText);
        setArguments(arguments);
    }

    public void applyListStyle() {
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyListStyle();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reading from the arguments rather than the field keeps the text when the framework
        // recreates the fragment with the empty constructor.
        releaseNotes = getArguments().getString("releaseNotes");
        adapter = new L1NotesAdapter(getActivity(), releaseNotes);
        setListAdapter(adapter);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout_id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
        View view = inflater.inflate(layout_id, container, false);

        return view;
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        // Id 1041 is the Release note row that L1NotesAdapter adds only for the LUMIN app target.
        if (id == 1041 ) {
            BrowseViewFragment.settingsDialog.dismiss();
            String url = String.format("%s#%s", "http://www.vendor.example/l1-firmware-notes.html",UPnP_Manager.GetFirmwareName(true));
            MainWindowController.mainWindow.startWebView(url);
        }
        else {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }
}
