/*
 * Checks that ColumnGridLayoutManager, created with 4 columns, recomputes its span count from the
 * laid-out width on a large screen and keeps 4 on a normal one. The screens are mdpi, so dp and px
 * are equal.
 */
package com.velvino.mp3popminangoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a RecyclerView of the given pixel width, once or several times, and returns the
     * span count the layout manager settled on.
     */
    private int spanCountAtWidth(int width, int attaches) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        view.setLayoutManager(layoutManager);
        // Each repeated attach idles the main looper so that a layout pass runs. Attaching several
        // times shows the count does not build up.
        for (int i = 0; i < attaches; i++) {
            activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks that the view really took the requested width before the count is read.
        assertEquals(width, view.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-large-mdpi")
    public void largeScreenFitsColumnsToTheReferenceWidth() {
        // 1200 px over 4 columns gives 300 px tiles; 1500 px holds 5 of them, on every attach.
        assertEquals(5, spanCountAtWidth(1500, 1));
        assertEquals(5, spanCountAtWidth(1500, 3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-normal-mdpi")
    public void screenBelowLargeKeepsItsCount() {
        // A normal screen at the same width leaves the count at the value given to the
        // constructor.
        assertEquals(4, spanCountAtWidth(1500, 1));
    }
}
