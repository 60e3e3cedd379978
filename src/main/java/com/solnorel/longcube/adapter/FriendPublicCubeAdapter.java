package com.solnorel.longcube.adapter;

import android.content.Context;
import android.widget.Toast;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.model.ormlite.Cube;

/**
 * A friend's public cubes. They open as found cubes, as in cube search: a cube that cannot be
 * followed opens only for its creator (role 1), others get a message.
 */
public class FriendPublicCubeAdapter extends FriendCubeAdapter {

    public FriendPublicCubeAdapter(Context context) {
        super(context);
    }

    @Override
    protected void open(Cube cube) {
        if (cube.isFollowable == 0 && cube.myRole != BaseConstants.UserRole.creator) {
            Toast.makeText(context, R.string.unfollow_message, Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(cubeIntent(cube).putExtra(CubeActivity.EXTRA_FROM, true));
        }
    }
}
