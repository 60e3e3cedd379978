/*
 * Shows cubes in the same row layout and holder type as CubeAdapter, with the creator as subtitle
 * and no role label, and hands the tapped cube to an item listener. The list starts empty and is
 * replaced through updateData.
 */
package com.solnorel.longcube.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.ormlite.Cube;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ForwardCubeAdapter extends RecyclerView.Adapter<CubeAdapter.ViewHolder> {

    private List<Cube> cubes;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public ForwardCubeAdapter(Context context, OnItemClickListener clickListener) {
        this.context = context;
        this.onItemClickListener = clickListener;
        cubes = new ArrayList<Cube>();
    }

    @Override
    public CubeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_cube, parent, false);
        // CubeAdapter.ViewHolder is an inner class and needs an enclosing CubeAdapter. This one
        // has no follow listener, so the holder leaves the role label untappable.
        return new CubeAdapter(context, null).new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CubeAdapter.ViewHolder holder, final int position) {
        final Cube cube = cubes.get(position);

        // Unlike CubeAdapter, this shows a gray placeholder while loading and uses the logo
        // drawable as the fallback image.
        Glide.with(context)
                .load("https://filestore.example/filestorage/get?type=1&" + cube.profilePhotoId)
                .centerCrop()
                .placeholder(new ColorDrawable(Color.GRAY)).error(R.drawable.logo)
                .crossFade()
                .into(holder.imageView);

        holder.title.setText(cube.name);
        holder.subtitle.setText(cube.creator);
        holder.mRoleStatus.setVisibility(View.GONE);

        // Setting the row listener here replaces the one the holder set on itself, so a row tap
        // goes straight to OnItemClick with the bound cube.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(cube);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cubes.size();
    }

    public void updateData(List<Cube> cubes) {
        this.cubes = cubes;
        notifyDataSetChanged();
    }

    /**
     * Same filter as CubeAdapter.searchQuery: a case-insensitive substring match on the name, over
     * a copy of the given list.
     */
    public List<Cube> searchQuery(List<Cube> cubes, String query) {
        List<Cube> filteredList = new ArrayList<Cube>(cubes);
        for (Iterator<Cube> iterator = filteredList.iterator(); iterator.hasNext(); ) {
            Cube value = iterator.next();
            if (!value.name.toLowerCase().contains(query.toLowerCase(Locale.getDefault()))) {
                iterator.remove();
            }
        }
        return filteredList;
    }

    public interface OnItemClickListener{
        void OnItemClick(Cube cube);
    }
}
