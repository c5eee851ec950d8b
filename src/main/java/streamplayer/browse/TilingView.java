/*
 * Shows browse items in a grid whose column count and width the user changes with a two-finger
 * pinch, and keeps the scroll position and column width in SharedPreferences named after the
 * current server. While two fingers are down, onTouchEvent records the starting span and column
 * geometry, turns the changing span into pinchScale, and on lift adds or removes one column. The
 * saved width is read back in init. Scroll positions are saved per position key by the scroll
 * listener through saveScrollPosition and restored by restoreScrollPosition, which retries
 * selection until the adapter holds enough items. setScrollState and hideFastScrollTask decide
 * when the fast scroller is shown.
 */
package streamplayer.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

import app.browse.BrowseData;
import app.image.DeviceCapabilities;

import java.lang.reflect.Field;

import streamplayer.controller.MainWindowController;
import streamplayer.controller.UPnP_Manager;

public class TilingView extends GridView
{
	/**
	 * 110 dp in pixels, computed once when the class loads, so MainWindowController.mainWindow
	 * must already be set by then; a column of this width gives a zoom baseScale of 1.
	 */
	public final static int baseColumnWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, MainWindowController.mainWindow.getResources().getDisplayMetrics());
	/**
	 * Static, so every instance shares it, and each init call overwrites it for all of them; it
	 * sets the lowest pinchScale as columnWidthRatio/baseScale.
	 */
	public static float columnWidthRatio = 0.55f;
	public static int minColumnWidth = (int)(100*MainWindowController.mainWindow.getResources().getDisplayMetrics().density);

	/**
	 * Opened in init before restoreScrollPosition, which reads from it.
	 */
	public SharedPreferences prefs;
	
	public float baseScale = 1.0f;
	public float maxScale = 3.0f;
	public int primaryPointerId = MotionEvent.INVALID_POINTER_ID;
	public int secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
	public int startColumnWidth = -1;
	public int startColumnCount = -1;
	public float pinchScale = 1.0f;
	public double startSpan = 1.0;
	public boolean isZooming = false;

	/**
	 * Item at the top of the grid when a pinch began, selected again after the columns change so
	 * the same content stays in view.
	 */
	public int firstVisiblePosition = 0;

	public int scrollPosition = 0;
	public int savedPosition = 0;

	/**
	 * Reposts itself every 100 ms until getCount() is at least savedPosition, then selects that
	 * item once.
	 */
	public Runnable restoreSelectionTask = new Runnable() {
	    @Override
	    public void run() {
	        // Try to select the item at savedPosition, If we can.
	        if (getCount() >= savedPosition) {
	            setSelection(savedPosition);
	        } else {
	            // The list hasn't been populated yet, let's try again in 100 ms.
	            postDelayed(restoreSelectionTask, 100);
	        }
	    }
	};
	
	// Selects the given position once the grid has enough items, unless it is already the current scroll position.
	public void setSavedPosition(int pos) {
		savedPosition = pos;
		if (scrollPosition == savedPosition) {
			return;
		}
		postDelayed(restoreSelectionTask, 100);
	}

	/**
	 * -1 means no state has been applied, so the next setScrollState call always runs in full.
	 */
	public int scrollState = -1;
	/**
	 * Hides the fast scroller, but only if the last applied state is still fling; a touch scroll
	 * in the meantime also removes this callback.
	 */
	public Runnable hideFastScrollTask = new Runnable() {
	    @Override
	    public void run() {
	    	if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				setFastScrollEnabled(false);
				setFastScrollAlwaysVisible(false);
			}
	    }
	};

	public void resetScrollState() {
		// Clearing the state first defeats setScrollState's early return, so the fast-scroll
		// settings for the current state are applied again.
		int existingState = scrollState;
		scrollState = -1;
		setScrollState(existingState);
    }

	public void setScrollState(int state) {
		// Exit early if we're already in this state.
		if (scrollState == state) {
			return;
		}

		scrollState = state;
		// Idle and touch scrolling keep the fast scroller shown; fling enables it but leaves it
		// always visible only when DeviceCapabilities allows it; any other value is stored and
		// changes nothing.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			setFastScrollEnabled(true);
			setFastScrollAlwaysVisible(true);
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setFastScrollEnabled(true);
			if (DeviceCapabilities.alwaysShowFastScroll()) {
				setFastScrollAlwaysVisible(true);
			} else {
				setFastScrollAlwaysVisible(false);
			}
		}
	}
	
    public TilingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
	public int getCurrentColumnWidth()
    {
    	// From API 16 the column width can be read directly; older releases read the private
    	// mColumnWidth field by reflection, and a missing or inaccessible field ends in a
    	// RuntimeException.
    	if (Build.VERSION.SDK_INT >= 16) {
    		return super.getColumnWidth();
    	} else {
			
			try {
				Field autoFitGridViewField = GridView.class.getDeclaredField("mColumnWidth");
				autoFitGridViewField.setAccessible(true);
				
				int existingWidth = (Integer)autoFitGridViewField.get(this);
				autoFitGridViewField.setAccessible(false);
				return existingWidth;
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
    	}
    }

    public void init() {
    	// The tablet flag comes from a bool resource looked up by the name "isTablet" in the app's
    	// package.
    	boolean tabletSize = getResources().getBoolean(MainWindowController.mainWindow.getResources().getIdentifier("isTablet", "bool", MainWindowController.mainWindow.getPackageName()));
        if (tabletSize)
        {
        	columnWidthRatio = 0.55f;
    		minColumnWidth = (int)(100*MainWindowController.mainWindow.getResources().getDisplayMetrics().density);
        }
        else
        {
            Display display = MainWindowController.mainWindow.getWindowManager().getDefaultDisplay();
    		Point size = new Point();
    		display.getSize(size);
    		
    		// Screen width in dp; e.g. 1080 px at density 3 gives 360, which takes the wider-phone
    		// branch with ratio 0.4 and a 60 dp minimum.
    		int width = (int) (size.x/MainWindowController.mainWindow.getResources().getDisplayMetrics().density);
    		if(width < 350)
    		{
    			columnWidthRatio = 0.3f;
    			minColumnWidth = (int)(50*MainWindowController.mainWindow.getResources().getDisplayMetrics().density);
    		}
    		else
    		{
    			columnWidthRatio = 0.4f;
    			minColumnWidth = (int)(60*MainWindowController.mainWindow.getResources().getDisplayMetrics().density);
    		}
        }
        
		prefs = MainWindowController.mainWindow.getSharedPreferences(UPnP_Manager.CurrentServerData, 0);
        // With no saved width the default is a third of the screen width divided by 3.3, but never
        // below minColumnWidth; e.g. 1080 px gives 327 px.
        setColumnWidth(prefs.getInt("Column_Width", Math.max(minColumnWidth, (int)(MainWindowController.mainWindow.getResources().getDisplayMetrics().widthPixels/3.3))));
        restoreScrollPosition();

        setOnScrollListener(new OnScrollListener()
        {
        	// True from any state change until the list goes idle, so scroll callbacks caused by
        	// layout or by restoring a selection are not saved as user positions.
        	public boolean isScrolling = false;
        	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// We shouldn't save the updated scroll position when we're just restoring the state.
				if (scrollPosition != firstVisibleItem && isScrolling) {
					scrollPosition = firstVisibleItem;
					saveScrollPosition();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				isScrolling = true;
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					isScrolling = false;
					// Only a fling that ends schedules hiding; the state compared is the one last
					// passed to setScrollState, not the listener's own argument.
					if (TilingView.this.scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				        // Hide the fast scroller 5 seconds after scrolling stops.
				        view.postDelayed(hideFastScrollTask, 5000);
					}
				}

				// Show the fast scroller on touch scrolling and cancel any pending hide.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if (TilingView.this.scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						setFastScrollEnabled(true);
						setFastScrollAlwaysVisible(true);
					}

					removeCallbacks(hideFastScrollTask);
				}
			}
        });
    }
    
    public boolean isZooming() {
    	return this.isZooming;
    }

	public void restoreScrollPosition() {
		// Radio and unsorted listings keep no position, matching the modes that saveScrollPosition
		// skips.
		BrowseData.SortMode mode = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
		if (mode == BrowseData.SortMode.kSortRadio || mode == BrowseData.SortMode.kUnsorted) {
			return;
		}
		String key = MainWindowController.mainWindow.browseViewController.getPositionKey();

		savedPosition = prefs.getInt(key, 0);
		// Already at the saved item, so no retry task is posted.
		if (scrollPosition == savedPosition) {
			return;
		}
		postDelayed(restoreSelectionTask, 100);
	}

	public void saveScrollPosition()
	{
		BrowseData.SortMode s = MainWindowController.mainWindow.browseViewController.browseModel.getSortMode();
		String key = MainWindowController.mainWindow.browseViewController.getPositionKey();

		if (s == BrowseData.SortMode.kSortRadio ||s ==  BrowseData.SortMode.kUnsorted) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, scrollPosition);
		// For these sort modes the header key stores the item position as an int; the other modes
		// store the adapter's section header text at that position instead.
		if((BrowseData.SortMode.kSortByAlbum==s)
		  || (s==BrowseData.SortMode.kSortUPNP)
		  || (s==BrowseData.SortMode.kSortTidal)
		  || (s==BrowseData.SortMode.kSortQobuz)) {
			editor.putInt(key + "_HEADER", scrollPosition);

		}
		  else
		{
			String	header= MainWindowController.mainWindow.browseViewController.albumFragment.getAdapter().getSectionHeader(scrollPosition);

			// Year sort keeps only the first 4 characters of a longer header, and last-modified
			// sort the first 7, so the stored header is shorter than the full section text.
			if(((BrowseData.SortMode.kSortByYear==s))&&(header.length()>4))
				header=	header.substring(0,4);
			if(((BrowseData.SortMode.kSortByLastMod==s))&&(header.length()>7))
				header=header.substring(0,7);

			editor.putString(key+"_HEADER", header);
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

    @Override
	public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
    	if (isZooming)
    	{
			canvas.scale(pinchScale, pinchScale);
    	}
    	else
    	{
			canvas.scale(1, 1);
    	}
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			ev.getX();
			ev.getY();
			primaryPointerId = ev.getPointerId(0);

			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			// A second finger starts the zoom.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			// A second finger starts a zoom only if it is not the tracked primary pointer and no
			// zoom is already running.
			if ((pointerId != primaryPointerId) && !isZooming) {

				// This is a new secondary touch
				secondaryPointerId = pointerId;
				firstVisiblePosition = getFirstVisiblePosition();

				isZooming = true;
				
				startColumnWidth = getCurrentColumnWidth();
				startColumnCount = getNumColumns();

				// Zoom factor of the current column relative to the 110 dp base; e.g. a 330 px
				// column with a 330 px base gives 1.0.
				baseScale = startColumnWidth/((float)baseColumnWidth);

				// The upper bound is 3 only when baseScale is above 3.5; otherwise it is the view
				// width in base columns, e.g. 1080/330 ≈ 3.27.
				if (3.0 < (baseScale-0.5)) {
					maxScale = 3.0f;
				} else {
					maxScale = getWidth()/((float)baseColumnWidth);
				}
				
				try
				{
					// Get the initial touch points
			        final int pointerIndex1 = ev.findPointerIndex(primaryPointerId);
		        	final float x0 = ev.getX(pointerIndex1);
		        	final float y0 = ev.getY(pointerIndex1);
					final float x1 = ev.getX(pointerIndex);
					final float y1 = ev.getY(pointerIndex);
			    	final float dx = x1 - x0;
			    	final float dy = y1 - y0;
			    	// Starting finger distance, the denominator for every later scale; if the
			    	// primary pointer index cannot be found, the previous startSpan is kept.
			    	startSpan = Math.sqrt((dx*dx) + (dy*dy));
				}
				catch (IllegalArgumentException e) {
			    	e.printStackTrace();
			    }
		        
			    // Sending a cancel to GridView's own handler stops any scroll or press it had
			    // started, and returning true keeps the pinch from reaching it.
			    ev.setAction(MotionEvent.ACTION_CANCEL);
			    super.onTouchEvent(ev);
			    
			    
				return true;
			}

			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			// We still have at least one finger down. Switch which one we are tracking.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);

			if (pointerId == primaryPointerId) {
				// This is going to be our new primary (first touch) pointer.
				// Find a pointer that is not at pointerIndex and use as primary touch.  Might be none.
				final int newPrimaryPointerIndex = (pointerIndex == 0)?1:0;
				ev.getX(newPrimaryPointerIndex);
				ev.getY(newPrimaryPointerIndex);
				primaryPointerId = ev.getPointerId(newPrimaryPointerIndex);
			}
			
			if (isZooming) {

				setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				
				int newWidth = 0;
				// Spreading the fingers removes one column (never below one); pinching in adds
				// one, unless the width that would result is at or below minColumnWidth.
				if (pinchScale > 1)
				{
					if (startColumnCount > 1) {
						this.setNumColumns(startColumnCount-1);
					}
				}
				else
				{
					// Width the columns would have with one more column and a 1.2 margin; e.g. 3
					// columns of 300 px give 900/4.2 ≈ 214 px, which is compared against
					// minColumnWidth.
					double newWidthFloat = startColumnCount*startColumnWidth;
					newWidthFloat = (newWidthFloat/(((double)startColumnCount)+1.2));
					newWidth = Math.max((int)newWidthFloat, minColumnWidth);
					// When the clamp applied, the width is set to the minimum instead of adding a
					// column.
					if (newWidth == minColumnWidth) {
						setColumnWidth((int) newWidth);
					} else {
						this.setNumColumns(startColumnCount+1);
					}
				}

				startColumnWidth = -1;
				pinchScale = 1;

				setSelection(firstVisiblePosition);
				invalidate();

				// Save it off once the relayout has applied the new columns; until then the width
				// is the one from before the pinch.
				post(new Runnable() {
					@Override
					public void run() {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("Column_Width", getCurrentColumnWidth());
						edit.commit();
					}
				});

				// Say we're done
				secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Find the index of the active pointer and fetch its position
			final int pointerIndex1 = ev.findPointerIndex(primaryPointerId);


			if (pointerIndex1 != -1) {
				final float x0 = ev.getX(pointerIndex1);
				final float y0 = ev.getY(pointerIndex1);


				if (isZooming) {
					if (secondaryPointerId == MotionEvent.INVALID_POINTER_ID) {
						return true;
					}

					// Calculate the scale from the change in distance between the two pointers
					final int pointerIndex2 = ev.findPointerIndex(secondaryPointerId);
					final float x1 = ev.getX(pointerIndex2);
					final float y1 = ev.getY(pointerIndex2);
					final float dx = x1 - x0;
					final float dy = y1 - y0;

					final double newSpan = Math.sqrt((dx*dx) + (dy*dy));
					// Squaring the span ratio makes the scale respond faster than finger distance;
					// e.g. spans of 200 then 300 give 2.25.
					final int progress = (int) Math.round(((newSpan / startSpan) * 100));

					pinchScale = (float)(newSpan / startSpan) * (float)(newSpan / startSpan);
					// Clamped between columnWidthRatio/baseScale and the larger of 1.5 and
					// maxScale/baseScale; e.g. baseScale 1 and maxScale 3.27 keep 2.25.
					pinchScale = (float)Math.max(columnWidthRatio/baseScale, Math.min(pinchScale, Math.max(1.5f, maxScale/baseScale)));

					invalidate();
					return true;
				}
			}

			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			primaryPointerId = MotionEvent.INVALID_POINTER_ID;

			// End zooming configuration
			if (isZooming) {
				secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
				setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

				// Applies the current pinch scale to the starting width as the final column width,
				// then clears the zoom state.
				setColumnWidth((int)(pinchScale * startColumnWidth));
				startColumnWidth = -1;
				startColumnCount = -1;
				pinchScale = 1.0f;

				isZooming = false;

				invalidate();

				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			primaryPointerId = MotionEvent.INVALID_POINTER_ID;

			// End zooming configuration
			if (isZooming) {
				// The final lift ends the zoom and is not passed to GridView, so it does not
				// register as a tap on an item.
				isZooming = false;
				
				return true;
			}
			break;
		}
		}

		return super.onTouchEvent(ev);
	}

}
