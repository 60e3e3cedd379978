/*
 * Shows one post with its comments, lets the user add a comment, and lets them report or delete
 * the post. onCreate decodes the cube and post from Gson extras, fills the post header through
 * setPostContent, wires the buttons and calls refresh. refresh fetches comments for the
 * EXTRA_POST_ID extra, and updateData sorts them newest first before handing them to the inner
 * adapter. Sending, deleting and reporting each call the post service with an HttpCallback. A
 * successful comment bumps the cached post's count in the local database and calls refresh again,
 * while the send button's enabled state follows the text field.
 */
package com.solnorel.longcube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.adapter.PostImageAdapter;
import com.solnorel.longcube.layoutmanager.MyLinearLayoutMenager;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.model.ormlite.Post;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.AddCommentRequest;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.Comment;
import com.solnorel.longcube.retrofit.model.CommentListResponse;
import com.solnorel.longcube.retrofit.model.CommentRequest;
import com.solnorel.longcube.retrofit.model.RequestPost;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentListActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * The cube and post extras carry JSON strings decoded with Gson, while EXTRA_POST_ID is a
     * plain string used only for fetching and adding comments; delete and report use the decoded
     * post's own postId instead.
     */
    public static final String EXTRA_CUBEGSON = "extra_cubegson";
    public static final String EXTRA_POST = "extra_post";
    public static final String EXTRA_POST_ID = "extra_post_id";
    public static final String EXTRA_SHOW_IME = "extra_show_ime";

    /**
     * Local ORMLite table of posts: the row for mPost is updated after a comment is added and
     * deleted after the post is deleted.
     */
    private RuntimeExceptionDao<Post, Integer> mPostDao;

    private CommentAdaper mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    /**
     * Second progress indicator, hidden together with mProgressBar whenever a load finishes.
     */
    private ProgressBar mMore;
    private boolean mShowIME;
    private ImageView imageView_Portrait;
    private TextView textView_Name;
    private TextView textView_Time;
    private TextView textView_Content;
    private RecyclerView recyclerView_Post;
    private EditText mComment;
    private Button mSend;
    private Button mReport;
    private ImageButton mDelete;

    private Post mPost;
    private Cube mCube;

    /**
     * Hides the soft keyboard using the field's window token, then empties and unfocuses the
     * field; emptying it fires afterTextChanged, which disables the send button.
     */
    private static void resetEditText(EditText editText, Context context) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.setText("");
        editText.clearFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        // Both decoded objects are read straight away below (status, postCreatorId, userIdInCube),
        // so the caller must supply both extras.
        mCube = new Gson().fromJson(getIntent().getStringExtra(EXTRA_CUBEGSON), Cube.class);
        mPost = new Gson().fromJson(getIntent().getStringExtra(EXTRA_POST), Post.class);
        mShowIME = getIntent().getBooleanExtra(EXTRA_SHOW_IME, false);
        mPostDao = OpenHelperManager.getHelper(this, DatabaseHelper.class)
                .getPostDao();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.comment);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mReport = (Button) findViewById(R.id.report);
        mReport.setOnClickListener(this);
        // A post already marked as reported offers no report button.
        mReport.setVisibility(mPost.status == BaseConstants.PostStatus.report ? View.GONE : View.VISIBLE);
        mDelete = (ImageButton) findViewById(R.id.delete);
        mDelete.setOnClickListener(this);
        // Delete appears only when the post's creator id equals the user's id in this cube;
        // postCreatorId must be non-null for equals to be called.
        mDelete.setVisibility(mPost.postCreatorId.equals(mCube.userIdInCube) ? View.VISIBLE : View.GONE);

        imageView_Portrait = (ImageView) findViewById(R.id.image);
        textView_Name = (TextView) findViewById(R.id.name);
        textView_Time = (TextView) findViewById(R.id.time);
        textView_Content = (TextView) findViewById(R.id.content);
        recyclerView_Post = (RecyclerView) findViewById(R.id.recyclerView_Post);
        setPostContent(mPost);
        mSend = (Button) findViewById(R.id.button_send);
        mSend.setOnClickListener(this);
        mComment = (EditText) findViewById(R.id.comment_content);
        // The activity is its own TextWatcher, so typing drives the send button through
        // afterTextChanged.
        mComment.addTextChangedListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mMore = (ProgressBar) findViewById(R.id.more);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new MyLinearLayoutMenager(this,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new CommentAdaper(this);
        mRecyclerView.setAdapter(mAdapter);

        // refresh is asynchronous, so the focus request below runs before any comments arrive;
        // with EXTRA_SHOW_IME set the user can start typing at once.
        refresh();
        if (mShowIME) {
            mComment.requestFocus();
        }
    }

    /**
     * Three outcomes: success sorts and shows the returned comments; a failed result keeps the
     * current list and only hides the progress bars; a transport failure shows an empty list. Each
     * override calls super first so HttpCallback's own handling still runs.
     */
    private void refresh() {
        final String postId = getIntent().getStringExtra(EXTRA_POST_ID);
        CommentRequest request = new CommentRequest(postId);
        HttpCallback<CommentListResponse> callback = new HttpCallback<CommentListResponse>(this) {
            @Override
            public void onResultSuccess(CommentListResponse commentListResponse, Response response) {
                updateData(commentListResponse.comments);
            }

            @Override
            public void onResultFailed(CommentListResponse commentListResponse, Response response) {
                super.onResultFailed(commentListResponse, response);
                hideProgress();
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                updateData(new ArrayList<Comment>());
            }
        };
        LongCubeApplication.getRestClient().getPostService().getComments
                (request, callback);
    }

    /**
     * Sorts the list in place and passes the same list object to the adapter, which keeps it
     * without copying.
     */
    private void updateData(List<Comment> comments) {
        // Newest comments first
        Collections.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment lhs, Comment rhs) {
                // Descending by lastModifiedTime, e.g. times 100, 300, 200 become 300, 200, 100.
                // Explicit comparisons avoid subtracting the values, and equal times return 0, so
                // Collections.sort, being stable, keeps their server order.
                return lhs.lastModifiedTime > rhs.lastModifiedTime ? -1
                        : (lhs.lastModifiedTime < rhs.lastModifiedTime ? 1 : 0);
            }
        });
        mAdapter.setCommentsData(comments);
        hideProgress();
    }

    /**
     * The shown code never makes these bars visible again, so later refreshes run without a
     * visible spinner.
     */
    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
        mMore.setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view id; only delete, report and send are registered with this listener.
        switch (v.getId()) {
            case R.id.delete:
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms. Only on success is the local row
                        // removed and RESULT_OK set, so the caller can drop the post; on failure
                        // the activity stays open.
                        LongCubeApplication.getRestClient().getPostService().deletePost
                                (new RequestPost(mPost.postId), new HttpCallback<BaseResponse>(CommentListActivity.this) {
                                    @Override
                                    public void onResultSuccess(BaseResponse baseResponse,
                                                                Response response) {
                                        mPostDao.delete(mPost);
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                    }
                };
                // The negative button's empty listener does nothing beyond the dialog's own
                // dismissal.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.delete_post_message)
                        .setPositiveButton(R.string.yes, onClickListener)
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            case R.id.report:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.report)
                        .setMessage(R.string.report_post_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On success the server's responseMessage is shown as a toast; the
                                // report button stays visible afterwards.
                                LongCubeApplication.getRestClient().getPostService
                                        ().reportPost(new RequestPost(mPost.postId),
                                        new HttpCallback<BaseResponse>(CommentListActivity.this) {
                                            @Override
                                            public void onResultSuccess(BaseResponse baseResponse, Response response) {
                                                Toast.makeText(CommentListActivity.this, baseResponse.responseMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                break;
            case R.id.button_send:
                sendComment();
                break;
            default:
                break;
        }
    }

    private void setPostContent(Post post) {
        // The profile picture value is appended after an "&", so it has to carry its own query
        // key. The person icon shows if loading fails, and the SOURCE strategy caches the original
        // download on disk.
        Glide.with(this)
                .load("https://files.example/filestorage/get?type=" + BaseConstants.Image + "&" + post
                        .creatorProfilePicture)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .error(R.drawable.ic_person_grey600_48dp)
                .into(imageView_Portrait);
        textView_Name.setText(post.creatorName);
        textView_Content.setText(post.content);
        // The horizontal image strip is shown only when the post has at least one file; a null or
        // empty list hides it.
        if (post.getFiles() != null && post.getFiles().size() > 0) {
            recyclerView_Post.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new MyLinearLayoutMenager(this,
                    LinearLayoutManager.HORIZONTAL, false);
            recyclerView_Post.setLayoutManager(linearLayoutManager);
            recyclerView_Post.setAdapter(new PostImageAdapter(this, post.getFiles()));
        } else {
            recyclerView_Post.setVisibility(View.GONE);
        }
    }

    /**
     * The text is sent as typed; the send button is enabled only for non-empty text, so an empty
     * comment cannot be sent from the button.
     */
    private void sendComment() {
        final String postId = getIntent().getStringExtra(EXTRA_POST_ID);
        final String content = mComment.getText().toString();
        final String userIdInCube = mCube.userIdInCube;
        AddCommentRequest request = new AddCommentRequest(postId, content, userIdInCube);
        LongCubeApplication.getRestClient().getPostService().addComment(request,
                new HttpCallback<BaseResponse>(this) {
                    @Override
                    public void onResultSuccess(BaseResponse result, Response response) {
                        Toast.makeText(CommentListActivity.this, R.string
                                .successfully_add_comment, Toast.LENGTH_SHORT).show();
                        // The post row shows the new count when the caller reloads it.
                        mPost.commentCount++;
                        // Persisted before refresh so the local row matches the server; refresh
                        // then reloads the list and the field is cleared.
                        mPostDao.update(mPost);
                        refresh();
                        resetEditText(mComment, CommentListActivity.this);
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text counts, so whitespace-only input such as "  " still enables sending.
        if (TextUtils.isEmpty(s)) {
            mSend.setEnabled(false);
        } else {
            mSend.setEnabled(true);
        }
    }

    /**
     * Holds whatever list setCommentsData last received, starting empty so getItemCount is 0
     * before the first load.
     */
    public class CommentAdaper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;

        private List<Comment> mComments;

        public CommentAdaper(Context context) {
            mContext = context;
            mComments = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate
                    (R.layout.item_list_comment, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is used. It caches no child
            // views, so each bind looks them up again with findViewById.
            return new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Comment comment = mComments.get(position);
            RoundedImageView image = (RoundedImageView) holder.itemView.findViewById(R.id
                    .commet_user_image);
            TextView nickname = (TextView) holder.itemView.findViewById(R.id.comment_user_name);
            TextView content = (TextView) holder.itemView.findViewById(R.id.comment_content);
            nickname.setText(comment.userNickName);
            content.setText(comment.content);
            // Same URL scheme as the post header: profilePhotoId is appended after "&", and the
            // person icon replaces a failed load.
            Glide.with(mContext)
                    .load("https://files.example/filestorage/get?type=" + BaseConstants.Image + "&" + comment
                            .profilePhotoId)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .error(R.drawable.ic_person_grey600_48dp)
                    .into(image);
        }

        @Override
        public int getItemCount() {
            return mComments.size();
        }

        /**
         * Replaces the reference rather than copying, then redraws every row because no finer
         * change notification is sent.
         */
        public void setCommentsData(List<Comment> comments) {
            mComments = comments;
            notifyDataSetChanged();
        }
    }
}
