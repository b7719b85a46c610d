/*
 * Opens the page stack as the signed-in user, opens the comment panel on the current page and
 * waits for the first page of 20 comments. It then drives posting, paging, replying, liking,
 * deleting and reporting through the panel's list. Rows are reached by adapter position after
 * scrolling, so that their view holders exist. shown counts the adapter's comments only when no
 * loading row trails them. Effects are checked on the comment requests the panel sent and on the
 * backend's stored comments and likes.
 */
package com.callerix.magg;

import static com.callerix.magg.PageStackJobsTest.current;
import static com.callerix.magg.PageStackJobsTest.imageOf;
import static com.callerix.magg.PageStackJobsTest.relations;
import static com.callerix.magg.PageStackJobsTest.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.adapter.CommentAdapter;
import com.callerix.magg.object.Comment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments on a page in the stack's sliding panel (NewFeedFragment, CommentAdapter,
 * CommentMoreDialog), on joon's page 21 of backend/feed.json, which has 21 comments (one of them
 * mina's own).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageCommentJobsTest {
    /**
     * Both are set in setUp, which also leaves the panel open on its first page.
     */
    private StackedActivity stack;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        stack = PageStackJobsTest.openAsMina();
        list = stack.findViewById(R.id.commentRecycler);
        current(stack).getView().findViewById(R.id.feedCommentBtn).performClick();
        slide(stack);
        // 20 is the first page's size; the page has 21 comments, so one is left for paging.
        JobTestSupport.waitUntil("the comments", () -> list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void listsPagesAndPostsComments() throws Exception {
        // Only the panel's own list request has been made so far.
        assertEquals(1, panelRequests().size());
        assertTrue(JobTestSupport.visibleTexts(list).contains("Mine, from last week"));

        // scrolling to the end of the first 20 brings the oldest one; the server has no more
        scrollToEnd();
        JobTestSupport.waitUntil("the older comments", () -> shown() == 21);
        // The older page is asked before the last comment loaded, cursor_id 2, and brings the one
        // that is left: 20 + 1 = 21.
        assertEquals("feed_id=21&direction=before&cursor_id=2", panelRequests().get(1).getString("query"));
        // A second scroll to the end sends nothing more, because the last page was short.
        scrollToEnd();
        JobTestSupport.settle(300);
        assertEquals(2, panelRequests().size());

        // an empty comment is not sent
        TextView submit = stack.findViewById(R.id.commentSubmitBtn);
        // settle gives any post time to start, so a zero request count means none was sent.
        submit.performClick();
        JobTestSupport.settle(300);
        assertEquals(0, Backend.requests("POST", "/api/comment").size());

        EditText input = stack.findViewById(R.id.commentEditText);
        input.setText("Lovely water");
        submit.performClick();
        // The input is cleared at once on submit, before the server's answer arrives.
        assertEquals("", input.getText().toString());
        // After posting, the adapter's list is replaced, with the new comment first.
        JobTestSupport.waitUntil("the new list", () -> "Lovely water".equals(((CommentAdapter) list.getAdapter()).comments.get(0).content));
        assertEquals("{\"feed_id\":21,\"content\":\"Lovely water\"}", Backend.requests("POST", "/api/comment").get(0).getString("body"));
        assertEquals(1, comments("Lovely water", 1));

        // the new list pages on from its own end, where the list still stands: 22, none left out
        scrollToEnd();
        // 22 = the 21 loaded before + the new comment; the next page is asked from the end of the
        // reloaded list, cursor_id 3.
        JobTestSupport.waitUntil("the older comments", () -> shown() == 22);
        assertEquals("feed_id=21&direction=before&cursor_id=3", panelRequests().get(2).getString("query"));
        assertEquals("Nice walk 2", ((CommentAdapter) list.getAdapter()).comments.get(20).content);
    }

    @Test
    public void repliesLikesDeletesAndReportsComments() throws Exception {
        // reply to joon's newest comment: his name marks the input, and the reply row shows it
        View joons = row(1);
        assertEquals("Nice walk 20", text(joons, R.id.commentContent));
        joons.findViewById(R.id.commentReply).performClick();
        assertEquals("joon   ", ((TextView) stack.findViewById(R.id.commentTaggedUser)).getText().toString());
        ((EditText) stack.findViewById(R.id.commentEditText)).setText("Thanks!");
        stack.findViewById(R.id.commentSubmitBtn).performClick();
        // The reply is added at position 0 with its parent's text and author, and the tag line is
        // cleared.
        JobTestSupport.waitUntil("the reply", () -> "Thanks!".equals(text(row(0), R.id.commentContent)));
        assertEquals("Nice walk 20", text(row(0), R.id.commentParentContent));
        assertEquals("joon", text(row(0), R.id.commentParentUsername));
        assertEquals("", ((TextView) stack.findViewById(R.id.commentTaggedUser)).getText().toString());
        JSONObject sent = new JSONObject(Backend.requests("POST", "/api/comment").get(0).getString("body"));
        // The reply is sent with comment_id set to the parent's id, 20.
        assertEquals(20, sent.getInt("comment_id"));

        // like joon's comment, then take the like back
        row(2).findViewById(R.id.commentLikeImage).performClick();
        JobTestSupport.waitUntil("the like", () -> imageOf(row(2), R.id.commentLikeImage) == R.drawable.btn_liked);
        assertEquals("{\"comment_id\":20,\"type\":\"feed\"}", Backend.requests("POST", "/api/comment_like").get(0).getString("body"));
        assertEquals(1, relations("likes", 1, "comment_id", 20));
        row(2).findViewById(R.id.commentLikeImage).performClick();
        JobTestSupport.waitUntil("the unlike", () -> imageOf(row(2), R.id.commentLikeImage) == R.drawable.btn_like);
        assertEquals(0, relations("likes", 1, "comment_id", 20));

        // one's own comment can be deleted, not reported
        assertEquals("Mine, from last week", text(row(1), R.id.commentContent));
        // A tap on the row opens the more dialog; for one's own comment the report button is
        // hidden.
        row(1).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        assertFalse(more.findViewById(R.id.commentReportBtn).isShown());
        more.findViewById(R.id.commentDeleteBtn).performClick();
        // Deleting closes the dialog and reloads the list, which moves the parent comment up to
        // position 1; the DELETE body is the comment's id.
        JobTestSupport.waitUntil("the list without it", () -> "Nice walk 20".equals(text(row(1), R.id.commentContent)));
        assertFalse(more.isShowing());
        assertEquals("id=21", Backend.requests("DELETE", "/api/comment").get(0).getString("body"));
        assertEquals(0, comments("Mine, from last week", 1));

        // another's comment can be reported (only a notice), not deleted
        row(1).performClick();
        more = ShadowDialog.getLatestDialog();
        assertFalse(more.findViewById(R.id.commentDeleteBtn).isShown());
        more.findViewById(R.id.commentReportBtn).performClick();
        assertEquals("Thanks, your report was sent.", JobTestSupport.lastToast());
        assertFalse(more.isShowing());
        assertEquals(1, Backend.requests("DELETE", "/api/comment").size());
    }

    /** The comments the list shows, once no loading row is left at its end. */
    private int shown() {
        List<Comment> comments = ((CommentAdapter) list.getAdapter()).comments;
        // Gives -1 when the list is empty or its last item is null, the loading row, so a wait on
        // a count cannot pass while a page is still loading.
        return comments.isEmpty() || comments.get(comments.size() - 1) == null ? -1 : comments.size();
    }

    private void scrollToEnd() {
        // 100000 px is more than the list can scroll, so the list always reaches its end; the
        // short idle lets the load start.
        list.scrollBy(0, 100000);
        PageStackJobsTest.idle(50);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // is scrolled there and idled first.
        list.scrollToPosition(position);
        PageStackJobsTest.idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The comment lists the panel asked for (the page itself asks another host for the count). */
    private static List<JSONObject> panelRequests() {
        List<JSONObject> out = new ArrayList<>();
        // Keeps only the panel host's requests in the order sent, so index 1 is the first paging
        // request.
        for (JSONObject r : Backend.requests("GET", "/api/comment")) {
            if (r.optString("host").equals("feed-server.example")) out.add(r);
        }
        return out;
    }

    /** How many of the stand-in's comments have this text and author. */
    private static int comments(String content, int userId) throws Exception {
        // Counts instead of finding, so a duplicate post would show as 2.
        JSONArray all = Backend.store().getJSONArray("comments");
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.getString("content").equals(content) && c.getInt("user_id") == userId) n++;
        }
        return n;
    }
}
