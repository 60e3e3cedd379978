/*
 * Binds a list of file items, given at construction, to image rows that each load from the file
 * store by file id. The list is never replaced, so the row count is always its size. Views get
 * their click forwarding when inflated, and binding only starts the image load for the position.
 */
package com.solnorel.longcube.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solnorel.longcube.R;
import com.solnorel.longcube.retrofit.model.FileItem;

import java.util.List;

/**
 * The image strip of a post, loaded from the file store. A tap on an image counts as a tap on
 * the strip, so the strip's own click listener (e.g. opening the comments) handles it.
 */
public class PostImageAdapter extends RecyclerView.Adapter<PostImageAdapter.ViewHolder> {
    private final Context context;
    /**
     * Fixed at construction; no method swaps or refreshes it.
     */
    private final List<FileItem> files;

    public PostImageAdapter(Context context, List<FileItem> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_post_image, parent, false);
        // parent is the RecyclerView that asked for the view, so performClick runs that
        // RecyclerView's own click listener, if one is set.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.performClick();
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Glide cancels an earlier load into the same ImageView, so a recycled row does not end up
        // showing the previous file's image.
        Glide.with(context)
                .load("https://filestore.example/filestorage/get?type=1&" + files.get(position).fileId)
                .centerCrop()
                .error(R.drawable.image_error)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }
}
