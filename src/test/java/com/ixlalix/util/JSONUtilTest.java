/*
 * Checks that jsonStringToMap turns a JSON object into a HashMap, with nested arrays as ArrayLists
 * and nested objects as HashMaps, and that an empty string gives null rather than an empty map.
 */
package com.ixlalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONUtilTest {
    @Test
    public void serverAnswersBecomeNestedMaps() {
        HashMap<Object, Object> map = JSONUtil.jsonStringToMap(
                "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[]}]}]}");
        assertEquals("OK", map.get("status"));
        ArrayList<?> routes = (ArrayList<?>) map.get("routes");
        HashMap<?, ?> route = (HashMap<?, ?>) routes.get(0);
        assertEquals(1, ((ArrayList<?>) route.get("legs")).size());
        assertNull(JSONUtil.jsonStringToMap(""));
    }
}
