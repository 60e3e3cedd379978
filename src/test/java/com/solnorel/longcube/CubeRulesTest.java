/*
 * Robolectric tests that drive MainActivity's cube list and CubeDetailsActivity against server
 * accounts made by the shared helpers, then check what the screens and the local Cube table show.
 * The first test toggles the filter menu over a list loaded from the server, then over the stored
 * list after the account's token is set to "expired". The second checks that the table is rebuilt
 * from the server list and that new post counts are kept and cleared. The third walks one table of
 * expected rights per role. Each test opens its own MainActivity, and the @After step closes them.
 */
package com.solnorel.longcube;

import static com.solnorel.longcube.CubeJobsTest.call;
import static com.solnorel.longcube.CubeJobsTest.cube;
import static com.solnorel.longcube.CubeJobsTest.cubeList;
import static com.solnorel.longcube.CubeJobsTest.deliver;
import static com.solnorel.longcube.CubeJobsTest.details;
import static com.solnorel.longcube.CubeJobsTest.main;
import static com.solnorel.longcube.CubeJobsTest.newCube;
import static com.solnorel.longcube.CubeJobsTest.openCube;
import static com.solnorel.longcube.CubeJobsTest.pull;
import static com.solnorel.longcube.CubeJobsTest.threeCubes;
import static com.solnorel.longcube.CubeJobsTest.start;
import static com.solnorel.longcube.CubeJobsTest.titles;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.activity.CubeDetailsActivity;
import com.solnorel.longcube.activity.MainActivity;
import com.solnorel.longcube.event.RefreshCubeEvent;
import com.solnorel.longcube.model.ormlite.Cube;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

/** The rules the cube jobs rest on: CubeFragment's role filter, its cube table, CubeDetailsActivity's rights by role. */
public class CubeRulesTest extends AppTest {

    @After
    public void closeMains() {
        // Cleanup goes through CubeJobsTest's closeMains, called on a new instance, so screens
        // started here through main() are closed as they are there.
        new CubeJobsTest().closeMains();
    }

    @Test
    public void roleFilterOnTheServerListAndOnTheStoredList() throws Exception {
        User me = signIn();
        threeCubes(me);
        MainActivity main = main();
        RecyclerView list = cubeList(main);
        waitFor(() -> titles(list).size() == 3);
        // Of the three cubes, the one named "Member of" (see the end of the details test) is in
        // neither filtered list: created shows only "Created", following only "Followed".
        shadowOf(main).clickMenuItem(R.id.filter_created);
        assertEquals(singletonList("Created"), titles(list));
        shadowOf(main).clickMenuItem(R.id.filter_following);
        assertEquals(singletonList("Followed"), titles(list));
        // A reply that comes while a filter is on is filtered too.
        call(me, "/cube/follow", "cubeId", newCube(newUser(), "Followed too", 1, 1));
        EventBus.getDefault().post(new RefreshCubeEvent());
        waitFor(() -> set(titles(list)).equals(set("Followed", "Followed too")));

        // The server refuses the list (token no longer valid): the stored cubes are shown and filtered.
        LongCubeApplication.getAccount().addAccount(me.email, me.accessToken, me.userId, me.deviceId, "expired");
        MainActivity again = main();
        RecyclerView stored = cubeList(again);
        // Four stored titles: the three first cubes plus "Followed too", kept in the table from
        // the earlier replies.
        waitFor(() -> titles(stored).size() == 4);
        shadowOf(again).clickMenuItem(R.id.filter_created);
        assertEquals(singletonList("Created"), titles(stored));
        shadowOf(again).clickMenuItem(R.id.filter_following);
        assertEquals(set("Followed", "Followed too"), set(titles(stored)));
        shadowOf(again).clickMenuItem(R.id.filter_all);
        assertEquals(4, titles(stored).size());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) stored.getParent();
        // The swipe must stop refreshing even when the server refuses the pull.
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void cubeTableFollowsTheServerListAndSumsNewPosts() throws Exception {
        User me = signIn();
        User mate = newUser();
        String busy = newCube(me, "Busy", 1, 1);
        newCube(me, "Quiet", 0, 0);
        // The mate joins Busy, and its userIdInCube from the follow reply is used to set its role
        // in Busy to 3 before it posts.
        String mateId = call(mate, "/cube/follow", "cubeId", busy).get("userIdInCube").getAsString();
        call(me, "/cube/updateRole", "cubeId", busy, "userIdInCube", mateId, "newRole", "3");
        RuntimeExceptionDao<Cube, Integer> dao = OpenHelperManager
                .getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getCubeDao();
        // A stored cube the server no longer lists: after the list loads, the table holds exactly
        // Busy and Quiet, so rows missing from the reply are dropped.
        Cube gone = new Cube();
        gone.cubeId = "left-long-ago";
        gone.name = "Gone";
        dao.create(gone);

        MainActivity main = main();
        RecyclerView list = cubeList(main);
        waitFor(() -> set(titles(list)).equals(set("Busy", "Quiet")));
        assertEquals(2, dao.countOf());
        assertTrue(dao.queryForEq("cubeId", "left-long-ago").isEmpty());

        call(mate, "/post/create", "cubeId", busy, "textContent", "one");
        call(mate, "/post/create", "cubeId", busy, "textContent", "two");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        // Two posts by the mate give 2; the second pull with no new posts must still read 2, not
        // 4, so the same posts are never counted twice.
        assertEquals(2, dao.queryForEq("cubeId", busy).get(0).newPostsCount);
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, dao.queryForEq("cubeId", busy).get(0).newPostsCount);
        int row = titles(list).indexOf("Busy");
        // The row index comes from titles, which reads the shown children in the same order
        // getChildAt uses.
        TextView badge = (TextView) list.getChildAt(row).findViewById(R.id.new_post_count);
        assertEquals("2", badge.getText().toString());

        list.getChildAt(row).performClick();
        // Opening Busy and returning sends the result back to main by hand through deliver; the
        // badge must then hide and the stored count drop to 0.
        Intent open = shadowOf(main).getNextStartedActivity();
        CubeActivity cube = start(CubeActivity.class, open);
        cube.onBackPressed();
        deliver(main, open, cube);
        // The index is looked up again because the list may be rebound after the return.
        waitFor(() -> list.getChildAt(titles(list).indexOf("Busy")).findViewById(R.id.new_post_count).getVisibility() == View.GONE);
        assertEquals(0, dao.queryForEq("cubeId", busy).get(0).newPostsCount);
    }

    @Test
    public void cubeDetailsEditRightsByRole() throws Exception {
        User me = signIn();
        String[] ids = threeCubes(me);
        String stranger = newCube(newUser(), "Stranger", 1, 1);
        Object[][] expected = {
                // role, cube, fields editable, privacy shown, invite shown, follow shown, leave button
                {1, ids[0], true, true, true, false, R.string.delete_and_leave},
                {3, ids[1], false, false, false, false, R.string.leave},
                {4, ids[2], false, false, false, false, R.string.unfollow},
                {0, stranger, false, false, false, true, 0},
        };
        for (Object[] e : expected) {
            Intent open = details(openCube(me, (String) e[1]));
            // The role is read from the intent that openCube builds, 0 when the extra is absent,
            // so a wrong role fails here before the screen starts.
            assertEquals(e[0], open.getIntExtra("extra_role", 0));
            Activity screen = start(CubeDetailsActivity.class, open);
            String role = "role " + e[0];
            // All four fields share one editable expectation, with the role as the failure
            // message.
            for (int field : new int[]{R.id.name, R.id.descrpition, R.id.followable, R.id.search}) {
                assertEquals(role, e[2], screen.findViewById(field).isEnabled());
            }
            assertEquals(role, e[3], screen.findViewById(R.id.ll_cubePrivacy).getVisibility() == View.VISIBLE);
            assertEquals(role, e[4], screen.findViewById(R.id.button_InviteMember).getVisibility() == View.VISIBLE);
            assertEquals(role, e[5], screen.findViewById(R.id.button_follow).getVisibility() == View.VISIBLE);
            Button quit = (Button) screen.findViewById(R.id.quit_button);
            assertEquals(role, (Integer) e[6] != 0, quit.getVisibility() == View.VISIBLE);
            if ((Integer) e[6] != 0) {
                assertEquals(role, screen.getString((Integer) e[6]), quit.getText().toString());
            }
        }

        // A member saves only their own name in the cube.
        CubeDetailsActivity member = start(CubeDetailsActivity.class, details(openCube(me, ids[1])));
        ((EditText) member.findViewById(R.id.editText_Name)).setText("Just me");
        // A role-3 member, whose cube fields are disabled, still gets a visible save button and
        // edits editText_Name, which is not the cube's R.id.name.
        assertEquals(View.VISIBLE, member.findViewById(R.id.button_save).getVisibility());
        member.findViewById(R.id.button_save).performClick();
        waitFor(member::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        // The save must change only userNameInCube; the cube's own name stays "Member of".
        assertEquals("Just me", cube(me, ids[1]).get("userNameInCube").getAsString());
        assertEquals("Member of", cube(me, ids[1]).get("name").getAsString());
    }

    /**
     * Set compare: row order and duplicates do not count; the varargs form wraps its items in a
     * list first.
     */
    private static Set<String> set(List<String> items) {
        return new HashSet<>(items);
    }

    private static Set<String> set(String... items) {
        return set(Arrays.asList(items));
    }
}
