/*
 * Builds the rows of a RecyclerView made of a header at position 0, one row per entry of
 * navTitles, and a footer in the last position. getItemViewType maps a position to one of the
 * three type constants, onCreateViewHolder inflates the matching layout and ViewHolder, and
 * onBindViewHolder fills only item rows, using position minus one as the index into navTitles and
 * navIcons. With three titles getItemCount is 5: position 0 is the header, 1 to 3 are items and 4
 * is the footer.
 */
package com.rennenia.alarmclock.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.alarmclock.R;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private String[] navTitles;
    /**
     * Read with the same index as navTitles, so it needs at least as many entries.
     */
    private int[] navIcons;
    private Context context;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    public RecyclerViewAdapter (String[] navTitles, int[] navIcons, Context context) {
        this.context = context;
        this.navTitles = navTitles;
        this.navIcons = navIcons;
    }

    /**
     * holderId records the row kind for onBindViewHolder: 1 for an item, 2 for the footer, 0 for
     * the header; only the views for that kind are looked up and the rest stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView textView;
        ImageView imageView;
        int holderId;
        Button fbBtn;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == TYPE_ITEM) {
                this.textView = itemView.findViewById(R.id.drawer_row_text);
                this.imageView = itemView.findViewById(R.id.drawer_row_icon);
                this.holderId = 1;
            }
            else if (viewType == TYPE_FOOTER) {
                fbBtn = itemView.findViewById(R.id.buttonFbLike);

                // The footer button opens the link from applib_exa_fblink in a browser, using the
                // button's own context.
                fbBtn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.
                                parse(v.getContext().getString(R.string.applib_exa_fblink)));
                        v.getContext().startActivity(browserIntent);
                    }
                });
                this.holderId = 2;
            } else {
                this.holderId = 0;
            }
        }
    }

    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // The view type comes from getItemViewType, so only the three constants arrive here; any
        // other value returns null.
        if (viewType == TYPE_ITEM) {
            Log.d("Cardiograph", "TYPE_ITEM");
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_row, parent, false);
            ViewHolder vhItem = new ViewHolder(v,viewType);
            return vhItem;
        } else if (viewType == TYPE_HEADER) {
            Log.d("Cardiograph", "TYPE_HEADER");
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            ViewHolder vhHeader = new ViewHolder(v,viewType);
            return vhHeader;
        } else if (viewType == TYPE_FOOTER) {
            View v = null;
            try {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_layout, parent, false);
            } catch (InflateException exc) {
                // Fall back to the footer layout without the Google+ button
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_layout_no_gplus, parent, false);
                exc.printStackTrace();
            }
            // The footer holder looks up buttonFbLike in whichever layout was inflated, so both
            // footer layouts need a view with that id.
            ViewHolder vhItem = new ViewHolder(v,viewType);
            return vhItem;
        }
        return null;

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Header and footer rows have nothing to bind; item rows shift by one because position 0
        // is the header, so position 1 shows navTitles[0].
        if (holder.holderId == 1) {
            holder.textView.setText(navTitles[position - 1]);
            holder.imageView.setImageResource(navIcons[position - 1]);
        } else if (holder.holderId == 2) {

        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the header and the footer; with an empty navTitles the list is just
        // the header at 0 and the footer at 1.
        return navTitles.length + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)){
            return TYPE_HEADER;
        } else if (isPositionFooter(position)){
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private boolean isPositionFooter(int position) {
        // The footer is the last row, after the header and one row per title.
        return position == navTitles.length + 1;
    }
}
