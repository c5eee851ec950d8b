/*
 * Backs a settings list with rows kept in two parallel lists: the row strings in items and their
 * ids in itemIds. One index set per row kind records which positions render as headers, titles,
 * radio groups, switches, label/value pairs, images, edit fields or seek bars, and positions in no
 * set render as plain text. The add methods always append, so call order fixes each position.
 * getItemViewType maps a position to a kind, createViewForType builds a fresh view for that kind
 * with fixed child ids, and getView fills those children with the row string. searchFrom and
 * findAdjacentMatch step through rows whose text contains a query, keeping their cursor in
 * matchIndex and lastMatchIndex.
 */
package app.theme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.TreeSet;

import streamplayer.common.AutoResizeTextView;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;

public class SettingsAdapter extends BaseAdapter {
    /**
     * Row kinds returned by getItemViewType; ListView recycles views per kind by these numbers, so
     * they must stay in the range 0 to getViewTypeCount() - 1.
     */
    private static final int NONE_TYPE = 0;
    private static final int HEADER_TYPE = 1;
    private static final int TITLE_TYPE = 2;
    private static final int RADIO_TYPE = 3;
    private static final int SWITCH_TYPE = 4;
    private static final int PAIR_TYPE = 5;
    private static final int IMAGE_TYPE = 6;
    private static final int EDIT_TYPE = 7;
    private static final int SEEK_TYPE = 8;
    /**
     * Row text, one entry per position; pair rows join label and value with a tab, and search
     * matches against these strings.
     */
    public ArrayList<String> items = new ArrayList<>();
    /**
     * Row ids at the same positions as items. Edit, radio, seek and switch rows store the caller's
     * id, while the other add methods store their index argument, which for the appending variants
     * equals the new row's position, so ids can repeat across rows.
     */
    public ArrayList<Integer> itemIds = new ArrayList<>();
    /**
     * Positions of header rows; each set below marks one row kind, and getItemViewType tests them
     * in field order, so a position listed in two sets takes the earlier kind.
     */
    public TreeSet<Integer> headerIndices = new TreeSet<>();
    public TreeSet<Integer> titleIndices = new TreeSet<>();
    public TreeSet<Integer> radioIndices = new TreeSet<>();
    public TreeSet<Integer> switchIndices = new TreeSet<>();
    public TreeSet<Integer> pairIndices = new TreeSet<>();
    public TreeSet<Integer> imageIndices = new TreeSet<>();
    public TreeSet<Integer> editIndices = new TreeSet<>();
    public TreeSet<Integer> seekBarIndices = new TreeSet<>();
    /**
     * Position of the current search hit, or -1 when there is none; searchFrom copies it into
     * lastMatchIndex before each scan, so findAdjacentMatch can resume from the previous hit after
     * a failed search.
     */
    public int matchIndex = -1;
    public int lastMatchIndex = -1;
    /**
     * Last non-empty query passed to searchFrom; while it is null, findAdjacentMatch reads the
     * query from the browse view's search text. clearItems leaves it as it is.
     */
    public String searchQuery = null;
    public Activity activity;

    public SettingsAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Moves to the next (forward) or previous row containing searchQuery, ignoring case, wrapping
     * past either end, and returns its position or -1. Example with rows Audio, Video, Audio
     * output, query audio and matchIndex 0: forward scans from 1 and returns 2; forward again
     * finds nothing from 3, wraps to a scan from 0 and returns 0.
     */
    public int findAdjacentMatch(boolean forward) {
        // After a failed search cleared matchIndex, stepping resumes from the hit before it.
        if (matchIndex == -1)
            matchIndex = lastMatchIndex;
        // A freshly read query drops the old position, so the scan starts at the first row going
        // forward or at the last row going backward.
        if (searchQuery == null) {
            searchQuery = MainWindowController.mainWindow.browseViewController.getSearchText();
            matchIndex = -1;
        }
        if (forward) {
            // searchFrom sets matchIndex itself, so the success branch returns it unchanged; a
            // null or empty query fails both calls and yields -1.
            if (searchFrom(searchQuery, matchIndex + 1) == -1)
                return searchFrom(searchQuery, 0);
            else
                return matchIndex;
        } else {
            // At or before the first row, the backward scan starts from the last row instead. On
            // an empty list neither loop runs.
            if (matchIndex <= 0)
                matchIndex = items.size();
            // Example with 5 rows and matchIndex 2: this loop tests rows 1 and 0, the wrap loop
            // below tests 4, 3 and 2, so a row that is the only match is found again rather than
            // lost.
            for (int i = matchIndex - 1; i >= 0; i--) {
                if (items.get(i).toLowerCase().contains(searchQuery.toLowerCase())) {
                    matchIndex = i;
                    return i;
                }
            }
            // wrap around to the end of the list
            for (int i = items.size() - 1; i >= matchIndex; i--) {
                if (items.get(i).toLowerCase().contains(searchQuery.toLowerCase())) {
                    matchIndex = i;
                    return i;
                }
            }
            // Neither pass matched, so the cursor is cleared; the next call restarts from
            // lastMatchIndex as the last searchFrom left it.
            matchIndex = -1;
            return -1;
        }
    }

    /**
     * Returns the first position at or after index whose text contains query, ignoring case, and
     * stores it in matchIndex, or -1 if there is none. The old matchIndex goes to lastMatchIndex
     * first on every call, even for a null or empty query, which returns -1 without replacing
     * searchQuery. An index at or past the end finds nothing.
     */
    public int searchFrom(String query, int index) {
        lastMatchIndex = matchIndex;
        matchIndex = -1;
        if (query != null && !query.isEmpty()) {
            searchQuery = query;
            if (index < items.size()) {
                for (int i = index; i < items.size(); i++) {
                    if (items.get(i).toLowerCase().contains(query.toLowerCase())) {
                        matchIndex = i;
                        // Stopping at the first hit makes matchIndex the lowest matching position
                        // from index on.
                        break;
                    }
                }
            }
        } else
            return -1;
        return matchIndex;
    }

    /**
     * Builds a new, unfilled row view for one kind; getView calls it only when ListView has no
     * view of that kind to recycle, then sets text through the child ids assigned here.
     */
    @SuppressLint("NewApi")
    public View createViewForType(int viewType) {
        // Pixels per density-independent pixel, so 40 * dp1 is 40dp; at a display density of 2.0
        // that is 80 pixels.
        float dp1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, activity.getResources().getDisplayMetrics());
        // Default 40dp row height, used by plain, radio, switch, pair, image, edit and seek rows.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) (40 * dp1));
        View convertView = null;
        switch (viewType) {
            case NONE_TYPE: {
                TextView textView = new TextView(activity);
                convertView = textView;
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding((int) (10 * dp1), 0, 0, 0);
                // Plain rows share this id with the outer layout of image rows.
                textView.setId(9876789);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                // From Android Q on, the background is a solid color tinted by the item color
                // state list; older versions use the color resource as the background directly.
                // Most other row kinds repeat this split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    convertView.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor)));
                    convertView.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                } else
                    convertView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                break;
            }
            case HEADER_TYPE: {
                TextView textView = new TextView(activity);
                convertView = textView;
                // Headers are 35dp high, shorter than the 40dp default.
                final AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) (35 * dp1));
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingSectionTitleFontColor)));
                textView.setTextSize(18);
                textView.setPadding(0, (int) (5 * dp1), 0, (int) (5 * dp1));
                // Header and title views are disabled and have no click listener; at list level
                // isEnabled only turns off seek rows.
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);
                break;
            }
            case TITLE_TYPE: {
                AutoResizeTextView textView = new AutoResizeTextView(activity);
                convertView = textView;
                final AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setMinHeight((int) (5 * dp1));
                textView.setMaxHeight((int) (30 * dp1));
                // setHeight pins the view to exactly 30dp, overriding the 5dp minimum set just
                // above.
                textView.setHeight((int) (30 * dp1));
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.BOTTOM);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingSectionTitleFontColor)));
                textView.setTextSize(16);
                // The 8 and 16 limits and the padding are all in place before resetTextSize is
                // called.
                textView.setMinTextSize(8);
                textView.setMaxTextSize(16);
                textView.setPadding((int) (10 * dp1), (int) (3 * dp1), (int) (10 * dp1), (int) (3 * dp1));
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);
                textView.resetTextSize();
                break;
            }
            case RADIO_TYPE: {
                // The radio group starts empty; getView clears it on reuse but never adds buttons,
                // which come from populateRadioGroup or populateRadioGroupWithIds on the group
                // found by id 300001.
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(params);

                RadioGroup radioGroup = new RadioGroup(activity);
                radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                radioGroup.setId(300001);
                radioGroup.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));
                radioGroup.setDividerDrawable(ContextCompat.getDrawable(activity, ThemeResolver.getIconResourceId(ThemeResolver.IconDrawableKey.radio_divider)));
                radioGroup.setShowDividers(RadioGroup.SHOW_DIVIDER_MIDDLE);

                // Unlike the other kinds, the radio row gets no tint list on Android Q and later,
                // only the setting cell color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    linearLayout.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor)));
                else
                    linearLayout.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellColor));

                linearLayout.addView(radioGroup);
                convertView = linearLayout;
                break;
            }
            case SWITCH_TYPE: {
                RelativeLayout relLayout = new RelativeLayout(activity);
                convertView = relLayout;
                convertView.setLayoutParams(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    convertView.setBackgroundColor(Color.WHITE);
                    convertView.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                } else
                    convertView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                // getView looks up the label by id 400002 to set its text; the switch itself has
                // id 400001.
                TextView textView = new TextView(activity);
                textView.setId(400002);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                // The 70dp right margin keeps the label clear of the switch, which is 60dp wide
                // plus its own 10dp right margin.
                params1.setMargins(0, 0, (int) (70 * dp1), 0);
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                textView.setPadding((int) (10 * dp1), 0, 0, 0);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                Switch switchButton = new Switch(activity);
                switchButton.setId(400001);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int) (60 * dp1), (int) (20 * dp1));
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params2.setMargins(0, (int) (10 * dp1), (int) (10 * dp1), (int) (10 * dp1));
                switchButton.setLayoutParams(params2);
                switchButton.setPadding(0, (int) (10 * dp1), 0, (int) (10 * dp1));
                switchButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                switchButton.setSwitchMinWidth(40);
                switchButton.setTextOn("");
                switchButton.setTextOff("");
                // Thumb and track drawables are looked up by name in the main window's package
                // resources rather than through generated resource constants.
                switchButton.setThumbDrawable(ContextCompat.getDrawable(activity,
                                MainWindowController.mainWindow.getResources().getIdentifier("switch_thumb", "drawable", MainWindowController.mainWindow.getPackageName())));
                switchButton.setTrackDrawable(ContextCompat.getDrawable(activity,
                        MainWindowController.mainWindow.getResources().getIdentifier("switch_track", "drawable", MainWindowController.mainWindow.getPackageName())));
                relLayout.addView(textView);
                relLayout.addView(switchButton);
                break;
            }
            case PAIR_TYPE: {
                LinearLayout linearLayout = new LinearLayout(activity);
                convertView = linearLayout;
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    linearLayout.setBackgroundColor(Color.WHITE);
                    linearLayout.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                } else
                    linearLayout.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                TextView textView = new TextView(activity);
                // Pair rows hold the label at id 500001 in 18sp and the value at id 500002 in
                // 14sp, right-aligned; getView splits the row string on a tab between them.
                textView.setId(500001);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding((int) (10 * dp1), 0, 0, 0);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                textView.setTextSize(18);
                TextView textView2 = new TextView(activity);
                textView2.setId(500002);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
                textView2.setTypeface(MainWindowController.luminBoldTypeface);
                textView2.setLayoutParams(params2);
                textView2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                textView2.setPadding(0, 0, (int) (10 * dp1), 0);
                textView2.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                textView2.setTextSize(14);
                linearLayout.addView(textView);
                linearLayout.addView(textView2);
                break;
            }
            case IMAGE_TYPE: {
                LinearLayout linearLayout = new LinearLayout(activity);
                convertView = linearLayout;
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(params);
                linearLayout.setId(9876789);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    linearLayout.setBackgroundColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SelectedCellColor)));
                    linearLayout.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                } else
                    linearLayout.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                RecyclingImageView imageView = new RecyclingImageView(activity);
                imageView.setId(600001);

                RelativeLayout imgLayout = new RelativeLayout(activity);
                // The image slot is square: its width is the 40dp row height and its height
                // matches the row.
                imgLayout.setLayoutParams(new RelativeLayout.LayoutParams(params.height, LayoutParams.MATCH_PARENT));
                imgLayout.setGravity(Gravity.CENTER);
                imgLayout.setId(600003);

                imageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                imageView.setPadding((int) (5 * dp1), 0, 0, 0);

                TextView textView = new TextView(activity);
                textView.setId(600002);
                // Weight 1 gives the text the width left after the square image slot.
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding((int) (5 * dp1), 0, (int) (10 * dp1), 0);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                textView.setTextSize(14);
                imgLayout.addView(imageView);
                linearLayout.addView(imgLayout);
                linearLayout.addView(textView);
                break;
            }
            case EDIT_TYPE: {
                // Edit rows use the regular typeface; the text views of the other kinds use the
                // bold one.
                EditText editText = new EditText(activity);
                convertView = editText;
                editText.setSingleLine();
                editText.setTypeface(MainWindowController.luminTypeface);
                editText.setLayoutParams(params);
                editText.setGravity(Gravity.CENTER_VERTICAL);
                editText.setPadding((int) (10 * dp1), 0, 0, 0);
                editText.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    convertView.setBackgroundColor(Color.WHITE);
                    convertView.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                } else
                    convertView.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                break;
            }
            case SEEK_TYPE: {
                LinearLayout linearLayout = new LinearLayout(activity);
                convertView = linearLayout;
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setLayoutParams(params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    linearLayout.setBackgroundColor(Color.WHITE);
                    linearLayout.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor)));
                } else
                    linearLayout.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.ItemCellColor));
                SeekBar seekBar = new SeekBar(activity);
                seekBar.setId(800001);
                // Zero width with weight 1 lets the seek bar take whatever the value label at id
                // 800002, fixed at the 40dp row height in width, leaves.
                seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
                seekBar.setPadding((int) (10 * dp1), 0, (int) (5 * dp1), 0);
                TextView textView = new TextView(activity);
                textView.setId(800002);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(params.height, LayoutParams.MATCH_PARENT);
                textView.setTypeface(MainWindowController.luminBoldTypeface);
                textView.setLayoutParams(params1);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                textView.setPadding((int) (5 * dp1), 0, (int) (10 * dp1), 0);
                textView.setTextColor(ContextCompat.getColor(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingCellTextFontColor)));
                textView.setTextSize(14);
                linearLayout.addView(seekBar);
                linearLayout.addView(textView);
                break;
            }
        }
        // A type outside 0 to 8 leaves convertView null and falls back to an empty FrameLayout, so
        // the result is never null.
        if (convertView == null)
            convertView = new FrameLayout(activity);
        return convertView;
    }

    /**
     * Appends an edit row under the caller's id; its position, items.size() - 1, is read after the
     * add.
     */
    public void addEditItem(String item, int id) {
        itemIds.add(id);
        items.add(item);
        editIndices.add(items.size() - 1);
    }

    /**
     * getCount() is read before the row is added, so the header's id equals its position: with 3
     * rows it gets position 3 and id 3.
     */
    public void addHeader(String item) {
        addHeaderAt(item, getCount());
    }

    @Override
    public long getItemId(int position) {
        // Positions outside itemIds and rows with a null id both give -1; otherwise the Integer id
        // is widened to long.
        if (position > -1 && position < itemIds.size()) {
            if (itemIds.get(position) == null)
                return -1;
            else
                return itemIds.get(position);
        } else
            return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Nine kinds, NONE_TYPE through SEEK_TYPE, numbered 0 to 8.
        return 9;
    }

    @Override
    public int getItemViewType(int position) {
        // The sets are tested in a fixed order, so a position added to more than one set takes the
        // first kind found; positions in no set are plain rows.
        if (headerIndices.contains(position))
            return HEADER_TYPE;
        else if (titleIndices.contains(position))
            return TITLE_TYPE;
        else if (radioIndices.contains(position))
            return RADIO_TYPE;
        else if (switchIndices.contains(position))
            return SWITCH_TYPE;
        else if (pairIndices.contains(position))
            return PAIR_TYPE;
        else if (imageIndices.contains(position))
            return IMAGE_TYPE;
        else if (editIndices.contains(position))
            return EDIT_TYPE;
        else if (seekBarIndices.contains(position))
            return SEEK_TYPE;
        else
            return NONE_TYPE;
    }

    /**
     * Reuses convertView when ListView passes one, which it does only for a view of the same kind,
     * and otherwise builds one with createViewForType; then it writes the row string into the
     * children found by their fixed ids.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (convertView == null)
            convertView = createViewForType(type);
        else if (type == RADIO_TYPE) {
            // A recycled radio group still holds the previous row's buttons and listener; the
            // listener is removed first, so clearCheck cannot report a change to it.
            RadioGroup items = convertView.findViewById(300001);
            items.setOnCheckedChangeListener(null);
            items.removeAllViews();
            items.clearCheck();
        }
        switch (type) {
            case NONE_TYPE:
            case HEADER_TYPE:
            case TITLE_TYPE:
                ((TextView) convertView).setText(getItem(position));
                break;
            case RADIO_TYPE: {
                break;
            }
            case SWITCH_TYPE: {
                TextView textView = convertView.findViewById(400002);
                textView.setText(getItem(position));
                break;
            }
            case PAIR_TYPE: {
                // label and value are separated by a tab
                String[] splitt = getItem(position).split("\t");
                TextView left = convertView.findViewById(500001);
                TextView right = convertView.findViewById(500002);
                // Only the first two tab-separated parts are shown. Example: the string Volume, a
                // tab, then 80 puts Volume on the left and 80 on the right; a string without a
                // tab, or with nothing after it, fills the left side with the whole string and
                // blanks the right.
                if (splitt.length > 1) {
                    left.setText(splitt[0]);
                    right.setText(splitt[1]);
                } else {
                    left.setText(getItem(position));
                    right.setText("");
                }
                break;
            }
            case IMAGE_TYPE: {
                TextView textView = convertView.findViewById(600002);
                textView.setText(getItem(position));
                break;
            }
            case EDIT_TYPE: {
                EditText editText = ((EditText) convertView);
                // A reused or already filled edit field keeps its text, so the row string only
                // fills an empty field and does not overwrite typed input.
                if (editText.getText().length() == 0)
                    editText.setText(getItem(position));
                break;
            }
        }
        // Each row view carries its row string as its tag, whatever its kind.
        convertView.setTag(getItem(position));
        return convertView;
    }

    /**
     * Stores index as the header's id; the row still goes to the end, so index sets only the id,
     * not the position.
     */
    public void addHeaderAt(String item, int index) {
        itemIds.add(index);
        items.add(item);
        headerIndices.add(items.size() - 1);
    }

    public void addImageItem(String item) {
        addImageItemAt(item, getCount());
    }

    @Override
    public boolean isEnabled(int position) {
        // Seek rows are not enabled as list items, so tapping one is not an item click; every
        // other kind reports enabled.
        return !(getItemViewType(position) == SEEK_TYPE);
    }

    /**
     * As with addHeaderAt, index becomes the id and the row is appended.
     */
    public void addImageItemAt(String item, int index) {
        itemIds.add(index);
        items.add(item);
        imageIndices.add(items.size() - 1);
    }

    public void addPlainItem(String item) {
        addPlainItemAt(item, getCount());
    }

    /**
     * Plain rows join no index set, which is why getItemViewType returns NONE_TYPE for them.
     */
    public void addPlainItemAt(String item, int index) {
        itemIds.add(index);
        items.add(item);
    }

    /**
     * The parameter named items is the row string; this.items is the list.
     */
    public void addRadioItem(String items, int id) {
        itemIds.add(id);
        this.items.add(items);
        radioIndices.add(this.items.size() - 1);
    }

    public void addTitleItem(String item) {
        addTitleItemAt(item, getCount());
    }

    public void addTitleItemAt(String item, int index) {
        itemIds.add(index);
        items.add(item);
        titleIndices.add(items.size() - 1);
    }

    public void addSeekBarItem(String item, int id) {
        itemIds.add(id);
        items.add(item);
        seekBarIndices.add(items.size() - 1);
    }

    public void addSwitchItem(String item, int id) {
        itemIds.add(id);
        items.add(item);
        switchIndices.add(items.size() - 1);
    }

    public void addPairItem(String item) {
        addPairItemAt(item, getCount());
    }

    public void addPairItemAt(String item, int index) {
        itemIds.add(index);
        items.add(item);
        pairIndices.add(items.size() - 1);
    }

    /**
     * Empties all lists and sets and clears both match positions; searchQuery is kept, so
     * findAdjacentMatch goes on using the last query.
     */
    public void clearItems() {
        items.clear();
        itemIds.clear();
        headerIndices.clear();
        titleIndices.clear();
        radioIndices.clear();
        switchIndices.clear();
        pairIndices.clear();
        imageIndices.clear();
        editIndices.clear();
        seekBarIndices.clear();
        matchIndex = -1;
        lastMatchIndex = -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Uses each button's position as its id.
     */
    public void populateRadioGroup(RadioGroup radioGroup, String[] items) {
        populateRadioGroupWithIds(radioGroup, items, null);
    }

    /**
     * Adds one button per string at positions 0, 1, 2 and so on; when ids is given, ids[i] becomes
     * the id of button i, so ids needs at least as many entries as items.
     */
    public void populateRadioGroupWithIds(RadioGroup radioGroup, String[] items, int[] ids) {
        int i = 0;
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        for (String item : items) {
            RadioButton button = new RadioButton(activity);
            // A transparent button drawable hides the radio mark, leaving the text on its colored
            // background.
            button.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            button.setPadding(0, 0, 0, 0);
            button.setText(item);
            button.setTextSize(14);
            button.setGravity(Gravity.CENTER);
            if (ids == null)
                button.setId(i);
            else
                button.setId(ids[i]);
            button.setTypeface(MainWindowController.luminBoldTypeface);
            button.setTextColor(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.RadioCellTextColor)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                button.setBackgroundColor(Color.WHITE);
                button.setBackgroundTintList(ContextCompat.getColorStateList(activity, ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.RadioCellColor)));
            } else
                button.setBackgroundResource(ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.RadioCellColor));
            radioGroup.addView(button, i++, params);
        }
        // The group's weight equals the number of buttons: with 3 options each button has weight 1
        // and the group weight 3.
        radioGroup.setLayoutParams(new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, items.length));
    }

    /**
     * Returns the string resource, or an empty string when no activity is set.
     */
    public String getString2(@StringRes int resId) {
        if (activity != null) {
            return activity.getString(resId);
        } else {
            return "";
        }
    }

    public Activity getActivity2() {
        return activity;
    }

    /**
     * Returns the position of a row with this id whose kind fits type, or -1. Only rows from the
     * first to the last occurrence of id are visited, and the getItemId check skips rows between
     * them with another id. Ids can repeat across kinds, so type chooses among them.
     */
    public int findItemIndex(int id, int type) {
        int index = itemIds.indexOf(id);
        int lastIndex = itemIds.lastIndexOf(id);
        for (; index > -1 && (index <= lastIndex); index++) {
            if (getItemId(index) == id) {
                // a type check that misses falls through to the following ones
                switch (type) {
                    // NONE_TYPE skips the kind checks and goes straight to the plain-row test
                    // below.
                    case NONE_TYPE:
                        break;
                    // Because of the fall-through, a type accepts its own kind and each kind
                    // listed after it: SWITCH_TYPE matches switch, pair, image, edit or seek rows.
                    case HEADER_TYPE:
                        if (headerIndices.contains(index))
                            return index;
                    case TITLE_TYPE:
                        if (titleIndices.contains(index))
                            return index;
                    case RADIO_TYPE:
                        if (radioIndices.contains(index))
                            return index;
                    case SWITCH_TYPE:
                        if (switchIndices.contains(index))
                            return index;
                    case PAIR_TYPE:
                        if (pairIndices.contains(index))
                            return index;
                    case IMAGE_TYPE:
                        if (imageIndices.contains(index))
                            return index;
                    case EDIT_TYPE:
                        if (editIndices.contains(index))
                            return index;
                    case SEEK_TYPE:
                        if (seekBarIndices.contains(index))
                            return index;
                        // When the last kind check misses, control leaves the switch and reaches
                        // the plain-row test below.
                        break;
                    default:
                        // Any other type value skips the row, so an unknown type always returns
                        // -1.
                        continue;
                }
                // Accepts a row in none of the six sets tested, which covers plain, edit and seek
                // rows. Example: itemIds 0, 7, 2, 7 with row 1 a header and row 3 a switch;
                // findItemIndex(7, SWITCH_TYPE) rejects row 1 here, skips row 2 by id and returns
                // 3.
                if (!headerIndices.contains(index)
                        && !titleIndices.contains(index)
                        && !radioIndices.contains(index)
                        && !switchIndices.contains(index)
                        && !pairIndices.contains(index)
                        && !imageIndices.contains(index)) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    public String getItem(int position) {
        // A position outside items throws IndexOutOfBoundsException, unlike getItemId, which
        // returns -1.
        return items.get(position);
    }
}
