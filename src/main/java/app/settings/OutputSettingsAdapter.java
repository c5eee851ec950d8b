/*
 * Builds four on/off settings, for the BNC, coaxial RCA, AES and optical outputs, each a title row
 * plus a radio row with ids 16001 to 16004. getView fills each radio group with Off and On, checks
 * the value stored in the renderer preferences and stamps the row view with its id.
 * onCheckedChanged reads that id back from the group's parent and passes the choice to
 * applyOutputEnable, which updates the controller and then reloads output state through
 * UPnP_Manager.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioGroup;

import app.resources.StringResources;
import app.theme.SettingsAdapter;

import com.velvenia.LuminController;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class OutputSettingsAdapter extends SettingsAdapter implements RadioGroup.OnCheckedChangeListener
{
    public OutputSettingsAdapter(final Activity activity)
    {
        super(activity);
        addTitleItem(getString2(StringResources.coaxial_bnc_output));
        addRadioItem("OutEnable_BNC", 16001);
        addTitleItem(getString2(StringResources.coaxial_rca_output));
        addRadioItem("OutEnable_Coaxial", 16002);
        addTitleItem(getString2(StringResources.aes_output));
        addRadioItem("OutEnable_AES", 16003);
        addTitleItem(getString2(StringResources.optical_output));
        addRadioItem("OutEnable_Optical", 16004);
        notifyDataSetChanged();
    }

    /**
     * Maps ids 16001 to 16004 to outputs 0 to 3; state 0 disables and any other value enables. For
     * example, (16003, 1) calls setOutputEnable(2, true). An unknown id changes nothing but still
     * triggers the reload.
     */
    public final void applyOutputEnable(int whatID, int state) 
    {		
		switch (whatID) {
		case 16001:
			LuminController.getInstance().setOutputEnable(0, (state==0) ? false:true);
			break;
		case 16002:
			LuminController.getInstance().setOutputEnable(1, (state==0) ? false:true);
			break;
		case 16003:
			LuminController.getInstance().setOutputEnable(2, (state==0) ? false:true);
			break;
		case 16004:
			LuminController.getInstance().setOutputEnable(3, (state==0) ? false:true);
			break;
		default:
			break;
		}
		
		// Runs on every call, after any controller update.
		UPnP_Manager.LoadOutputEnable();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);

        int viewType = getItemViewType(position);
        int whatID = (int)getItemId(position);

        // Looked up for every row, though only the radio rows read it.
        SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.RendererData, Context.MODE_PRIVATE);

        if(viewType == 3)
        {
            RadioGroup rg = (RadioGroup) v.findViewById(300001);
            if(rg == null)
                return v;

            // The row view's id carries the setting id, so onCheckedChanged can tell which output
            // a group belongs to.
            v.setId(whatID);
            int index = 0;
            switch(whatID)
            {
                default:
                    break;
                case 16001:
                    populateRadioGroup(rg, new String[] {getString2(StringResources.off), getString2(StringResources.on)});
                    // The stored value defaults to 0 when the key is absent, and it is passed to
                    // check() as the radio id to select.
                    index = prefs.getInt("RENDERER_SETTING_ENABLE_BNC", 0);
                    break;
                case 16002:
                    populateRadioGroup(rg, new String[] {getString2(StringResources.off), getString2(StringResources.on)});
                    index = prefs.getInt("RENDERER_SETTING_ENABLE_COAXIAL", 0);
                    break;
                case 16003:
                    populateRadioGroup(rg, new String[] {getString2(StringResources.off), getString2(StringResources.on)});
                    index = prefs.getInt("RENDERER_SETTING_ENABLE_AES", 0);
                    break;
                case 16004:
                    populateRadioGroup(rg, new String[] {getString2(StringResources.off), getString2(StringResources.on)});
                    index = prefs.getInt("RENDERER_SETTING_ENABLE_OPTICAL", 0);
                    break;
            }
            // The group is checked before the listener is attached, so a view bound for the first
            // time doesn't report the stored state back as a user change.
            rg.check(index);
            rg.setOnCheckedChangeListener(this);

        }

        return v;

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This works only when the radio group's direct parent is the row view whose id getView
        // set. An unset id reads as View.NO_ID (-1), and the change is then ignored.
        ViewParent parent = group.getParent();
        int whatValue = -1;
        if(parent instanceof View)
        {
            whatValue = ((View)parent).getId();
        }

        if(whatValue == -1)
            return;

        // checkedId is passed on as the state, so only id 0 means off.
        applyOutputEnable(whatValue, checkedId);
    }
}
