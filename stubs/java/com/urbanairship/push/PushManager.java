// Stand-in for Urban Airship's PushManager (old 3.x API): this device's push ID (APID), alias, tags and the
// push enabled flag, kept in memory. No Urban Airship server is reached, so no push arrives; a push handed
// to the app's receiver carries its rich message id in EXTRA_MESSAGE_ID.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager
{
    private static final String TAG = "PushManager";

    public static final String EXTRA_MESSAGE_ID = "com.urbanairship.push.MESSAGE_ID";

    private static final PushManager sharedManager = new PushManager();

    private final String apid = UUID.randomUUID().toString();
    private boolean pushEnabled;
    private String alias;
    private Set<String> tags = new HashSet<>();

    private PushManager()
    {
    }

    public static PushManager shared()
    {
        return sharedManager;
    }

    public static void enablePush()
    {
        sharedManager.pushEnabled = true;
        Log.d(TAG, "push enabled");
    }

    public static void disablePush()
    {
        sharedManager.pushEnabled = false;
        Log.d(TAG, "push disabled");
    }

    public boolean isPushEnabled()
    {
        return pushEnabled;
    }

    public String getAPID()
    {
        return apid;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver)
    {
        Log.d(TAG, "setIntentReceiver " + receiver.getName());
    }

    public void setNotificationBuilder(PushNotificationBuilder builder)
    {
        Log.d(TAG, "setNotificationBuilder " + builder.getClass().getName());
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
        Log.d(TAG, "setAlias " + alias);
    }

    public String getAlias()
    {
        return alias;
    }

    public void setTags(Set<String> tags)
    {
        this.tags = new HashSet<>(tags);
        Log.d(TAG, "setTags " + this.tags);
    }

    public Set<String> getTags()
    {
        return tags;
    }
}
