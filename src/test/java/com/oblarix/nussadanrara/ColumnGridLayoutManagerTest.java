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
        list.layout(0, 0, 1600, 100);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 3);
        grid.onAttachedToWindow(list);
        // The screen's 1200 pixels in 3 columns make 400-pixel columns, which fit 1600 four times.
        assertEquals(4, grid.getSpanCount());
    }
}
