package com.branerix.hrbremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays a 4-column grid out at this width (with reattach, removes and adds it again) and returns
     * its span count.
     */
    private static int spanCountAtWidth(int width, boolean reattach) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        if (reattach) {
            root.removeView(recyclerView);
            root.addView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(width, recyclerView.getWidth());
        return manager.getSpanCount();
    }

    /** Reference 1000 (the smaller side), 4 columns, width 1300: 5 columns are closest to 250. */
    @Test
    @Config(qualifiers = "w1600dp-h1000dp-land-mdpi")
    public void adaptiveLayoutFollowsTheWidth() {
        assertEquals(5, spanCountAtWidth(1300, false));
    }

    /** Attached again, the grid is worked out anew from the 4 columns asked for, not from its 5. */
    @Test
    @Config(qualifiers = "w1600dp-h1000dp-land-mdpi")
    public void reattachingKeepsTheSpanCount() {
        assertEquals(5, spanCountAtWidth(1300, true));
    }

    @Test
    @Config(qualifiers = "w1000dp-h1600dp-port-mdpi")
    public void otherLayoutsKeepTheCount() {
        assertEquals(4, spanCountAtWidth(1300, false));
    }
}
