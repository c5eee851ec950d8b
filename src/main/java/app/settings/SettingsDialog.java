/*
 * Hosts the settings screens as a stack of child fragments inside a dialog, starting from a
 * SettingsListFragment tagged "SettingViewController" and pushed under the back stack name
 * "SetUp". Child panels are pushed onto this child back stack, and each panel's back stack name
 * becomes the title. The shared backStackListener refreshes the title, the back button and the
 * window width after each change. Back, from either the hardware key or the on-screen button, pops
 * one panel while more than one entry exists and dismisses the dialog at the root. On tablets the
 * window is a 300 or 400 dp wide panel anchored top-right; on phones it fills the screen.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.browse.BrowseViewFragment;
import app.resources.StringResources;
import app.theme.ThemeResolver;

import com.velvenia.LuminController;

import streamplayer.common.AutoResizeTextView;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class SettingsDialog extends DialogFragment {

	/**
	 * Last tablet window width applied, in pixels; it is 0 until the first tablet updateWidth, and
	 * it lets updateWidth skip setLayout when the width is unchanged.
	 */
	public int width;
	/**
	 * Same Dialog instance that onCreateDialog builds and returns.
	 */
	public Dialog dialog;
	/**
	 * Runs after every push or pop on the child fragment manager, including the root push in
	 * onActivityCreated.
	 */
	public FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
        	View backButton = SettingsDialog.this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("setting_back_button", "id", MainWindowController.mainWindow.getPackageName()));
        	AutoResizeTextView title = (AutoResizeTextView) SettingsDialog.this.getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("setting_title_text", "id", MainWindowController.mainWindow.getPackageName()));
			title.setTypeface(MainWindowController.luminBoldTypeface);
        	
        	boolean isTablet = SettingsDialog.this.getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
        	// A count of 1 means only the root list is shown. Phones always show the back button,
        	// because at the root its click dismisses the dialog; tablets hide it at the root.
        	if(SettingsDialog.this.getChildFragmentManager().getBackStackEntryCount() > 1 || !isTablet) {
        		backButton.setVisibility(View.VISIBLE);
        		// The 30 dp left padding keeps the title clear of the back button, which is
        		// visible in this branch.
        		title.setPadding((int)MainWindowController.DimensionConvert(30, "DP"), (int)MainWindowController.DimensionConvert(5, "DP"), 0, (int)MainWindowController.DimensionConvert(5, "DP"));
                if(SettingsDialog.this.getChildFragmentManager().getBackStackEntryCount() > 1) {
                	// The top entry's name is the one given when its panel was pushed, such as a
                	// room or server name from SettingsListFragment.
                	title.setText(SettingsDialog.this.getChildFragmentManager().getBackStackEntryAt(SettingsDialog.this.getChildFragmentManager().getBackStackEntryCount() - 1).getName());
                }
                else {
                	title.setText(StringResources.setup);
                }
        	}
        	else {
        		backButton.setVisibility(View.INVISIBLE);
        		title.setPadding(0, (int)MainWindowController.DimensionConvert(5, "DP"), 0, (int)MainWindowController.DimensionConvert(5, "DP"));
	        	title.setText(StringResources.setup);	        		
        	}
        	// resizeText runs after the text and padding are set, so the fit uses the final
        	// values.
        	title.resizeText();

			// Widen the window while the renderer option panel shows resampling settings
			Fragment panel = getChildFragmentManager().findFragmentByTag("RendererOptionViewController");
			SharedPreferences rendererPrefs = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, 0);
			int digitalOut = rendererPrefs.getInt("RENDERER_SETTING_DIGITAL_OUT", 1);
			// && binds tighter than ||, so this reads as a DAC, or an X1 whose digital output
			// setting is not 1 (1 is also the default when unset). It further requires the
			// renderer options panel to exist with exactly one panel above the root (count 2).
			if (panel != null && getChildFragmentManager().getBackStackEntryCount() == 2 &&
					(LuminController.getInstance().isLuminDac() || LuminController.getInstance().isLuminX1() && digitalOut != 1)) {
				int resamplingEnable = rendererPrefs.getInt("RENDERER_RESAMPLING_ENABLE", 0);
				// Wide only when resampling is enabled (stored value above 0, default 0); every
				// other case goes back to narrow.
				updateWidth(resamplingEnable > 0);
			} else {
				updateWidth(false);
			}        	
        }
	};
	
	/**
	 * Width choice last passed to updateWidth; onResume applies it again.
	 */
	public boolean wideLayout = false;
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_dialog", "layout", MainWindowController.mainWindow.getPackageName());
    	View view = inflater.inflate(id, container, false);	    	
		return view;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		// The listener is registered before the root push, so that push already triggers the first
		// title and back button update.
		getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

		// On recreation the child fragment manager restores its own stack, so the root is added
		// only on first creation; adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            int id = MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName());
            SettingsListFragment fragment = new SettingsListFragment();
            fragmentTransaction.add(id, fragment, "SettingViewController");
            fragmentTransaction.addToBackStack("SetUp");
            fragmentTransaction.commit();		
		}

 		super.onActivityCreated(savedInstanceState);
	}
	
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity());
        // The no-title feature must be requested before content is set; the title comes from the
        // dialog's own layout instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
    	boolean isTablet = SettingsDialog.this.getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
    	if (!isTablet) {
            // On phones the window background is transparent and full screen, so the inflated
            // layout provides the visible surface.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
		
        return dialog;
    }
 
    @Override public void onDismiss(DialogInterface dialog) {
    	// Undoes the registration made in onActivityCreated, then clears the browse view's
    	// "SettingPopUp" entry and the static settingsDialog reference held by BrowseViewFragment.
    	getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);		
    	MainWindowController.mainWindow.browseViewController.removeFragmentByTag("SettingPopUp");
		BrowseViewFragment.settingsDialog = null;

		super.onDismiss(dialog);
    }
    
    @Override public void onResume() {
    	super.onResume();

		// Applies the last width choice again, so a wide renderer panel stays wide when the dialog
		// resumes.
		updateWidth(wideLayout);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {    
        	@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        	   if(keyCode == KeyEvent.KEYCODE_BACK) {
        		   // A back press sends a down event and an up event. Only the down acts, while
        		   // the up is consumed too, so one press pops exactly one panel.
        		   if(event.getAction() != KeyEvent.ACTION_DOWN) {
                       return true;
        		   }
        		   
        		   // Same rule as the on-screen back button: a count above 1 pops one panel, and a
        		   // count of 1 (root only) dismisses.
        		   if(SettingsDialog.this.getChildFragmentManager().getBackStackEntryCount() > 1) {
        			   SettingsDialog.this.getChildFragmentManager().popBackStack();
        		   }
        		   else {
            		   SettingsDialog.this.dismiss();
        		   }
        		   
                   return true;
        	   }
               return false;
        	}
        });	         
    }
    
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    	// Anchors the window to the top right; on tablets x and y become 100 dp offsets from that
    	// corner.
    	params.gravity = Gravity.TOP | Gravity.RIGHT;
    	
    	boolean isTablet = SettingsDialog.this.getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
    	if (isTablet) {
	    	
			params.x = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
	    	params.y = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
    	}
    	else {
    		params.x = 0;
	    	params.y = 0;
	    	params.width = WindowManager.LayoutParams.MATCH_PARENT;
	    	params.height = WindowManager.LayoutParams.MATCH_PARENT;
    	}
    	
    	// Replaces the window's attributes with these params once the dialog window exists.
    	getDialog().getWindow().setAttributes(params);
    	
    	Button backButton = (Button) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("setting_back_button", "id", MainWindowController.mainWindow.getPackageName()));
    	backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(getChildFragmentManager().getBackStackEntryCount() > 1) {
					getChildFragmentManager().popBackStack();
				}
				else {
					SettingsDialog.this.dismiss();
				}
			}
    	});
    	applyTheme();
    }

	public void updateWidth(boolean wide) {
		wideLayout  = wide;
	    boolean isTablet = getResources().getBoolean(
	            MainWindowController.mainWindow.getResources()
	            .getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));

	    if (isTablet) {
	        // applyDimension multiplies dp by the display density; at density 2.0, 300 dp gives
	        // 600 px and 400 dp gives 800 px.
	        float dp = wide ? 400f : 300f;
	        int wPx = (int) TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP, dp,
	                getResources().getDisplayMetrics());

	        // wideLayout is already stored above, so even when this early return skips the layout
	        // call, onResume still knows the choice.
	        if (width == wPx) return;
	        width = wPx;

	        if (getDialog().getWindow() != null) {
	            getDialog().getWindow().setLayout(width,
	                    WindowManager.LayoutParams.MATCH_PARENT);
	        }
	    } else {
	        // Phones ignore the wide flag and always fill the screen.
	        if (getDialog().getWindow() != null) {
	            getDialog().getWindow().setLayout(
	                    WindowManager.LayoutParams.MATCH_PARENT,
	                    WindowManager.LayoutParams.MATCH_PARENT);
	        }
	    }
	}

	public void applyTheme() {
		//set the colors from the app theme
		TextView titleTextView = (TextView) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("setting_title_text", "id", MainWindowController.mainWindow.getPackageName()));
		titleTextView.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));		    		
		titleTextView.setTextColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
		View fragmentHolder = getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("myFragmentHolder", "id", MainWindowController.mainWindow.getPackageName()));
		fragmentHolder.setBackgroundColor(ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor)));
		Button backButton = (Button) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("setting_back_button", "id", MainWindowController.mainWindow.getPackageName()));
		
		//set the back button image color by decoding the icon resource and tinting its pixels
        int backButtonTextColor = ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor));
        Resources res = getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.nav_icon_back));
        // The blank copy has the icon's size and config and receives the tinted pixels, so the
        // decoded icon itself is left unchanged.
        Bitmap bmpCopy = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        for (int y = 0; y < bmp.getHeight(); y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
					// Each output pixel keeps the icon's alpha but takes the red, green and blue
					// of the text colour. For example, a pixel with alpha 128 under text colour
					// 0xFF336699 becomes argb(128, 0x33, 0x66, 0x99), so the icon keeps its shape
					// and changes only its colour.
					int r2 = Color.red(backButtonTextColor);
					int g2 = Color.green(backButtonTextColor);
					int b2 = Color.blue(backButtonTextColor);
					int alpha = Color.alpha(bmp.getPixel(x, y));
					bmpCopy.setPixel(x, y, Color.argb(alpha, r2, g2, b2));
			}
		}
        //set the button's background
        if (android.os.Build.VERSION.SDK_INT >= 16) {
        	backButton.setBackground(new BitmapDrawable(res, bmpCopy));
        } else {
        	backButton.setBackgroundDrawable(new BitmapDrawable(res, bmpCopy));
		}
		
		//only update the settings list if it is being shown when this is called
		if(getChildFragmentManager().getBackStackEntryCount() == 1) {
			// May be null if the root list is not attached yet, hence the check below.
			SettingsListFragment frag = (SettingsListFragment) getChildFragmentManager().findFragmentByTag("SettingViewController");
			if(frag != null) {
				frag.refreshList();	
			}
		}
	}
	
	public void setTitle(String title) {
		TextView title_text = (TextView) getView().findViewById(MainWindowController.mainWindow.getResources().getIdentifier("setting_title_text", "id", MainWindowController.mainWindow.getPackageName()));
		title_text.setText(title);
		
		// The title changes at once, and the root list is rebuilt 1 s later. The rebuild is
		// skipped if the dialog is no longer added by then, since its child fragment manager is
		// only usable while it is attached.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				if (!SettingsDialog.this.isAdded()) {
					return;
				}
				SettingsListFragment frag = (SettingsListFragment) SettingsDialog.this.getChildFragmentManager().findFragmentByTag("SettingViewController");
				if(frag != null) {
					frag.reloadList();
				}
			}
		}, 1000);
	}
}
