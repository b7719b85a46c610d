/*
 * Each test reads a fresh copy of the resource into json and hands one named part of it to a
 * static JsonParser method, then checks the parsed fields.
 */
package com.callerix.magg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callerix.magg.object.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs JsonParser over server-shaped objects from server_objects.json. Robolectric supplies
 * Android's org.json.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
    private JSONObject json;

    @Before
    public void setUp() throws Exception {
        // The resource is resolved next to this class's package. A missing file gives a null
        // stream, so setUp fails before any test runs.
        try (InputStream in = getClass().getResourceAsStream("server_objects.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void wrongTypedValueStopsThePageButKeepsWhatCameBefore() throws Exception {
        Page page = JsonParser.getPage(json.getJSONObject("pageWithBadCount"));

        // id and code are filled, yet the counts stay 0 and user stays null: parsing stopped at
        // the bad value without throwing and kept the fields already set.
        assertEquals(8, page.id);
        assertEquals("p8", page.code);
        assertEquals(0, page.likes_cnt);
        assertEquals(0, page.scraps_cnt);
        assertNull(page.user);
    }

    @Test
    public void notificationIsNewUnlessTheServerSaysOtherwise() throws Exception {
        JSONArray array = json.getJSONArray("notifications");

        // missing "new", then "new": null, then "new": false
        assertTrue(JsonParser.getNotification(array.getJSONObject(0)).isNew);
        assertTrue(JsonParser.getNotification(array.getJSONObject(1)).isNew);
        // Only an explicit false clears isNew; a missing key and a null both count as new.
        assertFalse(JsonParser.getNotification(array.getJSONObject(2)).isNew);
    }
}
