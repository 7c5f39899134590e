/*
 * Pages through an array of drawable resource ids in a ViewPager and adds one blank page after the
 * last image. Each page is a bare ImageView that also serves as its own page key. Tapping any page
 * scrolls smoothly to the one after it.
 */
package com.dalrevel.elbenix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.util.ErrorLogger;

public class ImageAdapter extends PagerAdapter {
    private int[] mImages;
    private Context context;
    private DMSApplication mAppcontext;

    public ImageAdapter(Context context, int[] mImages) {
        super();
        this.context = context;
        // The cast requires the given context to be an Activity.
        this.mAppcontext = (DMSApplication) ((Activity) context).getApplication();
        this.mImages = mImages;
    }

    @Override
    public int getCount() {
        // The count is one page more than there are images: with 3 ids the pager has 4 pages, and
        // page 3 stays an empty ImageView.
        return mImages.length + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the ImageView itself as the page object, so an identity
        // comparison matches the view.
        return view == ((ImageView) o);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ImageView) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        if(position < mImages.length) {
            try {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(mImages[position]);
            } catch(Exception ex){
                ErrorLogger.logException("ImageAdapter - instantiateItem", ex, true, true, true);
            }
        }
        ((ViewPager) container).addView(imageView, 0);
        // The listener captures container and reads the pager's current item when clicked, rather
        // than using this page's position.
        imageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ViewPager)container).setCurrentItem(((ViewPager)container).getCurrentItem() + 1, true);

                } catch(Exception ex){
                    ErrorLogger.logException("ImageAdapter - imageView.setOnClickListener", ex, true, true, true);
                }
            }
        });
        return imageView;
    }
}
