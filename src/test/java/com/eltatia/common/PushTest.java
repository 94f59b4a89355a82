package com.eltatia.common;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11: after the start, Urban Airship took off with the app's keys, and tags and alias come from the app's data. */
public class PushTest extends AppRun {

    @Test
    public void takeOffWithTheAppsKeysTagsAndAlias() throws Exception {
        launchToFirstPage();
        assertEquals("takeOff com.eltatia.mi_master app key: sample-ua-development-key", ShadowLog.getLogsForTag("UAirship").get(0).msg);
        PushManager push = PushManager.shared();
        assertTrue(push.isPushEnabled());
        assertEquals("demo", push.getAlias());
        // Time zone, language, country, platform, the published global (city), app category, app, market
        // category and market; loading by app ID, no app group.
        assertEquals(new HashSet<String>(Arrays.asList(TimeZone.getDefault().getDisplayName(), "language_en", "country_US",
                "Android", "New York", "sample_apps", "sample_app", "sample_markets", "market_one")), push.getTags());
    }
}
