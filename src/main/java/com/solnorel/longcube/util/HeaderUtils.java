/*
 * Counts files per date bucket (today, yesterday, this week, last week, else year-month). Returns
 * the buckets as DateHeader entries in first-seen order, optionally merging into an earlier result
 * when paging.
 */
package com.solnorel.longcube.util;

import android.content.Context;

import com.solnorel.longcube.R;
import com.solnorel.longcube.model.DateHeader;
import com.solnorel.longcube.model.ormlite.FileInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeaderUtils {

    public static List<DateHeader> getDateHeader(Context context, List<DateHeader> headers, List<FileInfo> files, boolean next) {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        if (headers != null) {
            // Mutates the caller's list and needs it non-empty, else remove(-1) throws. When the
            // earlier result was built with next set, the dropped last entry is its empty-key
            // marker.
            headers.remove(headers.size() - 1);
            for (DateHeader header : headers) {
                map.put(header.header, header.count);
            }
        }
        for (int i = 0; i < files.size(); i++) {
            long timestamp = files.get(i).dateAdded;
            String key;
            // Checks run from the narrowest range, so a timestamp from today lands only in today,
            // though it is also this week.
            if (DateTimeUtils.isToday(timestamp)) {
                key = context.getString(R.string.today);
            } else if (DateTimeUtils.isYesterday(timestamp)) {
                key = context.getString(R.string.yesterday);
            } else if (DateTimeUtils.isThisWeek(timestamp)) {
                key = context.getString(R.string.this_week);
            } else if (DateTimeUtils.isLastWeek(timestamp)) {
                key = context.getString(R.string.last_week);
            } else {
                key = DateTimeUtils.getYearMonth(timestamp);
            }

            // Existing keys keep their place in the LinkedHashMap: files dated today, today,
            // yesterday give [today 2, yesterday 1].
            if (map.containsKey(key)) {
                map.put(key, map.get(key) + 1);
            } else {
                map.put(key, 1);
            }
        }
        if (next) {
            // Ends the list with an empty-key, zero-count entry, which the next merging call
            // strips first.
            map.put("", 0);
        }

        List<DateHeader> temp = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            temp.add(new DateHeader(entry.getKey(), entry.getValue()));
        }
        return temp;
    }
}
