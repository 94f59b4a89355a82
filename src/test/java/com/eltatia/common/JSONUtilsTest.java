/*
 * Checks that JSONUtils.valueForKeyPathWithIndexes resolves dotted key paths with bracketed array
 * indexes, including two indexes in a row. The result maps each name to its value's string form,
 * so the number 41 comes back as "41".
 */
package com.eltatia.common;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

    @Test
    public void mapsKeyPathsToGlobalNames() throws Exception {
        JSONObject json = new JSONObject("{\"user\":{\"name\":\"Ann\",\"age\":41,"
                + "\"emails\":[{\"address\":\"a@x.org\"},{\"address\":\"b@x.org\"}],\"grid\":[[1,2],[3,4]]}}");
        Map<String, String> keyPaths = new HashMap<String, String>();
        keyPaths.put("name", "user.name");
        keyPaths.put("age", "user.age");
        keyPaths.put("secondEmail", "user.emails[1].address");
        keyPaths.put("cell", "user.grid[1][0]");
        // The last three paths name a missing key, an index past the array's end and an index on a
        // non-array. None of them appears in the expected map, so they must be left out rather
        // than mapped to null.
        keyPaths.put("missingKey", "user.phone");
        keyPaths.put("missingIndex", "user.emails[2].address");
        keyPaths.put("notAnArray", "user.name[0]");

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("name", "Ann");
        expected.put("age", "41");
        expected.put("secondEmail", "b@x.org");
        expected.put("cell", "3");

        assertEquals(expected, JSONUtils.valueForKeyPathWithIndexes(json, keyPaths));
    }
}
