/*
 * Shows one of three invitation lists, friend, cube or member, in a single RecyclerView;
 * invitationTab holds 1, 2 or 0 for the tab being shown. A tab click clears the other two lists,
 * switches the indicator icons and requests its own list, while pull-to-refresh repeats the
 * request for the current tab. Each request is an Rx observable run on a new thread and observed
 * on the main thread by one of three observer fields. Their onNext applies a successful reply only
 * if its tab is still current. An accepted member invitation comes back through onActivityResult
 * and updates the adapter at the returned position.
 */
package com.solnorel.longcube.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.FriendInviteAdapter;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.model.BaseRequest;
import com.solnorel.longcube.retrofit.model.CubeInvitationResponse;
import com.solnorel.longcube.retrofit.model.FriendInvitation;
import com.solnorel.longcube.retrofit.model.FriendInvitationResponse;
import com.solnorel.longcube.retrofit.model.MemberInvitation;
import com.solnorel.longcube.retrofit.model.MemberInvitationResponse;
import com.solnorel.longcube.util.NetUtils;

import java.util.List;

import retrofit.RetrofitError;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageFragment extends Fragment {
    /**
     * onActivityResult reads a RESULT_OK reply with this code as an accepted member invitation.
     */
    public static final int REQUEST_ACCET = 0;

    /**
     * Each list holds the last successful reply for its tab and stays null until one arrives. A
     * tab switch empties the other lists in place rather than setting them to null.
     */
    private List<MemberInvitation> memberInvitations;
    private List<FriendInvitation> friendInvitations;
    private List<Cube> cubeInvitations;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private FriendInviteAdapter inviteAdapter;

    private TextView textView_EmptyMessage;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    private LinearLayout imageView_FriendInvite;
    private LinearLayout imageView_CubeInvite;
    private LinearLayout imageView_MemberInvite;

    private ImageView imageView_FriendIndicator;
    private ImageView imageView_CubeIndicator;
    private ImageView imageView_MemberIndicator;

    /**
     * 1 is friend, 2 is cube and 0 is member. The same numbers are passed to the adapter's update
     * methods and checked in each onNext.
     */
    private int invitationTab = 1;
    private boolean isLoad = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        textView_EmptyMessage = (TextView) view.findViewById(R.id.textView_emptyInvitation);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        //SET UP THE VIEW
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        inviteAdapter = new FriendInviteAdapter(getActivity());
        mRecyclerView.setAdapter(inviteAdapter);


        imageView_FriendInvite = (LinearLayout) view.findViewById(R.id.linearLayout_FriendInvite);
        imageView_CubeInvite = (LinearLayout) view.findViewById(R.id.linearLayout_CubeInvite);
        imageView_MemberInvite = (LinearLayout) view.findViewById(R.id.linearLayout_MemberInvite);
        imageView_FriendIndicator = (ImageView) view.findViewById(R.id.imageView_FriendIndicator);
        imageView_CubeIndicator = (ImageView) view.findViewById(R.id.imageView_CubeIndicator);
        imageView_MemberIndicator = (ImageView) view.findViewById(R.id.imageView_MemberIndicator);

        imageView_FriendInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitationTab = 1;
                if (cubeInvitations != null)
                    cubeInvitations.clear();
                if (memberInvitations != null)
                    memberInvitations.clear();
                inviteAdapter.notifyDataSetChanged();
                imageView_FriendIndicator.setVisibility(View.VISIBLE);
                imageView_CubeIndicator.setVisibility(View.GONE);
                imageView_MemberIndicator.setVisibility(View.GONE);
                // The friend tab reloads when its list is empty, the state the other tabs leave it
                // in, or missing, as when its reply came while another tab was shown. The cube and
                // member tabs always reload.
                if (friendInvitations == null || friendInvitations.size() == 0)
                    loadFriendInvitationInfo();
            }
        });

        imageView_CubeInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitationTab = 2;
                if (friendInvitations != null)
                    friendInvitations.clear();
                if (memberInvitations != null)
                    memberInvitations.clear();
                inviteAdapter.notifyDataSetChanged();
                // Starting the load before switching the indicators is harmless: results are
                // observed on the main thread, so onNext cannot run until this handler has
                // returned.
                loadCubeInvitationInfo();
                imageView_FriendIndicator.setVisibility(View.GONE);
                imageView_MemberIndicator.setVisibility(View.GONE);
                imageView_CubeIndicator.setVisibility(View.VISIBLE);
            }
        });

        imageView_MemberInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invitationTab = 0;
                if (friendInvitations != null)
                    friendInvitations.clear();
                if (cubeInvitations != null)
                    cubeInvitations.clear();
                inviteAdapter.notifyDataSetChanged();
                loadMemberInvitationInfo();
                imageView_FriendIndicator.setVisibility(View.GONE);
                imageView_MemberIndicator.setVisibility(View.VISIBLE);
                imageView_CubeIndicator.setVisibility(View.GONE);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3
        );

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Any value other than 1 or 2, in practice 0, reloads the member list.
                if (invitationTab == 1)
                    loadFriendInvitationInfo();
                else if (invitationTab == 2)
                    loadCubeInvitationInfo();
                else
                    loadMemberInvitationInfo();
            }
        });

        // Friend is the starting tab, matching the initial value of invitationTab.
        loadFriendInvitationInfo();
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK is a static constant reached through the activity instance, the same value as
        // Activity.RESULT_OK.
        if (requestCode == REQUEST_ACCET && resultCode == getActivity().RESULT_OK) {
            // A missing "extra_position" gives 0, the first row. The position is kept on the
            // adapter and handed back to it in updateMemberAdapterAfterAccept.
            inviteAdapter.updatePos = data.getIntExtra("extra_position", 0);
            // Passes the current member list, which is null if no member reply has arrived and
            // empty if another tab has cleared it.
            updateMemberAdapterAfterAccept(memberInvitations);
        }
    }

    /**
     * Each call builds a new observable, so cache() only shares a reply within that one request.
     * subscribeOn keeps the network call off the main thread, and observeOn brings the callbacks
     * back to it so they can touch views.
     */
    private void loadFriendInvitationInfo() {

        progressBar.setVisibility(View.VISIBLE);
        LongCubeApplication.getRestClient().getFriendService().friendInvitationList(new BaseRequest())
        .cache()
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observerFriendInvitation);
    }

    private void loadCubeInvitationInfo() {

        progressBar.setVisibility(View.VISIBLE);
        LongCubeApplication.getRestClient().getCubeService().cubeInvitationList(new BaseRequest())
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observerCubeInvitation);
    }

    private void loadMemberInvitationInfo() {
        progressBar.setVisibility(View.VISIBLE);
        LongCubeApplication.getRestClient().getMemberService().memberInvitationList(new BaseRequest())
                .cache()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observerMemberInvitation);

    }

    /**
     * Keeps the list, then hands it to the adapter with the friend tab number 1.
     */
    private void updateFriendAdapter(List<FriendInvitation> data) {

        friendInvitations = data;
        inviteAdapter.updateFriendData(friendInvitations, 1);
    }

    private void updateCubeAdapter(List<Cube> data) {

        cubeInvitations = data;
        inviteAdapter.updateCubeData(cubeInvitations, 2);
    }

    /**
     * false marks a normal load; updateMemberAdapterAfterAccept passes true with the stored
     * position instead.
     */
    private void updateMemberAdapter(List<MemberInvitation> data) {

        memberInvitations = data;
        inviteAdapter.updateMemberData(memberInvitations, 0, this, false);
    }

    private void updateMemberAdapterAfterAccept(List<MemberInvitation> data) {

        memberInvitations = data;
        inviteAdapter.updateMemberAfterAcceptData(memberInvitations, 0, this, true, inviteAdapter.updatePos);
    }

    //<editor-fold desc="obeservable class">
    private Observer<FriendInvitationResponse> observerFriendInvitation = new Observer<FriendInvitationResponse>() {

        // Runs after onNext on a normal finish and stops both the pull-to-refresh spinner and the
        // progress bar, whichever one the load showed. The observer is a field built when the
        // fragment is created, but it reaches the views only in callbacks, after onCreateView has
        // set them.
        @Override
        public void onCompleted() {
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            // Only a RetrofitError is reported. Any error clears the indicators, as onCompleted
            // does not follow it.
            if (e instanceof RetrofitError) {
                NetUtils.showError(getActivity(), (RetrofitError) e);
            }
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onNext(FriendInvitationResponse friendInvitationResponse) {

            // 100 is treated as success. Any other code, or a reply for a tab no longer shown,
            // leaves the list and the empty-state text untouched, and onCompleted still hides the
            // indicators.
            if (friendInvitationResponse.responseCode == BaseConstants.RESPONSECODE_OK && invitationTab == 1) {
                // Replaces the list with the reply's, so size() below assumes the reply always
                // carries a list, even an empty one.
                friendInvitations = friendInvitationResponse.friendList;
                // The empty-state text is shared by all three tabs; each observer sets its own
                // string, so it always names the tab that loaded last.
                if (friendInvitations.size() == 0) {
                    textView_EmptyMessage.setVisibility(View.VISIBLE);
                    textView_EmptyMessage.setText(getActivity().getResources().getString(R.string.no_friend_invitation));
                } else {
                    textView_EmptyMessage.setVisibility(View.GONE);
                }
                updateFriendAdapter(friendInvitations);
            }
        }
    };

    /**
     * Works like the friend observer, for tab 2 and the reply's cubes list.
     */
    private Observer<CubeInvitationResponse> observerCubeInvitation = new Observer<CubeInvitationResponse>() {

        @Override
        public void onCompleted() {
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            // As for friends, only a RetrofitError is shown to the user, and both loading
            // indicators stop on any error.
            if (e instanceof RetrofitError) {
                NetUtils.showError(getActivity(), (RetrofitError) e);
            }
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onNext(CubeInvitationResponse cubeInvitationResponse) {

            // Applies the reply only while the cube tab, 2, is current, so a late reply cannot
            // fill another tab.
            if (cubeInvitationResponse.responseCode == BaseConstants.RESPONSECODE_OK && invitationTab == 2) {
                cubeInvitations = cubeInvitationResponse.cubes;
                if (cubeInvitations.size() == 0) {
                    textView_EmptyMessage.setVisibility(View.VISIBLE);
                    textView_EmptyMessage.setText(getActivity().getResources().getString(R.string.no_cube_invitation));
                } else {
                    textView_EmptyMessage.setVisibility(View.GONE);
                }
                updateCubeAdapter(cubeInvitations);
            }
        }
    };

    /**
     * Works like the friend observer, for tab 0 and the reply's invitations list.
     */
    private Observer<MemberInvitationResponse> observerMemberInvitation = new Observer<MemberInvitationResponse>() {

        @Override
        public void onCompleted() {
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            // Same error handling as the other two observers: report a RetrofitError, then stop
            // both indicators.
            if (e instanceof RetrofitError) {
                NetUtils.showError(getActivity(), (RetrofitError) e);
            }
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onNext(MemberInvitationResponse memberInvitationResponse) {

            if (memberInvitationResponse.responseCode == BaseConstants.RESPONSECODE_OK && invitationTab == 0) {
                memberInvitations = memberInvitationResponse.invitations;
                if (memberInvitations.size() == 0) {
                    textView_EmptyMessage.setVisibility(View.VISIBLE);
                    textView_EmptyMessage.setText(getActivity().getResources().getString(R.string.no_member_invitation));
                } else {
                    textView_EmptyMessage.setVisibility(View.GONE);
                }
                // A fresh load goes through updateMemberAdapter with the after-accept flag false,
                // unlike the path from onActivityResult.
                updateMemberAdapter(memberInvitations);
            }
        }
    };
    //</editor-fold>
}
