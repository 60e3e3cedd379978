/*
 * Drives the app's cube screens through Robolectric, tapping them as a user would, and checks what
 * each screen shows and what the server then reports for the same user. Each test seeds cubes,
 * friends, posts or invitations through direct server calls (call, newCube, threeCubes, toFriend)
 * and then opens the screen under test. Screens are chained by taking the started intent from the
 * shadow, starting it with start, and handing the finished screen's result back with deliver. The
 * server is read back with names, cube and received to confirm that each change reached it.
 * MainActivity instances built by main are kept in a static list and destroyed after every test.
 */
package com.solnorel.longcube;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnorel.longcube.activity.CreateCubeActivity;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.activity.CubeDetailsActivity;
import com.solnorel.longcube.activity.CubeUsersActivity;
import com.solnorel.longcube.activity.EditMyProfileActivity;
import com.solnorel.longcube.activity.FindCubeActivity;
import com.solnorel.longcube.activity.FriendActivity;
import com.solnorel.longcube.activity.MainActivity;
import com.solnorel.longcube.activity.ModifyImageActivity;
import com.solnorel.longcube.activity.SelectSingleImageActivity;
import com.solnorel.longcube.event.RefreshCubeEvent;
import com.solnorel.longcube.fragment.CubeFragment;
import com.solnorel.longcube.fragment.MessageFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** The cube jobs J9-J20, each from the screen the user starts it on, against the replacement server. */
public class CubeJobsTest extends AppTest {
    /**
     * Holds every MainActivity built by main during the current test. closeMains destroys them and
     * empties the list after each test, so no controller carries over into the next test.
     */
    private static final List<ActivityController<MainActivity>> MAINS = new ArrayList<>();

    /**
     * Covers the cube list's filters, opening a followed cube, unfollowing it, refreshing after an
     * event, and falling back to stored cubes when the server refuses. The followed cube's intent
     * carries role 4, the same role j14 reads back from the server after a follow.
     */
    @Test
    public void j9MyCubesShowFilterOpenAndUnfollow() throws Exception {
        User me = signIn();
        newCube(me, "Mine", 1, 1);
        String theirs = newCube(newUser(), "Theirs", 1, 1);
        call(me, "/cube/follow", "cubeId", theirs);
        MainActivity main = main();
        RecyclerView list = cubeList(main);
        waitFor(() -> titles(list).size() == 2);
        // With the created filter, the list drops from two rows to the user's own cube, so row 0
        // below is "Mine".
        shadowOf(main).clickMenuItem(R.id.filter_created);
        assertEquals(singletonList("Mine"), titles(list));
        // A Joined label is no follow control: a tap starts and asks nothing.
        list.getChildAt(0).findViewById(R.id.role_status).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.filter_following);
        assertEquals(singletonList("Theirs"), titles(list));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CubeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(theirs, cubeOf(open).get("cubeId").getAsString());
        assertEquals(4, open.getIntExtra("extra_role", 0));

        // Row 0 is now "Theirs" under the following filter. Its label opens the confirm dialog
        // that the own cube's label never showed, and OK unfollows.
        list.getChildAt(0).findViewById(R.id.role_status).performClick();
        clickDialogOk();
        waitFor(() -> titles(list).isEmpty());
        // The server agrees that only the created cube remains among the user's cubes.
        assertEquals(singletonList("Mine"), names(me));
        // A cube made directly on the server appears only after the filter is reset to all and a
        // RefreshCubeEvent reaches the open CubeFragment. Two rows then means Mine plus Second.
        newCube(me, "Second", 0, 0);
        shadowOf(main).clickMenuItem(R.id.filter_all);
        EventBus.getDefault().post(new RefreshCubeEvent());
        waitFor(() -> titles(list).size() == 2);

        // Refused by the server, the stored list shows, and its rows open.
        userToken("expired");
        // This second MainActivity is built after the token is swapped, so its load is refused.
        // The two rows it still shows must come from what the earlier load stored.
        MainActivity refused = main();
        RecyclerView stored = cubeList(refused);
        waitFor(() -> titles(stored).size() == 2);
        stored.getChildAt(0).performClick();
        assertEquals(CubeActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Runs the whole creation flow from the floating button. It checks that a blank name keeps
     * create disabled and that both pictures reach the server.
     */
    @Test
    public void j10CreateAClassCubeWithCoverAndPortrait() throws Exception {
        User me = signIn();
        MainActivity main = main();
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.cube_type_note).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        CreateCubeActivity screen = start(CreateCubeActivity.class, create);
        View button = screen.findViewById(R.id.create);
        EditText name = (EditText) screen.findViewById(R.id.cube);
        // The name is two spaces only, so it counts as blank after trimming and the button stays
        // disabled.
        name.setText("  ");
        assertFalse(button.isEnabled());
        pick(screen, screen.findViewById(R.id.view_CubeCover));
        pick(screen, screen.findViewById(R.id.relativeLayout_MyPortrait));
        name.setText("Class 7B");
        button.performClick();
        waitFor(screen::isFinishing);
        // The cube list updates only once the create screen's result is handed back to
        // MainActivity.
        deliver(main, create, screen);
        RecyclerView list = cubeList(main);
        waitFor(() -> titles(list).equals(singletonList("Class 7B")));
        // The new cube's id comes from the result intent's cube JSON and is then looked up on the
        // server. Both photo ids must be present, which shows the cover and portrait uploads were
        // attached.
        JsonObject cube = cube(me, cubeOf(shadowOf(screen).getResultIntent()).get("cubeId").getAsString());
        assertEquals(2, cube.get("templateId").getAsInt());
        assertTrue(cube.has("profilePhotoId") && cube.has("userProfilePhotoIdInCube"));
    }

    /**
     * Makes three refused attempts, each leaving the form intact, then one allowed attempt. plain
     * and pictured are built from the same intent but are separate screens.
     */
    @Test
    public void aRefusedCreateOrUploadLeavesTheFormToTryAgain() throws Exception {
        User me = signIn();
        Intent create = new Intent(RuntimeEnvironment.getApplication(), CreateCubeActivity.class);
        CreateCubeActivity plain = start(CreateCubeActivity.class, create);
        CreateCubeActivity pictured = start(CreateCubeActivity.class, create);
        pick(pictured, pictured.findViewById(R.id.relativeLayout_MyPortrait));
        userToken("expired");
        // Refused: the cube itself, the portrait's upload, then the cover's, which goes first.
        createRefused(plain);
        createRefused(pictured);
        pick(pictured, pictured.findViewById(R.id.view_CubeCover));
        createRefused(pictured);
        // With the real token back, the same pictured screen succeeds. The server listing exactly
        // one "Refused" cube shows that none of the three refused attempts left a cube behind.
        userToken(me.userToken);
        pictured.findViewById(R.id.create).performClick();
        waitFor(pictured::isFinishing);
        assertEquals(singletonList("Refused"), names(me));
    }

    /** Save, refused: the dialog goes and the screen stays. */
    private static void saveRefused(CubeDetailsActivity screen) throws Exception {
        // The save must show a dialog first. Otherwise getLatestDialog returns null and the wait
        // throws.
        screen.findViewById(R.id.button_save).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The screen stays open with its edits, so the caller can restore the token and save again
        // from it.
        assertFalse(screen.isFinishing());
    }

    /** Create, refused: the dialog goes and the button is there to try again. */
    private static void createRefused(CreateCubeActivity screen) throws Exception {
        ((EditText) screen.findViewById(R.id.cube)).setText("Refused");
        // The name is set to "Refused" on each call, which is also the name the caller's final
        // successful create gives the cube.
        screen.findViewById(R.id.create).performClick();
        // The button coming back enabled marks the refusal as handled, and by then the dialog must
        // be gone.
        waitFor(() -> screen.findViewById(R.id.create).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Finds public cubes from FindCubeActivity, filters them by search text, opens one and follows
     * two. It checks the labels, including after the screen is recreated while the follow screen
     * is open.
     */
    @Test
    public void j11FindSearchOpenAndFollowAPublicCube() throws Exception {
        User me = signIn();
        User other = newUser();
        // System.nanoTime makes the names unique, so the search and the contains checks match only
        // cubes created here, even if the public list holds others.
        String tag = "Find" + System.nanoTime();
        newCube(other, tag + " Alpha", 1, 1);
        String beta = newCube(other, tag + " Beta", 1, 1);
        String mine = newCube(me, tag + " Mine", 1, 1);
        ActivityController<FindCubeActivity> findScreen = Robolectric.buildActivity(FindCubeActivity.class).setup();
        FindCubeActivity find = findScreen.get();
        RecyclerView list = (RecyclerView) find.findViewById(R.id.recyclerView);
        waitFor(() -> titles(list).contains(tag + " Alpha"));
        Toolbar toolbar = (Toolbar) find.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(tag.toLowerCase() + " beta", false);
        // The query is lowercased yet matches "Beta", so the filter ignores case. setQuery with
        // submit false filters on the typed text alone.
        assertEquals(singletonList(tag + " Beta"), titles(list));

        list.getChildAt(0).performClick();
        Intent open = shadowOf(find).getNextStartedActivity();
        assertEquals(CubeActivity.class.getName(), open.getComponent().getClassName());
        // extra_from is true when a cube is opened from the find screen. cubeIntent sets the same
        // flag for role 0.
        assertTrue(open.getBooleanExtra("extra_from", false));

        TextView label = (TextView) list.getChildAt(0).findViewById(R.id.role_status);
        assertEquals("Follow", label.getText().toString());
        // A Follow label starts EditMyProfileActivity, where the follower's name in the cube is
        // entered. The label changes only once that result reaches the find screen.
        label.performClick();
        Intent follow = shadowOf(find).getNextStartedActivity();
        Activity edit = start(EditMyProfileActivity.class, follow);
        ((EditText) edit.findViewById(R.id.editText_Name)).setText("Mia in Beta");
        edit.findViewById(R.id.btn_follow).performClick();
        waitFor(edit::isFinishing);
        deliver(find, follow, edit);
        assertEquals("Following", label.getText().toString());
        // On the server, role 4 is the follower role, and the entered name is stored as the user's
        // name in the cube.
        assertEquals(4, cube(me, beta).get("myRole").getAsInt());
        assertEquals("Mia in Beta", cube(me, beta).get("userNameInCube").getAsString());

        // My own cube reads Joined, and a tap on it starts nothing.
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(tag.toLowerCase() + " mine", false);
        assertEquals(singletonList(tag + " Mine"), titles(list));
        label = (TextView) list.getChildAt(0).findViewById(R.id.role_status);
        assertEquals("Joined", label.getText().toString());
        label.performClick();
        assertNull(shadowOf(find).getNextStartedActivity());
        // Role 1 stays on the user's own cube, so the tap changed nothing on the server either.
        assertEquals(1, cube(me, mine).get("myRole").getAsInt());

        // Recreated while the follow screen is open, the list shows the follow after it returns.
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(tag.toLowerCase() + " alpha", false);
        list.getChildAt(0).findViewById(R.id.role_status).performClick();
        follow = shadowOf(find).getNextStartedActivity();
        edit = start(EditMyProfileActivity.class, follow);
        edit.findViewById(R.id.btn_follow).performClick();
        waitFor(edit::isFinishing);
        // recreate builds a new FindCubeActivity. The result is delivered to that new instance,
        // not to the one that started the follow screen.
        find = findScreen.recreate().get();
        deliver(find, follow, edit);
        RecyclerView again = (RecyclerView) find.findViewById(R.id.recyclerView);
        waitFor(() -> titles(again).contains(tag + " Alpha"));
        // The index from titles is used as a child index. This holds only while every row fits
        // within the 2000 pixel height that layout sets.
        int alpha = titles(again).indexOf(tag + " Alpha");
        assertEquals("Following", ((TextView) again.getChildAt(alpha).findViewById(R.id.role_status)).getText().toString());
    }

    /**
     * Seeds 103 posts. The first load stops at 100, and scrolling to row 99 fetches the other 3,
     * so posts page by 100 here.
     */
    @Test
    public void j12PostsOfACubePageOlderAndDropDeleted() throws Exception {
        User me = signIn();
        User owner = newUser();
        String id = newCube(owner, "Posts", 1, 1);
        String last = null;
        for (int i = 0; i < 103; i++) {
            // When the loop ends, last holds the id of "post 102", the newest post.
            last = call(owner, "/post/create", "cubeId", id, "textContent", "post " + i).get("postId").getAsString();
        }
        Intent open = cubeIntent(me, id);
        RecyclerView posts = (RecyclerView) start(CubeActivity.class, open)
                .findViewById(R.id.recyclerView);
        waitFor(() -> posts.getAdapter().getItemCount() == 100);
        posts.scrollToPosition(99);
        // scrollToPosition takes effect only on the next layout pass, and that pass is what
        // triggers loading the older page.
        layout(posts);
        waitFor(() -> posts.getAdapter().getItemCount() == 103);

        call(owner, "/post/delete", "postId", last);
        // A fresh CubeActivity built from the same intent must show 102 posts, so the deleted post
        // is dropped on a new load.
        RecyclerView again = (RecyclerView) start(CubeActivity.class, open)
                .findViewById(R.id.recyclerView);
        waitFor(() -> again.getAdapter().getItemCount() == 102);
    }

    /**
     * The creator edits the cube's name, description and followability, plus his own name and
     * photo in it, all in CubeDetailsActivity. Two refused saves come first to check that the
     * screen keeps its state.
     */
    @Test
    public void j13CreatorEditsTheCubeAndHisNameAndPhotoInIt() throws Exception {
        User me = signIn();
        String id = newCube(me, "Before", 0, 0);
        CubeActivity cube = openCube(me, id);
        Intent open = details(cube);
        CubeDetailsActivity screen = start(CubeDetailsActivity.class, open);
        EditText description = (EditText) screen.findViewById(R.id.descrpition);
        // "About Before" is the description newCube gives the cube, so once it shows, the screen
        // has loaded from the server.
        waitFor(() -> description.getText().toString().equals("About Before"));
        // Refused uploads, of the portrait and then of the cube's photo, which goes first.
        userToken("expired");
        pick(screen, screen.findViewById(R.id.relativeLayout_MyPortrait));
        saveRefused(screen);
        pick(screen, screen.findViewById(R.id.imageView));
        saveRefused(screen);
        userToken(me.userToken);
        ((EditText) screen.findViewById(R.id.name)).setText("After");
        description.setText("New text");
        ((Switch) screen.findViewById(R.id.followable)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editText_Name)).setText("Boss");
        screen.findViewById(R.id.button_save).performClick();
        waitFor(screen::isFinishing);
        // RESULT_OK is checked before delivery, because this result code is what CubeActivity
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        deliver(cube, open, screen);
        JsonObject saved = cube(me, id);
        // isFollowable comes back as "1" after the switch is checked, although newCube created the
        // cube with 0.
        assertEquals(asList("After", "New text", "1", "Boss"), asList(saved.get("name").getAsString(),
                saved.get("description").getAsString(), saved.get("isFollowable").getAsString(),
                saved.get("userNameInCube").getAsString()));
        assertTrue(saved.has("profilePhotoId") && saved.has("userProfilePhotoIdInCube"));
    }

    /**
     * Follows from the details screen of a cube the user is not in, then checks that CubeActivity
     * took its new state from the result.
     */
    @Test
    public void j14FollowFromTheCubeDetails() throws Exception {
        User me = signIn();
        String id = newCube(newUser(), "To follow", 1, 1);
        CubeActivity cube = openCube(me, id);
        Intent detailsIntent = details(cube);
        CubeDetailsActivity screen = start(CubeDetailsActivity.class, detailsIntent);
        screen.findViewById(R.id.button_follow).performClick();
        waitFor(screen::isFinishing);
        deliver(cube, detailsIntent, screen);
        JsonObject followed = cube(me, id);
        assertEquals(4, followed.get("myRole").getAsInt());
        // Opening details again builds a new intent from CubeActivity's current cube. Role 4 and
        // the server's userIdInCube in that intent show the result updated the cube.
        Intent again = details(cube);
        assertEquals(4, again.getIntExtra("extra_role", 0));
        assertEquals(followed.get("userIdInCube").getAsString(), cubeOf(again).get("userIdInCube").getAsString());
    }

    /**
     * threeCubes gives roles 1, 3 and 4, so leaving each cube in turn covers creator, member and
     * follower.
     */
    @Test
    public void j15LeaveAsCreatorMemberAndFollower() throws Exception {
        User me = signIn();
        threeCubes(me);
        MainActivity main = main();
        RecyclerView list = cubeList(main);
        waitFor(() -> titles(list).size() == 3);
        // left counts the rows that remain after each pass: 2, 1, 0. Row 0 is always taken, so the
        // order in which roles are left follows the list order.
        for (int left = 2; left >= 0; left--) {
            list.getChildAt(0).performClick();
            Intent open = shadowOf(main).getNextStartedActivity();
            CubeActivity cube = start(CubeActivity.class, open);
            Intent detailsIntent = details(cube);
            CubeDetailsActivity screen = start(CubeDetailsActivity.class, detailsIntent);
            screen.findViewById(R.id.quit_button).performClick();
            clickDialogOk();
            waitFor(screen::isFinishing);
            deliver(cube, detailsIntent, screen);
            // Leaving also closes the cube's own screen once the details result arrives.
            assertTrue(cube.isFinishing());
            deliver(main, open, cube);
            // count copies left because the lambda needs an effectively final variable.
            int count = left;
            waitFor(() -> titles(list).size() == count);
            assertEquals(left, names(me).size());
        }
    }

    /**
     * Fan follows (role 4), and Mate follows and is then made a member (role 3). The creator
     * promotes Fan and demotes Mate in CubeUsersActivity, and the server must report the swapped
     * roles.
     */
    @Test
    public void j16CreatorPromotesAFollowerAndDemotesAMember() throws Exception {
        User me = signIn();
        String id = newCube(me, "Team", 1, 1);
        call(newUser(), "/cube/follow", "cubeId", id, "userNickname", "Fan");
        String mate = call(newUser(), "/cube/follow", "cubeId", id, "userNickname", "Mate").get("userIdInCube").getAsString();
        call(me, "/cube/updateRole", "cubeId", id, "userIdInCube", mate, "newRole", "3");
        CubeDetailsActivity screen = start(CubeDetailsActivity.class, details(openCube(me, id)));
        // The container click is repeated until it starts an activity. peekNextStartedActivity
        // leaves the intent in place for the getNextStartedActivity call below.
        waitFor(() -> {
            screen.findViewById(R.id.cube_user_container).performClick();
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        // The screen is recreated, as on a rotation, before the roles change.
        CubeUsersActivity users = Robolectric.buildActivity(CubeUsersActivity.class, shadowOf(screen).getNextStartedActivity())
                .setup().recreate().get();
        // Idling runs the work posted during creation and recreation, so the tabs and both lists
        // are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Called on the tab view, texts reads its first child's children, one per tab.
        assertEquals(asList("MEMBERS", "FOLLOWERS"), texts(users.findViewById(R.id.tab), R.id.text_tab_Title));
        RecyclerView members = (RecyclerView) users.getMap().get(0).getView().findViewById(R.id.recycler_view);
        RecyclerView followers = (RecyclerView) users.getMap().get(1).getView().findViewById(R.id.recycler_view);
        assertEquals(singletonList("Mate"), texts(members, R.id.name));
        assertEquals(singletonList("Fan"), texts(followers, R.id.name));

        followers.getChildAt(0).findViewById(R.id.promote).performClick();
        waitFor(() -> texts(members, R.id.name).size() == 2 && texts(followers, R.id.name).isEmpty());
        // Mate's row is found by name, because after the promotion the members list holds two rows
        // in an unchecked order.
        members.getChildAt(texts(members, R.id.name).indexOf("Mate")).findViewById(R.id.demote).performClick();
        waitFor(() -> texts(followers, R.id.name).equals(singletonList("Mate")));
        JsonObject body = new JsonObject();
        body.addProperty("cubeId", id);
        List<String> roles = new ArrayList<>();
        // u.get("role") is the raw JSON element, so a numeric role prints as 3 while a string role
        // would print in quotes. "Fan 3" and "Mate 4" therefore mean numeric roles that have
        // swapped.
        for (JsonElement u : api(me, "/cube/listCubeUsers", body).getAsJsonArray("users")) {
            roles.add(u.getAsJsonObject().get("name").getAsString() + " " + u.getAsJsonObject().get("role"));
        }
        assertTrue(roles.toString(), roles.containsAll(asList("Fan 3", "Mate 4")));
    }

    /**
     * Checks that the invitation lands among the friend's received member requests.
     */
    @Test
    public void j17InviteAFriendAsMember() throws Exception {
        pickAFriendFor(R.id.button_InviteMember, "/member/getReceivedRequests", "invitations");
    }

    /**
     * Checks that the recommendation lands among the friend's recommended cubes.
     */
    @Test
    public void j18RecommendACubeToAFriend() throws Exception {
        pickAFriendFor(R.id.button_Recommand, "/cube/getRecommendedCube", "cubes");
    }

    /** The creator taps the button in CubeDetailsActivity, then the friend in FriendActivity; the friend receives the cube. */
    private static void pickAFriendFor(int button, String path, String key) throws Exception {
        // befriend makes the friend appear in FriendActivity's list.
        User me = signIn();
        User friend = newUser();
        befriend(me, friend);
        String id = newCube(me, "For a friend", 0, 0);
        CubeDetailsActivity screen = start(CubeDetailsActivity.class, details(openCube(me, id)));
        screen.findViewById(button).performClick();
        RecyclerView list = (RecyclerView) start(FriendActivity.class, shadowOf(screen).getNextStartedActivity())
                .findViewById(R.id.recyclerView);
        // Each try lays out the list and taps the first row that holds an R.id.imageView view.
        // performClick returns true only when a click listener ran, so a false result or an
        // unfilled list makes waitFor try again.
        waitFor(() -> {
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.imageView) != null) {
                    return list.getChildAt(i).performClick();
                }
            }
            return false;
        });
        // The friend's server list is polled, because the send finishes after the tap returns.
        waitFor(() -> received(friend, path, key).contains(id));
    }

    /**
     * Three cubes are recommended to the user. One is followed from the message list and the other
     * two are deleted.
     */
    @Test
    public void j19FollowOrDeleteRecommendedCubes() throws Exception {
        User me = signIn();
        User friend = newUser();
        String first = newCube(friend, "First tip", 0, 0);
        toFriend(friend, me, "/cube/recommendToFriend", first, newCube(friend, "Second tip", 0, 0), newCube(friend, "Third tip", 0, 0));
        View messages = messageFragment(main()).getView();
        messages.findViewById(R.id.linearLayout_CubeInvite).performClick();
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.recyclerView);
        waitFor(() -> texts(list, R.id.textView_Name).size() == 3);
        // Accepting follows the cube, giving role 4 on the server, and removes its row.
        list.getChildAt(texts(list, R.id.textView_Name).indexOf("First tip")).findViewById(R.id.button_accept).performClick();
        waitFor(() -> texts(list, R.id.textView_Name).size() == 2 && !texts(list, R.id.textView_Name).contains("First tip"));
        assertEquals(4, cube(me, first).get("myRole").getAsInt());
        // Both deleted before either reply arrives.
        list.getChildAt(0).performLongClick();
        clickDialogOk();
        list.getChildAt(1).performLongClick();
        clickDialogOk();
        waitFor(() -> texts(list, R.id.textView_Name).isEmpty());
        // Deleting does not follow: the recommendation list ends empty, and the user's cubes hold
        // only the accepted one.
        assertEquals(emptyList(), received(me, "/cube/getRecommendedCube", "cubes"));
        assertEquals(singletonList("First tip"), names(me));
    }

    /**
     * The recommendation fills the cube tab and the friend request fills the friend tab. The cube
     * tab's reply is held back and run last.
     */
    @Test
    public void aLateReplyForAnotherTabLeavesTheShownTabAlone() throws Exception {
        User me = signIn();
        User friend = newUser();
        toFriend(friend, me, "/cube/recommendToFriend", newCube(friend, "A tip", 0, 0));
        call(newUser(), "/friend/add", "friendIdInCube", me.userId);
        // The requests wait until the test runs them, so that their replies come in its order.
        List<Runnable> requests = new ArrayList<>();
        // Schedulers.from wraps requests::add as an Executor, so each task meant for a new thread
        // is queued in the list instead of being run.
        RxJavaHooks.setOnNewThreadScheduler(s -> Schedulers.from(requests::add));
        View messages;
        int cubeTab;
        try {
            messages = messageFragment(main()).getView();
            // Requests queued while MainActivity starts come first, so the list size here is the
            // index the cube tab's request will take.
            cubeTab = requests.size();
            // The cube tab, then the friend tab again, before any list has come.
            messages.findViewById(R.id.linearLayout_CubeInvite).performClick();
            messages.findViewById(R.id.linearLayout_FriendInvite).performClick();
        } finally {
            // The reset restores RxJava's default schedulers even if a click throws, so later
            // tests do not keep queuing work.
            RxJavaHooks.reset();
        }
        Runnable late = requests.remove(cubeTab);
        // The remaining requests, including the friend tab's, run in list order, so the friend
        // tab's single row shows first.
        requests.forEach(Runnable::run);
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.recyclerView);
        waitFor(() -> texts(list, R.id.textView_Name).size() == 1);
        View progress = messages.findViewById(R.id.progressBar);
        // The progress bar is set visible by hand so that the wait below can see the late reply
        // being handled.
        progress.setVisibility(View.VISIBLE);
        late.run();
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The stale cube-tab reply hides the progress bar but must not put its cube into the list
        // shown for the friend tab.
        assertFalse(texts(list, R.id.textView_Name).contains("A tip"));
    }

    /**
     * Sends three membership invitations: two are rejected by long press and one is accepted
     * through EditMyProfileActivity. The accepted row's position is checked as rows above it are
     * removed.
     */
    @Test
    public void j20AcceptOrRejectMembershipInvitations() throws Exception {
        User me = signIn();
        User friend = newUser();
        String chess = newCube(friend, "Chess", 0, 0);
        toFriend(friend, me, "/member/invite", newCube(friend, "Golf", 0, 0), newCube(friend, "Darts", 0, 0), chess);
        MainActivity main = main();
        View messages = messageFragment(main).getView();
        messages.findViewById(R.id.linearLayout_MemberInvite).performClick();
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.recyclerView);
        // The rows follow the order in which the invitations were sent: Golf, Darts, Chess.
        waitFor(() -> texts(list, R.id.textView_Invite).equals(asList("From Golf", "From Darts", "From Chess")));
        // Rejected rows above move Chess's row up, before and after it is accepted.
        reject(list, "From Golf", 2);
        // Once Golf is rejected, Chess moves from row 2 to row 1.
        int row = texts(list, R.id.textView_Invite).indexOf("From Chess");
        list.getChildAt(row).findViewById(R.id.button_accept).performClick();
        Intent accept = shadowOf(main).getNextStartedActivity();
        // The accept intent carries the row's current position, 1 here, not the position it had
        // when the list first loaded.
        assertEquals(row, accept.getIntExtra("extra_position", -1));
        Activity edit = start(EditMyProfileActivity.class, accept);
        ((EditText) edit.findViewById(R.id.editText_Name)).setText("New member");
        pick(edit, edit.findViewById(R.id.relativeLayout_MyPortrait));
        edit.findViewById(R.id.btn_follow).performClick();
        waitFor(edit::isFinishing);
        deliver(main, accept, edit);
        // Laying out again picks up the row that was rebound after delivery, and its accepted
        // label must show.
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.textView_accept).getVisibility());
        JsonObject joined = cube(me, chess);
        // myRole 3 makes the user a member rather than a follower, and the name from the edit
        // screen is stored.
        assertEquals(asList("3", "New member"), asList(joined.get("myRole").getAsString(), joined.get("userNameInCube").getAsString()));
        assertTrue(joined.has("userProfilePhotoIdInCube"));

        // Rejecting Darts, which sits above it, moves the accepted Chess row to row 0.
        reject(list, "From Darts", 1);
        // Bound again, as on a scroll, the accepted row still reads so.
        list.getAdapter().notifyDataSetChanged();
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.textView_accept).getVisibility());
        // The two rejections and the acceptance together clear the server's pending invitations.
        assertEquals(emptyList(), received(me, "/member/getReceivedRequests", "invitations"));
        RecyclerView cubes = cubeList(main);
        // The empty view sits two levels above the cube RecyclerView. It is still visible because
        // joining did not reload the cube list.
        View empty = ((View) cubes.getParent().getParent()).findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Only the pull to refresh loads Chess into the list.
        pull(empty);
        waitFor(() -> titles(cubes).equals(singletonList("Chess")));
    }

    /** Rejects the invitation of that row text with a long press, leaving that many rows. */
    private static void reject(RecyclerView list, String text, int left) throws Exception {
        // A text not in the list gives index -1, getChildAt returns null, and the press throws.
        list.getChildAt(texts(list, R.id.textView_Invite).indexOf(text)).performLongClick();
        clickDialogOk();
        // left is the row count after removal, so the wait ends only once the server's reply has
        // removed the row.
        waitFor(() -> texts(list, R.id.textView_Invite).size() == left);
    }

    static String newCube(User owner, String name, int followable, int searchable) throws Exception {
        // followable and searchable are sent as the strings "0" or "1". Every cube gets template 1
        // and the nickname "Owner", and the description "About " + name is what j13 waits for.
        return call(owner, "/cube/create", "name", name, "template", "1", "isFollowable", "" + followable,
                "isSearchable", "" + searchable, "userNickname", "Owner", "description", "About " + name)
                .get("cubeId").getAsString();
    }

    /** "Created" by the user, "Member of" and "Followed" of another user: roles 1, 3 and 4. */
    static String[] threeCubes(User me) throws Exception {
        // other creates the two cubes the user does not own, so the user can only follow them.
        User other = newUser();
        String created = newCube(me, "Created", 0, 0);
        String member = newCube(other, "Member of", 1, 1);
        String followed = newCube(other, "Followed", 1, 1);
        call(me, "/cube/follow", "cubeId", followed);
        // Following returns the user's id in that cube, which other then passes to updateRole to
        // raise the user from role 4 to 3.
        String memberId = call(me, "/cube/follow", "cubeId", member).get("userIdInCube").getAsString();
        call(other, "/cube/updateRole", "cubeId", member, "userIdInCube", memberId, "newRole", "3");
        // The ids are returned in the order created, member, followed.
        return new String[]{created, member, followed};
    }

    static JsonObject call(User user, String path, String... pairs) throws Exception {
        JsonObject body = new JsonObject();
        // pairs alternate key and value, so call(me, "/cube/follow", "cubeId", "7") sends
        // {"cubeId":"7"}. Every value goes as a JSON string, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            body.addProperty(pairs[i], pairs[i + 1]);
        }
        JsonObject reply = api(user, path, body);
        // 100 is the success code these tests expect. On any other code, the reply text becomes
        // the failure message.
        assertEquals(reply.toString(), 100, reply.get("responseCode").getAsInt());
        return reply;
    }

    /** The user's cubes as the server lists them. */
    static JsonArray cubes(User user, String path) throws Exception {
        JsonObject body = new JsonObject();
        // The userRole filter asks for roles 1 to 4, so cubes the user created and cubes he only
        // follows are both listed.
        body.add("userRole", new JsonParser().parse("[1,2,3,4]"));
        return api(user, path, body).getAsJsonArray("cubes");
    }

    static List<String> names(User user) throws Exception {
        List<String> names = new ArrayList<>();
        // Collects the name of every listed cube, in the server's order.
        for (JsonElement c : cubes(user, "/cube/list")) {
            names.add(c.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /** The cube as the server lists it for the user: among the user's cubes, else the public ones. */
    static JsonObject cube(User user, String cubeId) throws Exception {
        // The user's own list is tried first, so a joined cube comes back with his role. Only the
        // first match is returned, and a cube on neither list fails the test with its id.
        for (String path : new String[]{"/cube/list", "/cube/listPublic"}) {
            for (JsonElement c : cubes(user, path)) {
                if (c.getAsJsonObject().get("cubeId").getAsString().equals(cubeId)) {
                    return c.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no cube " + cubeId);
    }

    /** a asks b to be friends and b approves. */
    static void befriend(User a, User b) throws Exception {
        // The inner call sends the request and yields its invitationId, which the outer call
        // approves as b. Both calls must return 100.
        call(b, "/friend/approve", "id", call(a, "/friend/add", "friendIdInCube", b.userId).get("invitationId").getAsString());
    }

    /** The user befriends the friend and sends each cube to them (invite or recommend). */
    static void toFriend(User user, User friend, String path, String... cubeIds) throws Exception {
        befriend(user, friend);
        // The group of the first friend-list entry is used. Index 0 is read, so the list must not
        // be empty, which befriend has just ensured.
        JsonElement group = api(user, "/friend/getFriendList", new JsonObject()).getAsJsonArray("friendList")
                .get(0).getAsJsonObject().get("groupId");
        for (String id : cubeIds) {
            // Each cube goes in its own request, to a one-element groupIds array.
            JsonObject body = new JsonObject();
            body.addProperty("cubeId", id);
            body.add("groupIds", new JsonArray());
            body.getAsJsonArray("groupIds").add(group);
            // api is called directly here because groupIds is a JSON array, which call's string
            // pairs cannot build.
            assertEquals(100, api(user, path, body).get("responseCode").getAsInt());
        }
    }

    /** Cube ids in the user's received invitations or recommendations. */
    static List<String> received(User user, String path, String key) throws Exception {
        List<String> ids = new ArrayList<>();
        // The body is an empty JsonObject, and each entry's cubeId is collected in reply order.
        for (JsonElement c : api(user, path, new JsonObject()).getAsJsonArray(key)) {
            ids.add(c.getAsJsonObject().get("cubeId").getAsString());
        }
        return ids;
    }

    /** MainActivity as the launcher opens it for a signed-in user; closed after the test. */
    static MainActivity main() {
        // setup runs create, start and resume, so the fragments are attached and loading when this
        // returns.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MAINS.add(main);
        return main.get();
    }

    /** Closes the test's MainActivity, so that its CubeFragment leaves the process-wide EventBus. */
    @After
    public void closeMains() {
        for (ActivityController<MainActivity> main : MAINS) {
            // The controllers are destroyed before the list is cleared, so the next test starts
            // with an empty list.
            main.pause().stop().destroy();
        }
        MAINS.clear();
    }

    static RecyclerView cubeList(MainActivity main) {
        // getView is used directly, so the fragment must already have created its view, which
        // setup in main ensures.
        return (RecyclerView) fragment(main, CubeFragment.class).getView().findViewById(R.id.recyclerView);
    }

    static Fragment messageFragment(MainActivity main) {
        return fragment(main, MessageFragment.class);
    }

    private static Fragment fragment(MainActivity main, Class<?> type) {
        // The first fragment of the given type wins. If none matches, an AssertionError names the
        // type.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type);
    }

    /** CubeActivity as a row opens it: of the user's cube list, or of FindCubeActivity's for a cube the user is not in. */
    static CubeActivity openCube(User user, String cubeId) throws Exception {
        return start(CubeActivity.class, cubeIntent(user, cubeId));
    }

    static Intent cubeIntent(User user, String cubeId) throws Exception {
        JsonObject cube = cube(user, cubeId);
        // The intent carries the cube's JSON, its role and extra_from. extra_from is true only for
        // role 0, the same flag j11 sees from FindCubeActivity.
        int role = cube.get("myRole").getAsInt();
        return new Intent(RuntimeEnvironment.getApplication(), CubeActivity.class).putExtra("extra_cubegson", cube.toString())
                .putExtra("extra_role", role).putExtra("extra_from", role == 0);
    }

    /** The intent of CubeActivity's details menu item. */
    static Intent details(CubeActivity cube) {
        // clickMenuItem runs the menu handler directly. The started intent is taken off the
        // shadow, so each call returns a new intent once.
        shadowOf(cube).clickMenuItem(R.id.action_details);
        return shadowOf(cube).getNextStartedActivity();
    }

    static JsonObject cubeOf(Intent intent) {
        // Parses extra_cubegson, which holds the cube's JSON in both cubeIntent's intents and the
        // screens' intents.
        return new JsonParser().parse(intent.getStringExtra("extra_cubegson")).getAsJsonObject();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void deliver(Activity to, Intent request, Activity done) {
        // The result code and data read from the finished screen are what it set. Idling then runs
        // what onActivityResult posted before the test checks any views.
        shadowOf(to).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the gallery photo as the user does: SelectSingleImageActivity, then ModifyImageActivity's done. */
    static void pick(Activity from, View click) throws Exception {
        media("gallery.jpg", "image/jpeg", System.currentTimeMillis());
        click.performClick();
        Intent select = shadowOf(from).getNextStartedActivity();
        Activity picker = start(SelectSingleImageActivity.class, select);
        GridView grid = (GridView) picker.findViewById(R.id.PhoneImageGrid);
        // The grid view at position 1 is built straight from the adapter, and tapping its
        // thumbnail starts ModifyImageActivity.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.thumbImage).performClick();
        Intent edit = shadowOf(picker).getNextStartedActivity();
        Activity modify = start(ModifyImageActivity.class, edit);
        modify.findViewById(R.id.button_done).performClick();
        waitFor(modify::isFinishing);
        // Results go back innermost first: ModifyImageActivity's to the picker, which must then
        // finish, and then the picker's to the screen that asked.
        deliver(picker, edit, modify);
        assertTrue(picker.isFinishing());
        deliver(from, select, picker);
    }

    /**
     * Presses the positive button of the most recent dialog. That dialog must be a support
     * AlertDialog, or the cast fails.
     */
    static void clickDialogOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Pulls the swipe-to-refresh layout down, as the user's finger does. */
    static void pull(View swipe) throws Exception {
        ((SwipeRefreshLayout) swipe).setRefreshing(true);
        // setRefreshing alone does not call the listener, so the private mListener field is read
        // by reflection and onRefresh is called as a swipe would. This depends on that field name
        // in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the new activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static List<String> titles(RecyclerView list) {
        // Reads R.id.title from each laid-out row, so rows beyond the layout height are left out.
        return texts(list, R.id.title);
    }

    static void layout(View list) {
        // The looper is idled first so pending adapter updates land. A fixed 480 by 2000 pixel
        // measure and layout then makes RecyclerView create and bind rows for the shown range.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** The text of the view with that id in each shown row (or tab) of the list. */
    static List<String> texts(View list, int id) {
        layout(list);
        List<String> out = new ArrayList<>();
        // For a RecyclerView the rows are its children. Any other view is taken as a tab layout
        // whose first child holds one view per tab.
        View row = list instanceof RecyclerView ? list : ((android.view.ViewGroup) list).getChildAt(0);
        for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) {
            // Each row must contain a TextView with the given id, or a NullPointerException is
            // thrown.
            out.add(((TextView) ((android.view.ViewGroup) row).getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }
}
