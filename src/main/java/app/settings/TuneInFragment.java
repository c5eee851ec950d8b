/*
 * Hosts the TuneIn sign-in page in the settings dialog. The user name arrives through the
 * one-argument constructor or, after recreation, from the saved state under the key userName. It
 * is handed to a new TuneInAdapter once the activity exists, and onSaveInstanceState writes back
 * the adapter's current name. A click on the update row closes the dialog and sends the login
 * action; any other row pops the parent's back stack.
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

import app.theme.ThemeResolver;

import com.velvenia.LuminController;

import streamplayer.controller.MainWindowController;

public class TuneInFragment extends ListFragment {

    public TuneInAdapter adapter;
    /**
     * May be null when the no-argument constructor is used and no state was saved; the adapter
     * takes it as given.
     */
    public String userName;

    /**
     * The framework restores the page through this one, and the user name from its saved state.
     */
    public TuneInFragment()
    {
    }

    public TuneInFragment(String userName)
    {
        this.userName = userName;
    }

    public void applyListStyle()
    {
        // The list takes focus before its descendants are offered it.
        getListView().setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
        getListView().setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor))));
        getListView().setDividerHeight(1);
        getListView().setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyListStyle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved name overwrites any name given to the constructor.
        if (savedInstanceState != null) {
            userName = savedInstanceState.getString("userName");
        }
        adapter = new TuneInAdapter(getActivity(), userName);
        this.setListAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name as the page shows it, an edit included.
        outState.putString("userName", adapter.userName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String packageName = MainWindowController.mainWindow.getPackageName();
        int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", packageName);
        return inflater.inflate(id, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Update row. The parent must be SettingsDialog for this cast, and the dialog closes
        // before the login action is sent.
        if(2 == id)//update
        {
            ((SettingsDialog)getParentFragment()).dismiss();

            LuminController.getInstance().setTuneInLoginAction();
        }
        else
        {
            // Title rows and any other id pop the parent's child back stack.
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }


}
