/*
 * Shows friends in sections headed by the first character of each alias, laid out by the SuperSLiM
 * linear section manager. updateData flattens a list of friends into header and friend line items,
 * each carrying the position of its section's header, and onBindViewHolder passes that position to
 * the layout parameters. Only friend rows are clickable, and the listener gets a position in the
 * mixed list of headers and friends.
 */
package com.solnorel.longcube.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solnorel.longcube.R;
import com.solnorel.longcube.model.ormlite.Friend;
import com.solnorel.longcube.util.CircleTransform;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder> {

    private final OnClickListener rowOnClickListener;
    private final Context context;

    private final static int VIEW_TYPE_HEADER = 0;
    private final static int VIEW_TYPE_CONTENT = 1;

    /**
     * Header and friend items mixed in display order; positions from the RecyclerView index this
     * list, not the friend list.
     */
    private ArrayList<LineItem> items;

    private List<String> friendIds;

    public FriendAdapter(Context context, OnClickListener rowOnClickListener) {
        this.context = context;
        this.rowOnClickListener = rowOnClickListener;
        items = new ArrayList<LineItem>();
        friendIds = new ArrayList<String>();
    }

    @Override
    public FriendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            view = layoutInflater.inflate(R.layout.header_list_friend, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.item_list_friend, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendAdapter.ViewHolder holder, int position) {
        final LineItem lineItem = items.get(position);
        if (lineItem.isHeader) {
            holder.textView.setText(lineItem.text);
        } else {
            Glide.with(context)
                    .load("https://filestore.example/filestorage/get?type=1&" + lineItem.friend.aliasPhotoId)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .centerCrop()
                    .transform(new CircleTransform(context))
                    .error(R.drawable.ic_person_grey600_48dp)
                    .into(holder.imageView);

            holder.textView.setText(lineItem.friend.alias);

        }


        final View itemView = holder.itemView;
        // SuperSLiM reads the section manager and first position from each item's layout params,
        // so every bound view, header or not, gets both.
        final GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        lp.setSlm(LinearSLM.ID);
        lp.setFirstPosition(lineItem.sectionFirstPosition);
        itemView.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    public ArrayList<LineItem> updateData(List<Friend> friends) {
        items.clear();
        String lastHeader = "";
        int headerOffset = 0;
        int sectionFirstPosition = 0;
        // Friends must come sorted so that equal first characters are adjacent; otherwise a letter
        // gets a second header. The match is case-sensitive, so a and A open separate sections.
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            // Each alias needs at least one character for substring to succeed.
            String header = friend.alias.substring(0, 1);
            if (!TextUtils.equals(header, lastHeader)) {
                // A new section.
                lastHeader = header;
                // Example: aliases Ann, Amy and Bob give header A at 0, with Ann and Amy at 1 and
                // 2. For Bob, i is 2 and one header came before, so header B sits at 3 and Bob at
                // 4.
                sectionFirstPosition = i + headerOffset;
                headerOffset++;
                items.add(new LineItem(header, sectionFirstPosition));
            }
            items.add(new LineItem(friend, sectionFirstPosition));
        }
        notifyDataSetChanged();
        // Returns the adapter's own list, not a copy.
        return items;
    }

    /**
     * Filters a copy of the given friends by a case-insensitive substring match on the alias; the
     * adapter's items stay as they are until updateData is called with the result.
     */
    public List<Friend> searchQuery(List<Friend> friends, String query) {
        List<Friend> filteredList = new ArrayList<Friend>(friends);
        for (Iterator<Friend> iterator = filteredList.iterator(); iterator.hasNext(); ) {
            Friend value = iterator.next();
            if (!value.alias.toLowerCase().contains(query.toLowerCase(Locale.getDefault()))) {
                iterator.remove();
            }
        }
        return filteredList;
    }

    public class LineItem {
        public final boolean isHeader;
        public String text;
        public int sectionFirstPosition;
        public Friend friend;

        public LineItem(String text, int sectionFirstPosition) {
            this.text = text;
            this.isHeader = true;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public LineItem(Friend friend, int sectionFirstPosition) {
            this.friend = friend;
            this.isHeader = false;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }

    /**
     * Only friend rows have an image view, so header rows get no click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView textView;
        public final ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.textView);
            imageView = (ImageView) v.findViewById(R.id.imageView); // Could be null
            if(imageView != null){
                v.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition counts headers too, so the listener gets an index into items
            // rather than into the friend list.
            rowOnClickListener.onClick(v, getAdapterPosition());
        }
    }
}
