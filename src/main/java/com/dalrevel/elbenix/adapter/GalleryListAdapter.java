/*
 * Binds a list of Metadata gallery items to RecyclerView rows. Each row gets a height scaled by
 * the screen's width-to-height ratio, the item's label, and a thumbnail fetched asynchronously
 * from its imageUrl. Taps on the thumbnail go back to the hosting context, which must be an
 * Activity implementing GalleryItemListener. Failures while creating or binding rows are logged
 * rather than thrown.
 */
package com.dalrevel.elbenix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.ErrorLogger;

import java.util.Collections;
import java.util.List;

import app.data.Metadata;

/* Adapter for gallery items. */
public class GalleryListAdapter extends RecyclerView.Adapter<GalleryListAdapter.GalleryViewHolder>  {
    private DMSApplication mAppcontext;
    private List<Metadata> galleryItems = Collections.emptyList();
    private Context mContext;
    private LayoutInflater inflater;
    private ImageView mGalleryListItemImage;

    /**
     * The context is cast to Activity here and again when binding, so the adapter only works
     * inside an activity.
     */
    public GalleryListAdapter(final Context context, List<Metadata> myGalleryItems) {
        mContext = context;
        mAppcontext = (DMSApplication) ((Activity) mContext).getApplication();
        inflater = LayoutInflater.from(context);
        this.galleryItems = myGalleryItems;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try{
            View view = inflater.inflate(R.layout.A0, parent, false);
            mGalleryListItemImage = (ImageView) view.findViewById(R.id.I4);
            return new GalleryViewHolder(view);
        } catch(Exception ex){
            ErrorLogger.logException("GalleryListAdapter - onCreateViewHolder", ex, true, true, true);
            // After logging, null is returned as the holder.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, int position) {
        try {
            final Metadata item = galleryItems.get(position);
            // The item records its current position in index each time it is bound.
            item.index = position;
            // Sizing errors are caught on their own, so a failure here still lets the title and
            // thumbnail be bound.
            try {
                WindowManager wm = ((Activity) mContext).getWindowManager();
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                int mHeight =  533;
                float ratio = (float)width / (float)height;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemLayout.getLayoutParams();
                // On a 1080 by 1920 portrait screen the ratio is 0.5625; if toPixels(533) gave
                // 1066, the row would be (int)(1066 * 0.5625) = 599 pixels tall. In landscape the
                // ratio exceeds 1, so rows come out taller than the base.
                int pixels = (int) (BitmapUtils.toPixels(mContext, mHeight) * ratio);
                params.height = pixels;
                // Layout params are only reapplied when the scaled height is positive.
                if(pixels > 0) {
                    holder.itemLayout.setLayoutParams(params);
                }
            } catch(Exception ex){
                ErrorLogger.logException("GalleryListAdapter - onBindViewHolder - item height", ex, true, true, true);
            }
        	holder.titleText.setText(item.label);

            // The thumbnail is loaded asynchronously from item.imageUrl.
            new BitmapUtils.GalleryImageLoadTask(holder.thumbnail).execute(item.imageUrl);
            // The item is kept in the view's tag and read back at click time, so a recycled
            // thumbnail reports the item it was last bound to.
            holder.thumbnail.setTag(item);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast to GalleryItemListener happens at click time, outside the bind's
                    // try block.
                    Metadata item = (Metadata) view.getTag();
                    ((GalleryItemListener) mContext).onViewGalleryItem(item);
                }
            });
        } catch(Exception ex){
            ErrorLogger.logException("GalleryListAdapter - onBindViewHolder", ex, true, true, true);
        }
    }

    @Override
    public int getItemCount() {
        return galleryItems.size();
    }

    /**
     * Implemented by the hosting context to receive the tapped gallery item.
     */
    public interface GalleryItemListener{
        void onViewGalleryItem(Metadata item);
    }

    /**
     * Looks up the row layout, title and thumbnail once per inflated row.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        TextView titleText;
        ImageView thumbnail;
        public GalleryViewHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.d7);
            titleText = (TextView) itemView.findViewById(R.id.J4);
            thumbnail = (ImageView) itemView.findViewById(R.id.I4);
        }
    }
}
