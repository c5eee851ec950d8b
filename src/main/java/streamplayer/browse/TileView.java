/*
 * Builds one browse tile: a vertical layout inflated from a layout resource by name, holding three
 * auto-resizing labels, a cover image with a drop-shadow view behind it, and two optional badges.
 * Construction runs initViews and then updateTheme, which both read views that initViews finds, so
 * that order matters. The loadArt* and setArtImageRes methods each stretch the cover to
 * MATCH_PARENT and point the shared image fetcher at it. hideCoverShadow, showCoverShadow and the
 * global layout listener share the shadow state: hiding arms the listener, and the listener or
 * showCoverShadow brings the shadow back. onSizeChanged reloads artUrl at the new frame width.
 */
package streamplayer.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velvenia.LuminController;

import app.browse.QobuzService;
import app.browse.TidalProvider;
import app.theme.ThemeResolver;
import app.settings.SettingsListAdapter;
import app.image.ImageFetcher;
import app.image.ImageFetcher2;

import streamplayer.common.AutoResizeTextView;
import streamplayer.common.RecyclingImageView;
import streamplayer.controller.MainWindowController;

public class TileView extends LinearLayout {

    /**
     * Static and shared by every tile, first computed at class load from the main window's
     * metrics; each initViews call overwrites both with values for the current device type.
     */
    public static int tilePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, MainWindowController.mainWindow.getResources().getDisplayMetrics());
    public static int labelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MainWindowController.mainWindow.getResources().getDisplayMetrics());

    public AutoResizeTextView primaryLabel = null;
    /**
     * Only its height is changed (phones only); it is never given text.
     */
    public View primaryLabelRef = null;
    public AutoResizeTextView secondaryLabel = null;
    public AutoResizeTextView tertiaryLabel = null;
    public RecyclingImageView coverArt = null;
    public View coverArtShadow = null;
    public View coverArtFrame = null;

    /**
     * Starts GONE in initViews; nothing here shows it again.
     */
    public ImageView upnpTypeIcon = null;
    public ImageView mqaIcon = null;

    public ImageFetcher imageLoader;

    /**
     * Chooses the radio or blank placeholder icon, and fetch type 2 or 3, when onSizeChanged
     * reloads artUrl.
     */
    public boolean isRadio = false;
    /**
     * Reloaded by onSizeChanged when non-empty; an empty or null value skips that reload.
     */
    public String artUrl = "";

    // Shows the shadow again once the cover art no longer fills its parent.
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Runs on each layout pass while armed by hideCoverShadow, and does nothing while the
        // cover is still MATCH_PARENT on both axes. As soon as either axis differs, it shows the
        // shadow and unregisters itself, so it fires at most once per arming. Exceptions are
        // printed rather than thrown out of the layout pass.
        @Override
        public void onGlobalLayout() {
            try{
                View cover_art_shadow = coverArtShadow;
                View cover_art = coverArt;

                if ((cover_art_shadow != null) && (cover_art != null)) {
                    if ((cover_art.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) ||
                            (cover_art.getLayoutParams().width != ViewGroup.LayoutParams.MATCH_PARENT)) {
                        cover_art_shadow.setVisibility(View.VISIBLE);
                        // The observer is fetched from the view again here rather than kept,
                        // because a view can get a different ViewTreeObserver when it is attached.
                        ViewTreeObserver obs = cover_art.getViewTreeObserver();
                        obs.removeOnGlobalLayoutListener(this);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes null attributes and style 0, so only the inflated layout and the code below set up
     * the tile.
     */
    public TileView(Context context) {
        this(context, null, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
        updateTheme();
    }

    /**
     * Needs primaryLabel, coverArtShadow and coverArt from initViews, so it cannot run before it.
     * It is public so the theme can be applied again later.
     */
    public final void updateTheme() {
        int[] titleOffsets = ThemeResolver.getShadowOffsets(ThemeResolver.ColorKey.QueueViewTitleShadowColor);

        // Offsets are read as {dx, dy}, so fewer than two entries, or null, clears the label
        // shadow instead of drawing one with radius 1.
        if((titleOffsets != null) && (titleOffsets.length > 1)) {
            primaryLabel.setShadowLayer(
                    1,
                    titleOffsets[0],
                    titleOffsets[1],
                    ContextCompat.getColor(getContext(), ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.QueueViewTitleShadowColor)));
        } else {
            primaryLabel.setShadowLayer(0, 0, 0, 0);
        }

        SharedPreferences settings = getContext().getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
        // The stored int equal to 1 drops the shadow background and cover padding. Any other
        // value, including a missing key (which defaults to 0), uses the shadow.
        if(settings.getInt(SettingsListAdapter.getPreferenceKey(4008), 0) == 1) {
            coverArtShadow.setBackgroundResource(0);
            coverArt.setPadding(0, 0, 0, 0);
        }
        else{
            final float scale = this.getResources().getDisplayMetrics().density;
            // 5dp of right and bottom padding leaves room for the shadow behind the cover. For
            // example, density 2.0 gives 10px and density 1.5 gives 7px, since the cast truncates
            // 7.5.
            int px = (int)(5.0f * scale);
            coverArtShadow.setBackgroundResource(MainWindowController.mainWindow.getResources().getIdentifier("dropshadow", "drawable", MainWindowController.mainWindow.getPackageName()));
            coverArt.setPadding(0, 0, px, px);
        }
    }

    /**
     * Acts only if the shadow is not already GONE, so repeated loads do not keep adding the
     * listener.
     */
    public final void hideCoverShadow() {
        hideCoverShadow(false);
    }

    /**
     * With force true the listener is armed even when the shadow is already GONE. initViews relies
     * on this because the inflated shadow may start with any visibility.
     */
    public final void hideCoverShadow(boolean force) {
        View cover_art_shadow = coverArtShadow;
        View cover_art = coverArt;

        if((cover_art_shadow != null) && (cover_art != null)) {
            if(force || (cover_art_shadow.getVisibility() != View.GONE)) {
                cover_art_shadow.setVisibility(View.GONE);

                ViewTreeObserver obs = cover_art.getViewTreeObserver();
                obs.addOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    /**
     * Reads every child view by resource name and sets text-size limits, so the inflated layout
     * must contain these ids. Only mqaIcon may be missing. Because it also sets the static padding
     * and height fields, the last tile created decides them for all tiles.
     */
    public final void initViews() {
        boolean isTablet = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));

        if(isTablet) {
            tilePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, MainWindowController.mainWindow.getResources().getDisplayMetrics());
            labelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, MainWindowController.mainWindow.getResources().getDisplayMetrics());
        }
        else {
            // At density 2.0 a phone gets 8px side padding and 34px label rows; a tablet gets 20px
            // and 40px.
            tilePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, MainWindowController.mainWindow.getResources().getDisplayMetrics());
            labelHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, MainWindowController.mainWindow.getResources().getDisplayMetrics());
        }

        int ly = MainWindowController.mainWindow.getResources().getIdentifier("media_tile", "layout", MainWindowController.mainWindow.getPackageName());
        LayoutInflater.from(getContext()).inflate(ly, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);
        // Padding goes only on the sides; gravity BOTTOM stacks the content at the foot of the
        // tile.
        setPadding(tilePadding, 0, tilePadding, 0);
        // Turning off clipping lets the cover's drop shadow and padding draw past the tile bounds.
        setClipChildren(false);
        setClipToPadding(false);

        primaryLabel = (AutoResizeTextView)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_label_1", "id", MainWindowController.mainWindow.getPackageName()));
        primaryLabelRef = (View)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_label_1_ref", "id", MainWindowController.mainWindow.getPackageName()));
        secondaryLabel = (AutoResizeTextView)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_label_2", "id", MainWindowController.mainWindow.getPackageName()));
        tertiaryLabel = (AutoResizeTextView)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_label_3", "id", MainWindowController.mainWindow.getPackageName()));
        coverArt = (RecyclingImageView)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_cover_art", "id", MainWindowController.mainWindow.getPackageName()));
        coverArtShadow = (View)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_cover_art_shadow", "id", MainWindowController.mainWindow.getPackageName()));
        coverArtFrame = (View)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_coverart_frame", "id", MainWindowController.mainWindow.getPackageName()));

        upnpTypeIcon = (ImageView)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("media_tile_upnp_type", "id", MainWindowController.mainWindow.getPackageName()));
        upnpTypeIcon.setVisibility(View.GONE);

        mqaIcon = (ImageView)findViewById(MainWindowController.mainWindow.getResources().getIdentifier("cell_mqa_icon", "id", MainWindowController.mainWindow.getPackageName()));
        if(mqaIcon != null){
            mqaIcon.setVisibility(View.GONE);
        }


        // The tile starts with the shadow hidden until a layout change or showCoverShadow reveals
        // it.
        hideCoverShadow(true);

        isRadio = false;

        if (isTablet) {
            primaryLabel.setMaxTextSize(17);
            secondaryLabel.setMaxTextSize(15);
            tertiaryLabel.setMaxTextSize(15);
            primaryLabel.setMinTextSize(14);
            secondaryLabel.setMinTextSize(13);
            tertiaryLabel.setMinTextSize(13);
        }
        else{

            primaryLabel.setMaxTextSize(14);
            secondaryLabel.setMaxTextSize(13);
            tertiaryLabel.setMaxTextSize(13);
            primaryLabel.setMinTextSize(11);
            secondaryLabel.setMinTextSize(10);
            tertiaryLabel.setMinTextSize(10);

            // Only phones pin the three label rows to labelHeight; tablets keep the heights from
            // the layout file.
            ViewGroup.LayoutParams layoutParams = primaryLabelRef.getLayoutParams();
            layoutParams.height = labelHeight;
            primaryLabelRef.setLayoutParams(layoutParams);


            layoutParams = secondaryLabel.getLayoutParams();
            layoutParams.height = labelHeight;
            secondaryLabel.setLayoutParams(layoutParams);

            layoutParams = tertiaryLabel.getLayoutParams();
            layoutParams.height = labelHeight;
            tertiaryLabel.setLayoutParams(layoutParams);
        }

        // Long titles lose their middle, so both the start and the end of the text stay visible.
        primaryLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        secondaryLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tertiaryLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        // Every tile shares the controller's single fetcher, so a setLoadingImage or setImageSize
        // call made for one tile also applies to the next load from any tile.
        imageLoader = MainWindowController.mImageFetcher;
    }

    /**
     * The work is posted to the view's queue, so it runs after the current layout pass rather than
     * during this call. center_square_crop picks fetch type 2, and otherwise type 3.
     */
    public void loadArt(final String imageUrl, final int defaultArtRes, final boolean center_square_crop) {
        post(new Runnable() {
            @Override public void run() {
                if (coverArt.getLayoutParams() != null) {
                    coverArt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    coverArt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    coverArt.setLayoutParams(coverArt.getLayoutParams());

                    hideCoverShadow();
                }

                // The placeholder is set before either branch, so the fetcher holds this tile's
                // default until the request starts.
                imageLoader.setLoadingImage(defaultArtRes);
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    imageLoader.loadImage(imageUrl, coverArt, center_square_crop ? 2 : 3);
                } else {
                    coverArt.setImageResource(defaultArtRes);
                    ImageFetcher2.cancelWork(coverArt);
                    showCoverShadow();
                }
            }
        });
    }

    /**
     * Runs synchronously, unlike loadArt. A null item or an imageUrl equal to "" falls back to the
     * default image; a null imageUrl passes the check and is handed to the fetcher.
     */
    public void loadArtFromItem(QobuzService.BrowseItem item, final int defaultArtRes, final boolean center_square_crop) {
        if (coverArt.getLayoutParams() != null) {
            coverArt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            coverArt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            coverArt.setLayoutParams(coverArt.getLayoutParams());

            hideCoverShadow();
        }

        imageLoader.setLoadingImage(defaultArtRes);
        if (item != null && !"".equals(item.imageUrl)) {

            imageLoader.setLoadingImage(defaultArtRes);

            // Trace: with an id and a coverUrl the fetcher has not marked unavailable, it loads
            // coverUrl with type 4. If coverUrl is marked unavailable, or coverUrl is null, it
            // loads imageUrl with type 7. Without an id, it always loads imageUrl with type 7.
            if (item.id != null) {
                String url = item.imageUrl;
                int type = 7;
                // The cover URL is preferred with type 4 unless the fetcher has marked it
                // unavailable; then imageUrl is used with type 7.
                if (item.coverUrl != null) {
                    url = item.coverUrl;
                    if (!MainWindowController.mImageFetcher.isUnavailable(url)) {
                        type = 4;
                    }
                    else {
                        url = item.imageUrl;
                    }
                }
                imageLoader.loadImage(url, coverArt, type);
            }
            else {
                imageLoader.loadImage(item.imageUrl, coverArt, 7);
            }
        } else {
            coverArt.setImageResource(defaultArtRes);
            ImageFetcher2.cancelWork(coverArt);
            showCoverShadow();
        }
    }

    /**
     * Same stretch-then-load pattern as loadArtFromItem, but the placeholder is set only when
     * there is something to fetch.
     */
    public void loadArtFromMix(TidalProvider.MediaItem item, final int defaultArtRes, final boolean center_square_crop) {
        if (coverArt.getLayoutParams() != null) {
            coverArt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            coverArt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            coverArt.setLayoutParams(coverArt.getLayoutParams());

            hideCoverShadow();
        }

        if (item != null && !"".equals(item.imageUrl)) {
            imageLoader.setLoadingImage(defaultArtRes);
            // With both type and description, a URL is built from them with size argument 3 and
            // loaded as type 4. If the fetcher has marked that URL unavailable, imageUrl is loaded
            // as type 6 instead.
            if (item.type != null && item.description != null) {
                String url = TidalProvider.buildImageUrl(item.description, item.type, 3);
                int type = 6;
                if (!MainWindowController.mImageFetcher.isUnavailable(url)) {
                    type = 4;
                }
                else
                {
                    url = item.imageUrl;
                }

                imageLoader.loadImage(url, coverArt, type);
            }
            else {
                String url = item.imageUrl;
                int type = 6;
                // Paths under "mixes/daily/track" get the token from the controller singleton
                // appended directly, with no separator, before they are fetched.
                if(url != null && url.startsWith("mixes/daily/track")){
                    url += LuminController.getInstance().getTidalToken();
                }
                imageLoader.loadImage(url, coverArt, type);
            }
        } else {
            coverArt.setImageResource(defaultArtRes);
            ImageFetcher2.cancelWork(coverArt);
            showCoverShadow();
        }
    }

    /**
     * Synchronous like loadArtFromItem. center_square_crop switches the fetch type from 4 to 5; a
     * null or empty URL shows the default resource and the shadow.
     */
    public void loadArtFromUrl(final String imageUrl, final int defaultArtRes, final boolean center_square_crop) {
        if (coverArt.getLayoutParams() != null) {
            coverArt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            coverArt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            coverArt.setLayoutParams(coverArt.getLayoutParams());

            hideCoverShadow();
        }

        imageLoader.setLoadingImage(defaultArtRes);
        if (imageUrl != null && !imageUrl.isEmpty()) {
            int type = 4;
            if(center_square_crop){
                type = 5;
            }
            imageLoader.loadImage(imageUrl, coverArt, type);
        } else {
            coverArt.setImageResource(defaultArtRes);
            ImageFetcher2.cancelWork(coverArt);

            showCoverShadow();
        }
    }

    /**
     * Makes the shadow visible and disarms the layout listener, so the listener cannot act on a
     * tile whose shadow is already shown.
     */
    public final void showCoverShadow() {
        View cover_art_shadow = coverArtShadow;
        View cover_art = coverArt;
        if((cover_art_shadow != null) && (cover_art != null)) {
            cover_art_shadow.setVisibility(View.VISIBLE);
            ViewTreeObserver obs = cover_art.getViewTreeObserver();
            obs.removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * The follow-up is posted so that it reads coverArtFrame's width after layout has given it
     * one; a width of 0 still updates the fetcher size but skips the reload.
     */
    @Override
    public void onSizeChanged(int width, int height, int old_width, int old_height) {
        super.onSizeChanged(width, height, old_width, old_height);

        post(new Runnable() {
            @Override public void run() {
                primaryLabel.resizeText();
                secondaryLabel.resizeText();
                tertiaryLabel.resizeText();

                int coverArtWidth = coverArtFrame.getWidth();

                // This sets the size on the shared fetcher, so any tile's later load uses the
                // frame width of the tile that was resized last.
                imageLoader.setImageSize(coverArtWidth);
                if ((coverArtWidth > 0) && (artUrl != null) && (artUrl.length() > 0))  {
                    imageLoader.setLoadingImage(
                            ThemeResolver.getIconResourceId(
                                    isRadio ? ThemeResolver.IconDrawableKey.cover_art_radio_150x150 : ThemeResolver.IconDrawableKey.cover_art_blank_150x150));
                    imageLoader.loadImage(artUrl, coverArt, isRadio ? 2 : 3);
                }


                SharedPreferences settings = getContext().getSharedPreferences("DeviceSettingTag", Context.MODE_PRIVATE);
                // Unlike updateTheme, the value-1 branch here resets only the padding; the
                // shadow's background is left as it was.
                if(settings.getInt(SettingsListAdapter.getPreferenceKey(4008), 0) == 1) {
                    coverArt.setPadding(0, 0, 0, 0);
                }
                else{
                    final float scale = getResources().getDisplayMetrics().density;
                    int px = (int)(5.0f * scale);
                    coverArtShadow.setBackgroundResource(MainWindowController.mainWindow.getResources().getIdentifier("dropshadow", "drawable", MainWindowController.mainWindow.getPackageName()));
                    coverArt.setPadding(0, 0, px, px);
                }
            }
        });
    }

    /**
     * Posted like loadArt. Shows the shadow and disarms the listener instead of hiding it, since a
     * local resource needs no later layout change.
     */
    public void setArtImageRes(final int res) {
        post(new Runnable() {
            @Override public void run() {
                if (coverArt.getLayoutParams() != null) {
                    coverArt.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    coverArt.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    coverArt.setLayoutParams(coverArt.getLayoutParams());

                    showCoverShadow();
                }

                // The resource also becomes the shared fetcher's loading image, so it remains in
                // effect for later loads on any tile.
                imageLoader.setLoadingImage(res);
                ImageFetcher2.cancelWork(coverArt);

                coverArt.setImageResource(res);
            }
        });
    }

}
