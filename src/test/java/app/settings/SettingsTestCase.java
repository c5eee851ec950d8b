package app.settings;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import androidx.fragment.app.ListFragment;

import app.browse.BrowseViewFragment;
import streamplayer.AppTestCase;

/** Finds settings rows by item id and works their controls as a user does. */
public abstract class SettingsTestCase extends AppTestCase {
    protected ListFragment page(String tag) {
        ListFragment page = (ListFragment) settingsPage(tag);
        waitFor("rows of " + tag, () -> page.getListAdapter() != null && page.getView() != null);
        return page;
    }

    /** Opens Settings and the page behind the given row of the root list. */
    protected ListFragment openPage(long rowId, String tag) {
        openSettings();
        clickRowWithId(page("SettingViewController"), rowId);
        return page(tag);
    }

    /** The row with this item id as the list shows it now. */
    protected View row(ListFragment page, long id) {
        ListAdapter adapter = page.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) return adapter.getView(i, null, page.getListView());
        }
        throw new AssertionError("no row " + id);
    }

    protected boolean has(ListFragment page, long id) {
        for (int i = 0; i < page.getListAdapter().getCount(); i++) if (page.getListAdapter().getItemId(i) == id) return true;
        return false;
    }

    protected void choose(ListFragment page, long id, int choice) {
        ((RadioGroup) row(page, id).findViewById(300001)).findViewById(choice).performClick();
        idle();
    }

    protected int checked(ListFragment page, long id) {
        return ((RadioGroup) row(page, id).findViewById(300001)).getCheckedRadioButtonId();
    }

    protected void back() {
        BrowseViewFragment.settingsDialog.getView().findViewById(id("setting_back_button")).performClick();
        idle();
    }
}
