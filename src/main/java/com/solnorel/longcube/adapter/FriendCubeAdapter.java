/*
 * Lists cubes in a RecyclerView, one row per cube with its photo and name, and opens the cube
 * screen on a tap. updateData replaces the list, and each bind loads the photo through Glide and
 * falls back to a drawable chosen by the cube's template when loading fails. A tap goes through
 * the overridable open, which builds its intent with cubeIntent, so subclasses can change what a
 * tap does while keeping the same extras.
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

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.R;
import com.solnorel.longcube.activity.CubeActivity;
import com.solnorel.longcube.model.ormlite.Cube;

import java.util.ArrayList;
import java.util.List;

/**
 * The cubes a friend shares with the user: photo and name per row; a tap opens the cube.
 */
public class FriendCubeAdapter extends RecyclerView.Adapter<FriendCubeAdapter.ViewHolder> {
    /**
     * Used by open and cubeIntent to start the cube screen, and reachable from subclasses.
     */
    protected final Context context;
    /**
     * Starts empty, so getItemCount is 0 until updateData is called.
     */
    private List<Cube> cubes = new ArrayList<>();

    public FriendCubeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself and rebinds every row.
     */
    public void updateData(List<Cube> cubes) {
        // The caller's list is held as is; changing it later without calling this again leaves the
        // rows out of step with the data.
        this.cubes = cubes;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_cube, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Cube cube = cubes.get(position);
        // The photo id is appended to the query string; on a failed load, classnote cubes show
        // class_cube and every other template shows life_cube.
        Glide.with(context)
                .load("https://filestore.example/filestorage/get?type=1&" + cube.profilePhotoId)
                .centerCrop()
                .error(cube.templateId == BaseConstants.CubeType.classnote ? R.drawable.class_cube : R.drawable.life_cube)
                .into(holder.image);
        holder.name.setText(cube.name);
        // The listener is set again on each bind, so a recycled row opens the cube it now shows,
        // not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(cube);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cubes.size();
    }

    /**
     * Opens the cube with the user's role, as the cube list does.
     */
    protected void open(Cube cube) {
        context.startActivity(cubeIntent(cube));
    }

    protected Intent cubeIntent(Cube cube) {
        Intent intent = new Intent(context, CubeActivity.class);
        // The whole cube is passed as one Gson JSON string, so every field Gson serialises goes
        // with it.
        intent.putExtra(CubeActivity.EXTRA_CUBEGSON, new Gson().toJson(cube));
        intent.putExtra(CubeActivity.EXTRA_ROLE, cube.myRole);
        return intent;
    }

    /**
     * Finds the image and name views once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
