/*
 * Shows a settings page that either sends the user to install Spotify or opens the installed
 * Spotify app, depending on whether the package is present. onCreateView inflates the layout and
 * looks up every view by resource name through getIdentifier on mainWindow's resources. It then
 * styles the instruction text and both buttons and wires their click handlers. onViewCreated
 * paints the background and sets the logo, and onResume picks which of the two buttons is visible.
 * The view fields are assigned in onCreateView, so the later callbacks rely on it having run
 * first.
 */
package app.settings;

import static streamplayer.controller.MainWindowController.mainWindow;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.image.DeviceCapabilities;
import app.resources.StringResources;
import app.theme.ThemeResolver;
import streamplayer.controller.MainWindowController;

public class SpotifyInstallFragment extends Fragment {
    public ImageView spotifyIcon;
    public Button spotifyButton;
    public Button openSpotifyButton;
    public TextView instructionText;

    public SpotifyInstallFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resources are resolved by name at runtime rather than through generated constants, so a
        // renamed layout makes getIdentifier return 0 and the inflate call fails.
        View view = inflater.inflate(mainWindow.getResources().getIdentifier("spotify_inst", "layout",
                mainWindow.getPackageName()), container, false);

        spotifyIcon = (ImageView) view.findViewById(mainWindow.getResources().getIdentifier("spotify_icon", "id",
                mainWindow.getPackageName()));

        int colorType = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingSectionTitleFontColor);
        // getColor turns the theme's colour resource id into the packed ARGB value that
        // setTextColor expects, despite the variable's name.
        int colorResId = ContextCompat.getColor(mainWindow, colorType);
        instructionText = (TextView) view.findViewById(mainWindow.getResources().getIdentifier("spotify_text", "id",
                mainWindow.getPackageName()));
        instructionText.setTypeface(MainWindowController.luminBoldTypeface);
        instructionText.setTextColor(colorResId);
        // The instruction format string receives the app name twice, filling its first two
        // placeholders in order.
        instructionText.setText(String.format(getString(StringResources.spotify_instruction),
                mainWindow.getAppName(), mainWindow.getAppName()));

        spotifyButton = (Button) view.findViewById(mainWindow.getResources().getIdentifier("spotify_get_spotify", "id",
                mainWindow.getPackageName()));
        spotifyButton.setTypeface(MainWindowController.luminBoldTypeface);
        spotifyButton.setText(StringResources.get_spotify);
        spotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the Play Store app through the market scheme first; if no activity
                    // handles that, it falls back to the store web page in a browser.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.spotify.music")));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")));
                }
            }
        });

        openSpotifyButton = (Button) view.findViewById(mainWindow.getResources().getIdentifier("spotify_open_spotify", "id",
                mainWindow.getPackageName()));
        openSpotifyButton.setTypeface(MainWindowController.luminBoldTypeface);
        openSpotifyButton.setText(StringResources.open_spotify);
        openSpotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(17)
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The bare spotify: URI launches the Spotify app when it is installed; an
                    // ActivityNotFoundException leads to the same store-then-web chain as the
                    // install button.
                    i.setData(Uri.parse("spotify:"));
                    // EXTRA_REFERRER exists only from API 17, hence the version check and the
                    // TargetApi annotation on this method.
                    if (DeviceCapabilities.hasJellyBeanMr1()) {
                        i.putExtra(Intent.EXTRA_REFERRER,
                                Uri.parse("android-app://" + getContext().getPackageName()));
                    }
                    startActivity(i);

                } catch (ActivityNotFoundException anf) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.spotify.music")));
                    } catch (ActivityNotFoundException anf_another) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music")));
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume rather than once, so coming back after installing or removing
        // Spotify swaps the buttons; exactly one of the two is visible.
        if (DeviceCapabilities.isPackageInstalled(getContext(), "com.spotify.music")) {
            openSpotifyButton.setVisibility(View.VISIBLE);
            spotifyButton.setVisibility(View.GONE);
        } else {
            openSpotifyButton.setVisibility(View.GONE);
            spotifyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreateView because getView() returns null until onCreateView
        // has returned its view.
        applyBackgroundColor();
        spotifyIcon.setImageResource(mainWindow.getResources().getIdentifier("spotify_logo_rgb_green", "drawable",
                mainWindow.getPackageName()));
    }

    public void applyBackgroundColor() {
        int colorType = ThemeResolver.getColorResourceId(ThemeResolver.ColorKey.SettingBackgroundColor);
        int color = ContextCompat.getColor(getContext(), colorType);
        View view = getView();
        view.setBackgroundColor(color);
    }
}
