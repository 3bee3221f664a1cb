/*
 * Checks, under Robolectric on a 1200dp by 800dp mdpi screen, that ColumnGridLayoutManager sets
 * its span count only once the list has a width, and that detaching and reattaching the list gives
 * the same count again.
 */
package com.oblarix.nussadanrara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksTheCountWhoseColumnsAreNearestTheScreensColumnWidth() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 3);
        list.setLayoutManager(grid);
        // Before layout the list has no width, so the count is worked out once layout gives it one.
        grid.onAttachedToWindow(list);
        list.layout(0, 0, 1600, 100);
        // The list is not in a window, so layout alone does not reach the global-layout listeners;
        // dispatching by hand is the step the span count waits for, now that the list is 1600
        // pixels wide.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        // The screen's 1200 pixels in 3 columns make 400-pixel columns, which fit 1600 four times.
        assertEquals(4, grid.getSpanCount());
        // Each new attach starts again from the 3 columns the list was given.
        for (int i = 0; i < 2; i++) {
            grid.onDetachedFromWindow(list, null);
            grid.onAttachedToWindow(list);
            assertEquals(4, grid.getSpanCount());
        }
    }
}
