/*
 * Shows a dialog that lists the fonts found by FontManager, each name drawn in its own typeface,
 * and reports the chosen font path to the host activity. onAttach binds the host as the listener,
 * onStart reports the screen to analytics and tells the listener the dialog is shown, and
 * onCreateDialog builds parallel path and name lists that FontAdapter reads by position. A tap
 * stores the path at that position, then calls onFontSelected, whose handler reads it back through
 * getSelectedFont.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AnalyticsHelper;
import com.dalrevel.elbenix.util.FontCache;
import com.dalrevel.elbenix.util.FontManager;
import com.dalrevel.elbenix.util.LogHelper;
import com.dalrevel.elbenix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class FontPickerDialog  extends DialogFragment
{

    private Context mContext;
    /**
     * Set in onCreateDialog and used by FontAdapter to load each row's typeface.
     */
    private AssetManager mAssetManager;
    private String mSelectedFont;

    /**
     * Parallel with mFontPaths: index i in both lists refers to the same font.
     */
    private List<String> mFontNames;
    private List<String> mFontPaths;

    FontPickerDialog.FontPickerDialogListener mListener;

    public interface FontPickerDialogListener
    {
        public void onFontSelected(FontPickerDialog dialog);
        public void onFontDialogShown();

    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            mListener = (FontPickerDialog.FontPickerDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement FontPickerDialogListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try
        {
            // Analytics failures are only logged, so the listener call below still runs.
            AnalyticsHelper.notifyCurrentScreen(((DMSApplication)getActivity().getApplication()),"Font Picker");
        }
        catch (Exception ex) {

            LogHelper.d("FontPickerDialog - onStart - notifyCurrentScreen", StringUtils.getStackTrace(ex));

        }

        try
        {
            if (mListener != null)
                mListener.onFontDialogShown();
        }
        catch (Exception ex) {

            try {
                // If error logging itself throws, the original exception's stack trace is logged
                // at debug level instead.
                LogHelper.e("FontPickerDialog - onStart", ex, true, true, true);
            } catch (Exception ex2) {
                LogHelper.d("FontPickerDialog - onStart - error", StringUtils.getStackTrace(ex));

            }

        }
    }


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        mContext = getActivity();
        mAssetManager = getResources().getAssets();

        HashMap<String, String> fonts = FontManager.enumerateFonts(getResources(),mContext);

        //sort the fonts by path
        SortedMap<String, String> sortedFonts = new TreeMap<String, String>(fonts);

        // The TreeMap orders keys by natural String order, so positions follow path order, not
        // name order: "fonts/a.ttf" comes before "fonts/b.ttf" whatever their display names are.
        // Since paths were map keys, no path appears twice.
        mFontPaths = new ArrayList<String>();
        mFontNames = new ArrayList<String>();

        for (String path:sortedFonts.keySet()) {

            mFontPaths.add(path);
            mFontNames.add(sortedFonts.get(path));
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LightPickerDialogTheme);


        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogTitle = getActivity().getLayoutInflater().inflate(R.layout.font_picker_dialog, null);
        builder.setView(dialogTitle);


        builder.setAdapter(new FontPickerDialog.FontAdapter(mContext), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // An item was selected, remember its font path
                mSelectedFont = mFontPaths.get(which);

                // Notify the host activity of the selection
                if (mListener != null)
                    mListener.onFontSelected(FontPickerDialog.this);
            }
        });
        builder.setTitle("Select Font (scroll down)");
        // The empty handler leaves mSelectedFont unchanged, which is null if no font was ever
        // tapped.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //do nothing
            }
        });

        return builder.create();
    }

    private class FontAdapter extends BaseAdapter
    {

        private Context mContext;

        public FontAdapter(Context c)
        {
            mContext = c;
        }

        @Override
        public int getCount()
        {
            // The name list always has the same size as the path list.
            return mFontNames.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mFontNames.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }


        // create a TextView showing each font name in its own typeface
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused, so every property is set again below rather than only on
            // new views.
            TextView view = (TextView) convertView;

            if (view == null) {

                view = new TextView(mContext);
            }

            // The typeface is looked up by path each time a row is bound.
            view.setTypeface(FontCache.get(mFontPaths.get(position), mAssetManager));
            view.setText(mFontNames.get(position));
            view.setTextSize(30);
            view.setGravity(Gravity.CENTER);

            view.setTextColor(getResources().getColor(R.color.textColorPrimaryDark));

            return view;
        }

    }

    /**
     * Returns the font path, not the display name.
     */
    public String getSelectedFont() { return mSelectedFont;}




}
