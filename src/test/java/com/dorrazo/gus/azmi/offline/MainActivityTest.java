/*
 * Opens the main screen, lays out its entry list and clicks the last entry, which must carry the
 * store title. The click must start a view intent for the app's market page and write a matching
 * line under the Analytics log tag.
 */
package com.dorrazo.gus.azmi.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void storeEntryOpensPlayLinkAndTracksIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView entries = activity.findViewById(R.id.entries);
        entries.measure(0, 0);
        // Laying out at 480 by 800 creates the child rows, so the last child is the final entry,
        // the store one.
        entries.layout(0, 0, 480, 800);
        TextView store = (TextView) entries.getChildAt(entries.getChildCount() - 1);
        assertEquals(activity.getString(R.string.Googleplay_1588499111_dc85ef97db_title), store.getText().toString());

        store.performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.dorrazo.gus.azmi.offline", opened.getDataString());
        boolean tracked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // The expected line joins a label, the opened link and a trailing null with pipes; one
            // matching line among all the tag's logs is enough.
            tracked |= item.msg.equals("Market|market://details?id=com.dorrazo.gus.azmi.offline|null");
        }
        assertEquals(true, tracked);
    }
}
