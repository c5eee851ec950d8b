/*
 * Builds the Tidal account settings list from the controller's current state and makes the
 * user-name row non-selectable. With no stored user name, the list shows a login title and a login
 * row with id 2. Otherwise it shows the user name as row id 1, then a blank title and a logout row
 * with id 3. In both cases a blank title and an enable or disable row with id 4 follow, chosen by
 * whether Tidal is enabled. Title rows are added with id -1.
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

import app.browse.TidalProvider;
import app.resources.StringResources;
import app.theme.SettingsAdapter;
import com.velvenia.LuminController;

public class TidalAccountAdapter extends SettingsAdapter {
    public TidalAccountAdapter(Activity anActivity) {
        super(anActivity);

        String userName = LuminController.getInstance().getTidalUserName();
        // Null and empty user names are both treated as not logged in.
        if (userName == null || userName.length() == 0) {
            this.addTitleItemAt(this.getString2(StringResources.tidal_login), -1);
            this.addPlainItemAt(this.getString2(StringResources.tidal_login), 2);
        } else {
            this.addTitleItemAt(this.getString2(StringResources.tidal_username), -1);
            this.addPlainItemAt(userName, 1);
            this.addTitleItemAt("", -1);
            this.addPlainItemAt(this.getString2(StringResources.logout), 3);
        }
        this.addTitleItemAt("", -1);
        if (LuminController.getInstance().isTidalEnabled()) {
            this.addPlainItemAt(this.getString2(StringResources.disable_tidal), 4);
        } else {
            this.addPlainItemAt(this.getString2(StringResources.enable_tidal), 4);
        }
        // Tells any attached list to redraw with the rows added above.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        View v = super.getView(aPosition, aConvertView, aParent);
        int type = this.getItemViewType(aPosition);
        int id = (int) this.getItemId(aPosition);
        // Only a view-type 7 row with id 1 is set up as a text field, and the view is cast to
        // EditText, so that pairing must produce one.
        if (type == 7 && id == 1) {
            v.setId(id);
            EditText editText = (EditText) v;
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView aTextView, int actionId, KeyEvent aEvent) {
                            // Done or Next from the keyboard triggers a Tidal refresh and consumes
                            // the action.
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                TidalProvider.getProvider().refresh();
                                return true;
                            }
                            return false;
                        }
                    });
        }
        return v;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int aPosition) {
        int id = (int) this.getItemId(aPosition);
        // Only rows with id 1, the user-name row, are disabled, which is why areAllItemsEnabled
        // returns false.
        return id != 1;
    }
}
