package com.solnorel.longcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.activity.FriendActivity;
import com.solnorel.longcube.activity.FriendDetailsActivity;
import com.solnorel.longcube.activity.MainActivity;
import com.solnorel.longcube.activity.ModifyImageActivity;
import com.solnorel.longcube.activity.SelectSingleImageActivity;
import com.solnorel.longcube.fragment.MessageFragment;
import com.solnorel.longcube.model.ormlite.Friend;
import com.solnorel.longcube.retrofit.model.FriendListResponse;
import com.tonicartos.superslim.GridSLM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import rx.Observer;

/** The friend jobs J28-J32: list, details, rename/re-photo, remove, friend requests. */
public class FriendJobsTest extends AppTest {

    @Test
    public void j28MeFriendRowListsFriendsBySectionAndOpensDetails() throws Exception {
        User me = signIn();
        befriend(me, "Zoe");
        befriend(me, "adam");
        // A stale stored friend: once the list loads, the table must hold only Zoe and adam.
        dao().create(friend("gone", "Old"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // The friend entry is looked up only after switching the pager to page 2, and the test
        // waits for it before clicking.
        waitFor(() -> main.findViewById(R.id.friend) != null);
        main.findViewById(R.id.friend).performClick();
        FriendActivity list = Robolectric.buildActivity(FriendActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        // Each section starts with a header made from its first name's first letter, case kept:
        // "adam" gives "a", "Zoe" gives "Z", and "a" sorts before "Z".
        waitFor(() -> texts(rows).equals(Arrays.asList("a", "adam", "Z", "Zoe")));
        assertEquals(new HashSet<>(Arrays.asList("Zoe", "adam")), new HashSet<>(aliases()));

        search(list, "zo");
        waitFor(() -> texts(rows).equals(Arrays.asList("Z", "Zoe")));
        // With "zo" only Zoe's section is left; row 0 is its header, row 1 the friend, whose click
        // passes the Friend as Gson JSON in EXTRA_FRIEND.
        rows.getChildAt(1).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(FriendDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Zoe", new Gson().fromJson(details.getStringExtra(FriendDetailsActivity.EXTRA_FRIEND), Friend.class).alias);

        // Refused by the server, the stored list stays, and a search has no server list to filter.
        userToken("expired");
        FriendActivity refused = Robolectric.buildActivity(FriendActivity.class).setup().get();
        // The search is set before any server reply, and the stored four rows must still show
        // unfiltered.
        search(refused, "zo");
        RecyclerView stored = (RecyclerView) refused.findViewById(R.id.recyclerView);
        waitFor(() -> texts(stored).equals(Arrays.asList("a", "adam", "Z", "Zoe")));
        // Nothing is asserted after this search: it only has to run with no server list to filter.
        search(refused, "ad");
    }

    @Test
    public void j29DetailsShowCommonAndPublicCubesThatOpen() throws Exception {
        User me = signIn();
        User other = befriend(me, "Zoe");
        // One cube of the friend is searchable and followable, the other made with neither flag;
        // only the first may appear as public, and "Cube of Zoe", made by ask, is the one we
        // share.
        api(other, "/cube/create", json("name", "Zoe public", "isSearchable", 1, "isFollowable", 1));
        api(other, "/cube/create", json("name", "Zoe hidden"));

        FriendDetailsActivity details = details(me, "Zoe");
        RecyclerView common = (RecyclerView) details.findViewById(R.id.recyclerView_RelationCube);
        RecyclerView pub = (RecyclerView) details.findViewById(R.id.recyclerView_PublicCube);
        waitFor(() -> texts(common).equals(Arrays.asList("Cube of Zoe")) && texts(pub).equals(Arrays.asList("Zoe public")));
        assertEquals(View.GONE, details.findViewById(R.id.progressBar).getVisibility());

        common.getChildAt(0).performClick();
        Intent cube = shadowOf(details).getNextStartedActivity();
        assertEquals(CubeActivity.class.getName(), cube.getComponent().getClassName());
        assertTrue(cube.getStringExtra(CubeActivity.EXTRA_CUBEGSON).contains("Cube of Zoe"));
        assertEquals(1, cube.getIntExtra(CubeActivity.EXTRA_ROLE, -1));
        // Starting CubeActivity checks that it comes up with the intent the details screen built.
        Robolectric.buildActivity(CubeActivity.class, cube).setup();
        pub.getChildAt(0).performClick();
        cube = shadowOf(details).getNextStartedActivity();
        assertTrue(cube.getStringExtra(CubeActivity.EXTRA_CUBEGSON).contains("Zoe public"));
        assertTrue(cube.getBooleanExtra(CubeActivity.EXTRA_FROM, false));
    }

    @Test
    public void j30RenameAndRephotoThroughTheImagePickerAndFileStore() throws Exception {
        User me = signIn();
        befriend(me, "Zoe");
        assertFalse(friendOnServer(me).has("aliasPhotoId"));
        FriendDetailsActivity details = details(me, "Zoe");
        menu(details, R.id.action_edit);
        details.findViewById(R.id.image_edit).performClick();
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        // An image is added to the media store before the picker starts, so its grid has something
        // to show.
        media("pic.jpg", "image/jpeg", System.currentTimeMillis());
        SelectSingleImageActivity select = Robolectric.buildActivity(SelectSingleImageActivity.class, pick).setup().get();

        GridView grid = (GridView) select.findViewById(R.id.PhoneImageGrid);
        // Grid position 1 is clicked for the added image.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.thumbImage).performClick();
        Intent modify = shadowOf(select).getNextStartedActivityForResult().intent;
        ModifyImageActivity crop = Robolectric.buildActivity(ModifyImageActivity.class, modify).setup().get();
        crop.findViewById(R.id.button_done).performClick();
        waitFor(crop::isFinishing);
        // Results are handed back by hand in the reverse order the screens opened: the crop's to
        // the picker, then the picker's to the details screen.
        shadowOf(select).receiveResult(modify, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(details).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        ((TextView) details.findViewById(R.id.name)).setText("Zed");
        menu(details, R.id.action_save);
        // The save sends both the new alias and a photo, so the server afterwards has aliasPhotoId
        // where it had none.
        waitFor(() -> friendOnServer(me).get("alias").getAsString().equals("Zed"));
        assertTrue(friendOnServer(me).has("aliasPhotoId"));

        FriendActivity list = Robolectric.buildActivity(FriendActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        waitFor(() -> texts(rows).equals(Arrays.asList("Z", "Zed")));
    }

    @Test
    public void j31RemoveFriendLeavesListAndTable() throws Exception {
        User me = signIn();
        befriend(me, "Zoe");
        // The controller is kept so the list can be stopped while details are open and restarted
        // afterwards, which must reload it empty.
        ActivityController<FriendActivity> list = Robolectric.buildActivity(FriendActivity.class).setup();
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recyclerView);
        waitFor(() -> texts(rows).equals(Arrays.asList("Z", "Zoe")) && aliases().size() == 1);
        rows.getChildAt(1).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        FriendDetailsActivity details = Robolectric.buildActivity(FriendDetailsActivity.class, open).setup().get();
        details.findViewById(R.id.remove_friend_btn).performClick();
        waitFor(details::isFinishing);
        // Removal must clear the stored row before the list comes back.
        assertTrue(aliases().isEmpty());
        list.restart().resume();
        waitFor(() -> texts(rows).isEmpty());
    }

    @Test
    public void j32AcceptAndRejectFriendRequestsInMessages() throws Exception {
        User me = signIn();
        User ann = newUser(), bob = newUser();
        ask(me, ann, "Ann");
        ask(me, bob, "Bob");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageFragment messages = null;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) messages = (MessageFragment) f;
        }
        // The requests list is found through the MessageFragment among main's fragments.
        RecyclerView rows = (RecyclerView) messages.getView().findViewById(R.id.recyclerView);
        waitFor(() -> texts(rows, R.id.textView_Name).size() == 2);
        int annRow = texts(rows, R.id.textView_Name).indexOf("Ann");
        rows.getChildAt(annRow).findViewById(R.id.button_accept).performClick();
        waitFor(() -> rows.getChildAt(annRow).findViewById(R.id.textView_accept).getVisibility() == View.VISIBLE);
        assertEquals("Ann", friendOnServer(me).get("alias").getAsString());

        // With exactly two rows, 1 - annRow is Bob's row; a long click and the dialog's positive
        // button reject him.
        rows.getChildAt(1 - annRow).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(rows, R.id.textView_Name).equals(Arrays.asList("Ann")));
        // The rejected request is gone from the server as well as from the list.
        assertEquals(0, api(me, "/friend/getReceivedRequestList", new JsonObject()).getAsJsonArray("friendList").size());
        // Bound again, as on a scroll, Ann's row still reads accepted.
        rows.getAdapter().notifyDataSetChanged();
        CubeJobsTest.layout(rows);
        // After the forced rebind, Ann's row must keep its accept button hidden, so the accepted
        // state is held outside the row views.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.button_accept).getVisibility());

        FriendActivity list = Robolectric.buildActivity(FriendActivity.class).setup().get();
        RecyclerView friends = (RecyclerView) list.findViewById(R.id.recyclerView);
        waitFor(() -> texts(friends).equals(Arrays.asList("A", "Ann")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendListIsSortedDeduplicatedBySectionsAndMirroredInTheTable() throws Exception {
        signIn();
        dao().create(friend("gone", "Old"));
        FriendActivity list = Robolectric.buildActivity(FriendActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        // The server's empty list empties the table.
        waitFor(() -> field(list, "friends") != null && field(list, "mLocalFriends") != null);
        assertTrue(aliases().isEmpty());

        Observer<FriendListResponse> observer = (Observer<FriendListResponse>) field(list, "observer");
        FriendListResponse reply = new FriendListResponse();
        reply.responseCode = 100;
        // Reply with code 100: two entries share group g1, and only one of them, "bob", survives;
        // the rest sort without regard to case, as A, b, C.
        reply.friendList = new ArrayList<>(Arrays.asList(friend("g3", "Cy"), friend("g1", "Bub"), friend("g2", "Amy"), friend("g1", "bob")));
        observer.onNext(reply);
        waitFor(() -> texts(rows).equals(Arrays.asList("A", "Amy", "b", "bob", "C", "Cy")));
        List<Integer> sections = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            sections.add(((GridSLM.LayoutParams) rows.getChildAt(i).getLayoutParams()).firstPosition);
        }
        // Each row's firstPosition is the adapter position of its section header: Amy's section
        // starts at 0, bob's at 2, Cy's at 4.
        assertEquals(Arrays.asList(0, 0, 2, 2, 4, 4), sections);
        assertEquals(new HashSet<>(Arrays.asList("Amy", "bob", "Cy")), new HashSet<>(aliases()));

        // Another reply code leaves the screen and the table as they are.
        reply = new FriendListResponse();
        reply.responseCode = 500;
        reply.friendList = new ArrayList<>();
        observer.onNext(reply);
        // Reply with code 500: the looper is drained so any work the reply posted has run before
        // the unchanged rows and table are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, texts(rows).size());
        assertEquals(3, aliases().size());
    }

    @Test
    public void detailsEditStateAndNameOnlySave() throws Exception {
        User me = signIn();
        befriend(me, "Zoe");
        FriendDetailsActivity details = details(me, "Zoe");
        MenuItem save = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
        View name = details.findViewById(R.id.name), image = details.findViewById(R.id.image_edit);
        assertFalse(name.isEnabled() || save.isVisible() || image.getVisibility() == View.VISIBLE);

        menu(details, R.id.action_edit);
        // The menu is rebuilt after edit, so the save item is fetched again before its visibility
        // is read.
        details.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        save = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
        assertTrue(name.isEnabled() && save.isVisible() && image.getVisibility() == View.VISIBLE);

        ((TextView) name).setText("Zed");
        menu(details, R.id.action_save);
        // Save hides the save item and the image button at once, before the server answers.
        assertFalse(save.isVisible() || image.getVisibility() == View.VISIBLE);
        waitFor(() -> friendOnServer(me).get("alias").getAsString().equals("Zed"));
        // With no image picked, the save sends the name only, and the server still has no
        // aliasPhotoId.
        assertFalse(friendOnServer(me).has("aliasPhotoId"));
    }

    @Test
    public void removeRefusedByTheServerKeepsTheFriend() throws Exception {
        User me = signIn();
        User other = befriend(me, "Zoe");
        FriendDetailsActivity details = details(me, "Zoe");
        String groupId = friendOnServer(me).get("groupId").getAsString();
        // The stored row uses the server's groupId, so a removal that went through would delete
        // it.
        dao().create(friend(groupId, "Zoe"));
        // The friend removes the friendship first, so my own removal is refused.
        api(other, "/friend/remove", json("groupId", groupId));
        details.findViewById(R.id.remove_friend_btn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(details.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        // On refusal the screen shows action_failed and stays open, and the stored friend stays.
        assertFalse(details.isFinishing());
        assertEquals(Arrays.asList("Zoe"), aliases());
    }

    // ---- helpers

    /** other follows a new cube of mine as alias and asks me to be friends; returns the request id. */
    private static String ask(User me, User other, String alias) throws Exception {
        // The cube is followable so the other user can join it and find me there.
        String cubeId = api(me, "/cube/create", json("name", "Cube of " + alias, "isFollowable", 1)).get("cubeId").getAsString();
        api(other, "/cube/follow", json("cubeId", cubeId, "userNickname", alias));
        String mine = null;
        // The loop keeps the last role-1 user found; with none, null is sent as friendIdInCube.
        for (JsonElement u : api(other, "/cube/listCubeUsers", json("cubeId", cubeId, "page", 1)).getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("role").getAsInt() == 1) mine = u.getAsJsonObject().get("userIdInCube").getAsString();
        }
        return api(other, "/friend/add", json("friendIdInCube", mine, "cubeId", cubeId, "type", "1")).get("invitationId").getAsString();
    }

    /** A new friend of mine, whom I call alias. */
    private static User befriend(User me, String alias) throws Exception {
        User other = newUser();
        // Approving the request returned by ask makes the other user my friend under alias.
        api(me, "/friend/approve", json("id", ask(me, other, alias)));
        return other;
    }

    private static JsonObject friendOnServer(User me) throws Exception {
        return api(me, "/friend/getFriendList", new JsonObject()).getAsJsonArray("friendList").get(0).getAsJsonObject();
    }

    /** The details screen as the list opens it for the friend of that alias. */
    private static FriendDetailsActivity details(User me, String alias) throws Exception {
        // The server JSON is parsed into a Friend, its alias checked, and written back into the
        // extra as the list does.
        Friend f = new Gson().fromJson(friendOnServer(me), Friend.class);
        assertEquals(alias, f.alias);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendDetailsActivity.class)
                .putExtra(FriendDetailsActivity.EXTRA_FRIEND, new Gson().toJson(f));
        return Robolectric.buildActivity(FriendDetailsActivity.class, intent).setup().get();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, and
        // throws NoSuchFieldException when the name is absent.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Friend friend(String groupId, String alias) {
        Friend f = new Friend();
        f.groupId = groupId;
        f.alias = alias;
        return f;
    }

    private static RuntimeExceptionDao<Friend, Integer> dao() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getFriendDao();
    }

    private static List<String> aliases() {
        List<String> out = new ArrayList<>();
        // Reads the whole Friend table, so the order of aliases is the order the query returns.
        for (Friend f : dao().queryForAll()) out.add(f.alias);
        return out;
    }

    private static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static void search(Activity activity, String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, false);
    }

    private static List<String> texts(RecyclerView rows) {
        return texts(rows, R.id.textView);
    }

    /** The texts of the shown rows' views of that id; cube rows have theirs in R.id.name. */
    private static List<String> texts(RecyclerView rows, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i).findViewById(id);
            // Rows with no view of the given id fall back to R.id.name; a row with neither, or
            // with a non-TextView, adds nothing.
            if (v == null) v = rows.getChildAt(i).findViewById(R.id.name);
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }
}
