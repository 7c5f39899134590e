/*
 * Shows a grid of emoji images loaded from an array resource and forwards the tapped entry to the
 * host activity. getData decodes every drawable in the array into a BitmapEntry, the list feeds
 * EmojiGridViewAdapter, and the item click listener casts the clicked adapter item back to
 * BitmapEntry. The activity must implement DrawEmojiListener, and the reference is dropped on
 * detach so later clicks go nowhere.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.data.BitmapEntry;
import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.EmojiGridViewAdapter;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

import java.util.ArrayList;

/**
 * Let the user choose an emoji from a grid.
 */
public class DrawEmojiFragment extends Fragment {
    private DrawEmojiListener mListener;
    private GridView gridView;
    private EmojiGridViewAdapter gridAdapter;

    /**
     * Each element is decoded on its own; a failure for one index is logged with that index and
     * skipped, so the list can be shorter than the array. If the array itself cannot be read,
     * whatever was collected is returned, never null.
     */
    private ArrayList<BitmapEntry> getData() {
        final ArrayList<BitmapEntry> imageItems = new ArrayList<>();
        try {
            TypedArray tarray = this.getResources().obtainTypedArray(R.array.c);
            for (int i = 0; i < tarray.length(); i++) {
                try {
                    int id = tarray.getResourceId(i, -1);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
                    // Labels follow the array position, so the third element is named Image#2 even
                    // if an earlier one was skipped.
                    imageItems.add(new BitmapEntry(bitmap, "Image#" + i));
                }
                catch(Exception ex) {
                    ErrorLogger.logException("DrawEmojiFragment - getData - loop - " + i, ex, true, true, true);
                }
            }
            // Returns the TypedArray to the system once every entry has been read.
            tarray.recycle();
        }
        catch(Exception ex) {
            ErrorLogger.logException("DrawEmojiFragment - getData", ex, true, true, true);
        }

        return imageItems;
    }

    public DrawEmojiFragment() {
        // Required empty public constructor
    }

    public static DrawEmojiFragment newInstance() {
        return new DrawEmojiFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (DrawEmojiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.h0, container, false);

        gridView = (GridView) view.findViewById(R.id.N4);
        // getData runs each time the view is created, so every emoji bitmap is decoded again on
        // recreation.
        gridAdapter = new EmojiGridViewAdapter(getActivity(), R.layout.Y, getData());
        gridView.setAdapter(gridAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BitmapEntry item = (BitmapEntry) adapterView.getItemAtPosition(position);
                // Clicks after onDetach are dropped because mListener is then null.
                if(mListener != null) {
                    mListener.OnDrawEmojiSelect(item);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Screen-name setup failures are logged with their stack trace and not rethrown, so
            // the fragment still starts.
            AppHelper.setup((DMSApplication) getActivity().getApplication(), "Choose Emoji");
        } catch (Exception e) {
            ErrorLogger.logError("DrawEmojiFragment - onStart - notifyCurrentScreen", StringUtils.getStackTraceString(e));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the selected emoji.
     */
    public interface DrawEmojiListener {
        void OnDrawEmojiSelect(BitmapEntry item);
    }
}
