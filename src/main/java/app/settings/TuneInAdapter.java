/*
 * Builds the TuneIn sign-in page: an editable user-name row (id 1) and an update row (id 2), each
 * under a title. getView sets up the edit row once, and its Done or Next action pushes a changed,
 * non-empty name to the controller and requests the radio list. The public fields carry state
 * between the listeners and the list. pendingFocus puts focus back on the edit row after a rebind,
 * editable decides whether isEnabled reports that row as enabled, and userName holds the name last
 * accepted.
 */
package app.settings;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.StringResources;
import app.theme.SettingsAdapter;

import com.velvenia.LuminController;

import streamplayer.controller.MainWindowController;

public class TuneInAdapter extends SettingsAdapter
{
    /**
     * Set when the edit row gains focus, and cleared only once a later getView regains focus.
     */
    public boolean pendingFocus;
    /**
     * Turned false by the first text change and never reset here, so after that the edit row stays
     * disabled.
     */
    public boolean editable = true;
    public String userName;

    public TuneInAdapter(final Activity activity, String userName)
    {
        super(activity);
        addTitleItemAt(getString2(StringResources.tunein_radio_sign_in), -1);
        addEditItem(userName, 1);
        // The comparison base for the editor action; only an accepted new name replaces it.
        this.userName = userName;

        addTitleItemAt("", -1);
        addPlainItemAt(getString2(StringResources.update_radio_channels), 2);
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
            if(whatId == 1)
            {
                // listeners are attached only once per recycled view
                if(v.getId() != whatId)
                {
                    v.setId(whatId);
                    EditText et = (EditText) v;
                    et.setInputType(InputType.TYPE_CLASS_TEXT);
                    et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // Losing focus doesn't clear the flag.
                    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(hasFocus)
                                pendingFocus = true;
                        }
                    });
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            editable = false;
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId ==  EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                String userName = v.getText().toString().trim();
                                // Unchanged or empty input is not sent. For example, " abc "
                                // against a current "abc" trims to a match and nothing happens.
                                if(userName.equals(TuneInAdapter.this.userName) || userName.isEmpty())
                                {

                                }
                                else
                                {
                                    TuneInAdapter.this.userName = userName;
                                    // The adapter's item text is updated as well, so a rebind of
                                    // the recycled row shows the new name.
                                    int tagIndex = itemIds.indexOf(whatId);
                                    items.set(tagIndex, TuneInAdapter.this.userName);

                                    LuminController.getInstance().setTuneInDetails(TuneInAdapter.this.userName);
                                    // The radio list is requested right after the new details are
                                    // sent.
                                    LuminController.getInstance().getCurrentRadioList();
                                }
                                // Resets the field to the accepted name, so rejected input, such
                                // as spaces only, is replaced by the previous name.
                                v.setText(TuneInAdapter.this.userName);
                                MainWindowController.mainWindow.KeyboardHide(v);
                                v.clearFocus();
                                // Returns true to consume the action after hiding the keyboard and
                                // clearing focus; other actions return false for default handling.
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // Runs on every bind, not just the first, so focus returns after the list redraws
                // the row.
                if(pendingFocus)
                {
                    if(v.requestFocus())
                        pendingFocus = false;
                }
            }
        }

        return v;

    }

    @Override
    public boolean isEnabled(int position)
    {
        // Position 0 is the first title row; the edit row's position is found by id 1 and view
        // type 7.
        if(position == 0)
            return true;
        else if(position == findItemIndex(1, 7))
        {
            return editable;
        }
        else
            return true;
    }
}
