// Stand-in for Urban Airship's UAStringUtil (old 3.x API): the empty-string test.
package com.urbanairship.util;

public final class UAStringUtil
{
    private UAStringUtil()
    {
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }
}
