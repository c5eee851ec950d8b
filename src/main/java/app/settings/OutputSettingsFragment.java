/*
 * Hosts the output settings list inside the settings dialog, using the setting_view layout and
 * theme colors. Output changes are made by the adapter's radio listener; a click on any row just
 * pops the parent's child back stack.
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

import streamplayer.controller.MainWindowController;

public class OutputSettingsFragment extends ListFragment {
	
	public OutputSettingsAdapter adapter;

	public void applyListStyle()
	{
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
		adapter = new OutputSettingsAdapter(getActivity());
		this.setListAdapter(adapter);
	}
	 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String packageName = MainWindowController.mainWindow.getPackageName();
		int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", packageName);
    	return inflater.inflate(id, container, false);
	}
	
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // Radio changes never pass through here; any row click returns to the previous page.
        getParentFragment().getChildFragmentManager().popBackStack();
    }
 
}
