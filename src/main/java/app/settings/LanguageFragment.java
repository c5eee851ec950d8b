/*
 * Lists seven languages and stores the one the user picks. A click maps the row id (0 to 6) to a
 * Locale, writes its toString() under LANGUAGE_TAG in the DeviceSettingTag preferences, reloads
 * the theme through the main window and closes the settings dialog. The inner adapter reads the
 * same preference as it binds each row and colors that row's marker view as selected or not. The
 * click switch, the adapter's switch and the order of its addPlainItemAt calls must therefore
 * agree id for id.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.browse.BrowseViewFragment;
import app.theme.SettingsAdapter;
import app.theme.ThemeResolver;

import java.util.Locale;

import streamplayer.controller.MainWindowController;

public class LanguageFragment extends ListFragment {

    public LanguageAdapter adapter;
    /**
     * Holds the last picked locale; only clicks on rows 0 to 6 set it.
     */
    public Locale selectedLocale;

    public void applyListStyle()
    {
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new LanguageAdapter(getActivity());
        this.setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String packageName = MainWindowController.mainWindow.getPackageName();
        int id = MainWindowController.mainWindow.getResources().getIdentifier("setting_view", "layout", packageName);
        return inflater.inflate(id, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Row ids follow the adapter's items: 0 English, 1 Traditional Chinese, 2 Simplified
        // Chinese, 3 Japanese, 4 German, 5 French, 6 Russian.
        switch (((int)id))
        {
            case 0:
                selectedLocale = Locale.ENGLISH;
                break;
            case 1:
                selectedLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case 2:
                selectedLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 3:
                selectedLocale = Locale.JAPANESE;
                break;
            case 4:
                selectedLocale = Locale.GERMAN;
                break;
            case 5:
                selectedLocale = Locale.FRENCH;
                break;
            case 6:
                selectedLocale = new Locale("ru");
                break;
            default:
                // The title row has id -1, so clicking it stores nothing and leaves the dialog
                // open.
                return;
        }

        SharedPreferences.Editor editor = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE).edit();
        // Stored as Locale.toString(): row 1 stores "zh_TW" and row 6 stores "ru". The adapter
        // compares against these same strings.
        editor.putString("LANGUAGE_TAG", selectedLocale.toString());
        // commit writes synchronously, so the new tag is stored before the theme reload and the
        // dismissal run.
        editor.commit();

        MainWindowController.mainWindow.LoadTheme();
        BrowseViewFragment.settingsDialog.dismiss();
    }

    public class LanguageAdapter extends SettingsAdapter {
        public LanguageAdapter(Activity activity){
            super(activity);

            addTitleItemAt("", -1);

            addPlainItemAt("English", 0);
            addPlainItemAt("繁體中文", 1);
            addPlainItemAt("简体中文", 2);
            addPlainItemAt("日本語", 3);
            addPlainItemAt("deutsch", 4);
            addPlainItemAt("Français", 5);
            addPlainItemAt("Русский", 6);

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            int viewType = getItemViewType(position);
            // Only rows of view type 0 are styled; a row without the marker view is returned
            // untouched.
            if(viewType == 0)
            {
                View checkbox = v.findViewById(9876789);
                if(checkbox == null)
                    return v;

                // Read on every bind, so a redraw after a new pick moves the highlight without
                // rebuilding the adapter.
                SharedPreferences prefs = MainWindowController.mainWindow.getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
                String savedLanguageTag = prefs.getString("LANGUAGE_TAG", null);

                String languageTag = null;
                switch(((int)getItemId(position)))
                {
                    case 0:
                        languageTag = Locale.ENGLISH.toString();
                        break;
                    case 1:
                        languageTag = Locale.TRADITIONAL_CHINESE.toString();
                        break;
                    case 2:
                        languageTag = Locale.SIMPLIFIED_CHINESE.toString();
                        break;
                    case 3:
                        languageTag = Locale.JAPANESE.toString();
                        break;
                    case 4:
                        languageTag = Locale.GERMAN.toString();
                        break;
                    case 5:
                        languageTag = Locale.FRENCH.toString();
                        break;
                    case 6:
                        languageTag = new Locale("ru").toString();
                        break;
                    default:
                        languageTag = null;
                        break;
                }

                // A row stays unselected when it has no tag (the title row), nothing is saved yet,
                // or the tags differ ignoring case. For example, a saved "zh_TW" matches only row
                // 1.
                if(languageTag == null || savedLanguageTag == null || !savedLanguageTag.equalsIgnoreCase(languageTag))
                {
                    // From Android Q the marker is colored with a background tint; older versions
                    // swap the whole background resource.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    {
                        checkbox.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                    }
                    else
                    {
                        checkbox.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                    }
                }
                else
                {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    {
                        // Clearing the tint lets the marker's own background show for the selected
                        // row.
                        checkbox.setBackgroundTintList(null);
                    }
                    else
                    {
                        checkbox.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor));
                    }
                }
            }

            return v;
        }
    }
}
