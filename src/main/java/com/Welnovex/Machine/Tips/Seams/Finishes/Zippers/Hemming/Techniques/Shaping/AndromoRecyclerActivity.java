/*
 * Shows rows from a cursor handed in through swapCursor in a vertical RecyclerView, with the title
 * column on the first line and the description column on the second. The adapter is created with
 * the activity and reads the cursor lazily: counting, binding and clicks all move the one shared
 * cursor to a position and read a column by name. The cursor must therefore have title,
 * description and video_id columns. A tap turns the row's video_id into a YouTube watch link and
 * starts an ACTION_VIEW intent for it.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a cursor's videos by title and description; a tapped row plays on YouTube.
 */
public class AndromoRecyclerActivity extends AppCompatActivity {

    private final VideoAdapter adapter = new VideoAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
    }

    /**
     * The cursor stays its loader's to close.
     */
    public void swapCursor(Cursor cursor) {
        // The old cursor is replaced without being closed. Passing null empties the list, because
        // getItemCount then reports 0.
        adapter.cursor = cursor;
        // Every row is rebound, since the new cursor may differ from the old one in count and
        // order.
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when the ads may load; subclasses extend it.
     */
    public void onDelayedAdLoad() {
    }

    private class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        private String text(int position, String column) {
            // Binding and clicks share the cursor, so each read moves it to the position first.
            // getColumnIndexOrThrow throws if the cursor lacks the column.
            cursor.moveToPosition(position);
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String videoId = text(holder.getAdapterPosition(), "video_id");
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(text(position, "title"));
            ((TextView) holder.itemView.findViewById(android.R.id.text2))
                    .setText(text(position, "description"));
        }
    }
}
