/*
 * Taps each of the six drawer rows in turn. For each row it waits until the content frame holds
 * the fragment tagged with that page's GUID. It then checks that the fragment class matches the
 * one expected at that position and that the action bar title is the page name.
 */
package com.eltatia.common;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.eltatia.mi_master.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: tapping a drawer row shows that page's fragment (tagged with its PageGUID) and its title. */
public class NavigationTest extends AppRun {

    @Test
    public void drawerShowsAPageOfEachType() throws Exception {
        launchToFirstPage();
        // The list index is the drawer position: 0 expects a grid page and 5 a mapping page.
        List<Class<?>> fragments = Arrays.<Class<?>>asList(MINPageTypeGridFragment.class, MINPageTypeHTMLFragment.class,
                MINPageTypeWebViewFragment.class, MINPageTypeRSSFeedFragment.class, MINPageTypeTwitterFragment.class,
                MINPageTypeMappingFragment.class);
        ListView drawer = activity.mDrawerList;
        // Goes from 5 down to 0, so the first tap leaves the page shown after start-up and the
        // last tap returns to it.
        for (int position : new int[] { 5, 4, 3, 2, 1, 0 }) {
            final MINPageDefinition page = (MINPageDefinition) drawer.getAdapter().getItem(position);
            drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
            runUntil("page " + page.pageGUID, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    return shown != null && page.pageGUID.equals(shown.getTag());
                }
            });
            // Looking the fragment up by tag, not by frame, also checks that it was tagged with
            // the page's GUID.
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(page.pageGUID);
            assertTrue(page.pageType + " page", fragments.get(position).isInstance(shown));
            assertEquals(page.pageName, activity.getSupportActionBar().getTitle());
        }
    }
}
