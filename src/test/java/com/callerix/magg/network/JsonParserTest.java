package com.callerix.magg.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callerix.magg.object.Comment;
import com.callerix.magg.object.Content;
import com.callerix.magg.object.Layout;
import com.callerix.magg.object.Magazine;
import com.callerix.magg.object.Notification;
import com.callerix.magg.object.Page;
import com.callerix.magg.object.Text;
import com.callerix.magg.object.Video;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Runs JsonParser over server-shaped objects from server_objects.json. Robolectric supplies
 * Android's org.json.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
    private JSONObject json;

    @Before
    public void setUp() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("server_objects.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pageTakesRenamedServerKeysAndItsUserAndLayout() throws Exception {
        Page page = JsonParser.getPage(json.getJSONObject("page"));

        assertEquals(7, page.id);
        assertEquals("p7.jpg", page.preview_image);
        assertEquals(4, page.comments_cnt);
        assertEquals(Arrays.asList("a.mp4", "b.mp4"), page.videos);
        assertEquals(Arrays.asList("a.jpg"), page.images);
        assertEquals(Arrays.asList("a_org.mp4", "b_org.mp4"), page.originalVideos);
        assertTrue(page.is_ready);
        assertTrue(page.like_status);
        assertEquals(11, page.layout.id);
        assertEquals("dos", page.layout.type);

        assertEquals("mina", page.user.username);
        assertEquals("mina.jpg", page.user.profile_image);
        assertTrue(page.user.is_me);
        // "level": null is skipped, so the default stays and parsing goes on to subs_state
        assertEquals(2, page.user.level);
        assertEquals(1, page.user.subs_state);
    }

    @Test
    public void wrongTypedValueStopsThePageButKeepsWhatCameBefore() throws Exception {
        Page page = JsonParser.getPage(json.getJSONObject("pageWithBadCount"));

        assertEquals(8, page.id);
        assertEquals("p8", page.code);
        assertEquals(0, page.likes_cnt);
        assertEquals(0, page.scraps_cnt);
        assertNull(page.user);
    }

    @Test
    public void layoutAndroidDataBecomesContent() throws Exception {
        Layout layout = JsonParser.getLayout(json.getJSONObject("layout"));

        assertEquals(12, layout.id);
        assertEquals("custom_dos", layout.type);
        assertEquals("l12.png", layout.thumbnail);
        assertTrue(layout.is_new);

        Content content = layout.content;
        assertEquals("l12_bg.png", content.background);
        assertEquals(1, content.background_color.red);
        assertEquals(2, content.background_color.green);
        assertEquals(3, content.background_color.blue);

        assertEquals(2, content.texts.size());
        Text title = content.texts.get(0);
        assertEquals(-1f, title.x, 0f);
        assertEquals(0.25f, title.y, 0f);
        assertEquals(0.5f, title.w, 0f);
        assertEquals(12.5f, title.rotation, 0f);
        assertEquals(255, title.color.red);
        assertEquals(128, title.color.green);
        assertEquals(0, title.color.blue);
        assertEquals("Lato", title.font);
        assertEquals(18, title.size);
        assertEquals(-1, title.hor_align);
        assertEquals("len_30", title.text_length);
        Text second = content.texts.get(1);
        assertEquals(0.1f, second.x, 0f);
        assertEquals(12, second.size);
        assertNull(second.color);

        assertEquals(2, content.videos.size());
        Video first = content.videos.get(0);
        assertEquals(0f, first.x, 0f);
        assertEquals(0.5f, first.y, 0f);
        assertEquals(1f, first.w, 0f);
        assertEquals(0.5f, first.h, 0f);
        assertEquals("Luminance", first.filter);
        Video centred = content.videos.get(1);
        assertEquals(-1f, centred.x, 0f);
        assertEquals(0.3f, centred.h, 0f);
        assertNull(centred.filter);
    }

    @Test
    public void magazineUsesSingularCountKeysAndKeepsPagesBeforeABadOne() throws Exception {
        Magazine magazine = JsonParser.getMagazine(json.getJSONObject("magazine"));

        assertEquals(5, magazine.id);
        assertFalse(magazine.is_ready);
        assertEquals(9, magazine.like_cnt);
        assertEquals(2, magazine.comment_cnt);
        assertEquals(1, magazine.download_cnt);
        assertEquals("joon", magazine.user.username);
        assertEquals(2, magazine.pages.size());
        assertEquals(1, magazine.pages.get(0).id);
        assertEquals(2, magazine.pages.get(1).id);
    }

    @Test
    public void commentReadsTheCommentItRepliesTo() throws Exception {
        Comment comment = JsonParser.getComment(json.getJSONObject("comment"));

        assertEquals(31, comment.id);
        assertEquals("reply", comment.content);
        assertEquals("joon", comment.user.username);
        assertTrue(comment.like_status);
        assertEquals(2, comment.likes_cnt);

        Comment repliedTo = comment.tag_comment;
        assertEquals(30, repliedTo.id);
        assertEquals("first", repliedTo.content);
        assertEquals("mina", repliedTo.user.username);
        assertNull(repliedTo.tag_comment);
    }

    @Test
    public void notificationIsNewUnlessTheServerSaysOtherwise() throws Exception {
        JSONArray array = json.getJSONArray("notifications");
        Notification liked = JsonParser.getNotification(array.getJSONObject(0));
        Notification nullNew = JsonParser.getNotification(array.getJSONObject(1));
        Notification read = JsonParser.getNotification(array.getJSONObject(2));

        // missing "new"
        assertTrue(liked.isNew);
        assertEquals(1, liked.type);
        assertEquals("liked", liked.content);
        assertEquals(7, liked.page.id);
        assertEquals(3, liked.page.likes_cnt);
        assertEquals("joon", liked.user.username);
        assertNull(liked.magazine);

        assertTrue(nullNew.isNew);
        assertNull(nullNew.page);
        assertNull(nullNew.user);

        assertFalse(read.isNew);
        assertEquals(100, read.type);
        assertEquals(5, read.magazine.id);
        assertEquals(9, read.magazine.like_cnt);
    }
}
