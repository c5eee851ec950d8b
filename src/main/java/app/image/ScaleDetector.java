package app.image;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector for ScalingView. getScaleFactor gives the factor that takes the scale last set
 * through setScale to the scale the pinch asks for since it began, so ignored or clamped steps are
 * made up on the next event.
 */
public class ScaleDetector implements ScaleGestureDetector.OnScaleGestureListener {

    public interface OnScaleListener {
        void onScaleBegin(ScaleDetector detector);

        boolean onScale(ScaleDetector detector);

        boolean onScaleEnd(ScaleDetector detector);
    }

    public final ScaleGestureDetector detector;
    public final OnScaleListener listener;
    public float scale = 1f;
    public float beginScale = 1f;
    public float beginSpan = 1f;

    public ScaleDetector(Context context, OnScaleListener listener) {
        this.listener = listener;
        detector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScaleFactor() {
        return beginScale * detector.getCurrentSpan() / beginSpan / scale;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) {
        beginScale = scale;
        beginSpan = d.getCurrentSpan();
        listener.onScaleBegin(this);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        return listener.onScale(this);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) {
        listener.onScaleEnd(this);
    }
}
