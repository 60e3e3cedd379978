/*
 * Robolectric tests that drive the post screens end to end against the servers. Each test sets up
 * cubes, posts and follows through api() calls, then opens screens the way a user would and clicks
 * their views. It collects each started intent with next(), starts it with build(), and hands
 * results back with result(). It then checks both the rows found by waitForRow()/row() and the
 * server's own lists from posts(). next() must follow the click that starts an activity, and
 * result() needs the started activity to be finishing. The static taken clock is shared by every
 * image() call, so images are listed in creation order.
 */
package com.solnorel.longcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solnorel.longcube.activity.CommentListActivity;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.activity.CubeDetailsActivity;
import com.solnorel.longcube.activity.ForwardActivity;
import com.solnorel.longcube.activity.MainActivity;
import com.solnorel.longcube.activity.PostActivity;
import com.solnorel.longcube.activity.SelectCubeActivity;
import com.solnorel.longcube.activity.SelectImageActivity;
import com.solnorel.longcube.activity.UserProfileActivity;
import com.solnorel.longcube.model.ormlite.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The post jobs J21-J27, from a signed-in user in a cube, against the replacement servers. */
public class PostJobsTest extends AppTest {

    /**
     * Takes a note post from the cube footer through the image picker. Cell 0 of the picker grid
     * starts the camera (the picker test below takes a photo from it), so the one stored image
     * sits at position 1 and the grid count is 2.
     */
    @Test
    public void j21PostsTextAndAPhotoFromTheCube() throws Exception {
        User me = signIn();
        // The user id in the name keeps the row text unique to this user, since row() matches the
        // whole text exactly.
        String name = "Trip " + me.userId;
        cube(me, name);
        // The size -1 keeps the file's own size.
        image("beach.jpg", -1);
        CubeActivity cube = openCube(name);
        cube.findViewById(R.id.note).performClick();
        // The note button starts PostActivity; next() takes that intent so it can be built and
        // later receive the result.
        Intent toPost = next(cube, PostActivity.class);
        PostActivity post = build(PostActivity.class, toPost);
        ((EditText) post.findViewById(R.id.editText)).setText("At the beach");
        ((GridView) post.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.thumbImage).performClick();
        Intent toSelect = next(post, SelectImageActivity.class);
        SelectImageActivity select = build(SelectImageActivity.class, toSelect);
        GridView images = (GridView) select.findViewById(R.id.PhoneImageGrid);
        // The camera cell plus beach.jpg.
        assertEquals(2, images.getCount());
        images.getChildAt(1).findViewById(R.id.itemCheckBox).performClick();
        select.findViewById(R.id.button_done).performClick();
        // The picker's result intent is parceled and delivered to the post screen, which adds the
        // chosen image to its grid.
        result(select, post, toSelect);
        // The chosen photo plus the cell that opens the picker again.
        assertEquals(2, ((GridView) post.findViewById(R.id.gridView)).getCount());

        // Started from a cube, Send posts to that cube directly, with no cube picker, and finishes
        // the screen.
        post.findViewById(R.id.button_send).performClick();
        waitFor(post::isFinishing);
        result(post, cube, toPost);
        // waitForRow lets the cube's reload after the result settle before the row's image strip
        // is read.
        RecyclerView strip = (RecyclerView) waitForRow(cube, "At the beach").findViewById(R.id.recycler_post_image);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, strip.getAdapter().getItemCount());
    }

    /**
     * A post started from the main menu has no cube yet, so Send goes through the cube picker; a
     * second cube makes the picker's search matter.
     */
    @Test
    public void j22PostsFromTheMainMenuAndPicksTheCubeAfterwards() throws Exception {
        User me = signIn();
        String name = "Later " + me.userId;
        String cubeId = cube(me, name);
        String aside = cube(me, "Aside " + me.userId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_post);
        Intent toPost = next(main, PostActivity.class);
        PostActivity post = build(PostActivity.class, toPost);
        ((EditText) post.findViewById(R.id.editText)).setText("Picked later");
        // Each cube is found by the picker's search; its row is the first of those shown.
        sendToCube(post, name);
        assertTrue(post.isFinishing());
        // The server lists newest first, so index 0 is the post just sent.
        assertEquals("Picked later", posts(me, cubeId).get(0).getAsJsonObject().get("content").getAsString());
        // Rebuilding from the same intent gives a fresh post screen for the second send.
        post = build(PostActivity.class, toPost);
        ((EditText) post.findViewById(R.id.editText)).setText("Put aside");
        sendToCube(post, "Aside " + me.userId);
        assertEquals("Put aside", posts(me, aside).get(0).getAsJsonObject().get("content").getAsString());
    }

    /**
     * A comment sent from the comment list shows in the cube row's count once the list returns its
     * result.
     */
    @Test
    public void j23CommentsOnAPostAndTheRowCountFollows() throws Exception {
        User me = signIn();
        String name = "Talk " + me.userId;
        post(me, cube(me, name), "Say something");
        CubeActivity cube = openCube(name);
        waitForRow(cube, "Say something").findViewById(R.id.commet).performClick();
        Intent toComments = next(cube, CommentListActivity.class);
        CommentListActivity comments = build(CommentListActivity.class, toComments);
        ((EditText) comments.findViewById(R.id.comment_content)).setText("Nice");
        comments.findViewById(R.id.button_send).performClick();
        waitForRow(comments, "Nice");
        // Back finishes the comment list with a result; the cube reloads from it, and the count
        // reads "1".
        comments.onBackPressed();
        result(comments, cube, toComments);
        assertEquals("1", text(waitForRow(cube, "Say something"), R.id.comment_text));
    }

    /**
     * The like view is swapped for the unlike view while liked, and the server's likeCount follows
     * each tap.
     */
    @Test
    public void j24LikesAndUnlikesAPost() throws Exception {
        User me = signIn();
        String name = "Likes " + me.userId;
        String cubeId = cube(me, name);
        post(me, cubeId, "Like me");
        CubeActivity cube = openCube(name);
        View row = waitForRow(cube, "Like me");
        row.findViewById(R.id.like).performClick();
        // The swap waits on the server reply, hence waitFor and not an immediate check.
        waitFor(() -> row.findViewById(R.id.unlike).isShown());
        assertEquals("1", text(row, R.id.unlike_text));
        assertEquals(1, posts(me, cubeId).get(0).getAsJsonObject().get("likeCount").getAsInt());
        row.findViewById(R.id.unlike).performClick();
        waitFor(() -> row.findViewById(R.id.like).isShown());
        // Unliked, the label goes back to the plain like string, not a count of 0.
        assertEquals(cube.getString(R.string.like), text(row, R.id.like_text));
        assertEquals(0, posts(me, cubeId).get(0).getAsJsonObject().get("likeCount").getAsInt());
    }

    /**
     * The owner of a post gets Delete in its comment list; a follower of another's cube gets only
     * Report.
     */
    @Test
    public void j25DeletesMyPostAndReportsAnothers() throws Exception {
        User me = signIn(), other = newUser();
        String mine = "Mine " + me.userId, theirs = "Theirs " + other.userId;
        String myCube = cube(me, mine);
        post(me, myCube, "Delete me");
        String theirCube = cube(other, theirs);
        post(other, theirCube, "Report me");
        // Following puts the other user's cube in my main cube list, which openCube() searches by
        // name.
        api(me, "/cube/follow", json("cubeId", theirCube, "userNickname", "Fan"));

        CubeActivity cube = openCube(mine);
        waitForRow(cube, "Delete me").findViewById(R.id.content).performClick();
        Intent toComments = next(cube, CommentListActivity.class);
        CommentListActivity comments = build(CommentListActivity.class, toComments);
        comments.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation; the positive button sends it, and the screen finishes on
        // success.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(comments::isFinishing);
        result(comments, cube, toComments);
        assertNull(row(cube.getWindow().getDecorView(), "Delete me"));
        assertEquals(0, posts(me, myCube).size());

        cube = openCube(theirs);
        waitForRow(cube, "Report me").findViewById(R.id.content).performClick();
        comments = build(CommentListActivity.class, next(cube, CommentListActivity.class));
        // Delete is hidden for a post that is not mine.
        assertFalse(comments.findViewById(R.id.delete).isShown());
        comments.findViewById(R.id.report).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you, the post was reported", ShadowToast.getTextOfLatestToast());
        // The report is checked on the server through the post's status field.
        assertEquals(10, posts(other, theirCube).get(0).getAsJsonObject().get("status").getAsInt());
    }

    /**
     * Forwarding from one cube to another of my cubes raises the source row's forward count and
     * adds the post to the target with a from line.
     */
    @Test
    public void j26ForwardsAPostToAnotherOfMyCubes() throws Exception {
        User me = signIn();
        String from = "From " + me.userId, to = "To " + me.userId;
        String fromId = cube(me, from);
        post(me, fromId, "Pass it on");
        // A second post gives the list two rows, so one holder can be bound to each in turn below.
        post(me, fromId, "Kept here");
        cube(me, to);
        CubeActivity cube = openCube(from);
        waitForRow(cube, "Pass it on").findViewById(R.id.forward).performClick();
        Intent toForward = next(cube, ForwardActivity.class);
        ForwardActivity forward = build(ForwardActivity.class, toForward);
        // The forward screen lists my cubes; tapping the target asks for confirmation before
        // sending.
        waitForRow(forward, to).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(forward::isFinishing);
        result(forward, cube, toForward);
        // text() gives null while the row is missing, so this waits until the reloaded row reads
        // "1".
        waitFor(() -> "1".equals(text(row(cube.getWindow().getDecorView(), "Pass it on"), R.id.forward_text)));
        // One holder bound to the forwarded post, then to the other, as scrolling recycles it.
        RecyclerView list = (RecyclerView) cube.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        // Binding the same holder to both rows, the label is taken from the content each time, so
        // the check holds whatever their order. Whichever row is bound second, a count left over
        // from the forwarded post would show on the other.
        for (int i = 0; i < 2; i++) {
            list.getAdapter().bindViewHolder(holder, i);
            String label = "Pass it on".equals(text(holder.itemView, R.id.content)) ? "1" : cube.getString(R.string.forward);
            assertEquals(label, text(holder.itemView, R.id.forward_text));
        }

        View row = waitForRow(openCube(to), "Pass it on");
        assertTrue(row.findViewById(R.id.forward_message).isShown());
        // The from line is formatted with my cube nickname (set by cube()) and the source cube's
        // name.
        assertEquals(cube.getString(R.string.from_info, "Nick" + me.userId, from), text(row, R.id.from));
    }

    /**
     * Tapping a poster's name opens their profile, which lists their cube and sends a friend
     * request from it.
     */
    @Test
    public void j27OpensAPostersProfileAndSendsAFriendRequest() throws Exception {
        User me = signIn(), other = newUser();
        String name = "Open " + other.userId;
        String cubeId = cube(other, name);
        post(other, cubeId, "Hello all");
        api(me, "/cube/follow", json("cubeId", cubeId, "userNickname", "Fan"));
        CubeActivity cube = openCube(name);
        waitForRow(cube, "Hello all").findViewById(R.id.name).performClick();
        UserProfileActivity profile = build(UserProfileActivity.class, next(cube, UserProfileActivity.class));
        assertEquals("Nick" + other.userId, text(profile.getWindow().getDecorView(), R.id.name));
        waitForRow(profile, name);
        profile.findViewById(R.id.add_friend).performClick();
        waitFor(() -> api(other, "/friend/getReceivedRequestList", new JsonObject()).getAsJsonArray("friendList").size() == 1);
        assertEquals("Fan", api(other, "/friend/getReceivedRequestList", new JsonObject()).getAsJsonArray("friendList")
                .get(0).getAsJsonObject().get("friendName").getAsString());
    }

    // ---- rules the post jobs rest on ----

    @Test
    public void sendNeedsTextOrAnImageAndACameraPhotoAloneIsPosted() throws Exception {
        // Send stays disabled until there is text or an image; a camera photo taken from the cube
        // opens a post with Send already enabled.
        User me = signIn();
        String name = "Snap " + me.userId;
        String cubeId = cube(me, name);
        CubeActivity cube = openCube(name);
        cube.findViewById(R.id.note).performClick();
        PostActivity empty = build(PostActivity.class, next(cube, PostActivity.class));
        assertFalse(empty.findViewById(R.id.button_send).isEnabled());
        ((EditText) empty.findViewById(R.id.editText)).setText("   ");
        // Whitespace alone counts as no text.
        assertFalse(empty.findViewById(R.id.button_send).isEnabled());

        // The photo is taken from the cube, and its result starts the post screen with the photo
        // attached.
        takePhoto(cube, cube.findViewById(R.id.camera));
        Intent toPost = next(cube, PostActivity.class);
        PostActivity post = build(PostActivity.class, toPost);
        assertTrue(post.findViewById(R.id.button_send).isEnabled());
        post.findViewById(R.id.button_send).performClick();
        waitFor(post::isFinishing);
        assertEquals(1, posts(me, cubeId).get(0).getAsJsonObject().getAsJsonArray("files").size());
    }

    @Test
    public void photosAlonePostAndLeavingTheCubePickerLetsSendAgain() throws Exception {
        // Two photos alone can be posted. Leaving the cube picker with Back keeps the post screen
        // open, closes its dialog and enables Send again.
        User me = signIn();
        String name = "Album " + me.userId;
        String cubeId = cube(me, name);
        image("one.jpg", -1);
        // taken is lowered on each call, so one.jpg is newer than two.jpg; positions 1 and 2 pick
        // both, after the camera cell at 0.
        image("two.jpg", -1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_post);
        PostActivity post = build(PostActivity.class, next(main, PostActivity.class));
        ((GridView) post.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.thumbImage).performClick();
        Intent toImages = next(post, SelectImageActivity.class);
        SelectImageActivity images = build(SelectImageActivity.class, toImages);
        pick((GridView) images.findViewById(R.id.PhoneImageGrid), 1);
        pick((GridView) images.findViewById(R.id.PhoneImageGrid), 2);
        images.findViewById(R.id.button_done).performClick();
        result(images, post, toImages);
        View send = post.findViewById(R.id.button_send);
        assertTrue(send.isEnabled());

        // null makes sendToCube leave the picker with Back and not pick a cube.
        sendToCube(post, null);
        assertFalse(post.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(send.isEnabled());
        sendToCube(post, name);
        assertTrue(post.isFinishing());
        assertEquals(2, posts(me, cubeId).get(0).getAsJsonObject().getAsJsonArray("files").size());
    }

    @Test
    public void thePhotosStayThroughARecreationACancelledPickerAndARefusedUpload() throws Exception {
        // The camera photo survives a recreation of the post screen, a cancelled picker, and a
        // send refused for an expired token.
        User me = signIn();
        String name = "Keep " + me.userId;
        String cubeId = cube(me, name);
        CubeActivity cube = openCube(name);
        takePhoto(cube, cube.findViewById(R.id.camera));
        // recreate() right after setup() checks that the attached photo is kept in saved state.
        PostActivity post = Robolectric.buildActivity(PostActivity.class, parcel(next(cube, PostActivity.class)))
                .setup().recreate().get();
        idle();
        GridView grid = (GridView) post.findViewById(R.id.gridView);
        // The photo plus the add cell, which is the last cell, at position 1.
        assertEquals(2, grid.getCount());
        grid.getChildAt(1).findViewById(R.id.thumbImage).performClick();
        // RESULT_CANCELED with no data must leave the grid as it was.
        shadowOf(post).receiveResult(next(post, SelectImageActivity.class), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(2, grid.getCount());

        // A bad token makes the server refuse the upload. The test then waits for the progress
        // dialog to close, and Send must be usable again.
        userToken("expired");
        post.findViewById(R.id.button_send).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(post.findViewById(R.id.button_send).isEnabled());
        userToken(me.userToken);
        post.findViewById(R.id.button_send).performClick();
        waitFor(post::isFinishing);
        assertEquals(1, posts(me, cubeId).get(0).getAsJsonObject().getAsJsonArray("files").size());
    }

    /**
     * Picker limits: at most nine images in all and at most 50 MiB in all, counting those passed
     * in through the extras. Three new images are listed newest first after the camera cell: a at
     * 1, b at 2, c at 3.
     */
    @Test
    public void selectImageKeepsToNineImagesAndFiftyMiB() throws Exception {
        image("a.jpg", 500);
        String b = image("b.jpg", 600), c = image("c.jpg", 100);
        ArrayList<String> chosen = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // These paths only travel through the extras as earlier choices; none is shown in the
            // grid.
            chosen.add("/sdcard/DCIM/earlier" + i + ".jpg");
        }
        // 50 MiB is 52,428,800 bytes.
        int max = 50 * 1024 * 1024;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectImageActivity.class)
                .putStringArrayListExtra("imageUrl", chosen).putStringArrayListExtra("prepareUrl", chosen)
                .putExtra("current_bytes", max - 1000);
        SelectImageActivity select = build(SelectImageActivity.class, intent);
        GridView grid = (GridView) select.findViewById(R.id.PhoneImageGrid);
        // a adds 500 bytes, leaving 500 of room. b's 600 would overflow, so the size toast shows
        // and b stays out.
        pick(grid, 1);
        pick(grid, 2);
        assertEquals(select.getString(R.string.file_size_exceed_max_limit), ShadowToast.getTextOfLatestToast());
        // c adds 100 bytes, making nine images, so b is now refused for the count. The toast's
        // argument is 2, the nine-image limit less the seven passed in.
        pick(grid, 3);
        pick(grid, 2);
        assertEquals(String.format(select.getString(R.string.select_photo_limit), 2), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) grid.getChildAt(2).findViewById(R.id.itemCheckBox)).isChecked());
        // Unpicking a frees 500 bytes (max-900) and a slot, so b then fits: max-900+600 = max-300.
        pick(grid, 1);
        pick(grid, 2);

        select.findViewById(R.id.button_done).performClick();
        Intent done = shadowOf(select).getResultIntent();
        chosen.add(c);
        chosen.add(b);
        // The result lists the earlier seven, then the new images in pick order: c, then b.
        assertEquals(chosen, done.getStringArrayListExtra("selectedImage"));
        assertEquals(max - 300, done.getIntExtra("current_bytes", 0));

        // The camera app's turn may recreate the picker.
        chosen.subList(7, 9).clear();
        ActivityController<SelectImageActivity> camera = Robolectric.buildActivity(SelectImageActivity.class, parcel(intent)).setup();
        // The camera cell takes a photo while the picker is recreated. The picker still returns
        // right away, with the earlier seven plus the photo's path.
        chosen.add(takePhoto(camera.get(), ((GridView) camera.get().findViewById(R.id.PhoneImageGrid)).getChildAt(0)
                .findViewById(R.id.thumbImage), camera));
        assertEquals(chosen, shadowOf(camera.get()).getResultIntent().getStringArrayListExtra("selectedImage"));

        // An image chosen before shows as picked, and a tap takes it out.
        ArrayList<String> before = new ArrayList<>(Collections.singletonList(b));
        select = build(SelectImageActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectImageActivity.class)
                .putStringArrayListExtra("imageUrl", before).putStringArrayListExtra("prepareUrl", before).putExtra("current_bytes", 600));
        grid = (GridView) select.findViewById(R.id.PhoneImageGrid);
        assertTrue(((CheckBox) grid.getChildAt(2).findViewById(R.id.itemCheckBox)).isChecked());
        pick(grid, 2);
        select.findViewById(R.id.button_done).performClick();
        assertEquals(Collections.emptyList(), shadowOf(select).getResultIntent().getStringArrayListExtra("selectedImage"));
        // Unpicking b takes its 600 bytes back off, leaving 0.
        assertEquals(0, shadowOf(select).getResultIntent().getIntExtra("current_bytes", -1));
    }

    /**
     * Clicks the check box of the cell at the grid position; a second click on the same cell
     * unpicks it.
     */
    private static void pick(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.itemCheckBox).performClick();
    }

    /**
     * Opened from the public list before following, with extra_role 0, a cube shows neither footer
     * nor forward. There, like only shows the follow-first toast and comments do not open. After
     * following, both like and comments work.
     */
    @Test
    public void postRowsGiveRightsByRole() throws Exception {
        User me = signIn(), other = newUser();
        String name = "Roles " + other.userId;
        String cubeId = cube(other, name);
        post(other, cubeId, "Look");
        JsonObject found = null;
        // The loop keeps the last cube whose id matches, so found ends as this test's cube.
        for (JsonElement c : api(me, "/cube/listPublic", json("page", 1)).getAsJsonArray("cubes")) {
            found = cubeId.equals(c.getAsJsonObject().get("cubeId").getAsString()) ? c.getAsJsonObject() : found;
        }
        Intent fromFind = new Intent(RuntimeEnvironment.getApplication(), CubeActivity.class)
                .putExtra("extra_cubegson", found.toString()).putExtra("extra_role", 0).putExtra("extra_from", true);
        CubeActivity visitor = build(CubeActivity.class, fromFind);
        View row = waitForRow(visitor, "Look");
        assertFalse(visitor.findViewById(R.id.footer).isShown());
        assertFalse(row.findViewById(R.id.forward).isShown());
        row.findViewById(R.id.like).performClick();
        assertEquals(visitor.getString(R.string.follow_cube_first), ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.commet).performClick();
        // The comment tap starts no activity at all.
        assertNull(shadowOf(visitor).getNextStartedActivity());
        // The refused like never reached the server.
        assertEquals(0, posts(other, cubeId).get(0).getAsJsonObject().get("likeCount").getAsInt());

        api(me, "/cube/follow", json("cubeId", cubeId, "userNickname", "Fan"));
        CubeActivity follower = openCube(name);
        View followed = waitForRow(follower, "Look");
        // A follower who is not the owner still gets no footer for posting.
        assertFalse(follower.findViewById(R.id.footer).isShown());
        assertTrue(followed.findViewById(R.id.forward).isShown());
        followed.findViewById(R.id.like).performClick();
        waitFor(() -> followed.findViewById(R.id.unlike).isShown());
        followed.findViewById(R.id.commet).performClick();
        // next() asserts that the comment list was started.
        next(follower, CommentListActivity.class);
    }

    /**
     * The local post table follows the server: a post deleted there leaves it, while a kept post
     * keeps its photos and its like.
     */
    @Test
    public void thePostTableFollowsTheServerAndKeepsPhotos() throws Exception {
        User me = signIn();
        String name = "Table " + me.userId;
        String cubeId = cube(me, name);
        JsonArray photos = new JsonArray();
        photos.add(json("fileId", "f1", "name", "a.jpg", "caption", ""));
        // Created through the api with one photo entry, so its row has an image strip.
        api(me, "/post/create", json("cubeId", cubeId, "title", "title", "textContent", "Stays", "photos", photos));
        post(me, cubeId, "Goes");
        CubeActivity cube = openCube(name);
        View row = waitForRow(cube, "Stays");
        waitForRow(cube, "Goes");
        row.findViewById(R.id.like).performClick();
        waitFor(() -> row.findViewById(R.id.unlike).isShown());
        row.findViewById(R.id.content).performClick();
        Intent toComments = next(cube, CommentListActivity.class);
        CommentListActivity comments = build(CommentListActivity.class, toComments);
        comments.onBackPressed();
        result(comments, cube, toComments);
        // After the round trip through the comment list and the reload it causes, the strip still
        // shows the photo.
        RecyclerView strip = (RecyclerView) waitForRow(cube, "Stays").findViewById(R.id.recycler_post_image);
        assertTrue(strip.isShown());
        assertEquals(1, strip.getAdapter().getItemCount());

        String goes = posts(me, cubeId).get(1).getAsJsonObject().get("postId").getAsString();
        api(me, "/post/delete", json("postId", goes));
        cube = openCube(name);
        waitForRow(cube, "Stays");
        assertNull(row(cube.getWindow().getDecorView(), "Goes"));
        // The app's ORMLite table holds only the surviving post for this cube, and it still
        // carries the like made earlier.
        List<Post> stored = OpenHelperManager.getHelper(cube, DatabaseHelper.class).getPostDao().queryForEq("cubeId", cubeId);
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).isLikedByUser);
    }

    /**
     * The profile offers a friend request only to another user and only once; on my own profile
     * the button is hidden.
     */
    @Test
    public void profileOffersAFriendRequestOnlyToOthersAndOnlyOnce() throws Exception {
        User me = signIn(), other = newUser();
        String name = "Owner " + other.userId, mine = "Self " + me.userId;
        api(me, "/cube/follow", json("cubeId", cube(other, name), "userNickname", "Fan"));
        // A request already sent through the api makes the tap on the profile end in the refused
        // toast, with the button disabled.
        api(me, "/friend/add", json("friendIdInCube", other.userId, "cubeId", "", "type", "2"));
        CubeActivity cube = openCube(name);
        shadowOf(cube).clickMenuItem(R.id.action_details);
        Activity details = build(CubeDetailsActivity.class, next(cube, CubeDetailsActivity.class));
        // The owner's profile is reached through the cube details screen here, and through the
        // post's image on my own cube below.
        details.findViewById(R.id.owner_row).performClick();
        UserProfileActivity owner = build(UserProfileActivity.class, next(details, UserProfileActivity.class));
        waitForRow(owner, name);
        owner.findViewById(R.id.add_friend).performClick();
        waitFor(() -> owner.getString(R.string.friend_request_refused).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(owner.findViewById(R.id.add_friend).isEnabled());

        post(me, cube(me, mine), "By me");
        CubeActivity own = openCube(mine);
        waitForRow(own, "By me").findViewById(R.id.image).performClick();
        UserProfileActivity self = build(UserProfileActivity.class, next(own, UserProfileActivity.class));
        assertFalse(self.findViewById(R.id.add_friend).isShown());
    }

    // ---- helpers ----

    /** When the last image() was taken; each next one is a second older, so the pickers list them in order. */
    static long taken = System.currentTimeMillis();

    /** A JPEG on the phone, listed in the media store with the given size (-1: its own); returns its path. */
    static String image(String name, long size) throws Exception {
        // taken drops one second before each use, so every image is older than the one before and
        // the pickers list them in call order.
        return media(name, "image/jpeg", taken -= 1000, size).getPath();
    }

    /** A camera app takes the photo that a click on the view asks for; returns its path. */
    static String takePhoto(Activity activity, View view) throws Exception {
        // No recreation while the camera has the screen.
        return takePhoto(activity, view, null);
    }

    /** The same; while the camera app has the screen, the controller's activity is recreated. */
    static String takePhoto(Activity activity, View view, ActivityController<?> recreated) throws Exception {
        // Registering a camera activity makes ACTION_IMAGE_CAPTURE resolve on the shadowed package
        // manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        view.performClick();
        // next() matches by action here, as the capture intent is implicit.
        Intent capture = next(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app chooses the output file through EXTRA_OUTPUT; writing to it plays the camera
        // app's part.
        String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Files.write(new File(path).toPath(), image("jpeg"));
        if (recreated != null) {
            // The result goes to the recreated instance, as it would after the system had killed
            // the app behind the camera.
            activity = recreated.recreate().get();
        }
        // The photo is in the output file, so the result carries no data intent.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        return path;
    }

    /** A new followable public cube of the user (its creator, nickname "Nick"+userId); returns its id. */
    static String cube(User user, String name) throws Exception {
        // Searchable and followable, so other users can find the cube in the public list and
        // follow it.
        JsonObject reply = api(user, "/cube/create", json("name", name, "template", 1, "isSearchable", 1,
                "isFollowable", 1, "userNickname", "Nick" + user.userId));
        // Fails with the whole reply as its message unless responseCode is 100.
        assertEquals(reply.toString(), 100, reply.get("responseCode").getAsInt());
        return reply.get("cubeId").getAsString();
    }

    static void post(User user, String cubeId, String text) throws Exception {
        JsonObject reply = api(user, "/post/create", json("cubeId", cubeId, "title", "title", "textContent", text));
        assertEquals(reply.toString(), 100, reply.get("responseCode").getAsInt());
    }

    /** The cube's live posts on the server, newest first. */
    static JsonArray posts(User user, String cubeId) throws Exception {
        // Reads one page of up to 20 posts changed since time 0.
        return api(user, "/post/list", json("cubeId", cubeId, "modifiedAfter", 0, "itemPerPage", 20)).getAsJsonArray("posts");
    }

    /** Starts the activity, its intent parceled as on a phone. */
    static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume; idle() then runs the work it
        // posted to the main looper.
        T activity = Robolectric.buildActivity(type, parcel(intent)).setup().get();
        idle();
        return activity;
    }

    /** Taps Send, then picks the named cube in the cube picker, or leaves the picker with Back for null. */
    static void sendToCube(PostActivity post, String name) throws Exception {
        post.findViewById(R.id.button_send).performClick();
        // Send may start the picker only after asynchronous work, so this waits for an intent to
        // be queued.
        waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent toSelect = next(post, SelectCubeActivity.class);
        SelectCubeActivity select = build(SelectCubeActivity.class, toSelect);
        if (name == null) {
            select.onBackPressed();
        } else {
            // The row must be loaded before the search; the query is lowercased and not submitted,
            // so matching does not depend on case.
            waitForRow(select, name);
            Toolbar toolbar = (Toolbar) select.findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(name.toLowerCase(), false);
            waitForRow(select, name).performClick();
            // The confirmation dialog's message is the chosen cube's name.
            assertEquals(name, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(select::isFinishing);
        }
        // Both branches deliver the picker's result, so a cancelled pick reaches the post screen
        // as well.
        result(select, post, toSelect);
    }

    /**
     * Clicks a button of the latest dialog, which must be an AlertDialog, then runs the tasks the
     * click posts.
     */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static String text(View view, int id) {
        // A null view gives null, so text(row(...)) can be polled before the row exists.
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Main screen, then the cube's row in the cube list, as the user opens a cube. */
    static CubeActivity openCube(String name) throws Exception {
        // A fresh main screen each time, so its cube list is loaded anew from the server.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRow(main, name).performClick();
        return build(CubeActivity.class, next(main, CubeActivity.class));
    }

    /** The next activity the given one started, skipping others. */
    static Intent next(Activity from, Class<?> target) {
        return next(from, target.getName());
    }

    /** The same for an activity class name or an intent action. */
    static Intent next(Activity from, String target) {
        // Every intent read here leaves the started queue, so earlier unmatched ones cannot be
        // fetched later. The assertion fails the test once the queue runs dry.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("not started: " + target, intent);
        } while (!target.equals(intent.getAction())
                && (intent.getComponent() == null || !target.equals(intent.getComponent().getClassName())));
        return intent;
    }

    static Intent parcel(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Writing the intent to a Parcel and reading it back gives a copy that holds only what
        // survives parceling, as on a phone.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading starts at the parcel's current position, so it is rewound to 0 first.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Hands the finished activity's result to the one that started it for a result. */
    static void result(Activity from, Activity to, Intent started) {
        // The started activity must have finished; its result code and parceled result intent go
        // to receiveResult.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), parcel(shadowOf(from).getResultIntent()));
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a list row showing the text and returns it. In a cube, also waits until its
     * loads (the refresh and the older posts asked for when the list's end shows) are answered,
     * as a user's tap comes after the list has settled.
     */
    static View waitForRow(Activity activity, String text) throws Exception {
        // A one-slot array lets the lambdas below store the row they find.
        View[] found = new View[1];
        waitFor(() -> (found[0] = row(activity.getWindow().getDecorView(), text)) != null);
        // Only a cube screen has these views, so the settling loop is skipped elsewhere.
        View more = activity.findViewById(R.id.more), progress = activity.findViewById(R.id.progressBar);
        // Each round moves the clock 50 ms. Three quiet rounds in a row, with neither view shown,
        // end the loop. The loop always stops within 40 rounds.
        for (int quiet = 0, tries = 0; more != null && quiet < 3 && tries < 40; tries++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Any shown load indicator resets the quiet count.
            quiet = more.isShown() || progress.isShown() ? 0 : quiet + 1;
            waitFor(() -> !more.isShown() && !progress.isShown());
        }
        // A reload may have bound the row found first to another post.
        waitFor(() -> (found[0] = row(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** The RecyclerView row that shows the text, or null. */
    static View row(View view, String text) {
        // A hidden view and everything under it is skipped.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // The match climbs to the ancestor whose parent is a RecyclerView, which is the row
            // itself.
            while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            // Matching text outside any RecyclerView gives null, and the search goes on in the
            // following siblings.
            return view.getParent() instanceof RecyclerView ? view : null;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first matching row on screen is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
