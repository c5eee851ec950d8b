/*
 * Builds the About settings list: a blank title row, then version, build date, help and language
 * rows keyed by ids 27000 to 27003. The constructor fills the static version and buildDate
 * strings, and getView reads them back when it binds value text, so both hold whatever the most
 * recently constructed adapter wrote. Only the help and language rows report enabled, and
 * AboutFragment acts on their ids when they are clicked.
 */
package app.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.StringResources;
import app.theme.SettingsAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutAdapter extends SettingsAdapter {

    /**
     * Shared by all instances; stays empty until a constructor reads the package info.
     */
    public static String version = "";
    public static String buildDate = "";

    public AboutAdapter(final Activity activity)
    {
        super(activity);

        addTitleItemAt("", -1);

        //version
        try {
            // If the package lookup throws, the catch skips both the version and the date rows,
            // but the help and language rows are still added below.
            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
            version = pInfo.versionName;
            addPairItemAt(getString2(StringResources.version), 27000);

            // The build date is a fixed millisecond value in code, not read from the package, and
            // is formatted with Locale.US so its digits stay ASCII whatever the device locale.
            Date date = new Date(1603866522154L);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            buildDate = format.format(date);
            addPairItemAt(getString2(StringResources.date), 27001);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //help
        addPairItemAt(getString2(StringResources.help), 27002);
        //language
        addPairItemAt(getString2(StringResources.language), 27003);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        int viewType = getItemViewType(position);
        // Only rows of view type 5 get label and value text; the label and value views are looked
        // up by ids 500001 and 500002.
        if(viewType == 5)
        {
            TextView tvLabel = (TextView) v.findViewById(500001);
            tvLabel.setText(getItem(position));

            int whatValue = (int)getItemId(position);
            TextView tvValue = (TextView) v.findViewById(500002);
            if(whatValue == 27000) //version
            {
                tvValue.setText(version);
            }
            else if(whatValue == 27001) //build date
            {
                tvValue.setText(buildDate);
            }
            else if(whatValue == 27002) //help
            {
                // Cleared explicitly so a recycled row doesn't keep another row's value.
                tvValue.setText("");
            }
            else if(whatValue == 27003) //language
            {
                tvValue.setText(StringResources.cur_lang);
            }
        }
        return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Only help and language are clickable; the version, date and title (id -1) rows are not.
        return ((int)getItemId(position) == 27002) || ((int)getItemId(position) == 27003);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the list ask isEnabled row by row.
        return false;
    }
}
