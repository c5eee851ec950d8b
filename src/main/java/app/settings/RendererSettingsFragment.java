/*
 * Shows the settings for the current renderer inside the settings dialog. onActivityCreated
 * creates the RendererSettingsAdapter, registers this fragment as its listener, and then hands it
 * the room name, so the adapter can resize, scroll and retitle through the listener methods. Taps
 * on known item ids push a sub-page; other taps pop the back stack. While the fragment is resumed,
 * it observes two clock-source LiveData values from UPnP_Manager to refresh or rebuild the
 * adapter. On stop it asks UPnP_Manager to reload resampling info.
 */
package app.settings;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Observer;

import com.velvenia.LuminController;

import app.resources.StringResources;
import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Settings page for the current renderer; it opens sub-pages in the parent dialog's
 * myFragmentHolder and relays adapter callbacks to SettingsDialog.
 */
public class RendererSettingsFragment extends ListFragment implements RendererSettingsAdapter.RendererSettingsListener {
    /**
     * Null until onActivityCreated runs; both observers skip their work while it is null.
     */
    public RendererSettingsAdapter adapter;

    /**
     * Called by the adapter and by applyListStyle; the parent must be a SettingsDialog, or the
     * cast throws.
     */
    @Override
    public void setResamplingEnabled(boolean enable) {
        ((SettingsDialog)getParentFragment()).updateWidth(enable);
    }

    @Override
    public void scrollToItem(int position, int delay) {
        // The list view is fetched now and reused when the runnable runs, delay ms later.
        final ListView listView = getListView();
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(position);
            }
        }, delay);
    }

    /**
     * Lets the adapter retitle the parent dialog with the renderer's name.
     */
    @Override
    public void updateDeviceName(String deviceName) {
        ((SettingsDialog)getParentFragment()).setTitle(deviceName);
    }

    public void applyListStyle() {
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(),
                ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));

        // Stored renderer settings come from the RendererData preferences file, with the
        // digital-out index defaulting to 1 and the resampling flag defaulting to 0.
        SharedPreferences preferences = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, 0);
        int index = preferences.getInt("RENDERER_SETTING_DIGITAL_OUT", 1);
        // The width is adjusted only when isLuminDac holds, or when isLuminX1 holds and the index
        // is not 1. E.g. with index 2 and a stored flag of 3 it passes true; with index 1 on the
        // second kind of device the call is skipped.
        if (LuminController.getInstance().isLuminDac() || (LuminController.getInstance().isLuminX1() && index != 1)) {
            int enabled = preferences.getInt("RENDERER_RESAMPLING_ENABLE", 0);
            setResamplingEnabled(enabled > 0);
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyListStyle();
        
        // The about string is requested on a background thread, and its return value is not used
        // here.
        new Thread(new Runnable() {
            public void run() {
                LuminController.getInstance().getAboutString(0);
            }
        }).start();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new RendererSettingsAdapter(getActivity());
        setListAdapter(adapter);
        // setDeviceName is called only after the listener is set, so any callback it makes reaches
        // this fragment.
        adapter.setListener(this);
        adapter.setDeviceName(LuminController.getInstance().getCurrentProductRoom());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout_id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", MainWindowController.mainWindow.getPackageName());
        View view = inflater.inflate(layout_id, container, false);
        return view;
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        // Each known id opens one sub-page under its own tag and back-stack name.
        if (id == 6001) {
            // The about text is taken from the adapter and handed to LuminNotesFragment, which
            // keeps it in its arguments.
            String text = ((RendererSettingsAdapter)(getListAdapter())).getAboutText();
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            // The sub-page is added on top of this page rather than replacing it, so popping the
            // back stack shows this page again.
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new LuminNotesFragment(text), "RendererAboutViewController");
            ft.addToBackStack(getString(StringResources.about));
            ft.commit();
        }
        else if (id == 6003) {
            String mac = LuminController.getInstance().getTuneInId();
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new TuneInFragment(mac), "IRSettingViewController");
            ft.addToBackStack(getString(StringResources.internet_radio_setting));
            ft.commit();
        }
        else if (id == 6025) {
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new TidalSettingsFragment(), "TidalSettingViewController");
            ft.addToBackStack(getString(StringResources.tidal_setting));
            ft.commit();
        }
        else if (id == 6026) {
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new QobuzSettingFragment(), "QobuzSettingViewController");
            ft.addToBackStack(getString(StringResources.qobuz_setting));
            ft.commit();
        }
        else if (id == 6034) {
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new SpotifyInstallFragment(), "SpotifyViewController");
            ft.addToBackStack("Spotify");
            ft.commit();
        }
        else if (id == 6040) {
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new DeviceListFragment2(), "SongCastViewController");
            ft.addToBackStack("Sender");
            ft.commit();
        }
        else if (id == 6028) {
            FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
            ft.add(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()), new OutputSettingsFragment(), "U1OutputSettingViewController");
            ft.addToBackStack(getString(StringResources.digital_audio_output_setting));
            ft.commit();
        }
        else {
            // Any id not listed above pops the latest entry of the parent's back stack.
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }

    /**
     * The passed value is ignored; the adapter's own command and value decide between a full
     * rebuild and a plain redraw.
     */
    public Observer<String> playbackClockObserver = new Observer<String>() {
        @Override
        public void onChanged(String playbackSource) {
            if (adapter != null) {
                if (adapter.getOutputClockCommand() != adapter.getOutputClockValue()) {
                    adapter.rebuildItems();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * An output clock change only redraws the existing rows.
     */
    public Observer<String> outputClockObserver = new Observer<String>() {
        @Override
        public void onChanged(String outputClock) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Observing with this fragment as owner and removing the observers in onPause confines
        // updates to the time the page is resumed.
        UPnP_Manager.playbackClkSourceLive.observe(this, playbackClockObserver);
        UPnP_Manager.outputClkSourceLive.observe(this, outputClockObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        UPnP_Manager.playbackClkSourceLive.removeObserver(playbackClockObserver);
        UPnP_Manager.outputClkSourceLive.removeObserver(outputClockObserver);
    }

    @Override
    public void onStop() {
        // Resampling info is reloaded before the parent's onStop, each time the page stops.
        UPnP_Manager.getInstance().loadResamplingInfo();
        super.onStop();
    }
}
