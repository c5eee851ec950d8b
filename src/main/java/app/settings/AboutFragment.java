/*
 * Shows the About list inside the settings dialog and routes its clicks. Help closes the dialog
 * and opens the main window's about URL in a web view, and language pushes LanguageFragment onto
 * the parent's child back stack. The layout is looked up by name at runtime, the list is styled
 * once the view exists, and the adapter is attached once the activity exists.
 */
package app.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import app.browse.BrowseViewFragment;
import app.resources.StringResources;
import app.theme.ThemeResolver;

import streamplayer.controller.MainWindowController;

public class AboutFragment extends ListFragment {
	
	public AboutAdapter adapter;

	public void applyListStyle()
	{
		// Divider and background use the same theme color, so the 1-pixel dividers blend into the
		// list.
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
		adapter = new AboutAdapter(getActivity());
		this.setListAdapter(adapter);
	}
	 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String packageName = MainWindowController.mainWindow.getPackageName();
		// getIdentifier returns 0 when no layout named setting_view exists in that package.
		int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", packageName);
    	return inflater.inflate(id, container, false);
	}
	
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	if(27002 == id)//help
    	{
    		// The settings dialog is closed first, then the web view opens the URL the main window
    		// supplies.
    		BrowseViewFragment.settingsDialog.dismiss();
        	String url = MainWindowController.mainWindow.getAboutURL();
            MainWindowController.mainWindow.startWebView(url);
    	}
    	else if(27003 == id)//language
    	{
    		// The fragment is added rather than replaced, so this page stays under
    		// LanguageFragment in the myFragmentHolder container. The back-stack entry named with
    		// the language string lets popBackStack return to it.
    		FragmentTransaction fragmentTransaction = getParentFragment().getChildFragmentManager().beginTransaction();
    		int resId = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
    		Fragment fragmentToAdd = new LanguageFragment();
    		String fragmentTag = "LanguageViewController";
    	    fragmentTransaction.add(resId, fragmentToAdd, fragmentTag);
    	    fragmentTransaction.addToBackStack(getString(StringResources.language));
    	    fragmentTransaction.commit();
    	}
    	else
    	{
    		// Any other id pops the parent's child back stack, leaving this page.
    		getParentFragment().getChildFragmentManager().popBackStack();
    	}
    }
}
