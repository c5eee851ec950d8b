/*
 * Shows a renderer's about text as a list inside the settings dialog, with a firmware-notes link
 * and a factory-reset row. The text constructor stores the text in the arguments, and
 * onActivityCreated reads it back to build the LuminNotesAdapter, so a fragment rebuilt through
 * the empty constructor keeps its text. A tap on row 1553 closes the dialog and opens the notes
 * page anchored at the firmware name. A tap on 1554 does nothing here, since the adapter's touch
 * listener drives that row. Any other tap pops the parent's back stack.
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

public class LuminNotesFragment extends ListFragment {
    public LuminNotesAdapter adapter;
    /**
     * Set by the text constructor and refreshed from the arguments when the activity is created.
     */
    public String releaseNotes;
    /**
     * The framework restores the page through this one, and the text from its arguments.
     */
    public LuminNotesFragment() {
        super();
    }

    /**
     * The text is kept in the arguments and turned into the adapter once the activity exists.
     */
    public LuminNotesFragment(String newsText) {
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
        // The adapter splits this text on newlines, so the argument must hold a non-null string by
        // this point.
        releaseNotes = getArguments().getString("releaseNotes");
        adapter = new LuminNotesAdapter(getActivity(), releaseNotes);
        setListAdapter(adapter);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout_id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
        View view = inflater.inflate(layout_id, container, false);

        return view;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        if (id == 1553) {
            BrowseViewFragment.settingsDialog.dismiss();
            String url = String.format("%s#%s", "http://www.vendor.example/firmware-notes.html", UPnP_Manager.GetFirmwareName(false));
            MainWindowController.mainWindow.startWebView(url);
        } else if (id == 1554) {

        }
        else {
            getParentFragment().getChildFragmentManager().popBackStack();

        }
    }
}
