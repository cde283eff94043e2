/*
 * Lists the entries of a given Announcement, one row per content item, each showing that item's
 * date and text. The adapter reads mAnnouncement on every call, so the rows reflect whatever its
 * contents array holds when the list asks for a count or binds a row.
 */
package com.melreto.map.view.layout.more;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.server.Announcement;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.list.ListAdapter;
import com.melreto.map.view.list.ListView;

public class AnnouncementLayout extends Layout {

    private Announcement mAnnouncement;

    private ListView mListView;

    public AnnouncementLayout(Context context, Announcement announcement) {
        super(context, R.layout.more_announcement);
        init(context, announcement);
    }

    private void init(Context context, Announcement announcement) {
        mAnnouncement = announcement;
        mListView = findViewById(R.id.list);

        // Each row is inflated from announcement_item and filled in updateView by position.
        mListView.setAdapter(new ListAdapter(context, R.layout.announcement_item, new ListAdapter.Adapter() {
            @Override
            public int getCount() {
                // An empty contents array gives an empty list.
                return mAnnouncement.contents.length;
            }

            @Override
            public void updateView(int i, View view) {
                TextView dateTextView = view.findViewById(R.id.date);
                TextView contentTextView = view.findViewById(R.id.content);
                dateTextView.setText(mAnnouncement.contents[i].date);
                contentTextView.setText(mAnnouncement.contents[i].content);
            }

            // Row clicks are ignored.
            @Override
            public void onClick(int i) {

            }
        }));
    }
}
