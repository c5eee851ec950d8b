/*
 * Checks under Robolectric that AutoResizeTextView shrinks an overflowing one-line title in a 50
 * by 60 pixel box to a size between its limits. It also checks that resetTextSize brings a short
 * text back to the maximum.
 */
package app.image;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import streamplayer.common.AutoResizeTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoResizeTextViewTest {

    @Test
    public void textFitsWithinMinAndMax() {
        AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        float density = view.getResources().getDisplayMetrics().scaledDensity;
        view.setMaxLines(1);
        view.setMinTextSize(8);
        view.setMaxTextSize(16);
        view.setText("a title far too long to fit on one line of a view fifty pixels wide at sixteen sp");
        view.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 50, 60);
        // getTextSize returns pixels. Dividing by scaledDensity turns it into sp, the unit the
        // test compares with 8 and 16.
        float size = view.getTextSize() / density;
        assertTrue(size >= 8 && size < 16);

        view.setText("a");
        view.resetTextSize();
        assertEquals(16, view.getTextSize() / density, 0.01);
    }
}
