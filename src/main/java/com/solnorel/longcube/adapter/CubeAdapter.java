/*
 * Shows a list of cubes as rows, each with a photo, name, description, follower and post counts, a
 * new-post badge, a relative update time and a role label. A caller hands over the list through
 * updateData, then edits it row by row with addItem, updateItem and removeItem, and each of these
 * notifies the RecyclerView of just that change. Row taps go to the row listener, and role-label
 * taps go to the follow listener when one was given. The public-cube flag decides which parts of a
 * row are shown, while searchQuery filters a list the caller passes in and leaves the adapter's
 * own list alone.
 */
package com.solnorel.longcube.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CubeAdapter extends RecyclerView.Adapter<CubeAdapter.ViewHolder> {

    private static final String TAG = "CubeAdapter";

    /**
     * Held by reference as passed to updateData, so edits made here and in the caller's list are
     * the same edits; it is null until updateData runs.
     */
    private List<Cube> cubes;
    private Context context;
    private OnClickListener rowOnClickListener;
    private OnClickListener followOnClickListener;
    /**
     * When set, rows hide the badge and update time and show a Follow label for cubes the user has
     * no role in; it is read at bind time, so rows already bound keep their old look until
     * rebound.
     */
    private boolean mIsShowingPublicCube;

    /**
     * Leaves the follow listener null, so holders from this adapter never make the role label
     * tappable.
     */
    public CubeAdapter(Context context, OnClickListener rowOnClickListener) {
        this.context = context;
        this.rowOnClickListener = rowOnClickListener;
    }

    public CubeAdapter(Context context, OnClickListener followOnClickListener, OnClickListener rowOnClickListener) {
        this.context = context;
        this.followOnClickListener = followOnClickListener;
        this.rowOnClickListener = rowOnClickListener;
    }

    public void setIsShowingPublicCube(boolean isShowingPublicCube) {
        mIsShowingPublicCube = isShowingPublicCube;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_cube, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Cube cube = cubes.get(position);

        // If the photo fails to load, the fallback image is picked by cube template: the class
        // image for class notes and the life image for all others.
        Glide.with(context)
                .load("https://filestore.example/filestorage/get?type=1&" + cube.profilePhotoId)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .error(cube.templateId == BaseConstants.CubeType.classnote? R.drawable.class_cube : R.drawable.life_cube)
                .into(holder.imageView);
        holder.mOfficialIndicator.setVisibility(cube.isOfficialCube == BaseConstants.OFFICIAL_CUBE.OFFICIAL ? View.VISIBLE : View.GONE);
        holder.title.setText(cube.name);
        holder.subtitle.setText(cube.description);
        // The count is passed twice, once to choose the plural form and once as the number filled
        // into it.
        holder.follower.setText(context.getResources().getQuantityString(R.plurals.follower, cube.numberOfFollowers, cube.numberOfFollowers));
        if (mIsShowingPublicCube) {
            holder.mNewPostCount.setVisibility(View.GONE);
            holder.mUpdateTime.setVisibility(View.GONE);
        } else {
            // Outside public mode the update time shows, and the badge only for a non-zero count.
            holder.mUpdateTime.setVisibility(View.VISIBLE);
            if (cube.newPostsCount == 0) {
                holder.mNewPostCount.setVisibility(View.GONE);
            } else {
                holder.mNewPostCount.setVisibility(View.VISIBLE);
            }
        }
        // The count text is written even when the badge is hidden, so it is current whenever a
        // later bind shows it.
        holder.mNewPostCount.setText(String.valueOf(cube.newPostsCount));
        // Clamping to now keeps a modified time that is ahead of the device clock from being
        // passed as later than the reference time.
        long time = Math.min(cube.lastModifiedTime,System.currentTimeMillis());
        holder.mUpdateTime
                .setText(DateTimeUtils.getRelativeTimeSpanString(context, time, System.currentTimeMillis(), 1000L));
        holder.mPostCount.setText(context.getResources().getQuantityString(R.plurals.post, cube.totalPostsCount, cube.totalPostsCount));
        // 0 shows "follow" in the public list and hides the label elsewhere, 1 and 3 show
        // "joined", 4 shows "following". Any other value leaves the label as the previous bind of
        // this recycled holder set it.
        switch (cube.myRole) {
            case BaseConstants.UserRole.none:
            {
                holder.mRoleStatus.setText(R.string.follow);
                holder.mRoleStatus.setVisibility(mIsShowingPublicCube ? View.VISIBLE : View.GONE);
                break;
            }
            case BaseConstants.UserRole.creator:
            case BaseConstants.UserRole.member: {
                holder.mRoleStatus.setText(R.string.joined);
                holder.mRoleStatus.setVisibility(View.VISIBLE);
                break;
            }
            case BaseConstants.UserRole.follower: {
                holder.mRoleStatus.setText(R.string.following);
                holder.mRoleStatus.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero until updateData has supplied a list.
        return cubes == null ? 0 : cubes.size();
    }

    /**
     * Appends at the end and notifies only that last position; updateData must have supplied a
     * list first.
     */
    public void addItem(Cube cube) {
        cubes.add(cube);
        notifyItemInserted(cubes.size() - 1);
    }

    /**
     * Changes the Cube object in place, so the caller's list sees the new role and id too; the
     * rebind then redraws the role label.
     */
    public void updateItem(int position, int role, String userIdInCube) {
        cubes.get(position).myRole = role;
        cubes.get(position).userIdInCube = userIdInCube;
        notifyItemChanged(position);
    }

    /**
     * Items after the removed one shift down by one, and notifyItemRemoved lets the RecyclerView
     * animate just that row.
     */
    public void removeItem(int position) {
        cubes.remove(position);
        notifyItemRemoved(position);
    }

    public void updateData(List<Cube> cubes) {
        this.cubes = cubes;
        notifyDataSetChanged();
    }

    /**
     * Works on a copy of the given list and keeps each cube whose name contains the query,
     * ignoring case, so an empty query keeps every cube. For example, the query Art keeps a cube
     * named Smart Club.
     */
    public List<Cube> searchQuery(List<Cube> cubes, String query) {
        List<Cube> filteredList = new ArrayList<Cube>(cubes);
        for (Iterator<Cube> iterator = filteredList.iterator(); iterator.hasNext(); ) {
            Cube  value = iterator.next();
            if (!value.name.toLowerCase().contains(query.toLowerCase(Locale.getDefault()))) {
                iterator.remove();
            }
        }
        return filteredList;
    }

    /**
     * An inner class, so clicks can read the adapter's listeners and its current list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView imageView;
        public final TextView title;
        public final TextView subtitle;
        public final TextView follower;
        public final TextView mPostCount;
        public final TextView mRoleStatus;
        public final TextView mNewPostCount;
        public final TextView mUpdateTime;
        public final View mOfficialIndicator;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            mOfficialIndicator = itemView.findViewById(R.id.official_indicator);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            follower = (TextView) itemView.findViewById(R.id.follower);
            mPostCount = (TextView) itemView.findViewById(R.id.post_count);
            mRoleStatus = (TextView) itemView.findViewById(R.id.role_status);
            // Only adapters built with a follow listener make the role label tappable.
            if (followOnClickListener != null) {
                mRoleStatus.setOnClickListener(this);
            }
            mNewPostCount = (TextView) itemView.findViewById(R.id.new_post_count);
            // The badge gets its own click handling, so a tap on it shakes the badge instead of
            // opening the row.
            mNewPostCount.setOnClickListener(this);
            mUpdateTime = (TextView) itemView.findViewById(R.id.update_time);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.new_post_count:
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    v.startAnimation(shake);
                    break;

                case R.id.role_status:
                    // The label is the follow control only where it reads Follow (0) or
                    // Following (4); a Joined label does nothing.
                    if (cubes.get(getPosition()).myRole == BaseConstants.UserRole.none || cubes.get(getPosition()).myRole == BaseConstants.UserRole.follower) {
                        followOnClickListener.onClick(v, getPosition());
                    }
                    break;

                // Reached for taps on the row itself. The badge is hidden before the row listener
                // runs, so it disappears at once on tap until a later bind sets it again.
                default:
                    mNewPostCount.setVisibility(View.GONE);
                    rowOnClickListener.onClick(v, getPosition());
                    break;
            }
        }
    }
}
