/*
 * Builds and drives the server settings list. rebuildList picks rows from the current server's
 * device data, LuminController state and a preferences file named by
 * UPnP_Manager.CurrentServerData, and getView attaches editors, switches and a radio group that
 * write back to that same file. getView also sets each row's item id as its view id, and that is
 * how onCheckedChanged recognises the firmware row. Toggling remote access rebuilds the list,
 * adding or removing the host and port rows. versionText and luminName are read only during a
 * build, so callers set them and then call rebuildList.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.velvenia.LuminController;
import com.velrevo.platinum.DeviceData;

import java.util.Locale;

import app.browse.BrowseViewFragment;
import app.theme.ActionCallback;
import app.theme.SettingsAdapter;
import app.theme.UiThreadRunner;
import app.resources.StringResources;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

/**
 * Adapter for the server settings list
 */
public class ServerSettingsAdapter extends SettingsAdapter implements RadioGroup.OnCheckedChangeListener {

    // Row types.
    private static final int ADVANCED_RADIO_ITEM = 3;
    /**
     * Compared with getItemViewType, so these must match the types the base adapter assigns to
     * radio, switch and edit rows.
     */
    private static final int ADVANCED_SWITCH_ITEM = 4;
    private static final int EDIT_ITEM = 7;

    /**
     * View ids looked up inside radio and switch rows to reach the actual RadioGroup or Switch.
     */
    private static final int ADVANCED_SPECIFIC_RADIO_ID = 300001;
    private static final int ADVANCED_SPECIFIC_SWITCH_ID = 400001;

    // Item ids.
    private static final int MINIMSERVER_ID = 73700;
    /**
     * Each id is passed as the item id when its row is added, and getView copies it onto the row
     * view. The values must stay distinct and differ from -1, which title rows use and which
     * onCheckedChanged treats as no id.
     */
    private static final int RELOAD_MUSIC_LIBRARY_ID = 73701;
    private static final int UPDATE_MUSIC_LIBRARY_ID = 73702;
    private static final int REMOVE_MUSIC_LIBRARY_ID = 73703;
    private static final int SEARCH_ON_OFF_ID = 73704;
    private static final int ABOUT_ID = 73705;
    private static final int LUMIN_NAME_ID = 73706;
    private static final int FIRMWARE_ID = 73707;
    private static final int REMOTE_ACCESS_ID = 73708;
    private static final int REMOTE_HOST_ID = 73709;
    private static final int REMOTE_PORT_ID = 73710;

    // Firmware update states.
    private static final int LUM_UPDATE_NONE = 0;
    /**
     * NOTIFY is passed to ServerUpdateState when firmware checks are turned on; NONE is stored
     * under RENDERER_UPDATE_STATE when they are turned off.
     */
    private static final int LUM_UPDATE_NOTIFY = 1;

    /**
     * An empty versionText hides the About row, and luminName seeds the name editor; a change to
     * either needs a rebuild before it shows.
     */
    public String versionText = "";
    public String luminName = "";

    public String getVersion(){
        return versionText;
    }

    public void setVersion(String ver){
        versionText = ver;
    }

    /**
     * Receives the new name after a name edit and is called without a null check, so it must be
     * set before the user can confirm a name.
     */
    public ValueListener listener;

    public interface ValueListener {
        public void onValueChanged(String value);
    }

    public void setListener(ValueListener newListener) {
        listener = newListener;
    }
    public void rebuildList(){
        clearItems();
        // CurrentServerData is both the argument for loading the device description and the name
        // of the preferences file used below. A null device or an empty model name skips the
        // rescan section.
        DeviceData curDev = UPnP_Manager.LoadServerDevice(UPnP_Manager.CurrentServerData);
        if (curDev != null) {
            String marname = curDev.getModelName();
            if (marname != null && marname.length() != 0) {
                // Only a server whose model name equals this literal, ignoring case, gets the
                // rescan row.
                if (marname.equalsIgnoreCase("MinimServer")) {
                    /*
                     ** MinimServer
                     */
                    addTitleItemAt("", -1);
                    addPlainItemAt(getString2(StringResources.minimserver_rescan), MINIMSERVER_ID);
                }
            }
        }
        // BROWSE_SECTION
        addTitleItemAt("", -1);
        // Online, both reload and update are offered. Offline, remove is always offered and update
        // only when remote access is stored as enabled. Every offline rebuild also copies that
        // flag into BrowseViewFragment.isOfflineAvailable.
        if (!BrowseViewFragment.isOfflineMode) {
            addPlainItemAt(getString2(StringResources.reload_music_library), RELOAD_MUSIC_LIBRARY_ID);
            addPlainItemAt(getString2(StringResources.update_music_library), UPDATE_MUSIC_LIBRARY_ID);
        } else {
            BrowseViewFragment.isOfflineAvailable = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE).getBoolean("REMOTE_SETTING_ENABLE", false);
            if (BrowseViewFragment.isOfflineAvailable) {
                addPlainItemAt(getString2(StringResources.update_music_library), UPDATE_MUSIC_LIBRARY_ID);
                addPlainItemAt(getString2(StringResources.remove_music_library), REMOVE_MUSIC_LIBRARY_ID);
            } else {
                addPlainItemAt(getString2(StringResources.remove_music_library), REMOVE_MUSIC_LIBRARY_ID);
            }
        }

        //SEARCH SECTION
        String search = LuminController.getInstance().getSearchCap();
        // The search switch appears only when LuminController reports a non-empty search
        // capability string.
        if (search != null && search.length() > 0) {
            addTitleItemAt("", -1);
            addSwitchItem(getString2(StringResources.upnp_search), SEARCH_ON_OFF_ID);
        }

        if (LuminController.getInstance().isLuminserver()) {
            // versionText is empty until setVersion is called, so the list built by the
            // constructor has no About row.
            if (versionText.length() > 0) {
                addTitleItemAt("", -1);
                addPlainItemAt(getString2(StringResources.about), ABOUT_ID);
            }

            addTitleItemAt(getString2(StringResources.lumin_name), -1);
            addEditItem(luminName, LUMIN_NAME_ID);

            addTitleItemAt(getString2(StringResources.check_for_firmware_updates), -1);
            addRadioItem("firmware", FIRMWARE_ID);

        }
        addTitleItemAt("", -1);
        addSwitchItem(getString2(StringResources.remote_access), REMOTE_ACCESS_ID);
        SharedPreferences pref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE);
        // Host and port rows appear only while remote access is enabled; when nothing is stored
        // they show an empty host and port 0.
        boolean remoteAccess = pref.getBoolean("REMOTE_SETTING_ENABLE", false);
        String host = pref.getString("REMOTE_SETTING_HOST", "");
        int port = pref.getInt("REMOTE_SETTING_PORT", 0);
        if (remoteAccess) {
            addHeaderAt(getString2(StringResources.remote_host), -1);
            addEditItem(host, REMOTE_HOST_ID);
            addHeaderAt(getString2(StringResources.remote_port), -1);
            // Locale.US formats the port with ASCII digits whatever the device locale is.
            addEditItem(String.format(Locale.US, "%d", port), REMOTE_PORT_ID);
        }

        notifyDataSetChanged();
    }

    public void setLuminName(String name){
        luminName = name;
    }

    /**
     * The list is built at once from empty versionText and luminName, so those rows show the
     * defaults until the setters are followed by rebuildList.
     */
    public ServerSettingsAdapter(Activity activity) {
        super(activity);
        rebuildList();
    }

    /*
        Attaches the edit, radio and switch handlers to the setting rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position,convertView, parent);
        int type = getItemViewType(position);
        int id = (int) getItemId(position);
        SharedPreferences pref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE);
        switch (type) {
            case EDIT_ITEM: {
                // Support dynamic updating of the lumin name.
                if (id == LUMIN_NAME_ID) {
                    view.setId(id);
                    // Edit rows are cast directly, so the base adapter must return the EditText
                    // itself as the row view.
                    EditText edit = (EditText) view;
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Both DONE and NEXT confirm the edit. Returning true consumes the
                            // action, and other actions fall through to default handling.
                            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                                String text = v.getText().toString().trim();
                                // Blank or unchanged input is ignored, and the setText below puts
                                // the stored name back in the field; for example, typing only
                                // spaces leaves luminName as it was.
                                if (!text.equals(luminName) && !text.isEmpty()) {
                                    luminName = text;
                                    LuminController controller = LuminController.getInstance();
                                    controller.setLuminServerName(luminName);
                                    listener.onValueChanged(luminName);
                                    // The row is found by its item id, not by the adapter position
                                    // captured in getView.
                                    int nameIndex = itemIds.indexOf(LUMIN_NAME_ID);
                                    // Updating items keeps the new name when the row is
                                    // recycled or rebuilt.
                                    items.set(nameIndex, luminName);
                                }
                                v.setText(luminName);
                                // Hiding the keyboard and clearing focus end editing whether the
                                // input was accepted or rejected.
                                MainWindowController.mainWindow.KeyboardHide(v);
                                v.clearFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                } else if(id == REMOTE_HOST_ID) {
                    view.setId(id);
                    EditText edit = (EditText) view;
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            // On gaining focus the caret moves to the end, and 200 ms later focus
                            // is requested again if the field has lost it by then.
                            if (hasFocus) {
                                final EditText text = (EditText) view;
                                text.setSelection(((EditText)text).getText().length());
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!text.hasFocus()) {
                                            text.requestFocus();
                                        }
                                    }
                                }, 200);
                            }
                        }
                    });
                    edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                                String text = v.getText().toString().trim();
                                // Empty input leaves the stored host unchanged, and the field is
                                // not reset, so it keeps showing the empty text.
                                if (text.length() > 0) {
                                    MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE)
                                            .edit().putString("REMOTE_SETTING_HOST", text).apply();
                                    // Unlike the name row, this row's text is updated through the
                                    // adapter position captured when getView ran.
                                    items.set(position, text);
                                }

                                MainWindowController.mainWindow.KeyboardHide(v);
                                v.clearFocus();
                                 return true;
                            }
                            return false;
                        }
                    });
                } else if(id == REMOTE_PORT_ID) {
                    view.setId(id);
                    EditText edit = (EditText) view;
                    // The field accepts any text; it is validated only when the edit is confirmed.
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus) {
                                final EditText text = (EditText) view;
                                text.setSelection(((EditText)text).getText().length());
                                view.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!text.hasFocus()) {
                                            text.requestFocus();
                                        }
                                    }
                                }, 200);
                            }
                        }
                    });
                    edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                                boolean error = false;
                                String text = v.getText().toString().trim();
                                try {
                                    // Examples: "8080" is stored; "70000" and "-1" parse but fail
                                    // the 0 to 65535 check; "" and "abc" throw
                                    // NumberFormatException. Every failure stores nothing and
                                    // shows the alert.
                                    int port = Integer.parseInt(text);
                                    if (port >= 0 && port <= 65535) {
                                        MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE)
                                                .edit().putInt("REMOTE_SETTING_PORT", port).apply();
                                        items.set(position, String.format(Locale.US, "%d", port));
                                    } else {
                                        error = true;
                                    }
                                    // The keyboard is hidden only when the text parsed as a
                                    // number, in range or not; after a parse failure it stays up.
                                    MainWindowController.mainWindow.KeyboardHide(v);
                                }catch(NumberFormatException e){
                                    e.printStackTrace();
                                    error = true;
                                }

                                // The field is not reset on error, so the rejected text stays
                                // visible.
                                if (error) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainWindowController.mainWindow);
                                    builder.setMessage("Invalid input port");
                                    builder.setCancelable(true);

                                    builder.setPositiveButton(
                                            StringResources.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }
                                    );
                                    builder.show();
                                }

                                v.clearFocus();
                                return true;
                            }
                            return false;
                        }
                    });
                }
                break;
            }
            case ADVANCED_RADIO_ITEM: {
                RadioGroup radio = (RadioGroup) view.findViewById(ADVANCED_SPECIFIC_RADIO_ID);
                if (radio == null) {
                    break;
                }
                view.setId(id);

                if (id == FIRMWARE_ID){
                    boolean checkForUpdates = pref.getBoolean("RENDERER_CHECK_NEW_FIRMWARE",true);
                    populateRadioGroup(radio, new String[]{getString2(StringResources.yes), getString2(StringResources.no)});
                    int index = checkForUpdates ? 1 : 0;
                    // index^1 inverts index, so a stored true checks 0 and false checks 1;
                    // onCheckedChanged reads 0 as yes, which keeps the two in step with the option
                    // order.
                    radio.check(index^1);
                    // The listener is attached after the stored value is checked, so on a group
                    // without a listener that first check writes nothing back.
                    radio.setOnCheckedChangeListener(this);
                }

                break;
            }
            case ADVANCED_SWITCH_ITEM:
            {
                Switch switchGroup = (Switch)view.findViewById(ADVANCED_SPECIFIC_SWITCH_ID);
                if (switchGroup == null) {
                    break;
                }
                // Assign the item id so callbacks can identify the row:
                view.setId((int)getItemId(position));
                // Both switches use click listeners, which fire only on user taps, so the
                // setChecked calls that load stored state do not write preferences back.
                if(id == SEARCH_ON_OFF_ID) {
                    // Search defaults to on when nothing is stored; remote access defaults to off.
                    switchGroup.setChecked(pref.getBoolean("SEARCH_ON_OFF_KEY", true));
                    switchGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // commit writes synchronously before the browse view updates its mode
                            // icons.
                            MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE)
                                    .edit().putBoolean("SEARCH_ON_OFF_KEY", ((Switch)v).isChecked()).commit();
                            MainWindowController.mainWindow.browseViewController.updateModeIcons(false);
                        }
                    });
                }else if(id == REMOTE_ACCESS_ID){
                    switchGroup.setChecked(pref.getBoolean("REMOTE_SETTING_ENABLE", false));
                    switchGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE)
                                    .edit().putBoolean("REMOTE_SETTING_ENABLE", ((Switch)v).isChecked()).commit();
                            // The list is rebuilt on the UI thread after the flag is stored, so
                            // rebuildList reads the new value, adds or drops the host and port
                            // rows and, in offline mode, changes the browse rows.
                            new UiThreadRunner(MainWindowController.mainWindow, new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    rebuildList();
                                }
                            }).runOnUiThreadAndWait();

                        }
                    });
                }
                break;
            }
            default:
                break;
        }



        return view;
    }



    /*
     *  RadioGroup delegate
     */

    /**
     * Delegate method used for handling radio group selection events
     *
     * */

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        int contentId = -1;
        // The firmware row is recognised by the id getView set on the group's parent, so the
        // RadioGroup must sit directly in the row view; a parent with no id (-1) ends the handler.
        ViewParent parent = group.getParent();
        if(parent instanceof View) {
            contentId = ((View) parent).getId();
        }
        if(contentId == -1){
            return;
        }
        SharedPreferences pref = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if(contentId == FIRMWARE_ID) {
            // checkedId 0 is the first option, yes, which matches the index getView checks for a
            // stored true.
            boolean checkFirmware = (checkedId == 0);
            editor.putBoolean("RENDERER_CHECK_NEW_FIRMWARE",(checkedId == 0));
            if (checkFirmware) {
                // Turning checks on copies the current firmware version, or -1 if none is stored,
                // into RENDERER_NEW_FIRMWARE through a separate editor committed at once. It then
                // sets the notify state and starts a firmware check.
                int version = pref.getInt("RENDERER_CURRENT_FIRMWARE", -1);
                pref.edit().putInt("RENDERER_NEW_FIRMWARE", version).commit();
                UPnP_Manager.getInstance().ServerUpdateState(LUM_UPDATE_NOTIFY);
                UPnP_Manager.getInstance().ServerCheckFirmwareThread();
            }else {
               // Turning checks off only records the no-update state; in both branches the check
               // flag and this edit are written by the commit below.
               editor.putInt("RENDERER_UPDATE_STATE", LUM_UPDATE_NONE);
            }

            editor.commit();
        }
    }

}
