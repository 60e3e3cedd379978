/*
 * Lists the users of one cube who hold one given role, filtered out of a full user list, and lets
 * the cube's creator move a user one role step up or down. A tap on the promote or demote button
 * sends an updateRole request through the REST client. On success the user's role field is
 * changed, the user is dropped from this list, and the observer is told so that another list can
 * take the user in. Taps on a name or photo open that user's profile.
 */
package com.solnorel.longcube.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.UserProfileActivity;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.UpdateRoleRequest;
import com.solnorel.longcube.retrofit.model.User;
import com.solnorel.longcube.util.CircleTransform;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CubeUsersAdapter extends RecyclerView.Adapter<CubeUsersAdapter.ViewHolder> {

    private List<User> mUsers;
    private Context mContext;
    /**
     * The unfiltered list; filterUser rebuilds mUsers from it into a separate list object.
     */
    private List<User> mAllUsers;
    /**
     * The one role this adapter shows, which also decides which of the two buttons appear.
     */
    private int mRole;
    private Cube mCube;
    private UserRoleChangeObserver mObserver;


    public CubeUsersAdapter(Context context, List<User> users, int role, Cube cube) {
        mContext = context;
        mAllUsers = users;
        mRole = role;
        mCube = cube;
        filterUser();
    }

    /**
     * Replaces the source list and rebuilds the shown rows from it; no change notification is sent
     * here.
     */
    public void setAllUsers(List<User> allUsers) {
        mAllUsers = allUsers;
        filterUser();
    }

    public void setObserver(UserRoleChangeObserver observer) {
        mObserver = observer;
    }

    @Override
    public CubeUsersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext)
                .inflate(R.layout.item_list_cube_user, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Copies the full list and drops each user whose role differs from mRole, so mAllUsers itself
     * is never changed.
     */
    private void filterUser() {
        mUsers = new ArrayList<User>(mAllUsers);
        for (Iterator<User> iterator = mUsers.iterator(); iterator.hasNext(); ) {
            User value = iterator.next();
            if (value.role != mRole) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final User user = mUsers.get(position);
        holder.mName.setText(user.name);
        Glide.with(mContext)
                .load("https://filestore.example/filestorage/get?type=1&" + user.profilePhotoId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .transform(new CircleTransform(mContext))
                .error(R.drawable.ic_person_grey600_48dp)
                .into(holder.mImage);

        // Listeners are set on every bind, replacing those left from the holder's previous user.
        holder.mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUser(user, v);
            }
        });
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUser(user, v);
            }
        });

        // Only the cube's creator sees the buttons. For the creator, a member row offers demote, a
        // follower row offers promote, and any other role shows neither.
        if (mCube.myRole != BaseConstants.UserRole.creator) {
            holder.mPromote.setVisibility(View.GONE);
            holder.mDemote.setVisibility(View.GONE);
        } else {
            switch (mRole) {

                case BaseConstants.UserRole.member: {
                    holder.mPromote.setVisibility(View.GONE);
                    holder.mDemote.setVisibility(View.VISIBLE);
                    break;
                }

                case BaseConstants.UserRole.follower: {
                    holder.mPromote.setVisibility(View.VISIBLE);
                    holder.mDemote.setVisibility(View.GONE);
                    break;
                }
                default: {
                    holder.mPromote.setVisibility(View.GONE);
                    holder.mDemote.setVisibility(View.GONE);
                    break;
                }
            }
            // The button is disabled right after the request is sent, so repeated taps don't send
            // more requests while one is in flight; the callback enables it again.
            holder.mPromote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promoteUser(user, v);
                    v.setEnabled(false);
                }
            });

            holder.mDemote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    demoteUser(user, v);
                    v.setEnabled(false);
                }
            });
        }

    }

    /**
     * The cube goes to the profile screen as a JSON string built by Gson, together with the user's
     * in-cube id, name and photo id.
     */
    private void showUser(User user, View button) {
        Intent intent = new Intent(mContext, UserProfileActivity.class);
        intent.putExtra("extra_user_id", user.userIdInCube);
        intent.putExtra("extra_cube", new Gson().toJson(mCube));
        intent.putExtra("extra_friend_nickname", user.name);
        intent.putExtra("extra_friend_photo_id", user.profilePhotoId);
        mContext.startActivity(intent);
    }


    private void demoteUser(final User user, final View button) {
        UpdateRoleRequest request = new UpdateRoleRequest();
        // Demoting adds one to the role number, the opposite step to promoteUser.
        request.newRole = user.role + 1;
        // The in-cube id is a string parsed as a long here; a non-numeric id throws
        // NumberFormatException before any request is made.
        request.userIdInCube = Long.valueOf(user.userIdInCube);
        request.cubeId = mCube.cubeId;
        LongCubeApplication.getRestClient().getCubeService().updateRole(request, new HttpCallback<BaseResponse>(mContext) {
            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                // The same User object sits in mAllUsers, so the new role is seen there too and a
                // later filterUser also leaves the user out of this list.
                user.role = user.role + 1;
                mUsers.remove(user);
                notifyDataSetChanged();
                if (mObserver != null) {
                    // The observer gets the user with the role already changed, so it can place
                    // the user in the list for the new role.
                    mObserver.onUserRoleChange(user);
                }
                Toast.makeText(mContext, R.string.demote_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(BaseResponse baseResponse, Response response) {
                super.success(baseResponse, response);
                button.setEnabled(true);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                button.setEnabled(true);
            }
        });
    }

    private void promoteUser(final User user, final View button) {
        UpdateRoleRequest request = new UpdateRoleRequest();
        // A follower with role 4 is sent as role 3, one step up.
        request.newRole = user.role - 1;
        request.userIdInCube = Long.valueOf(user.userIdInCube);
        request.cubeId = mCube.cubeId;
        LongCubeApplication.getRestClient().getCubeService().updateRole(request, new HttpCallback<BaseResponse>(mContext) {
            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                // Mirrors the demote path: change the role, drop the user from this list, refresh,
                // then tell the observer.
                user.role = user.role - 1;
                mUsers.remove(user);
                notifyDataSetChanged();
                if (mObserver != null) {
                    mObserver.onUserRoleChange(user);
                }
                Toast.makeText(mContext, R.string.promote_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(BaseResponse baseResponse, Response response) {
                super.success(baseResponse, response);
                button.setEnabled(true);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                button.setEnabled(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The constructor's filterUser call sets mUsers, so it is never null here.
        return mUsers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public TextView mName;
        public View mPromote;
        public View mDemote;

        public ViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.image);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPromote = itemView.findViewById(R.id.promote);
            mDemote = itemView.findViewById(R.id.demote);
        }
    }

    /**
     * Told after a successful promote or demote, with the user already carrying the new role.
     */
    public interface UserRoleChangeObserver{
        public void onUserRoleChange(User user);
    }
}
