/*
 * Shows a grid of two entries titled from ENTRY_TITLES. Tapping the first opens the audio player
 * screen, and tapping any other runs the Google Play action. The adapter binds each title into the
 * inflated row, treats that row as a TextView, and sends clicks back to openEntry by position.
 */
package com.dorrazo.gus.azmi.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's main screen: lists the app's entries; a tap opens one.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * A title's index is the position openEntry maps to an action, so a new entry needs a matching
     * branch there.
     */
    private static final int[] ENTRY_TITLES = {
            R.string.Audioplayer_1588499108_d4243323de_activity_title,
            R.string.Googleplay_1588499111_dc85ef97db_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView entries = findViewById(R.id.entries);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        entries.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.main_columns)));
        entries.setAdapter(new EntryAdapter());
    }

    void openEntry(int position) {
        if (position == 0) {
            startActivity(new Intent(this, Audioplayer_1588499108_d4243323de.class));
        } else {
            new GooglePlayMarketAction().runIntent(this);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_entry, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind time, so it stays
                    // correct after items move. NO_POSITION means the holder is leaving the list,
                    // and the click is ignored.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) openEntry(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(ENTRY_TITLES[position]);
        }

        @Override
        public int getItemCount() {
            return ENTRY_TITLES.length;
        }
    }
}
