/*
 * Runs a firmware upgrade popup whose look is set by an integer state: 1 asks whether to upgrade,
 * 2 shows download progress with a cancel button, and 3 shows a spinner while upgrading. setState
 * stores the state and rebuilds the views only once they exist; onViewCreated replays the stored
 * state, so callers may set it before the dialog is shown. setTitle, setMessage and setProgress
 * cache or apply text the same way. Button answers go to the UPnP_Manager singleton, and
 * serverMode chooses between its server and message reply methods. The window keeps the screen on
 * while shown, and onDestroy calls ResetScreenON.
 */
package app.browse;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.StringResources;
import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class UpgradeDialog extends DialogFragment {
    public TextView titleView;
    public TextView messageView;
    public Button yesButton;
    public Button noButton;
    public Button infoButton;
    public ProgressBar progressBar;
    public ProgressBar spinner;
    /**
     * Cached so text set before the view exists is applied at the end of setState.
     */
    public String titleText;
    public String messageText;
    /**
     * The default 0 matches no branch in setState, so only the title styling and the cached texts
     * are applied.
     */
    public int state = 0;
    public boolean serverMode = false;
    /**
     * Never null, because setOptions replaces null with "".
     */
    public String anchor = "";

    /**
     * Both values are read when a button is clicked, so calling this any time before the click
     * takes effect.
     */
    public void setOptions(boolean serveronly, String anchor) {
        this.serverMode = serveronly;
        if (anchor != null) {
            this.anchor = anchor;
        } else {
            this.anchor = "";
        }
    }

    // 1: ask to upgrade, 2: downloading, 3: upgrading
    public void setState(int i) {
        this.state = i;
        // The views exist only after onCreateView. Before that, only the state is stored, and
        // onViewCreated applies it later.
        if (getView() != null) {
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setTypeface(MainWindowController.luminBoldTypeface);
            int currentState = this.state;
            if (currentState != 1) {
                if (currentState != 2) {
                    if (currentState == 3) {
                        this.messageView.setVisibility(View.GONE);
                        this.progressBar.setVisibility(View.GONE);
                        this.yesButton.setVisibility(View.GONE);
                        this.noButton.setVisibility(View.GONE);
                        // Hidden buttons also lose their listeners, so a handler from an earlier
                        // state cannot fire.
                        this.noButton.setOnClickListener((View.OnClickListener) null);
                        this.infoButton.setVisibility(View.GONE);
                        this.spinner.setVisibility(View.VISIBLE);
                        // setTitle and setMessage update the cached texts, which are then written
                        // again at the end of this method.
                        setTitle(getString(StringResources.upgrading));
                        setMessage("");
                    }
                } else {
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.yesButton.setVisibility(View.GONE);
                    this.yesButton.setOnClickListener((View.OnClickListener) null);
                    this.noButton.setVisibility(View.VISIBLE);
                    this.noButton.setText(StringResources.cancel);
                    this.noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel sends renderer update state 5, starts the firmware check
                            // thread, then closes the dialog.
                            UPnP_Manager.getInstance().RendererUpdateState(5);
                            UPnP_Manager.getInstance().RendererCheckFirmwareThread();
                            UpgradeDialog.this.dismiss();
                        }
                    });
                    this.infoButton.setVisibility(View.GONE);
                    this.infoButton.setOnClickListener((View.OnClickListener) null);
                    this.spinner.setVisibility(View.GONE);
                    setTitle(getString(StringResources.downloading));
                    // Gravity 5 is Gravity.RIGHT, which right-aligns the percentage text.
                    this.messageView.setGravity(5);
                    setMessage("0%");
                    // A maximum of 100 makes setProgress values percentages.
                    this.progressBar.setMax(100);
                }
            } else {
                // State 1 leaves the cached title and message unchanged, so the caller's question
                // text shows.
                this.progressBar.setVisibility(View.GONE);
                this.yesButton.setVisibility(View.VISIBLE);
                this.yesButton.setText(StringResources.yes);
                this.yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UpgradeDialog.this.serverMode) {
                            // "Yes" replies 1 and "No" replies -1, sent to the server or the
                            // message method depending on serverMode.
                            UPnP_Manager.getInstance().PopUpServerReply(1);
                        } else {
                            UPnP_Manager.getInstance().PopUpMessageReply(1);
                        }
                        UpgradeDialog.this.dismiss();
                    }
                });
                this.noButton.setVisibility(View.VISIBLE);
                this.noButton.setText(StringResources.no);
                this.noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (UpgradeDialog.this.serverMode) {
                            UPnP_Manager.getInstance().PopUpServerReply(-1);
                        } else {
                            UPnP_Manager.getInstance().PopUpMessageReply(-1);
                        }
                        UpgradeDialog.this.dismiss();
                    }
                });
                // The info button is shown only for one app target; other targets hide it and
                // clear its listener.
                if (MainWindowController.mainWindow.getAppTarget() == MainWindowController.AppTarget.LUMIN) {
                    this.infoButton.setVisibility(View.VISIBLE);
                    this.infoButton.setText(StringResources.more);
                    this.infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String url;
                            if (UpgradeDialog.this.serverMode) {
                                url = "http://www.audio-vendor.example/l1-firmware-notes.html";
                            } else {
                                url = "http://www.audio-vendor.example/firmware-notes.html";
                            }
                            // An empty anchor opens the notes page as is. Otherwise "%s#%s"
                            // appends it as a fragment, giving the page address, "#", then the
                            // anchor.
                            if (UpgradeDialog.this.anchor == null || UpgradeDialog.this.anchor.isEmpty()) {
                                MainWindowController.mainWindow.startWebView(url);
                            } else {
                                MainWindowController.mainWindow.startWebView(String.format("%s#%s", new Object[]{url, UpgradeDialog.this.anchor}));
                            }
                        }
                    });
                } else {
                    this.infoButton.setVisibility(View.GONE);
                    this.infoButton.setOnClickListener((View.OnClickListener) null);
                }
                this.spinner.setVisibility(View.GONE);
            }
            this.titleView.setText(this.titleText);
            this.messageView.setText(this.messageText);
        }
    }

    public void setMessage(String message) {
        this.messageText = message;
        TextView textView = this.messageView;
        if (textView != null) {
            textView.setText(message);
        }
    }

    /**
     * Updates the bar and replaces the message with the percentage. For example, 42 gives bar 42
     * of 100 and "42%". Before the views exist, the call has no effect.
     */
    public void setProgress(int i) {
        ProgressBar bar = this.progressBar;
        if (bar != null) {
            bar.setProgress(i);
        }
        TextView textView = this.messageView;
        if (textView != null) {
            textView.setText(String.format("%d%%", new Object[]{Integer.valueOf(i)}));
        }
    }

    @Override
    public void dismiss() {
        // Closing is skipped when the fragment is detached or not added, so late callbacks can
        // call dismiss without harm.
        if (getActivity() != null && isAdded()) {
            super.dismiss();
        }
    }

    public void setTitle(String title) {
        this.titleText = title;
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before the content is
        // inflated. Flag 128 is FLAG_KEEP_SCREEN_ON.
        getDialog().getWindow().requestFeature(1);
        getDialog().getWindow().addFlags(128);
        // The layout and every view id are resolved by name through getIdentifier. setState relies
        // on all seven fields being set here.
        View inflate = layoutInflater.inflate(MainWindowController.mainWindow.getResources().getIdentifier("upgrade_dialog", "layout", MainWindowController.mainWindow.getPackageName()), viewGroup, false);
        this.titleView = (TextView) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpgradeTitle", "id", MainWindowController.mainWindow.getPackageName()));
        this.messageView = (TextView) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpgradeMsg", "id", MainWindowController.mainWindow.getPackageName()));
        this.yesButton = (Button) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("ButtonYes", "id", MainWindowController.mainWindow.getPackageName()));
        this.noButton = (Button) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("ButtonNo", "id", MainWindowController.mainWindow.getPackageName()));
        this.infoButton = (Button) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("ButtonInfo", "id", MainWindowController.mainWindow.getPackageName()));
        this.progressBar = (ProgressBar) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpgradeBar", "id", MainWindowController.mainWindow.getPackageName()));
        this.spinner = (ProgressBar) inflate.findViewById(MainWindowController.mainWindow.getResources().getIdentifier("UpgradeSpinner", "id", MainWindowController.mainWindow.getPackageName()));
        return inflate;
    }

    @Override
    public void onDestroy() {
        // Restores the screen-on handling in the main window after the keep-screen-on flag set in
        // onCreateView.
        MainWindowController.mainWindow.ResetScreenON();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Applies the state stored before the view existed.
        setState(this.state);
    }
}
