/*
 * Takes a TIDAL login ID and password in a no-title dialog, RSA-encrypts the password with the key
 * from LuminController.getCredentialPublicKey and stores the pair through setCredential under the
 * tidalhifi.com name. onCreateView binds the views of the shared login layout by resource name.
 * onViewCreated, which runs after it, fills in the texts and attaches the button handlers. A
 * security failure during login is logged, shown in the message line and leaves the dialog open. A
 * successful login, sign-up and cancel all hide the keyboard and dismiss, and cancel also returns
 * browsing to album sort.
 */
package app.browse;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvenia.LuminController;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import app.browse.BrowseData.SortMode;
import app.image.DeviceCapabilities;
import app.image.Logger;
import streamplayer.controller.MainWindowController;

/**
 * The view fields are null until onCreateView runs; onViewCreated and the handlers use them
 * without checks.
 */
public class TidalLoginDialog extends DialogFragment {
	public TextView titleView;
	public TextView messageView;
	public EditText usernameField;
	public EditText passwordField;
	public Button loginButton;
	public Button signupButton;
	public Button cancelButton;
	
	private EditText getUsernameField() {
		return usernameField;
	}
	
	private EditText getPasswordField() {
		return passwordField;
	}
	
	/**
	 * Hides the keyboard for both fields and swallows any exception, so it does nothing once the
	 * fragment has no activity.
	 */
	public final void hideKeyboard() {
		try {
		    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);	    
		    imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		}
		catch(Exception e) {}		
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must precede the inflate, because a window feature can only be requested before the
		// window has content.
		getDialog ().getWindow ().requestFeature (Window.FEATURE_NO_TITLE);

		// Tell the Activity not to shut off the screen
		getDialog ().getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Every layout and id name passed to getIdentifier must exist; a missing one yields id 0
		// and a null field that onViewCreated would use.
		View v = inflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("login_password_dialog", "layout", MainWindowController.mainWindow.getPackageName()), container, false);
		
		titleView = (TextView)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("titleText", "id", MainWindowController.mainWindow.getPackageName()));	
		messageView = (TextView)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("messageText", "id", MainWindowController.mainWindow.getPackageName()));		
		usernameField = (EditText)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("username", "id", MainWindowController.mainWindow.getPackageName()));
		passwordField = (EditText)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("password", "id", MainWindowController.mainWindow.getPackageName()));
		loginButton = (Button)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("btn_login", "id", MainWindowController.mainWindow.getPackageName()));
		signupButton = (Button)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("btn_signup", "id", MainWindowController.mainWindow.getPackageName()));
		cancelButton = (Button)v.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("btn_cancel", "id", MainWindowController.mainWindow.getPackageName()));

		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		titleView.setText("TIDAL Login");
		messageView.setText("Enter TIDAL Login ID and Password:");
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					byte[] publicKey = LuminController.getInstance().getCredentialPublicKey();
					if (publicKey != null) {
						StringBuilder sb = new StringBuilder();
						for (byte val : publicKey) {
							sb.append(String.format("%02X ", val));
						}
					}

				    // RSA/OAEP with SHA-1 from the "BC" provider. The padding limits the password
				    // to the key length in bytes minus 42, e.g. 214 bytes for a 2048-bit key, and
				    // a longer one throws in doFinal into the catch below.
				    Cipher c = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");		
				    
					c.init( Cipher.ENCRYPT_MODE, DeviceCapabilities.toPublicKey(publicKey));
					// The password is encoded with the platform default charset, UTF-8 on Android.
					byte[] cipherData = c.doFinal(getPasswordField().getText().toString().getBytes());
					// DEFAULT flags insert line breaks into long output and add a trailing
					// newline.
					String encryptedPassword = android.util.Base64.encodeToString(cipherData, android.util.Base64.DEFAULT);

					// Only the password is encrypted; the username is stored as typed.
					LuminController.getInstance().setCredential("tidalhifi.com", getUsernameField().getText().toString(), encryptedPassword);
				} catch (GeneralSecurityException e) {
					// A key or cipher failure is logged and shown. setCredential is skipped and the
					// dialog stays open.
					Logger.log("TidalLoginDialog", e.toString());
					messageView.setText("Login failed. Please try again.");
					return;
				}
				
				// Reached only after setCredential has been called without a
				// GeneralSecurityException.
				hideKeyboard();
				TidalLoginDialog.this.dismiss();
			}
		});
		
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open the sign-up page in the web view
				MainWindowController.mainWindow.startWebView("http://www.tidal.com");
				
				// Closes the dialog without storing any credential.
				hideKeyboard();
				TidalLoginDialog.this.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Cancel stores nothing and dismisses before the browse view changes.
				TidalLoginDialog.this.dismiss();
				
				// Force back to album mode
				MainWindowController.mainWindow.browseViewController.setSortMode(SortMode.kSortByAlbum);
				// Follows setSortMode, so the album view mode is applied under album sorting.
				MainWindowController.mainWindow.browseViewController.applyViewMode("ALBUM_VIEW_MODE");
			}
		});
	}
}
