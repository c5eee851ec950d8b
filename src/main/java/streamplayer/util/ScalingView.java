/*
 * A frame layout that is pinch-zoomed between minScale and maxScale, can be dragged within limits
 * while zoomed, and passes a tap to its stored click listener only when the touch neither moved
 * nor scaled. Every touch goes to the inner GestureHandler, which feeds a GestureDetector and a
 * ScaleDetector and reacts to their callbacks. The scale, scaling, scaled, scrolling and settling
 * fields live on the outer view and are shared by both classes, and ACTION_DOWN resets them for
 * each touch. After a change of scale, a zero-distance scroll re-clamps the position to the new
 * size.
 */
package streamplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.image.Logger;
import app.image.ScaleDetector;

public class ScalingView extends FrameLayout {
    public final String tag = ScalingView.class.getSimpleName();

    /**
     * Zoom factor applied to both axes; onScale keeps it within minScale and maxScale, while
     * setScale writes the given value as is.
     */
    public float scale = 1f;

    public float minScale = 1f, maxScale = 4f;

    public boolean scaling, scaled, scrolling;

    public View.OnClickListener clickListener = null;

    /**
     * While true, onScroll and onScale ignore input; ACTION_UP and ACTION_DOWN both clear it.
     */
    public Boolean settling;

    public ScalingView.GestureHandler gestureHandler;
    public ScalingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        gestureHandler = new ScalingView.GestureHandler(context);
    }

    private void setMinScale(Float default_min_scale) {
        this.minScale = default_min_scale;
    }

    private void setMaxScale(Float default_max_scale) {
        this.maxScale = default_max_scale;
    }

    /**
     * Applies a zoom from code, then runs a zero scroll so the position is clamped to the new
     * size.
     */
    public void setScale(Float scale) {
        synchronized(this)
        {
            this.scale = scale;
            setScaleX(scale);
            setScaleY(scale);

            // The zero scroll sets scrolling to true, so the prior value is restored; otherwise
            // the next ACTION_UP would count as a drag and skip the click.
            boolean wasScrolling = scrolling;
            gestureHandler.onScroll(null, null, 0, 0);
            scrolling = wasScrolling;

            // Block further gestures until the next touch if this one already moved or scaled
            if(scaled || scrolling)
                settling = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consuming every event keeps the rest of the gesture, including the ACTION_UP that fires
        // clicks, coming to this view.
        gestureHandler.onTouch(this, ev);
        return true;
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // The listener is kept here rather than given to super, so clicks fire only through the
        // handler's ACTION_UP check.
        this.clickListener = l;
    }

    public class GestureHandler implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleDetector.OnScaleListener {

        public GestureDetector gestureDetector;

        public ScaleDetector scaleDetector;

        public View target;

        /**
         * Flips on each applied scale event so that the next one is dropped.
         */
        public boolean skipScale;

        public GestureHandler( Context context ) {
            skipScale = false;

            gestureDetector = new GestureDetector(context, this);
            scaleDetector = new ScaleDetector(context, this);
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(target == null)
                return true;

            // Locking on the view serialises scrolling and scaling with each other.
            synchronized(target)
            {
                if(settling)
                    return true;

                scrolling = true;

                float x = target.getX();
                float y = target.getY();

                // While pinching, finger movement is not applied as a pan; only the clamp below
                // runs.
                if(!scaling)
                {
                    x -= distanceX;
                    y -= distanceY;
                }

                WindowManager wm = (WindowManager) target.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point screen = new Point();
                display.getSize(screen);

                // Keep the scaled view from being moved past the screen edges
                if(x > ( target.getWidth() * scale - screen.x ) / 2)
                    x = (target.getWidth() * scale - screen.x) / 2;
                else if(x < - ( (target.getWidth() * scale - screen.x ) / 2))
                    x = -( (target.getWidth() * scale - screen.x ) / 2);

                // Example: a 1080-pixel-high view at scale 2 on a 1080-pixel screen gives a limit
                // of (2160 - 1080) / 2 = 540, so y stays within -540..540; at scale 1 the limit is
                // 0 and the view cannot move.
                if(y > ( target.getHeight() * scale - screen.y ) / 2)
                    y = (target.getHeight() * scale - screen.y) / 2;
                else if(y < - ( (target.getHeight() * scale - screen.y ) / 2))
                    y = -( (target.getHeight() * scale - screen.y ) / 2);

                target.setX(x);
                target.setY(y);

                return true;
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            target = v;

            // Both detectors see every event before the flags below are reset or read.
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    scaled = false;
                    scrolling = false;
                    settling = false;
                    skipScale = false;
                    // Hands the current scale to the detector at the start of each touch.
                    scaleDetector.setScale(scale);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if(!scaled && !scrolling)
                    {
                        if(clickListener != null)
                        {
                            // A failure to play the click sound is only logged and does not keep
                            // the click from reaching the listener.
                            try {
                                v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            } catch (Exception ex) {
                                Logger.error(tag, ex.toString());
                            }

                            clickListener.onClick(v);
                        }
                    }

                    settling = false;
                }
                break;
            }

            return true;
        }

        @Override
        public void onScaleBegin(ScaleDetector detector) {
            scaling = true;
            // With scaling now true the zero scroll moves nothing and only re-clamps.
            onScroll( null, null, 0, 0 );
        }

        @Override
        public boolean onScale(ScaleDetector detector) {
            if(target == null)
                return true;

            synchronized(target)
            {
                if(settling)
                    return true;

                Logger.log(tag, "onScale-detector.getScaleFactor():" + detector.getScaleFactor());

                scaled = true;

                // Every other scale event is ignored
                if(skipScale)
                {
                    skipScale = false;
                    return true;
                }

                // Example: 3.5 times a factor of 1.5 gives 5.25, cut to maxScale 4; 1.0 times 0.8
                // gives 0.8, raised to minScale 1.
                scale *= detector.getScaleFactor();
                scale = Math.max(scale, minScale);
                scale = Math.min(scale, maxScale);
                target.setScaleX(scale);
                target.setScaleY(scale);

                scaleDetector.setScale(scale);

                skipScale = true;

                // Re-clamps the position so the new size still respects the screen limits.
                onScroll( null, null, 0, 0 );

                Logger.log(tag, "onScale:" + scale);

                return true;
            }

        }

        @Override
        public boolean onScaleEnd(ScaleDetector detector) {
            // Clearing this lets onScroll apply drag distances again.
            scaling = false;
            return true;
        }
    }
}
