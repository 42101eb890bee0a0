/*
 * Robolectric tests checking the span count that ColumnGridLayoutManager reports after a real
 * layout: built with a span of 2, it reports 3 under the landscape qualifier and keeps 2
 * otherwise. Both tests share one helper that lays the list out, detaches it, attaches it again
 * and only then reads the span.
 */
package com.bramero.marshmello_all_songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Sets up a live activity so the RecyclerView gets a measured width, then returns the span the
     * manager holds after the second attach and layout.
     */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // Layout passes are posted to the main looper, so idling runs them before the span is read
        // or changed.
        shadowOf(Looper.getMainLooper()).idle();
        // Detached and attached again, the list keeps its span.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSpanFollowsTheWidth() {
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    public void portraitKeepsTheGivenSpan() {
        assertEquals(2, spanCountAfterLayout());
    }
}
