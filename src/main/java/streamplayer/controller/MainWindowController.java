/*
 * Hosts the player's main screen. It builds a tablet or phone layout, adds the queue, browse and
 * now-playing fragments, and switches between split, full-screen-browse and album-art views by
 * hiding containers and moving fragments under different tags. onCreate publishes the activity as
 * the static mainWindow and creates the typefaces, image cache, OAuth manager and a UPnP control
 * point on a worker thread. onStart and onStop restart and stop discovery on the background
 * executor, and NetworkStop records whether a restart is needed. OAuth results arrive through deep
 * links and through LiveData observers, which are attached only between onResume and onPause and
 * hand the session to LuminController.
 */
package streamplayer.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velvenia.LuminController;
import com.velvenia.SQLService;
import com.velrevo.platinum.UPnP;

import app.auth.AuthManager;
import app.browse.BrowseViewFragment;
import app.browse.LoadingDialog;
import app.browse.MediaLibraryDatabase;
import app.browse.QobuzService;
import app.browse.TidalProvider;
import app.browse.TidalService;
import app.browse.TidalService2;
import app.browse.UpgradeDialog;
import app.browse.WebViewFragment;
import app.nowplaying.AlbumArtFragment;
import app.nowplaying.NowPlayingFragment;
import app.nowplaying.NowPlayingFragment2;
import app.queue.QueueFragment;
import app.image.DeviceCapabilities;
import app.image.FileUtils;
import app.image.ImageFetcher;
import app.image.Logger;
import app.image.SystemUiHider;
import app.resources.AuthConfigId;
import app.resources.StringResources;
import app.settings.SettingsListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import streamplayer.util.PowerConnectionReceiver;

public class MainWindowController extends FragmentActivity implements AuthManager.WebViewListener, WebViewFragment.DeepLinkHandler
{
	public final String TAG = getClass().getName();
	
	/**
	 * These tags name fragments in the support FragmentManager. IsFullBrowseMode and
	 * IsAlbumArtViewMode find the current layout by looking up FullScreenBrowseTag and
	 * FullScreenAlbumartTag, so a fragment's tag also records its layout state.
	 */
	public static final String BrowseViewTag = "BROWSE_VIEW_TAG";
	public static final String QueueViewTag = "QUEUE_VIEW_TAG";
	public static final String WebViewTag = "WEB_VIEW_TAG";

	public static final String FullScreenBrowseTag = "FULL_BROWSE_VIEW_TAG";
	public static final String FullScreenAlbumartTag = "ALBUMART_VIEW_TAG";

	public static final String NowPlayingViewTag = "NOWPLAYING_TAG";
	public static final String NowPlayingViewFullTag = "NOWPLAYING_FULL_TAG";

	/**
	 * This is the name of the private SharedPreferences file. It holds the Lang and Phone_Pos keys
	 * and the theme setting that LoadTheme reads.
	 */
	public static final String DeviceSetting = "DeviceSettingTag";
	public static final String Lang="LANGUAGE_TAG";
    public static final String Phone_Pos="PHONE_PAGE_NUMBER_TAG";
    public static final String AboutURL = "http://www.audio-vendor.example/support-app.html";

    /**
     * This build target is fixed when the code is compiled and is returned unchanged by
     * getAppTarget.
     */
    public static final AppTarget apptarget = AppTarget.LUMIN;

    public String getAppName() {
        return "StreamPlayer";
    }
    /**
     * onCreate passes this identifier to the AuthManager constructor the first time the manager is
     * built.
     */
    public String getTid() {return "Y0ZaS0drTm9sVVM4cU54Vw";}

    public String getAboutURL() {
        return AboutURL;
    }

    public AppTarget getAppTarget() {
        return apptarget;
    }

    public enum AppTarget {
		LUMIN,
		Esoteric,
		Teac
	}

	/**
	 * onCreate sets this to the running activity. Static helpers such as DimensionConvert read the
	 * resources through it, so they can only run after onCreate.
	 */
	public static MainWindowController mainWindow = null;
    public static ImageFetcher mImageFetcher;
    public static FileUtils.CacheParams cacheParams;
	public static Typeface luminTypeface;
	public static Typeface luminBoldTypeface;

	public static LoadingDialog mLoadDialog = null;
	public static UpgradeDialog mUpgradeDialog = null;

	public static boolean SmallScreen = false;
    /**
     * onStart refreshes these from the services' getInstance calls.
     */
    public static TidalProvider mTidalManager1 = null;
    public static TidalProvider mTidalManager2 = null;

    public static QobuzService mQobuzManager = null;

    public static AuthManager mTidalOAuthManager = null;

	public Handler DelayThread;
	public Runnable DelayRunnable;

	public QueueFragment queueViewController = null;
	public BrowseViewFragment browseViewController = null;
	public NowPlayingFragment2 nowPlayingViewController = null;
    public AlbumArtFragment albumartViewController = null;
    public NowPlayingFragment nowPlayingFullViewController = null;
    public WebViewFragment webViewController = null;

    public UPnP upnp;
	public ViewPager phoneViewPager = null;

	/**
	 * Converts a value to pixels with the current display metrics. The unit is matched without
	 * regard to case: "PX" and "SP" are recognised, and any other string, including "dp", is
	 * treated as DIP. For example, 16 with "dp" at density 2.0 gives 32.0, while 16 with "px"
	 * stays 16.0.
	 */
	public static float DimensionConvert(int value, String Unit)
	{
		int type = TypedValue.COMPLEX_UNIT_DIP;
		
		if(Unit.equalsIgnoreCase("PX"))
			type = TypedValue.COMPLEX_UNIT_PX;
		else if(Unit.equalsIgnoreCase("SP"))
			type = TypedValue.COMPLEX_UNIT_SP;
		
		return TypedValue.applyDimension(type, value, mainWindow.getResources().getDisplayMetrics());
	}

	/**
	 * Dismisses the web view dialog. It also clears the reference, so that onKeyDown stops
	 * offering the back key to a closed dialog.
	 */
	public void endWebView()
	{
		if(webViewController != null)
		{
			webViewController.dismiss();
			webViewController = null;
		}
	}

    /**
     * Handles only URLs whose scheme matches the redirect scheme resource, ignoring case. The URI
     * is wrapped in an Intent because AuthManager reads deep links from intents, the same way it
     * reads them in onNewIntent. Any other URL returns false and is left to the caller.
     */
    @Override
    public boolean handleDeepLink(String url)
    {
        Uri uri = Uri.parse(url);
        if(getString(StringResources.auth_redirect_scheme_lower).equalsIgnoreCase(uri.getScheme()))
        {
            Intent intent = new Intent();
            intent.setData(uri);
            return mTidalOAuthManager.handleDeepLink(intent);
        }
        return false;
    }

	@Override
	public void startWebView(String url)
	{
        // The dialog is shown through the browse fragment's FragmentManager, so
        // browseViewController must already exist and be attached.
        FragmentManager fragmentManager = mainWindow.browseViewController.getFragmentManager();
        webViewController = new WebViewFragment();
        webViewController.show(fragmentManager, WebViewTag);
        // A null url shows the fragment without setting an address.
        if(url!=null)
            webViewController.setUrl(url);
        // The web view's dialog takes the back key first: it is handed to onKeyDown, which offers it to the web view.
        fragmentManager.executePendingTransactions();
        // getDialog only returns the dialog once the show transaction has run, which is why the
        // pending transactions are executed just before this call.
        webViewController.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event);
            }
        });
    }

	/**
	 * Only the phone layout has a pager. On tablets, where phoneViewPager is never set, this
	 * returns -1.
	 */
	public int getCurrentPhonePage()
	{
		if(!getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", getPackageName())))
			return phoneViewPager.getCurrentItem();
		return -1;
	}

	@Deprecated
	public String getResourcesString(String name)
	{
		// getIdentifier returns 0 when no string resource has that name, and in that case an empty
		// string is returned.
		int identifier = getResources().getIdentifier(name, "string", getPackageName());
		if(identifier != 0)
			return getResources().getString(identifier);
		return "";
	}

    /**
     * Pages a fixed list of views that already exist in the phone layout, rather than inflating
     * new ones. A page is identified by the View object itself, which is why isViewFromObject
     * compares the view with the object returned by instantiateItem.
     */
    public class ViewPagerAdapter extends PagerAdapter
	{
		public List<View> views = null;

		public ViewPagerAdapter(List<View> views)
		{
			this.views = views;
		}

		@Override
		public void destroyItem(View viewpager, int position, Object obj)
		{
			((ViewPager) viewpager).removeView((View) obj);
		}

		@Override
		public void finishUpdate(View arg0)
		{
		}

		@Override
		public int getCount()
		{
			return views.size();
		}

		@Override
		public Object instantiateItem(View viewpager, int position)
		{
			View view = views.get(position);
			// The layout already holds the pages inside the pager; only a removed page is added back.
			if (view.getParent() == null)
				((ViewPager) viewpager).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0.equals(arg1);
		};

		@Override
		public void startUpdate(View arg0)
		{
		}
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public boolean IsPaused()
	{
		// Stays true from construction until the first onResume, and becomes true again in each
		// onPause.
		return ProgramPause;
	}
	
	public void KeyboardHide(View view)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void MaxBrowseClick()
	{
		// Toggles the browse layout. When browse is full screen, passing true restores the split
		// layout; otherwise, passing false moves browse to full screen.
		ResizeBrowseView(IsFullBrowseMode());
	}

	public void UpdateAlbumInfo()
	{
		// Refreshes only while browseViewWindow is GONE, which happens in full-screen browse or
		// album-art mode, when those fragments are the visible ones.
		if(findViewById(getResources().getIdentifier("browseViewWindow", "id", getPackageName())).getVisibility() != View.GONE)
			return;

		if(albumartViewController != null)
		{
			albumartViewController.refreshAlbumArt();
		}

        if(nowPlayingFullViewController != null)
        {
            nowPlayingFullViewController.refresh();
        }
	}

	public boolean IsDeviceCharging()
	{
        // The receiver only exists between onStart and onStop. Outside that window the device is
        // reported as not charging.
        if(powerConnectionReceiver == null)
            return false;

        return powerConnectionReceiver.getCharging();
	}

	public boolean IsFullBrowseMode()
	{
		return (getSupportFragmentManager().findFragmentByTag(FullScreenBrowseTag)!= null);
	}

	public boolean IsAlbumArtViewMode()
	{
		return (getSupportFragmentManager().findFragmentByTag(FullScreenAlbumartTag) != null);
	}
	
	public void ShowAlbumMode()
	{
		ShowAlbumMode("", -1);
	}
	
	/**
	 * Works as a toggle. If the album-art fragment is showing, it is removed, and ResizeBrowseView
	 * is called with the opposite of the current full-browse state, which rebuilds the browse view
	 * in the layout it already had. Otherwise the url and popupMode are handed to the fragment,
	 * every other container is hidden (including the pager and dots on phones), and the fragment
	 * is added into fullscreen_content under FullScreenAlbumartTag.
	 */
	public void ShowAlbumMode(String url, int popupMode)
	{
		if(IsAlbumArtViewMode())
		{
			ResizeBrowseView(!IsFullBrowseMode());
			findViewById(getResources().getIdentifier("Browse_content", "id", getPackageName())).setVisibility(View.VISIBLE);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().remove(albumartViewController).commit();
	        // Running the removal at once lets IsAlbumArtViewMode return false right away, and
	        // lets the same fragment instance be added again on the next call.
	        fragmentManager.executePendingTransactions();
		}
		else
		{
		    albumartViewController.setAlbumArtUrl(url);
		    albumartViewController.setPendingAction(popupMode);
    		findViewById(getResources().getIdentifier("nowPlayingViewWindow", "id", getPackageName())).setVisibility(View.GONE);
    		findViewById(getResources().getIdentifier("queueViewWindow", "id", getPackageName())).setVisibility(View.GONE);
    		findViewById(getResources().getIdentifier("browseViewWindow", "id", getPackageName())).setVisibility(View.GONE);
            findViewById(getResources().getIdentifier("Browse_content", "id", getPackageName())).setVisibility(View.GONE);
            if(!getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", getPackageName())))
            {
                findViewById(getResources().getIdentifier("nowPlayingViewFullWindow", "id", getPackageName())).setVisibility(View.GONE);
                findViewById(getResources().getIdentifier("pager", "id", getPackageName())).setVisibility(View.GONE);
                findViewById(getResources().getIdentifier("dots", "id", getPackageName())).setVisibility(View.GONE);
            }
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(getResources().getIdentifier("fullscreen_content", "id", getPackageName()), albumartViewController, FullScreenAlbumartTag).commit();
	        fragmentManager.executePendingTransactions();
		}
	}

	public void PhoneModePageChanged()
	{
	}
	
	/**
	 * The setting is kept in ScreenONEnable so that ResetScreenON can apply it to the window again
	 * later.
	 */
	public void SetAlwaysON(boolean enable)
    {
        ScreenONEnable = enable;
        ResetScreenON();
    }

	public void ResetScreenON()
    {
        if(ScreenONEnable)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
	
	/**
	 * With max true, the now-playing, queue and browse containers are shown again (and on phones
	 * the full now-playing, pager and dots), and the browse fragment goes back into
	 * browseViewWindow under BrowseViewTag. With max false, those containers are hidden and the
	 * fragment moves into Browse_content under FullScreenBrowseTag. Either way the tag marks the
	 * mode that IsFullBrowseMode reports.
	 */
	public void ResizeBrowseView(boolean max)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		if(max)
		{
			findViewById(getResources().getIdentifier("nowPlayingViewWindow", "id", getPackageName())).setVisibility(View.VISIBLE);
			findViewById(getResources().getIdentifier("queueViewWindow", "id", getPackageName())).setVisibility(View.VISIBLE);
			findViewById(getResources().getIdentifier("browseViewWindow", "id", getPackageName())).setVisibility(View.VISIBLE);
            if (!getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", getPackageName())))
            {
                findViewById(getResources().getIdentifier("nowPlayingViewFullWindow", "id", getPackageName())).setVisibility(View.VISIBLE);
                findViewById(getResources().getIdentifier("pager", "id", getPackageName())).setVisibility(View.VISIBLE);
                findViewById(getResources().getIdentifier("dots", "id", getPackageName())).setVisibility(View.VISIBLE);
            }
			fragmentManager.beginTransaction().remove(browseViewController).commit();
	        // The same fragment instance is removed and then added again. The removal has to take
	        // effect first, because the fragment cannot be added to a new container while it is
	        // still attached.
	        fragmentManager.executePendingTransactions();
			fragmentManager.beginTransaction().add(getResources().getIdentifier("browseViewWindow", "id", getPackageName()), browseViewController, BrowseViewTag).commit();
		}
		else
		{
			findViewById(getResources().getIdentifier("nowPlayingViewWindow", "id", getPackageName())).setVisibility(View.GONE);
			findViewById(getResources().getIdentifier("queueViewWindow", "id", getPackageName())).setVisibility(View.GONE);
			findViewById(getResources().getIdentifier("browseViewWindow", "id", getPackageName())).setVisibility(View.GONE);
			fragmentManager.beginTransaction().remove(browseViewController).commit();
	        fragmentManager.executePendingTransactions();
            fragmentManager.beginTransaction().add(getResources().getIdentifier("Browse_content", "id", getPackageName()), browseViewController, FullScreenBrowseTag).commit();
		}
	}
	
	/**
	 * Must run after the fragments are created, because it calls nowPlayingViewController,
	 * queueViewController and browseViewController directly. Only nowPlayingFullViewController is
	 * checked for null, since it is created only on phones.
	 */
	public void LoadTheme()
	{
		// make sure language is applied
		setLocale(getBaseContext().getResources().getConfiguration());
		
		nowPlayingViewController.applyTheme();
		queueViewController.applyTheme();
		browseViewController.refreshView();
        if(nowPlayingFullViewController != null)
        {
            nowPlayingFullViewController.applyTheme();
        }

		// Each of the two dot indicators is bound to the pager in onCreate. Exactly one is shown:
		// a value of 0 for preference 4006, which is also the default, shows light_dots, and any
		// other value shows dark_dots.
		if(!getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", getPackageName())))
		{
			SharedPreferences deviceSetting = mainWindow.getSharedPreferences(DeviceSetting, MODE_PRIVATE);
			if(deviceSetting.getInt(SettingsListAdapter.getPreferenceKey(4006), 0)==0)
			{
				((TabLayout)findViewById(getResources().getIdentifier("light_dots", "id", getPackageName()))).setVisibility(View.VISIBLE);
				((TabLayout)findViewById(getResources().getIdentifier("dark_dots", "id", getPackageName()))).setVisibility(View.GONE);
			}
			else
			{
				((TabLayout)findViewById(getResources().getIdentifier("light_dots", "id", getPackageName()))).setVisibility(View.GONE);
				((TabLayout)findViewById(getResources().getIdentifier("dark_dots", "id", getPackageName()))).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Static Params
	 */
	public static final int FASTSCROLLTIMEOUT = 5000;

	/**
	 * Public Params
	 */
	public boolean NetworkStop = true;
	/**
	 * onResume and onPause keep this up to date. onConfigurationChanged skips its work while it is
	 * true.
	 */
	public boolean ProgramPause = true;

	/**
	 * While authorization is running, a single space is stored as the user name if none is set
	 * yet. This gives other code a non-empty name to show before the real one arrives.
	 */
	public final Observer<Boolean> tidalOAuthDoingAuthorization = new Observer<Boolean>()
    {
        @Override
        public void onChanged(Boolean changed)
        {
            // Placeholder user name while authorization is in progress
            if(changed == Boolean.TRUE && TextUtils.isEmpty(LuminController.getInstance().getTidalUserName())) {
                LuminController.getInstance().setTidalUserName(" ");
            }
        }
    };
    /**
     * Sends a completed session to LuminController and to TidalService2. When LuminController
     * reports the service as unsupported, nothing is stored. After storing, the observer posts
     * null back to sessionLiveData: the info != null check ignores that null, so each session is
     * applied only once.
     */
    public final Observer<AuthManager.SessionInfo> tidalOAuthAuthorized = new Observer<AuthManager.SessionInfo>()
    {
        @Override
        public void onChanged(AuthManager.SessionInfo info)
        {
            if(info != null)
            {
                Logger.log(TAG, "tidalOAuthAuthorized");
                if (!LuminController.getInstance().isTidalSupported()) {
                    //Tidal已禁用，此时不再设置OAuth2认证信息
                    Logger.log(TAG, "tidalOAuthAuthorized but tidal not support");
                    return;
                }

                int tokenExpire = 0;
                if(info.expirationTime != null)
                {
                    Logger.log(TAG, "authorized.tokenExpire:" + info.expirationTime);
                    // Converts the absolute expiry time in milliseconds into seconds from now. For
                    // example, an expiry 3,600,000 ms ahead becomes 3600. With no expiry time the
                    // value stays 0.
                    tokenExpire = (int) ((info.expirationTime - System.currentTimeMillis()) / 1000);
                }
                LuminController.getInstance().setOauth("tidal.oauth2",
                        info.clientId, "",
                        info.accessToken, info.refreshToken, tokenExpire, info.username);

                //记录用户以Tidal OAuth接口授权下成功登录状态
                TidalService2.getInstance().saveCredentials(info.accessToken, info.username);
                if(mTidalOAuthManager != null) {
                    mTidalOAuthManager.sessionLiveData.postValue(null);
                }
                Logger.log(TAG, "tidalOAuthAuthorized end");
            }
        }
    };

	public final String tId = "Y0ZaS0drTm9sVVM4cU54Vw";
	
	public SystemUiHider mSystemUiHider;
	public static final boolean AUTO_HIDE = true;
	public static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	public static final boolean TOGGLE_ON_CLICK = true;
	/**
	 * Each touch restarts the auto-hide countdown. A press-down also performs a click, and
	 * returning false lets the touch go on to the view's own handlers.
	 */
	public View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
	
	    @Override
	    public boolean onTouch(View view, MotionEvent motionEvent) {
	        if (AUTO_HIDE) {
	            delayedHide(AUTO_HIDE_DELAY_MILLIS);
	        }
	        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
	            view.performClick();
	        }
	        return false;
	    }
	};
	/**
	 * Used through delayedHide, which removes any pending mHideRunnable before posting it again.
	 * This means repeated calls put off the hide instead of stacking several of them.
	 */
	public Handler mHideHandler = new Handler();
	public Runnable mHideRunnable = new Runnable() {
	    @Override
	    public void run() {
	        mSystemUiHider.hide();
	    }
	};
	public PowerConnectionReceiver powerConnectionReceiver = null;
	public boolean ScreenONEnable = false;
		
	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any
	 * previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
	    mHideHandler.removeCallbacks(mHideRunnable);
	    mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is chosen before super.onCreate and setContentView so that the views are
		// inflated with it.
		if (DeviceCapabilities.shouldUseFullscreenTheme())
        {
            setTheme(getResources().getIdentifier("FullscreenTheme", "style", getPackageName()));
        }
        else
        {
            setTheme(getResources().getIdentifier("Theme.AppCompat", "style", getPackageName()));
        }
		
		super.onCreate(savedInstanceState);

		// make sure language is applied
		setLocale(getBaseContext().getResources().getConfiguration());
		
		mainWindow = this;
		
		luminTypeface = Typeface.createFromAsset(getAssets(), "HelvCondensed_Regular.ttf");
		luminBoldTypeface = Typeface.createFromAsset(getAssets(), "Helvetica_CondensedBold.ttf");
        // The manager is static, so it is built only when none exists; onDestroy disposes of it
        // and sets it to null. When the activity is recreated, the launching intent is passed to
        // it in case it carries a redirect.
        if(mTidalOAuthManager == null) {
            mTidalOAuthManager = new AuthManager(this, AuthConfigId.auth_config, getTid());
            mTidalOAuthManager.initialize();
        }
        if(savedInstanceState != null) {
            mTidalOAuthManager.handleDeepLink(getIntent());
        }

		// Only in debuggable builds: each line of this process's memory map that ends in ".so" and
		// contains "libplatinum" is reduced to the text after its last space, which is the mapped
		// path. The paths are gathered into a set so that each library is logged once, even though
		// it appears on many map lines.
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Log.v(TAG, "!!!!!!!!!!!!!!!!Debug mode ON");
			String st = System.getProperty("os.arch");
			Log.v(TAG, "ARCH " + st);
		
			try {
				final Set<String> libSet = new HashSet<String>();
			
				final String mapsFile = "/proc/" + android.os.Process.myPid() + "/maps";
					final BufferedReader reader = new BufferedReader(new FileReader(mapsFile));
				String line = null;
					while ((line = reader.readLine()) != null) {
					  if (line.endsWith(".so") && line.contains("libplatinum")) {
						final int n = line.lastIndexOf(" ");
						libSet.add(line.substring(n + 1));
					  }
					}
				for(String lib: libSet) {
					Log.v("Ldd", lib);
				}
				reader.close();
	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		final boolean isTablet = getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", getPackageName()));
		if(isTablet)
		{
			setContentView(getResources().getIdentifier("activity_main_window", "layout", getPackageName()));
		}
		else
		{
			// The phone layout has a pager of three pages. These are views that already exist in
			// the layout, so they are added to the adapter's list after the pager is set up, and
			// notifyDataSetChanged is then called.
			setRequestedOrientation(0x00000001);
			setContentView(getResources().getIdentifier("activity_main_window_phone", "layout", getPackageName()));
			
			final List<View> views = new ArrayList<View>();
			final ViewPagerAdapter adapter = new ViewPagerAdapter(views);
			
			phoneViewPager = (ViewPager)findViewById(getResources().getIdentifier("pager", "id", getPackageName()));
			phoneViewPager.setAdapter(adapter);
			
			phoneViewPager.setOnDragListener(new View.OnDragListener(){

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // While page 1 is showing, drag events are forwarded to the queue fragment's view so
            // it can handle drops made over the pager.
            if(phoneViewPager.getCurrentItem() == 1)
            {
                queueViewController.getView().dispatchDragEvent(event);
                return true;
            }
            
            return false;
        }});
			// With a limit of 3, all three pages stay attached while the user swipes, and none of
			// them is destroyed and rebuilt.
			phoneViewPager.setOffscreenPageLimit(3);
			phoneViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			        @Override
			        public void onPageScrolled(int arg0, float arg1, int arg2) {
			            
			        }

			        @Override
			        public void onPageSelected(int arg0)
			        {
			        	// The selected page is saved under Phone_Pos, and onPostCreate restores it
			        	// on the next start. The compact now-playing view has one layout for page
			        	// 0 and another for every other page.
			        	SharedPreferences deviceSetting = MainWindowController.this.getSharedPreferences(DeviceSetting, MODE_PRIVATE);
				    	SharedPreferences.Editor editor = deviceSetting.edit();
				    	editor.putInt(Phone_Pos, arg0);
				    	editor.commit();

			        	if(nowPlayingViewController != null)
                        {
			        		if(arg0==0)
			        			nowPlayingViewController.layoutFirstPage();
			        		else
			        			nowPlayingViewController.layoutSecondPage();
                        }
                        PhoneModePageChanged();
			        }

			        @Override
			        public void onPageScrollStateChanged(int arg0){

                    }
			    });
			views.add(findViewById(getResources().getIdentifier("page_zero", "id", getPackageName())));
			views.add(findViewById(getResources().getIdentifier("page_one", "id", getPackageName())));
			views.add(findViewById(getResources().getIdentifier("page_two", "id", getPackageName())));		
			adapter.notifyDataSetChanged();
			((TabLayout)findViewById(getResources().getIdentifier("light_dots", "id", getPackageName()))).setupWithViewPager(phoneViewPager);
			((TabLayout)findViewById(getResources().getIdentifier("dark_dots", "id", getPackageName()))).setupWithViewPager(phoneViewPager);
		}
		
		final View controlsView = findViewById(getResources().getIdentifier("fullscreen_content_controls", "id", getPackageName()));
		final View contentView = findViewById(getResources().getIdentifier("fullscreen_content", "id", getPackageName()));
	
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// All fragments are added in one transaction. The full now-playing fragment exists only on
		// phones. The album-art fragment is created here but not added; ShowAlbumMode adds and
		// removes it later.
		queueViewController = new QueueFragment();
        browseViewController = new BrowseViewFragment();
        nowPlayingViewController = new NowPlayingFragment2();
        if(!isTablet)
        {
            nowPlayingFullViewController = new NowPlayingFragment();
        }
        albumartViewController = new AlbumArtFragment();

        fragmentTransaction.add(getResources().getIdentifier("queueViewWindow", "id", getPackageName()), queueViewController, QueueViewTag);
		fragmentTransaction.add(getResources().getIdentifier("browseViewWindow", "id", getPackageName()), browseViewController, BrowseViewTag);
		fragmentTransaction.add(getResources().getIdentifier("nowPlayingViewWindow", "id", getPackageName()), nowPlayingViewController, NowPlayingViewTag);
		if(!isTablet)
		{
			fragmentTransaction.add(getResources().getIdentifier("nowPlayingViewFullWindow", "id", getPackageName()), nowPlayingFullViewController, NowPlayingViewFullTag);
		}
        fragmentTransaction.commit();

		// mControlsHeight and mShortAnimTime below start at 0 and are read the first time the
		// listener is called, so they hold real values once layout has happened. Hiding slides the
		// controls down by their own height; showing slides them back and starts the auto-hide
		// delay.
		mSystemUiHider = SystemUiHider.create(this, contentView, 8);
		mSystemUiHider.show();
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			// Cached values.
			public int mControlsHeight;
			public int mShortAnimTime;
		
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
			public void onVisibilityChange(boolean visible) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					// If the ViewPropertyAnimator API is available
					// (Honeycomb MR2 and later), use it to animate the
					// in-layout UI controls at the bottom of the
					// screen.
					if (mControlsHeight == 0) {
						mControlsHeight = controlsView.getHeight();
					}
					if (mShortAnimTime == 0) {
						mShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
					}
					controlsView.animate().translationY(visible ? 0 : mControlsHeight).setDuration(mShortAnimTime);
				} else {
					// If the ViewPropertyAnimator APIs aren't
					// available, simply show or hide the in-layout UI
					// controls.
					controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
		
				if (visible && AUTO_HIDE)
				{
					// Schedule a hide().
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});
		
		if(contentView != null)
		{
			// Set up the user interaction to manually show or hide the system UI.
			contentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (TOGGLE_ON_CLICK) {
						mSystemUiHider.toggle();
					} else {
						mSystemUiHider.show();
					}
				}
			});
		}
		
		cacheParams = new FileUtils.CacheParams(this, null);
        // new FileUtils.CacheParams receives this activity and null. setMemCacheSizePercent(0.5f)
        // lets the memory cache use half of the app's memory.
        cacheParams.setMemCacheSizePercent(0.5f); // Set memory cache to 50% of app memory

        mImageFetcher = new ImageFetcher(this, 480);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        
        // The SQL service is given a database path only when the directory could be obtained.
        final File sqlFilesDir = FileUtils.getDirectory(this, "Database");
        if(sqlFilesDir!=null)
        {
        	SQLService.getInstance().initSqlDbPath(sqlFilesDir.toString());
        }

        // The UPnP stack is created and started on a new thread, so the main thread does not wait
        // for it. It is attached to LuminController's native handle as a control point.
        // NetworkStop is cleared only after start returns.
        new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				upnp = new UPnP();
				upnp.addCtrlPoint(LuminController.getInstance().getNativeHandle());
				upnp.start();
				NetworkStop = false;
			}
		}).start();

		// The screen counts as small when its shorter side is under 600 pixels. For example, a 480
		// by 800 portrait display has a width of 480, which is under 600, so SmallScreen is set
		// and the requested orientation changes. A 1200 by 1920 display is not small.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		SmallScreen = false;

		if (height > width)
		{
			if(width < 600)
			{
				setRequestedOrientation(0x00000006);
				SmallScreen = true;
			}
		}
		else
		{
			if(height < 600)
			{
				setRequestedOrientation(0x00000006);
				SmallScreen = true;
			}
		}
	}

	/**
	 * Reads the language chosen in the app's settings. With no choice saved, the system default is
	 * used. "zh_TW" and "zh_CN" map to the traditional and simplified Chinese constants; any other
	 * value, such as "fr", becomes new Locale("fr"). The locale is applied both as the JVM default
	 * and to the base context's resources, so strings looked up afterwards follow it.
	 */
	public void setLocale(Configuration config)
	{
	    Configuration cfg = new Configuration(config);
	    final SharedPreferences deviceSetting = getSharedPreferences(DeviceSetting, MODE_PRIVATE);
	    
	    Locale mLocale;

	    String lu = deviceSetting.getString(Lang, null);
        if(lu == null)
       		mLocale = Locale.getDefault();
        else
		{
	       	String language = lu;
	    	// to lang
			mLocale = new Locale(language);
			if(language.equals("zh_TW"))
				mLocale = Locale.TRADITIONAL_CHINESE;
			if(language.equals("zh_CN"))
				mLocale = Locale.SIMPLIFIED_CHINESE;
        }
		
	    Locale.setDefault(mLocale);
	    cfg.locale = mLocale;
	    getBaseContext().getResources().updateConfiguration(cfg, getBaseContext().getResources().getDisplayMetrics());
	}

	@Override
    	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

		// Changes that arrive while paused are ignored. onCreate and LoadTheme reapply the locale
		// on their own.
		if(ProgramPause==true)
			return;

		// The new configuration carries the system locale, so the app's chosen language is applied
		// again over it.
		setLocale(config);
		
		browseViewController.removeFragmentByTag("BrowseItemPopUp");
		
		DisplayMetrics metrics;
		metrics = getResources().getDisplayMetrics();
        // When height is greater than width, the now-playing buttons get the portrait arrangement.
        if (metrics.heightPixels > metrics.widthPixels)
		{
            nowPlayingViewController.layoutNowPlayingButtons(true);
		}
		else
		{
            nowPlayingViewController.layoutNowPlayingButtons(false);
		}
	}

	@Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100);

		LoadTheme();

		nowPlayingViewController.reloadNowPlaying();
		queueViewController.reloadQueueSilently();

        if(!getResources().getBoolean(getResources().getIdentifier("isTablet", "bool", getPackageName())))
        {
        	SharedPreferences deviceSetting = this.getSharedPreferences(MainWindowController.DeviceSetting, MODE_PRIVATE);
        	// When no page has been saved, the phone starts on page 2.
        	int page = deviceSetting.getInt(MainWindowController.Phone_Pos, 2);

        	phoneViewPager.setCurrentItem(page);
        }
    }
    
	@Override
    public void onDestroy()
    {
        mImageFetcher.destroy();
        mSystemUiHider.setOnVisibilityChangeListener(null);
        
        super.onDestroy();

        // The static OAuth manager is disposed of and set to null, so the next onCreate builds a
        // new one.
        if(mTidalOAuthManager != null)
        {
            mTidalOAuthManager.dispose();
            mTidalOAuthManager = null;
        }

        // LuminController's network is stopped and the instance released, and the UPnP stack is
        // stopped and dropped. The fragment references and mImageFetcher are set to null at the
        // end so that none of them stays reachable through the static fields after this activity.
        LuminController.getInstance().stopNetwork();
		if(upnp != null)
			upnp.stop();
		upnp = null;
		LuminController.releaseInstance();
        MediaLibraryDatabase.reset();

        UPnP_Manager.ClearAllData();
        queueViewController = null;
        browseViewController = null;
        nowPlayingViewController = null;
        albumartViewController = null;
        nowPlayingFullViewController = null;
        mImageFetcher = null;
    }
    
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// The back key goes first to an open web view, then to the browse fragment, which can step
		// back through its own navigation. Only when neither of them consumes it does the
		// activity's default handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(webViewController != null)
			{
				if(webViewController.handleBack())
				{
					return true;
				}
			}
			if(browseViewController.onKeyBack(keyCode))
			{
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Flushes the image cache and asks pending image work to finish early. StopDownloadCover
		// is also set, which signals UPnP_Manager to stop cover downloads while the activity is
		// paused.
		mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        
        UPnP_Manager.StopDownloadCover = true;
		ProgramPause = true;
		// The observers are removed here and added again in onResume, so OAuth results are only
		// handled while the activity is resumed.
		if(mTidalOAuthManager != null) {
            mTidalOAuthManager.authorizedLiveData.removeObserver(tidalOAuthDoingAuthorization);
            mTidalOAuthManager.sessionLiveData.removeObserver(tidalOAuthAuthorized);
        }
	}

    /**
     * Clears the previous auth state and initializes the manager again before opening the login
     * page.
     */
    public void openOAuthLoginPage() 
	{
        if(mTidalOAuthManager != null) {

            mTidalOAuthManager.resetAuthState();
            mTidalOAuthManager.initialize();
            mTidalOAuthManager.openLoginPage();
        }
	}

	@Override
	public void onResume()
    {
		mImageFetcher.setExitTasksEarly(false);
        super.onResume();
        
		ProgramPause = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if(mTidalOAuthManager != null) {
            // Observing with this activity as lifecycle owner ties delivery to its lifecycle. Any
            // value already held in the LiveData is delivered again to a newly added observer.
            mTidalOAuthManager.authorizedLiveData.observe(this, tidalOAuthDoingAuthorization);
            mTidalOAuthManager.sessionLiveData.observe(this, tidalOAuthAuthorized);
        }
	}

	@Override
	public void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);
        if(mTidalOAuthManager != null)
        {
            // This receives the login redirect when the activity is brought back by an intent.
            mTidalOAuthManager.handleDeepLink(newIntent);
        }
    }

	@Override
	public void onStart()
	{
		super.onStart();

		// onDestroy sets the static cache objects to null, so they are rebuilt here if needed
		// before image loading starts.
		if(cacheParams==null)
        {
		    cacheParams = new FileUtils.CacheParams(this, null);
            cacheParams.setMemCacheSizePercent(0.5f); // Set memory cache to 50% of app memory
        }

        if(mImageFetcher==null)
        {
		    mImageFetcher = new ImageFetcher(this, 480);
            mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        }

		// When the network was stopped, the restart runs on the background executor with fixed
		// pauses: the device is refreshed, then after 500 ms UPnP starts, then after another 1500
		// ms LuminController subscribes and runs discovery. When the network is already running,
		// only discovery runs.
		if(NetworkStop)
		{
			AsyncTask.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						LuminController.getInstance().refreshDevice();
						Thread.sleep(500);
						
						if(upnp != null)
							upnp.startNetwork();

						Thread.sleep(1500);
						LuminController.getInstance().subscribeLinnService();
						LuminController.getInstance().doDiscovery();
					} catch (InterruptedException e)
                    {
						e.printStackTrace();
					}
				}
			});
		}
        else
			LuminController.getInstance().doDiscovery();
        
        mTidalManager1 = TidalService.getInstance();
        mTidalManager2 = TidalService2.getInstance();
        mQobuzManager = QobuzService.getInstance();

        // Registers for the battery-changed broadcast. IsDeviceCharging reads this receiver's
        // charging state.
        if(powerConnectionReceiver == null)
        {
        	powerConnectionReceiver = new PowerConnectionReceiver();
        	IntentFilter filter = new IntentFilter(
        			Intent.ACTION_BATTERY_CHANGED);
        
        	registerReceiver(powerConnectionReceiver, filter);
        }
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// SQL conversion is stopped and the image cache closed, then the battery receiver is
		// unregistered and set to null. IsDeviceCharging returns false until onStart registers a
		// new one.
		SQLService.getInstance().stopConversion();
		mImageFetcher.closeCache();
		
		unregisterReceiver(powerConnectionReceiver);
		powerConnectionReceiver = null;
        
		// Unsubscribing and stopping the network run on the serial background executor, so onStop
		// does not wait on them and the next onStart's restart is queued after them. Setting
		// NetworkStop here makes the next onStart restart the network.
		NetworkStop = true;
		DelayRunnable = new Runnable()
		{
            @Override
            public void run()
			{
				LuminController.getInstance().unsubscribeLinnService();
				if(upnp != null)
					upnp.stopNetwork();
				NetworkStop = true;
			}
		};
		
		AsyncTask.execute(DelayRunnable);
	}
}
