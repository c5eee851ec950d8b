/*
 * Builds the Qobuz account rows from the controller's state at construction time. With no stored
 * user name it adds a login row (id 2); otherwise it adds the user name (id 1) and a logout row
 * (id 3). An enable or disable row (id 4) always follows, worded from the current enabled flag.
 * Nothing here rebuilds the rows, so a changed account shows only in a new adapter.
 */
package app.settings;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.StringResources;
import app.theme.SettingsAdapter;

import com.velvenia.LuminController;

public class QobuzSettingsAdapter extends SettingsAdapter
{
    public QobuzSettingsAdapter(final Activity activity)
    {
        super(activity);
        String userName = LuminController.getInstance().getQobuzUserName();
        // A null name and an empty name both count as logged out.
        if(userName == null || userName.length() == 0)
        {
        	addTitleItemAt(getString2(StringResources.qobuz_login), -1);
            addPlainItemAt(getString2(StringResources.qobuz_login), 2);
        }
        else
        {
        	addTitleItemAt(getString2(StringResources.qobuz_username), -1);
            addPlainItemAt(userName, 1);

            addTitleItemAt("", -1);
            addPlainItemAt(getString2(StringResources.logout), 3);
        }

        addTitleItemAt("", -1);
        if(LuminController.getInstance().isQobuzEnabled())
        {
            addPlainItemAt(getString2(StringResources.disable_qobuz), 4);
        }
        else
        {
            addPlainItemAt(getString2(StringResources.enable_qobuz), 4);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);

        int viewType = getItemViewType(position);
        final int whatId = (int)getItemId(position);

        if(viewType == 7)
        {
            // For the user-name row the view itself is cast to EditText, so that row must be one;
            // Done is set as its IME action.
            if(whatId == 1)
            {
                v.setId(whatId);
                EditText et = (EditText) v;
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Returning false leaves the editor action to default handling.
                et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });
            }
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Only the user-name row is disabled; every other row, title rows included, reports
        // enabled.
        if((int)getItemId(position) == 1)
        {
            return false;
        }
        else
            return true;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

}
