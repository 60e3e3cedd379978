/*
 * Lists the user's friends, showing the locally stored copy until the server's list arrives and
 * then rewriting the local ORMLite table to match that list. The table is read once on a
 * background thread in onCreate, while the server request is made in every onStart and cancelled
 * in onStop. updateLocalData is called from both paths but syncs only when both lists are present.
 * Tapping a row opens the friend's details; if the screen was opened to recommend a cube or invite
 * members, it instead sends that request for the tapped friend and the cube id from the intent.
 * The search box filters a copy of the server list.
 */
package com.solnorel.longcube.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.FriendAdapter;
import com.solnorel.longcube.adapter.OnClickListener;
import com.solnorel.longcube.model.ormlite.Friend;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseRequest;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.FriendListResponse;
import com.solnorel.longcube.retrofit.model.InviteMemberRequest;
import com.solnorel.longcube.retrofit.model.RecommendCubeRequest;
import com.solnorel.longcube.util.NetUtils;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendActivity extends BaseActivity implements OnClickListener{

    private static final int LOADER_FRIEND_LIST = 2;
    public static final String EXTRA_CUBEID = "extra_cubeid";
    public static final String RECOMMEND_CUBE = "recommend_cube";
    public static final String INVITE_MEMBER = "invite_member";

    /**
     * Launch modes read from the intent in onCreate that decide what onClick does; when both are
     * true the recommend branch wins because it is tested first.
     */
    private boolean isRecommendCube = false;
    private boolean isInviteMember = false;

    private FriendAdapter friendAdapter;
    /**
     * Line items last returned by the adapter; onClick maps a clicked position into this list, so
     * it must be replaced every time the adapter data changes.
     */
    private ArrayList<FriendAdapter.LineItem> items;
    private String cubeId;

    /**
     * Null until an OK server response arrives; updateLocalData and the search both wait for it.
     */
    private List<Friend> friends;//reponse朋友列表
    /**
     * Null until the background query in onCreate finishes; after that it holds the rows read from
     * the table by the latest sync.
     */
    private List<Friend> mLocalFriends;//本地朋友列表

    private RuntimeExceptionDao<Friend, Integer> mDao;
    /**
     * Set by load in onStart and released in onStop, so each visible period has its own request.
     */
    private Subscription subscription;

    /**
     * 根据 groupId 去重
     */
    private static void deduplicate(List<Friend> friendList) {
        // Keeps the first friend seen for each groupId. Because onNext sorts before this runs, the
        // survivor is the duplicate that comes first in alias order. Example: [A g1, B g2, C g1]
        // puts C in dup and removes it. Friends with a null groupId share the null key, so only
        // the first of them stays.
        Map<String, Friend> map = new HashMap<String, Friend>();
        List<Friend> dup = new ArrayList<Friend>();

        for (Friend f : friendList) {
            if (map.containsKey(f.groupId)) {
                dup.add(f);
            } else {
                map.put(f.groupId, f);
            }
        }

        // Removal waits until here because removing from the list inside the for-each loop could
        // throw ConcurrentModificationException.
        friendList.removeAll(dup);
    }

    /**
     * 按 alias 字符串排序
     */
    private static void sort(List<Friend> friendList) {

        Collections.sort(friendList, new Comparator<Friend>() {
            @Override
            public int compare(Friend lhs, Friend rhs) {
                // Case-insensitive, so "bob" and "Bob" compare equal and keep their input order,
                // since Collections.sort is stable; the alias on the left side must be non-null.
                return lhs.alias.compareToIgnoreCase(rhs.alias);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        cubeId = getIntent().getStringExtra(EXTRA_CUBEID);
        isRecommendCube = getIntent().getBooleanExtra(RECOMMEND_CUBE, false);
        isInviteMember = getIntent().getBooleanExtra(INVITE_MEMBER, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_friends);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LayoutManager layoutManager = new LayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        friendAdapter = new FriendAdapter(this, FriendActivity.this);
        recyclerView.setAdapter(friendAdapter);

        //查询本地
        mDao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getFriendDao();

        // The table is read on a background thread. onPostExecute runs back on the main thread,
        // the same thread that delivers onNext, so the two never assign the shared lists at the
        // same time.
        new AsyncTask<Void, Void, List<Friend>>() {

            @Override
            protected List<Friend> doInBackground(Void... params) {
                List<Friend> data = mDao.queryForAll();
                //集合排序,按备注姓名
                sort(data);
                return data;
            }

            @Override
            protected void onPostExecute(List<Friend> data) {
                mLocalFriends = data;
                // A server list that came first stays on the screen.
                if (friends == null)
                    updateAdapter(mLocalFriends);
                // Syncs the table if the server list got here first; otherwise updateLocalData
                // returns at once and onNext triggers the sync later.
                updateLocalData();
            }
        }.execute();
    }

    @Override
    public void onStart(){
        super.onStart();
        load();
    }

    /**
     * A load still in flight is dropped; onStart loads again.
     */
    @Override
    public void onStop() {
        super.onStop();
        subscription.unsubscribe();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_cube, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets the SearchView run its default submit handling with the
                    // searchable info set above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters a copy of the server list, so searchQuery cannot reorder or shrink
                    // friends itself. The search never looks at the local list, so before the
                    // server list has arrived there is nothing to filter.
                    if (friends != null) {
                        final List<Friend> filteredFriendList = new ArrayList<Friend>(friends);

                        updateAdapter(friendAdapter.searchQuery(filteredFriendList, newText));
                    }
                    return false;
                }
            });
        }
        return true;
    }

    private void load() {
        // The request runs on a new thread and its result is observed on the main thread, so the
        // observer can update the adapter and views directly.
        subscription = LongCubeApplication.getRestClient().getFriendService().friendList(new BaseRequest())
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * One observer instance serves every load call and keeps no per-request state.
     */
    private Observer<FriendListResponse> observer = new Observer<FriendListResponse>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Only Retrofit errors are reported to the user; any other throwable ends the stream
            // without a message.
            if (e instanceof RetrofitError) {
                NetUtils.showError(FriendActivity.this, (RetrofitError) e);
            }
        }

        @Override
        public void onNext(FriendListResponse friendListResponse) {
            // Responses with any other code leave the screen and the table unchanged.
            if (friendListResponse.responseCode == BaseConstants.RESPONSECODE_OK) {
                //更新本地

                friends = friendListResponse.friendList;
                // Sorting first sets the displayed alias order and decides which duplicate
                // deduplicate keeps.
                sort(friends);
                deduplicate(friends);
                updateAdapter(friends);//UI更新
                // Runs after the display update. It does nothing until the local query from
                // onCreate has finished, and that task calls it again when it does.
                updateLocalData();//本地更新
            }
        }
    };

    private void updateAdapter(List<Friend> friends) {
        // A null list is ignored, leaving the previous items and the previous click mapping in
        // place.
        if (friends != null) {
            items = friendAdapter.updateData(friends);
        }
    }

    private void recommendCube(String cubeId, List<String> frinedIds){
        // Success only shows a toast; nothing on this screen changes.
        LongCubeApplication.getRestClient().getCubeService().recommendCube(new RecommendCubeRequest(cubeId, frinedIds), new HttpCallback<BaseResponse>(FriendActivity.this) {

            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                Toast.makeText(FriendActivity.this, getResources().getString(R.string.recommend_successful), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void inviteMember(String cubeId, List<String> fiendIds){
        LongCubeApplication.getRestClient().getMemberService().inviteMember(new InviteMemberRequest(cubeId, fiendIds), new HttpCallback<BaseResponse>(FriendActivity.this) {

            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                Toast.makeText(FriendActivity.this, getResources().getString(R.string.invite_successful), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateLocalData() {
        // Both lists must be loaded, so the first sync happens when the later of the two arrives.
        if (friends == null || mLocalFriends == null) {
            return;
        }
        // Reloaded, so friends stored by an earlier sync of this screen are compared too.
        mLocalFriends = mDao.queryForAll();

        //如果大小为0 则全部删除
        if (friends.size() == 0) {
            mDao.delete(mLocalFriends);
            return;
        }

        Map<String, Friend> newFriendMap = new HashMap<String, Friend>();


        //遍历更新
        for (Friend friend : friends) {
            String groupId = friend.groupId;
            // Friends without a groupId are neither stored nor put in the map, so in this branch
            // local rows lacking a groupId are always deleted below.
            if (groupId != null) {
                newFriendMap.put(groupId, friend);
                mDao.createOrUpdate(friend);
            }
        }
        Log.v("mDao = ", mDao.toString());
        //删除本地有而新列表中没有的朋友
        List<Friend> friendsToDelete = new ArrayList<Friend>();
        // Example: stored g1, g2 and server g1, g3 gives createOrUpdate for g1 and g3 and deletes
        // g2. g3 is not in mLocalFriends because that list was read before the writes.
        for (Friend localFriend : mLocalFriends) {
            Friend friend = newFriendMap.get(localFriend.groupId);
            if (friend == null) {
                friendsToDelete.add(localFriend);
            }
        }
        mDao.delete(friendsToDelete);
    }


    @Override
    public void onClick(View view, int position) {
        // position indexes the adapter's line items; it matches the rows only because
        // updateAdapter replaces items each time the data changes.
        Friend friend = items.get(position).friend;
        if(!isRecommendCube && !isInviteMember) {
            Intent intent = new Intent(FriendActivity.this, FriendDetailsActivity.class);
            // The friend is passed as JSON because FriendDetailsActivity rebuilds it with Gson
            // from EXTRA_FRIEND.
            intent.putExtra(FriendDetailsActivity.EXTRA_FRIEND, new Gson().toJson(friend));
            startActivity(intent);
        } else if(isRecommendCube){
            List<String> recommendFriend = new ArrayList<String>();
            // Each tap sends a request for that one friend, so repeated taps send repeated
            // requests.
            recommendFriend.add(friend.groupId);
            recommendCube(cubeId, recommendFriend);
        } else if(isInviteMember){
            List<String> inviteFriend = new ArrayList<String>();
            inviteFriend.add(friend.groupId);
            inviteMember(cubeId, inviteFriend);
        }
    }

}
