/*
 * Turns horizontal flings into steps through the Qobuz, TIDAL or UPnP browse trail kept in the
 * shared BrowseData model. onFling drops mostly vertical flings and every other sort mode, then
 * asks the model for the item one index below the remaining count on a leftward fling or one above
 * it on a rightward fling. After a step it shows the header view or the album view, as the new
 * item's view mode asks. It returns false after a step and true in every other case, including
 * when an exception is thrown.
 */
package app.browse;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.browse.BrowseData.SortMode;
import app.browse.BrowseData.ViewMode;
import streamplayer.controller.MainWindowController;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onDown(MotionEvent event) {
	    // Returns false, so the down event is not reported as consumed by this listener.
	    return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			// A fling that travels more than 250 px vertically is ignored; e.g. from y=100 to
			// y=400 (300 px) it returns false before the model is read.
			float distanceY = Math.abs(e1.getY() - e2.getY());
			if (distanceY > 250)
				return false;

			BrowseData browseData = MainWindowController.mainWindow.browseViewController.browseModel;
			SortMode sortMode = browseData.getSortMode();
			// Only these three sort modes react; any other mode falls through to return true.
			if(sortMode == SortMode.kSortQobuz || sortMode == SortMode.kSortTidal || sortMode == SortMode.kSortUPNP) {
				// Leftward fling: the finger ends more than 120 px left of its start and moves
				// faster than 200 px/s horizontally. With a remaining count of 3 it loads the item
				// at index 2.
				if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
					if(sortMode == SortMode.kSortUPNP) {
						if(browseData.getUpnpRemainingCount() > 0) {
							// The next line reads upnpValues at currentUpnpId, so this call has to
							// leave them describing the chosen item.
							browseData.getUpnpItemAt(browseData.getUpnpRemainingCount()-1);
							ViewMode viewMode = ViewMode.parseViewMode(browseData.upnpValues.getAsString(browseData.currentUpnpId));
							if(viewMode == ViewMode.kHeaderView)
								MainWindowController.mainWindow.browseViewController.showHeaderView();
							else
								MainWindowController.mainWindow.browseViewController.showAlbumView();
							// Returning here skips the final return true; with a remaining count
							// of 0 nothing loads and the method ends at true.
							return false;
						}
					}
					else if(sortMode == SortMode.kSortTidal) {
						if(browseData.countTidalRemaining() > 0) {
							browseData.getTidalItemAt(browseData.countTidalRemaining()-1);
							ViewMode viewMode = ViewMode.parseViewMode(browseData.tidalValues.getAsString(browseData.tidalId));
							if(viewMode == ViewMode.kHeaderView)
								MainWindowController.mainWindow.browseViewController.showHeaderView();
							else
								MainWindowController.mainWindow.browseViewController.showAlbumView();
							return false;
						}
					}
					else if(sortMode == SortMode.kSortQobuz) {
						if(browseData.countQobuzRemaining() > 0) {
							browseData.getQobuzItemAt(browseData.countQobuzRemaining()-1);
							ViewMode viewMode = ViewMode.parseViewMode(browseData.qobuzValues.getAsString(browseData.qobuzId));
							if(viewMode == ViewMode.kHeaderView)
								MainWindowController.mainWindow.browseViewController.showHeaderView();
							else
								MainWindowController.mainWindow.browseViewController.showAlbumView();
							return false;
						}
					}
				}
				else if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
					if(sortMode == SortMode.kSortUPNP) {
						if(browseData.getUpnpRemainingCount()+1 <= browseData.upnpItems.size()) {
							browseData.getUpnpItemAt(browseData.getUpnpRemainingCount()+1);
							ViewMode viewMode = ViewMode.parseViewMode(browseData.upnpValues.getAsString(browseData.currentUpnpId));
							if(viewMode == ViewMode.kHeaderView)
								MainWindowController.mainWindow.browseViewController.showHeaderView();
							else
								MainWindowController.mainWindow.browseViewController.showAlbumView();
							return false;
						}
					}
					else if(sortMode == SortMode.kSortTidal) {
						if(browseData.countTidalRemaining()+1 <= browseData.tidalItems.size()) {
							browseData.getTidalItemAt(browseData.countTidalRemaining()+1);
							ViewMode viewMode = ViewMode.parseViewMode(browseData.tidalValues.getAsString(browseData.tidalId));
							if(viewMode == ViewMode.kHeaderView)
								MainWindowController.mainWindow.browseViewController.showHeaderView();
							else
								MainWindowController.mainWindow.browseViewController.showAlbumView();
							return false;
						}
					}
					else if(sortMode == SortMode.kSortQobuz) { // Moving to the right
						if(browseData.countQobuzRemaining()+1 <= browseData.qobuzItems.size()) {
							browseData.getQobuzItemAt(browseData.countQobuzRemaining()+1);
							ViewMode viewMode = ViewMode.parseViewMode(browseData.qobuzValues.getAsString(browseData.qobuzId));
							if(viewMode == ViewMode.kHeaderView)
								MainWindowController.mainWindow.browseViewController.showHeaderView();
							else
								MainWindowController.mainWindow.browseViewController.showAlbumView();
							return false;
						}
					}
				}
			}
		}
		catch(Exception e) {
		}
		return true;
	}
}
