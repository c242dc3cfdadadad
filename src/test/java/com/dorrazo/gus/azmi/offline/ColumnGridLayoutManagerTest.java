/*
 * Checks that in a 640 by 360 dp landscape configuration the main screen's entry grid takes the
 * full 640 dp width and its grid layout manager settles on two spans once the main looper has run.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeFitsColumnsToTheUprightScreenWidth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the pending layout passes, so the width and span count are
        // read after layout rather than from the unmeasured view.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView entries = activity.findViewById(R.id.entries);
        // Upright width 360 and one configured column: 640 / 2 = 320 is nearest to 360.
        assertEquals(640, entries.getWidth());
        assertEquals(2, ((GridLayoutManager) entries.getLayoutManager()).getSpanCount());
    }
}
