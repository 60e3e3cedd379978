/*
 * Shows a cube's posts as RecyclerView rows and handles taps on them. updateData swaps in the
 * list, and onBindViewHolder fills each row from its Post and the adapter-wide role. The
 * ViewHolder's single click handler looks up the row's Post, then opens a profile, comment list or
 * forward screen, or sends a like change. setLike calls PostService; on success it updates the
 * Post in memory and through the ORMLite DAO, then redraws the like buttons if the row still shows
 * that post. The Cube given to the constructor or setCube is read at click time for the user's
 * role and cube user id.
 */
package com.solnorel.longcube.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.CommentListActivity;
import com.solnorel.longcube.activity.ForwardActivity;
import com.solnorel.longcube.activity.UserProfileActivity;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.model.ormlite.Post;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.LikeRequest;
import com.solnorel.longcube.retrofit.service.PostService;
import com.solnorel.longcube.util.DateTimeUtils;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {
    /**
     * Held by reference: updateData stores the caller's list, and removeItem removes from that
     * same list.
     */
    private List<Post> posts;
    private Activity mActivity;
    /**
     * Compared only with BaseConstants.UserRole.none while binding; the click gates read
     * mCube.myRole instead.
     */
    private int role;
    private Cube mCube;
    /**
     * Post DAO from the shared ORMLite helper, used to save like changes after the server accepts
     * them.
     */
    private RuntimeExceptionDao<Post, Integer> mDao;

    public PostAdapter(Activity activity, int r, Cube cube) {
        mActivity = activity;
        posts = new ArrayList<>();
        role = r;
        mCube = cube;
        mDao = OpenHelperManager.getHelper(mActivity, DatabaseHelper.class).getPostDao();
    }

    /**
     * Exactly one of the like and unlike buttons is visible, picked by whether isLikedByUser
     * equals VALUE_LIKE. Both carry the same text: the count when positive, for example 3 shows
     * "3", and the like label at 0 or below.
     */
    private static void setLikeButtonVisible(ViewHolder holder, Post post, Cube mCube) {
        holder.mLike.setVisibility(post.isLikedByUser != Post.VALUE_LIKE ? View.VISIBLE : View.GONE);
        holder.mUnlike.setVisibility(post.isLikedByUser == Post.VALUE_LIKE ? View.VISIBLE : View.GONE);
        if (post.likeCount > 0) {
            holder.mLikeText.setText(String.valueOf(post.likeCount));
            holder.mUnlikeText.setText(String.valueOf(post.likeCount));
        } else {
            holder.mLikeText.setText(R.string.like);
            holder.mUnlikeText.setText(R.string.like);
        }
    }

    public void setCube(Cube cube) {
        mCube = cube;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_post, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Post post = posts.get(position);
        // The creator's picture is fetched with the stored value appended to the query. The source
        // download is disk-cached, and a grey person icon replaces a failed load.
        Glide.with(mActivity).load("https://filestore.example/filestorage/get?type=1&" + post.creatorProfilePicture)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .error(R.drawable.ic_person_grey600_48dp)
                .into(holder.image);

        holder.name.setText(post.creatorName);
        long now = System.currentTimeMillis();
        // A creation time ahead of the device clock is clamped to now, so the relative label never
        // reads as a future time; a post stamped 30 s ahead is shown as created now.
        long showTime = Math.min(post.createdTime, now);
        CharSequence convertedTime = DateTimeUtils.getRelativeTimeSpanString(mActivity, showTime, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
        holder.time.setText(convertedTime);

        holder.forward_message.setVisibility(post.isForwardedPost == 1 ? View.VISIBLE : View.GONE);
        // status 10 marks a reported post
        holder.showReportContent(post.status == BaseConstants.PostStatus.report);

        // Reported rows skip content, images and the forward count, since showReportContent has
        // already hidden those views.
        if (post.status != BaseConstants.PostStatus.report) {
            // Empty or null content hides the text, even though showReportContent just made it
            // visible.
            holder.content.setVisibility(TextUtils.isEmpty(post.content) ? View.GONE : View.VISIBLE);
            holder.content.setText(post.content);
            if (post.isForwardedPost == 1) {
                holder.content.setBackgroundColor(mActivity.getResources().getColor(R.color.background_material_light));
                holder.recyclerView.setBackgroundColor(mActivity.getResources().getColor(R.color.background_material_light));
            } else {
                // A recycled holder may carry a forwarded post's background.
                holder.content.setBackgroundResource(0);
                holder.recyclerView.setBackgroundResource(0);
            }
            if (post.getFiles() != null && post.getFiles().size() > 0) {
                holder.recyclerView.setVisibility(View.VISIBLE);
                // A fresh image adapter is made on each bind; the horizontal layout manager is set
                // once in the ViewHolder constructor.
                holder.recyclerView.setAdapter(new PostImageAdapter(mActivity, post.getFiles()));
            } else {
                holder.recyclerView.setVisibility(View.GONE);
            }
            // When role is not 0, a positive forward count is written, else the plain label.
            if (role != BaseConstants.UserRole.none){
                if (post.numberOfForward > 0) {
                    holder.mForwardText.setText(Integer.toString(post.numberOfForward));
                } else {
                    holder.mForwardText.setText(R.string.forward);
                }
            } else {
                // This GONE must come after showReportContent, which set the button visible, so
                // rows for a user with no role never show forward.
                holder.mForward.setVisibility(View.GONE);
            }
        }

        holder.from.setVisibility(post.isForwardedPost == 1 ? View.VISIBLE : View.GONE);
        // The source text is filled on every row but is only seen on forwarded posts.
        holder.from.setText(mActivity.getString(R.string.from_info, post.sourcePostCreator, post.sourceCubeName));

        // Same rule as likes: a positive count such as 12 shows "12", otherwise the comment label.
        if (post.commentCount > 0) {
            holder.mCommetText.setText(String.valueOf(post.commentCount));
        } else {
            holder.mCommetText.setText(R.string.comment);
        }
        setLikeButtonVisible(holder, post, mCube);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }


    /**
     * Removes from the shared list and animates only that row; the position must be in range or
     * List.remove throws.
     */
    public void removeItem(int position) {
        posts.remove(position);
        notifyItemRemoved(position);
    }


    /**
     * Keeps the passed list itself, not a copy, and redraws every row.
     */
    public void updateData(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    /**
     * Sends the add or remove request for this post as the cube user. Nothing changes locally
     * until the call succeeds, and only the success path is handled here.
     */
    private void setLike(final Post post, final ViewHolder viewHolder, final boolean like) {
        LikeRequest request = new LikeRequest(post.postId, mCube.userIdInCube);
        PostService postService = LongCubeApplication.getRestClient().getPostService();
        HttpCallback<BaseResponse> callback = new HttpCallback<BaseResponse>(mActivity) {
            @Override
            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                // The flag and count move together: liking a post at 4 stores VALUE_LIKE and 5,
                // and unliking it then stores VALUE_UNLIKE and 4.
                post.isLikedByUser = like ? Post.VALUE_LIKE : Post.VALUE_UNLIKE;
                if (like) {
                    ++post.likeCount;
                } else {
                    --post.likeCount;
                }

                // Writes the changed post back through the DAO, matched by its id.
                mDao.update(post);
                // The holder may have been bound to another post meanwhile.
                int shown = viewHolder.getAdapterPosition();
                // The post id is compared rather than the object, so a row that updateData
                // refilled with the same post still gets refreshed.
                if (shown != RecyclerView.NO_POSITION && posts.get(shown).postId.equals(post.postId)) {
                    setLikeButtonVisible(viewHolder, post, mCube);
                }
            }
        };
        if (like) {
            postService.addLike(request, callback);
        } else {
            postService.removeLike(request, callback);
        }
    }

    /**
     * Caches every row view once and sends all their clicks to one handler, which reads the
     * current position to find its Post.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public final ImageView image;
        public final TextView name;
        public final TextView time;
        public final TextView forward_message;
        public final View mForward;
        public final TextView mForwardText;
        public final LinearLayout report_content;
        public final TextView content;
        public final RecyclerView recyclerView;
        public final TextView from;
        public final View mPostOwner;
        public final View mLike;
        public final View mUnlike;
        public final View mCommet;
        public final TextView mCommetText;
        public final TextView mLikeText;
        public final TextView mUnlikeText;

        public ViewHolder(View view) {
            super(view);

            mPostOwner = view.findViewById(R.id.post_owner);
            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            time = (TextView) view.findViewById(R.id.time);
            forward_message = (TextView) view.findViewById(R.id.forward_message);
            report_content = (LinearLayout) view.findViewById(R.id.report_content);
            content = (TextView) view.findViewById(R.id.content);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_post_image);
            // Set here once per holder, so binding only has to swap the image adapter.
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
            from = (TextView) view.findViewById(R.id.from);
            mForward = view.findViewById(R.id.forward);
            mForwardText = (TextView) view.findViewById(R.id.forward_text);
            mLike = view.findViewById(R.id.like);
            mLikeText = (TextView) view.findViewById(R.id.like_text);
            mUnlike = view.findViewById(R.id.unlike);
            mUnlikeText = (TextView) view.findViewById(R.id.unlike_text);
            mCommet = view.findViewById(R.id.commet);
            mCommetText = (TextView)view.findViewById(R.id.comment_text);
            image.setOnClickListener(this);
            name.setOnClickListener(this);
            mForward.setOnClickListener(this);
            mLike.setOnClickListener(this);
            mUnlike.setOnClickListener(this);
            mCommet.setOnClickListener(this);
            content.setOnClickListener(this);
            mPostOwner.setOnClickListener(this);
            recyclerView.setOnClickListener(this);
            // Clicks whose view id matches no case in onClick do nothing.
            itemView.setOnClickListener(this);
        }

        /**
         * Switches a row between the report notice and the normal body. It sets all four views
         * both ways, so a recycled holder never keeps the other state.
         */
        public void showReportContent(boolean isShow){
            report_content.setVisibility(isShow ? View.VISIBLE : View.GONE);
            content.setVisibility(isShow ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(isShow ? View.GONE : View.VISIBLE);
            mForward.setVisibility(isShow ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            int position = getPosition();
            // A row being removed or laid out has no position to act on.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Reads the post at click time, so it matches what the row shows even after removals
            // or updates.
            final Post post = posts.get(position);
            switch (v.getId()) {
                case R.id.image:
                case R.id.name:
                    // Image and name both open the creator's profile, passing the creator's id,
                    // name and picture and the cube serialized by Gson.
                    Intent userProfileIntent = new Intent(mActivity, UserProfileActivity.class);
                    userProfileIntent.putExtra("extra_user_id", post.postCreatorId);
                    userProfileIntent.putExtra("extra_cube", new Gson().toJson(mCube));
                    userProfileIntent.putExtra("extra_friend_nickname", post.creatorName);
                    userProfileIntent.putExtra("extra_friend_photo_id", post.creatorProfilePicture);
                    mActivity.startActivity(userProfileIntent);
                    break;
                case R.id.commet:
                case R.id.content:
                case R.id.post_owner:
                case R.id.recycler_post_image:
                    // The comment button, text, owner area and image strip all lead to the comment
                    // list; showCommentList decides which of them also opens the keyboard.
                    showCommentList(v);
                    break;
                case R.id.forward:
                    Intent intent = new Intent(mActivity, ForwardActivity.class);
                    intent.putExtra("extra_postid", post.postId);
                    // Started for a result with request code 1; the adapter itself never receives
                    // that result.
                    mActivity.startActivityForResult(intent, 1);
                    break;
                case R.id.like:
                    // only roles 4, 1 and 3 may like posts
                    if (mCube.myRole != BaseConstants.UserRole.follower && mCube.myRole != BaseConstants.UserRole.creator && mCube.myRole != BaseConstants.UserRole.member) {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.follow_cube_first), Toast.LENGTH_SHORT).show();
                    } else {
                        setLike(post, this, true);
                    }
                    break;
                // Unlike applies the same three-role gate as like, so any other role, including
                // none, gets the follow-cube-first message.
                case R.id.unlike:
                    if (mCube.myRole != BaseConstants.UserRole.follower && mCube.myRole != BaseConstants.UserRole.creator && mCube.myRole != BaseConstants.UserRole.member) {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.follow_cube_first), Toast.LENGTH_SHORT).show();
                    } else {
                        setLike(post, this, false);
                    }
                    break;
            }
        }

        /**
         * Blocks only a user with neither a cube user id nor a role; having either one passes, for
         * example role none with a non-null userIdInCube.
         */
        private void showCommentList(View v) {
            int position = getPosition();
            final Post post = posts.get(position);

            if(mCube.userIdInCube ==null && mCube.myRole==BaseConstants.UserRole.none) {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.follow_cube_first), Toast.LENGTH_SHORT).show();
            } else {
                Intent commetIntent = new Intent(mActivity, CommentListActivity.class);
                commetIntent.putExtra("extra_post_id", post.postId);
                commetIntent.putExtra("extra_post", new Gson().toJson(post));
                commetIntent.putExtra("extra_cubegson", new Gson().toJson(mCube));
                commetIntent.putExtra("extra_cubegson", new Gson().toJson(mCube));
                // The comment button adds the keyboard flag and falls through to the shared
                // launch. The other three ids launch without it, and any other id returns without
                // starting anything.
                switch (v.getId()) {
                    case R.id.commet:
                        commetIntent.putExtra("extra_show_ime", true);
                    case R.id.content:
                    case R.id.post_owner:
                    case R.id.recycler_post_image:
                        break;
                    default:
                        return;
                }
                // Started for a result with request code 4.
                mActivity.startActivityForResult(commetIntent, 4);
            }
        }
    }
}
