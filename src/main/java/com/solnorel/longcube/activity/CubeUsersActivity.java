/*
 * Shows a cube's users in two swipeable tabs, members and followers, built from one shared user
 * list and one cube, both passed in as JSON. Both values are written to the saved state as JSON,
 * and on recreation they are read from there instead of the intent. Each page's fragment is
 * recorded in mMap by page index. When a role changes, onUserRoleChange updates the shared list
 * and gives it to every recorded fragment's adapter. Leaving by the up button returns the updated
 * list as JSON.
 */
package com.solnorel.longcube.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.CubeUsersAdapter;
import com.solnorel.longcube.fragment.CubeUsersFragment;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.model.User;
import com.solnorel.longcube.view.SlidingTabLayout;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CubeUsersActivity extends BaseActivity implements ViewPager.OnPageChangeListener, CubeUsersAdapter.UserRoleChangeObserver {

    /**
     * These extra names also serve as the saved-state keys.
     */
    public static final String EXTRA_CUBE_USERS = "extra_cube_users";
    public static final String EXTRA_CUBE = "extra_cube";
    public static final String TAG = "CubeUsersActivity";

    private Toolbar mToolbar;
    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Always two pages. The member and follower pages pass 3 and 4 to
     * CubeUsersFragment.getInstance with the same user list. Each page's fragment is registered
     * in the activity map so onUserRoleChange can reach it.
     */
    public static class CharacterAdapter extends FragmentPagerAdapter {
        public static final int INDEX_MEMBER = 0;
        public static final int INDEX_FOLLOWER = 1;
        private CubeUsersActivity mActivity;
        private String[] mTitles;
        private List<User> mUsers;
        private Cube mCube;

        public CharacterAdapter(CubeUsersActivity activity, FragmentManager fm, List<User> users, Cube cube) {
            super(fm);

            mActivity = activity;
            // getPageTitle indexes this array by position, so it needs at least two entries.
            mTitles = mActivity.getResources().getStringArray(R.array.cube_user_tab_array);
            mUsers = users;
            mCube = cube;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null. getCount keeps the pager to those two.
            CubeUsersFragment fragment = null;
            switch(position) {
                case INDEX_MEMBER:
                    fragment = CubeUsersFragment.getInstance(mUsers, BaseConstants.UserRole.member, mCube);
                    mActivity.getMap().put(INDEX_MEMBER, fragment);
                    break;
                case INDEX_FOLLOWER:
                    fragment = CubeUsersFragment.getInstance(mUsers, BaseConstants.UserRole.follower, mCube);
                    mActivity.getMap().put(INDEX_FOLLOWER, fragment);
                    break;
                default:
                    Log.e(TAG, "CharacterAdapter get item == null, position =" + position);
                    break;
            }


            return fragment;
        }

        /**
         * After a recreation the pager reuses the restored fragments without getItem, so each page
         * is registered here as well.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            // The cast holds because getItem only creates CubeUsersFragment instances.
            mActivity.getMap().put(position, (CubeUsersFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Uses the device's default locale for the upper-case conversion.
            return mTitles[position].toUpperCase(l);
        }
    }
    private List<User> mCubeUsers;
    private Cube mCube;

    /**
     * Keyed by page index, so registering a page again replaces its old entry and doesn't add a
     * second one.
     */
    private Map<Integer, CubeUsersFragment> mMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube_users);


        String cubeUsers;
        String cubeGson;

        // Saved state comes first when it holds the list, so role changes made before a recreation
        // survive. The intent supplies only the first data.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CUBE_USERS)) {
            cubeUsers = savedInstanceState.getString(EXTRA_CUBE_USERS);
            cubeGson = savedInstanceState.getString(EXTRA_CUBE);
        } else {
            cubeUsers = getIntent().getStringExtra(EXTRA_CUBE_USERS);
            cubeGson = getIntent().getStringExtra(EXTRA_CUBE);

        }
        User[] users = new Gson().fromJson(cubeUsers, User[].class);
        // Arrays.asList gives a fixed-size list backed by the array. Entries can be changed in
        // place, as onUserRoleChange does, but none can be added or removed.
        mCubeUsers = Arrays.asList(users);

        mCube = new Gson().fromJson(cubeGson, Cube.class);


        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_CUBE_USERS, new Gson().toJson(mCubeUsers));
        outState.putString(EXTRA_CUBE, new Gson().toJson(mCube));
    }

    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.cube_users);
        mToolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The list goes back with any roles changed on this screen.
                intent.putExtra(EXTRA_CUBE_USERS, new Gson().toJson(mCubeUsers));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Framework fragments are used here, which the v13 FragmentPagerAdapter requires.
        mAdapter = new CharacterAdapter(this, getFragmentManager(), mCubeUsers, mCube);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        mSlidingTabLayout.setCustomTabView(R.layout.tab_cube_users, R.id.text_tab_Title);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mPager);
        // The listener is set on the tab layout, not on the pager, and all three of its callbacks
        // are empty.
        mSlidingTabLayout.setOnPageChangeListener(this);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public Map<Integer, CubeUsersFragment> getMap() {
        return mMap;
    }

    @Override
    public void onUserRoleChange(User user) {


        // Every entry whose userIdInCube equals the changed user's gets the new role. For example,
        // if user "a" becomes a follower, each "a" entry in the shared list now has the follower
        // role.
        for (User u : mCubeUsers) {
            if (u.userIdInCube.equals(user.userIdInCube)) {
                u.role = user.role;
            }
        }


        // Each recorded fragment's adapter gets the whole updated list, not just the changed user,
        // and redraws.
        for (CubeUsersFragment fragment : mMap.values()) {
            CubeUsersAdapter adapter = fragment.getAdapter();
            adapter.setAllUsers(mCubeUsers);
            adapter.notifyDataSetChanged();
        }
    }


}
