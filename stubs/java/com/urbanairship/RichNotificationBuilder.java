// Stand-in for the rich push notification builder the app takes from Urban Airship's samples: the builder
// handed to PushManager.setNotificationBuilder. No push arrives here, so it builds nothing.
package com.urbanairship;

import com.urbanairship.push.PushNotificationBuilder;

public class RichNotificationBuilder implements PushNotificationBuilder
{
}
