/*
 * Binds a RecyclerView to a Cursor that the subclass supplies through swapCursor. The adapter
 * reads rows on demand by moving that one cursor: each bind moves it to the row's position and
 * fills in the title and a localized date. Each tap moves it to the holder's current position
 * before handing it to the subclass, which must implement OnItemClickListener or
 * OnItemShareListener to receive the events. Binding and taps share the cursor, so a listener sees
 * it on the tapped row only until the next move.
 */
package pope.francis.news.dubapps;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * A screen that lists a cursor's rows in the RecyclerView recycler of its layout. A tap on a row,
 * or its share button, goes to the screen's item listeners with the cursor on that row.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            // A null cursor, as before the first swapCursor, lists zero rows.
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View row = LayoutInflater.from(AndromoRecyclerActivity.this).inflate(R.layout.rss_list_row, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is -1 while a layout update is pending.
                    // moveToPosition(-1) returns false, so such a tap is dropped rather than
                    // reported for the wrong row.
                    if (AndromoRecyclerActivity.this instanceof ItemListeners.OnItemClickListener && cursor.moveToPosition(holder.getAdapterPosition())) {
                        ((ItemListeners.OnItemClickListener) AndromoRecyclerActivity.this).onItemClick(cursor, holder.getAdapterPosition());
                    }
                }
            });
            // The row layout must contain a view with the id share, or this line throws.
            row.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AndromoRecyclerActivity.this instanceof ItemListeners.OnItemShareListener && cursor.moveToPosition(holder.getAdapterPosition())) {
                        ((ItemListeners.OnItemShareListener) AndromoRecyclerActivity.this).onItemShare(cursor, holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no title
            // or pubdate column.
            cursor.moveToPosition(position);
            ((TextView) holder.itemView.findViewById(R.id.title_text)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            String published = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // When DateParser returns null, the raw pubdate text is shown as is; otherwise the
            // date is shown in the locale's default date style.
            Date date = DateParser.parse(published);
            ((TextView) holder.itemView.findViewById(R.id.date_text)).setText(date != null ? DateFormat.getDateInstance().format(date) : published);
        }
    };
    private Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already set the layout, so the recycler view can be found here; the
        // layout must contain it.
        RecyclerView list = findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** Lists the cursor's rows in place of those listed; null lists none. */
    public void swapCursor(Cursor cursor) {
        // The old cursor is not closed here, and notifyDataSetChanged rebinds every visible row
        // from the new one.
        this.cursor = cursor;
        adapter.notifyDataSetChanged();
    }
}
