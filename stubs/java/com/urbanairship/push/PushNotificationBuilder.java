// Stand-in for Urban Airship's notification builder type (old 3.x API): what PushManager.setNotificationBuilder
// takes. No push arrives here, so no notification is ever built.
package com.urbanairship.push;

public interface PushNotificationBuilder
{
}
