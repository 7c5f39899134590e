/*
 * Fills grid cells with BitmapEntry items, each cell showing the entry's path as text and its
 * bitmap as the image. Recycled cells are reused through a view holder kept in the cell's tag.
 */
package com.dalrevel.elbenix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.ErrorLogger;

import java.util.ArrayList;

import app.data.BitmapEntry;

public class EmojiGridViewAdapter extends ArrayAdapter<BitmapEntry> {
    private Context context;
    private int layoutResource;
    private ArrayList<BitmapEntry> items = new ArrayList<BitmapEntry>();

    public EmojiGridViewAdapter(Context context, int layoutResource, ArrayList<BitmapEntry> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try {
            ViewHolder holder;
            // Only freshly inflated rows do the two findViewById lookups; recycled rows already
            // carry their holder in the tag.
            if (row == null) {
                // The inflater is taken from context by a cast, so the adapter must be given an
                // Activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResource, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) row.findViewById(R.id.d9);
                holder.imageView = (ImageView) row.findViewById(R.id.B5);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            BitmapEntry item = items.get(position);
            holder.textView.setText(item.getPath());
            holder.imageView.setImageBitmap(item.getBitmap());
        } catch(Exception ex){
            ErrorLogger.logException("EmojiGridViewAdapter - getView", ex, true, true, true);
        }
        // After a logged failure the row is still returned, possibly only partly filled, or null
        // if inflation itself failed.
        return row;
    }
    static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
