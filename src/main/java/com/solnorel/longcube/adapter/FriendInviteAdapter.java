/*
 * Binds invitation rows into a RecyclerView, showing one list at a time: member invitations,
 * friend invitations or recommended cubes. Each update method stores a list and the mode, then
 * redraws the whole list, and onBindViewHolder and getItemCount use the same mode-and-null checks
 * so positions stay in range. Accept and follow taps call REST services. A long press opens a
 * confirm dialog whose reject or delete call removes the item on success, finding it again by
 * identity. A member accept starts an activity through the fragment passed to the member update
 * methods, so one of them must run before that tap.
 */
package com.solnorel.longcube.adapter;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.EditMyProfileActivity;
import com.solnorel.longcube.fragment.MessageFragment;
import com.solnorel.longcube.model.ormlite.Cube;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.retrofit.model.FollowCubeResponse;
import com.solnorel.longcube.retrofit.model.FriendInvitation;
import com.solnorel.longcube.retrofit.model.MemberInvitation;
import com.solnorel.longcube.retrofit.model.RecommendCubeRequest;
import com.solnorel.longcube.retrofit.model.RequestCube;
import com.solnorel.longcube.util.DateTimeUtils;

import java.util.List;

import retrofit.client.Response;

/**
 * Shows one of three lists, chosen by invitationType: 0 for member invitations, 1 for friend
 * invitations, 2 for recommended cubes. A mode whose list is null shows no rows.
 */
public class FriendInviteAdapter extends RecyclerView.Adapter<FriendInviteAdapter.ViewHolder> {
    /**
     * Stored by reference from updateFriendData; a successful reject removes items from this same
     * list object, so the caller's list shrinks too.
     */
    private List<FriendInvitation> friendInvitations;
    private List<MemberInvitation> memberInvitations;

    /**
     * Recommended cubes for mode 2; shrinks after a successful follow or delete.
     */
    private List<Cube> cubeInvitations;
    private Context context;
    /**
     * Defaults to 0 (member mode), but memberInvitations starts null, so a new adapter shows no
     * rows until an update method runs.
     */
    private int invitationType;
    /**
     * Set only by the member update methods and used only by the member accept button to start an
     * activity for result.
     */
    private Fragment messageFragment;
    /**
     * Index of the single member row drawn as accepted while accepted is true; the member reject
     * handler shifts it when an earlier row is removed.
     */
    public int updatePos;
    /**
     * Set only by updateMemberAfterAcceptData; updateMemberData leaves it and updatePos unchanged,
     * so an earlier accepted row can stay marked after a plain refresh.
     */
    private boolean accepted;

    /**
     * All three modes share this holder. Each bind shows exactly one of btn_Accept and
     * textView_Accept, so an action is offered or a status is shown, never both.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView_Name;
        public TextView textView_Invite;
        public TextView textView_Time;
        public TextView textView_Accept;
        public Button btn_Accept;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageView_Portrait);
            textView_Name = (TextView) itemView.findViewById(R.id.textView_Name);
            textView_Time = (TextView) itemView.findViewById(R.id.textView_Time);
            textView_Invite = (TextView) itemView.findViewById(R.id.textView_Invite);
            textView_Accept = (TextView) itemView.findViewById(R.id.textView_accept);
            btn_Accept = (Button) itemView.findViewById(R.id.button_accept);
        }
    }

    /**
     * Sets no list or mode, so getItemCount returns 0 until one of the update methods runs.
     */
    public FriendInviteAdapter(Context context) {
        this.context = context;

    }
    @Override
    public FriendInviteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses attachToRoot false because the RecyclerView adds the row itself; the parent is
        // passed only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_friend_invite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if(invitationType == 1 && friendInvitations != null){
            final FriendInvitation friendInvitation = friendInvitations.get(position);
            // The photo id is appended to the query string, and the grey person icon is shown if
            // the load fails.
            Glide.with(context).load("https://files.example/filestorage/get?type=1&" + friendInvitation.friendPhotoId).error(R.drawable.ic_person_grey600_48dp)
                    .into(holder.imageView);
            holder.textView_Name.setText(friendInvitation.friendName);
            holder.textView_Time.setVisibility(View.VISIBLE);
            holder.textView_Time.setText(DateTimeUtils.getYearMonthDay(friendInvitation.lastModifiedTime));
            holder.textView_Invite.setText(context.getResources().getString(R.string.from) + " "+ friendInvitation.cubeName);
            holder.btn_Accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request carries only the invitation id, wrapped in a new
                    // FriendInvitation.
                    LongCubeApplication.getRestClient().getFriendService().acceptFriendInvitation(new FriendInvitation(friendInvitation.id), new HttpCallback<BaseResponse>(context) {
                        @Override
                        public void onResultSuccess(BaseResponse data, Response response) {
                            Toast.makeText(context, context.getResources().getString(R.string.add_friend_success), Toast.LENGTH_SHORT).show();
                            // The list item's status changes too (any value but 1 reads as
                            // accepted), and its row is bound again, wherever the holder has gone.
                            friendInvitation.status = 2;
                            // The holder is updated directly for immediate feedback.
                            // notifyDataSetChanged then rebinds from status, so the label stays
                            // correct after the holder is recycled.
                            holder.textView_Accept.setVisibility(View.VISIBLE);
                            holder.textView_Accept.setText(context.getResources().getString(R.string.accepted));
                            holder.btn_Accept.setVisibility(View.GONE);
                            FriendInviteAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
            // Rejecting is offered only while the accept button is visible, which is status 1.
            // Returning false leaves the long press unconsumed.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(holder.btn_Accept.getVisibility()== View.VISIBLE)
                        showAlertDialog(friendInvitation, position, holder);
                    return false;
                }
            });
            // Status 1 means pending. Any other value shows the accepted label, including the 2
            // set by a successful accept.
            if(friendInvitation.status == 1)  {
                holder.btn_Accept.setVisibility(View.VISIBLE);
                holder.btn_Accept.setText(context.getResources().getString(R.string.accept_invite));
                holder.textView_Accept.setVisibility(View.GONE);
            } else {
                holder.btn_Accept.setVisibility(View.GONE);
                holder.textView_Accept.setVisibility(View.VISIBLE);
                holder.textView_Accept.setText(context.getResources().getString(R.string.accepted));
            }
        } else if(invitationType == 0 && memberInvitations != null){
            final MemberInvitation memberInvitation = memberInvitations.get(position);
            Glide.with(context).load("https://files.example/filestorage/get?type=1&" + memberInvitation.friendPhotoId).centerCrop().error(R.drawable.ic_person_grey600_48dp)
                    .into(holder.imageView);
            holder.textView_Name.setText(memberInvitation.friendName);
            holder.textView_Time.setVisibility(View.GONE);
            holder.textView_Invite.setText(context.getResources().getString(R.string.from) + " " +memberInvitation.cubeName);
            // Only one member row can show as accepted. For example, with accepted true and
            // updatePos 2, row 2 shows the label and every other row shows the button.
            if(accepted && updatePos == position){
                holder.btn_Accept.setVisibility(View.GONE);
                holder.textView_Accept.setVisibility(View.VISIBLE);
                holder.textView_Accept.setText(context.getResources().getString(R.string.accepted));
            } else{
                holder.btn_Accept.setVisibility(View.VISIBLE);
                holder.textView_Accept.setVisibility(View.GONE);
                holder.btn_Accept.setText(context.getResources().getString(R.string.accept_invite));
            }
            holder.btn_Accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, EditMyProfileActivity.class);
                    i.putExtra("extra_action", "accept_member");
                    i.putExtra("extra_invitation_id", memberInvitation.invitationId);
                    // getAdapterPosition gives the row's current index when tapped rather than
                    // when bound. RecyclerView returns NO_POSITION (-1) if the row is being
                    // removed.
                    i.putExtra("extra_position", holder.getAdapterPosition());
                    // Request code 0; the result is delivered to the fragment, not to this
                    // adapter.
                    messageFragment.startActivityForResult(i,0);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(holder.btn_Accept.getVisibility()== View.VISIBLE)
                        showAlertDialogForMember(memberInvitation, position, holder);
                    return false;
                }
            });
        } else if(invitationType == 2 && cubeInvitations != null) {
            final Cube cubeInvitation = cubeInvitations.get(position);
            int imageRes;
            // Picks the fallback image by cube template: class notes get the class image, all
            // other templates the life image.
            if(cubeInvitation.templateId == BaseConstants.CubeType.classnote){
                imageRes = R.drawable.class_cube;
            } else {
                imageRes = R.drawable.life_cube;
            }
            Glide.with(context).load("https://files.example/filestorage/get?type=1&" + cubeInvitation.cubeProfilePhotoId).centerCrop().error(imageRes)
                    .into(holder.imageView);
            holder.textView_Name.setText(cubeInvitation.cubeName);
            holder.textView_Time.setVisibility(View.GONE);
            // The recommender's name comes first, followed by the localized invite text.
            holder.textView_Invite.setText(cubeInvitation.recommenderName + " " + context.getResources().getString(R.string.invite_message));
            // user roles: 4 and 1 follow the cube, 3 is a member
            if(cubeInvitation.userRole == BaseConstants.UserRole.follower || cubeInvitation.userRole == BaseConstants.UserRole.creator){
                holder.btn_Accept.setVisibility(View.GONE);
                holder.textView_Accept.setVisibility(View.VISIBLE);
                holder.textView_Accept.setText(R.string.following);
            } else if(cubeInvitation.userRole == BaseConstants.UserRole.member){
                holder.btn_Accept.setVisibility(View.GONE);
                holder.textView_Accept.setVisibility(View.VISIBLE);
                holder.textView_Accept.setText(R.string.joined);
            } else {
                holder.btn_Accept.setVisibility(View.VISIBLE);
                holder.textView_Accept.setVisibility(View.GONE);
                holder.btn_Accept.setText(context.getResources().getString(R.string.follow));
            }
            holder.btn_Accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The follow request sends the cube id with the current account's nickname and
                    // photo. On success the recommendation is deleted on the server, which also
                    // removes the row.
                    LongCubeApplication.getRestClient().getCubeService().followCube(new RequestCube(cubeInvitation.cubeId, LongCubeApplication.getAccount().getNickname(), LongCubeApplication.getAccount().getPhoto()), new HttpCallback<FollowCubeResponse>(context) {
                        @Override
                        public void onResultSuccess(FollowCubeResponse data, Response response) {
                            deleteRecommendCube(cubeInvitation, position);
                        }
                    });
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Unlike the other modes, delete is offered on every cube row, including cubes
                    // already followed or joined.
                    showAlertDialogForCube(cubeInvitation, holder, position);
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The mode is checked before each list, so a list filled for another mode is ignored. For
        // example, mode 2 with five cubes returns 5 even if friend invitations are also stored.
        if(invitationType == 1 && friendInvitations != null) {
            return friendInvitations.size();
        } else if(invitationType == 2 && cubeInvitations != null){
            return cubeInvitations.size();
        } else if(invitationType == 0 && memberInvitations != null){
            return memberInvitations.size();
        } else{
            return 0;
        }
    }
    /**
     * The invitationType argument sets the mode, so a value other than 1 shows whichever list
     * matches it instead of the friend list.
     */
    public void updateFriendData(List<FriendInvitation> friendInvitations, int invitationType){
        this.friendInvitations = friendInvitations;
        this.invitationType = invitationType;
        notifyDataSetChanged();
    }

    public void updateCubeData(List<Cube> cubeInvitations, int invitationType){
        this.cubeInvitations = cubeInvitations;
        this.invitationType = invitationType;
        notifyDataSetChanged();
    }

    /**
     * The acceptted argument is not stored; only updateMemberAfterAcceptData changes the accepted
     * state.
     */
    public void updateMemberData(List<MemberInvitation> memberInvitations, int invitationType, MessageFragment messageFragment,boolean acceptted){
        this.messageFragment = messageFragment;
        this.memberInvitations = memberInvitations;
        this.invitationType = invitationType;
        notifyDataSetChanged();
    }

    /**
     * Marks row pos as accepted while replacing the list, so the next bind draws that row with the
     * accepted label.
     */
    public void updateMemberAfterAcceptData(List<MemberInvitation> memberInvitations, int invitationType, MessageFragment messageFragment,boolean acceptted, int pos) {
        this.messageFragment = messageFragment;
        this.memberInvitations = memberInvitations;
        this.invitationType = invitationType;
        this.accepted = acceptted;
        this.updatePos = pos;
        notifyDataSetChanged();
    }

    private void showAlertDialog(final FriendInvitation friendInvitation, final int position, final ViewHolder holder){
        // The title is a formatted string that includes the friend's name. Cancel has no listener
        // and only closes the dialog.
        new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.reject_as_friend, friendInvitation.friendName)).setNegativeButton(context.getResources().getString(R.string.cancel),null).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The reject request, like accept, carries only the invitation id.
                LongCubeApplication.getRestClient().getFriendService().rejectFriendInvitation(new FriendInvitation(friendInvitation.id), new HttpCallback<BaseResponse>(context) {
                    @Override
                    public void onResultSuccess(BaseResponse data, Response response) {
                        // the bound position may be stale after earlier removals
                        int index = friendInvitations.indexOf(friendInvitation);
                        if (index >= 0) {
                            friendInvitations.remove(index);
                            // notifyItemRemoved updates only the removed row and the rows below
                            // it, instead of redrawing the whole list.
                            FriendInviteAdapter.this.notifyItemRemoved(index);
                        }
                    }
                });
            }
        }).create().show();
    }

    private void showAlertDialogForMember(final MemberInvitation memberInvitation, final int position, final ViewHolder holder){
        // The member reject dialog title names no person, unlike the friend dialog.
        new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.reject_as_memember)).setNegativeButton(context.getResources().getString(R.string.cancel),null).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LongCubeApplication.getRestClient().getMemberService().rejectMemberInvitation(new MemberInvitation(memberInvitation.invitationId), new HttpCallback<BaseResponse>(context) {
                    @Override
                    public void onResultSuccess(BaseResponse data, Response response) {
                        // the bound position may be stale after earlier removals
                        int index = memberInvitations.indexOf(memberInvitation);
                        if (index >= 0) {
                            memberInvitations.remove(index);
                            FriendInviteAdapter.this.notifyItemRemoved(index);
                            // The row shown as accepted moves up with the rows below the removed one.
                            if (index < updatePos) {
                                // For example, rejecting row 1 while row 3 shows accepted sets
                                // updatePos to 2; rejecting a row below it leaves updatePos
                                // unchanged.
                                updatePos--;
                            }
                        }
                    }
                });
            }
        }).create().show();
    }

    private void showAlertDialogForCube(final Cube cubeInvitation, final ViewHolder holder, final int position){
        // The title joins the localized delete word, the cube name and " ?". OK deletes the
        // recommendation without following the cube.
        new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.delete) + " " + cubeInvitation.cubeName + " ?").setNegativeButton(context.getResources().getString(R.string.cancel),null).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteRecommendCube(cubeInvitation, position);
            }
        }).create().show();
    }

    /**
     * Shared by the follow success path and the delete dialog. The request carries the
     * recommendation's own id and the cube id.
     */
    private void deleteRecommendCube(final Cube cubeInvitation, final int position){
        LongCubeApplication.getRestClient().getCubeService().deleteRecommendCube(new RecommendCubeRequest(cubeInvitation.id, cubeInvitation.cubeId), new HttpCallback<BaseResponse>(context) {
            @Override
            public void onResultSuccess(BaseResponse data, Response response) {
                // the bound position may be stale after earlier removals
                int index = cubeInvitations.indexOf(cubeInvitation);
                // Nothing changes when the cube is no longer in the list, for example after
                // updateCubeData replaced the list while the request was pending.
                if (index < 0) {
                    return;
                }
                cubeInvitations.remove(index);
                FriendInviteAdapter.this.notifyItemRemoved(index);
                // The full refresh follows the removal so every remaining row rebinds and its
                // listeners capture the row's new position.
                FriendInviteAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
