// Stand-in for Urban Airship's RichPushManager (old 3.x API): holds the rich push user.
package com.urbanairship.richpush;

public class RichPushManager
{
    private static final RichPushManager sharedManager = new RichPushManager();

    private final RichPushUser richPushUser = new RichPushUser();

    private RichPushManager()
    {
    }

    public static RichPushManager shared()
    {
        return sharedManager;
    }

    public RichPushUser getRichPushUser()
    {
        return richPushUser;
    }
}
