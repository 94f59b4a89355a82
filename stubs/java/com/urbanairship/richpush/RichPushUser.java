// Stand-in for Urban Airship's RichPushUser (old 3.x API): the rich push user and the inbox of its
// messages (message id to text), empty since no Urban Airship server is reached.
package com.urbanairship.richpush;

import java.util.LinkedHashMap;
import java.util.Map;

public class RichPushUser
{
    private final Map<String, String> messages = new LinkedHashMap<>();

    public Map<String, String> getMessages()
    {
        return messages;
    }
}
