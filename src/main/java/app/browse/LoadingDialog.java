package app.browse;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.StringResources;
import streamplayer.controller.MainWindowController;

/**
 * Progress dialog whose view fields stay null until onCreateView runs. Every setter checks for
 * null, so callers may use them before or after the view exists; a main text set before that is
 * kept and shown by onCreateView.
 */
public class LoadingDialog extends DialogFragment {
	public TextView mainText;
	public TextView subText;
	
	public ProgressBar progressBar;
	public String mainTitle = null;

	public void setMaxProgress(int maxProgress) {
		// Skips setMax when the bar already has this maximum.
		if(progressBar != null && progressBar.getMax() != maxProgress)
			progressBar.setMax(maxProgress);
	}

	public void setSubText(String text) {
		if(subText != null)
			subText.setText(text);
	}
	
	public void setProgress(int progress) {
		if(progressBar != null)
			progressBar.setProgress(progress);
	}

	public void setVisible(int progressBarVisible) {
		if(subText != null && progressBar != null) {
			// Only the value 1 shows the sub-text and the bar. Any other value, including 0, hides
			// both.
			if(progressBarVisible == 1) {
				subText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
			else {
				subText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}

		}
	}
	@Override
	public void dismiss () {
	    if (getActivity () == null || !isAdded ()) {
	        // DialogFragment is already detached
	    } else {
	        // DialogFragment is attached, so continue
	    	 super.dismiss ();
	    }
	} 	
	public void setMainText(String title) {
		mainTitle = title;
		if(mainText != null)
			mainText.setText(title);
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tell the Activity not to shut off the screen
		getDialog ().getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout and ids are looked up by name at run time through the main window's
		// resources, so these names must match the resource names exactly; getIdentifier returns 0
		// when none matches.
		View v = inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("loading_dialog", "layout", MainWindowController.mainWindow.getPackageName()), container, false);

		mainText = (TextView)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("LoadingMain", "id", MainWindowController.mainWindow.getPackageName()));	
		subText = (TextView)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("LoadingSub", "id", MainWindowController.mainWindow.getPackageName()));		
		mainText.setTypeface(MainWindowController.luminTypeface);
		subText.setTypeface(MainWindowController.luminTypeface);
		progressBar = (ProgressBar)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("LoadingBar", "id", MainWindowController.mainWindow.getPackageName()));
		
		mainText.setText(mainTitle != null ? mainTitle : getActivity().getString(StringResources.load_server) + "...");
		subText.setText("");
		// The sub-text and bar start hidden until setVisible(1) is called.
		subText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		
		return v;
	}
	@Override
	public void onDestroy () {
		// Tell the Activity OK to shut off the screen
		MainWindowController.mainWindow.ResetScreenON ();
		super.onDestroy ();
	}
}
