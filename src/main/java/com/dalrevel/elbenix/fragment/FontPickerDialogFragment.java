/*
 * Shows a dialog listing the fonts that FontScanner finds, each label drawn in its own typeface,
 * and reports the chosen font to the host activity. onAttach keeps the activity as the listener.
 * onCreateDialog turns the scanned map into two index-aligned lists sorted by file name, and both
 * the click handler and the inner adapter read those lists by position. A click stores the file
 * name before calling onFontSelected, so the host can read it back through getSelectedFont.
 * onStart registers the screen with AppHelper and then calls onFontDialogShown.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FontLoader;
import com.dalrevel.elbenix.util.FontScanner;
import com.dalrevel.elbenix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FontPickerDialogFragment extends DialogFragment {

	private Context context;
	private AssetManager assets;
	/**
	 * Font file names in sorted order; entry i matches fontLabels entry i and dialog row i.
	 */
	private List<String> fontFileNames;
	private List<String> fontLabels;
	/**
	 * Null until a row is clicked; it holds the file name, not the label.
	 */
	private String selectedFontName;
	
    public String getSelectedFont() {
    	return selectedFontName;
    }

	public interface FontPickerDialogListener {
        void onFontSelected(FontPickerDialogFragment fragment);
        void onFontDialogShown();
    }

	FontPickerDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
	        // The cast fails when the host does not implement the interface, and the rethrown
	        // exception names the activity, so the fragment cannot attach without a listener.
	        listener = (FontPickerDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FontPickerDialogListener");
		}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = getActivity();
        assets = getResources().getAssets();
        HashMap<String, String> fonts = FontScanner.getFonts(getResources(), context);
    	// TreeMap orders entries by file name using String's case-sensitive order. For example,
    	// the keys "b.ttf" and "A.ttf" come out as "A.ttf", "b.ttf", and each label follows its
    	// key.
    	Map<String, String> sortedFonts = new TreeMap<String, String>(fonts);
    	fontFileNames = new ArrayList<String>();
    	fontLabels = new ArrayList<String>();
    	// Filling both lists in one pass keeps them aligned, so a single position picks the same
    	// font from each.
    	for (String fontFileName: sortedFonts.keySet()){
    		fontFileNames.add(fontFileName);
    		fontLabels.add(sortedFonts.get(fontFileName));
    	}
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.p3);
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
		builder.setView(inflater.inflate(R.layout.Z, null));
		builder.setAdapter(new FontAdapter(context), new DialogInterface.OnClickListener() {
		           @Override
				   public void onClick(DialogInterface dialog, int which) {
						// which is the adapter position, so it indexes fontFileNames directly; the
						// field is set before the callback so that getSelectedFont already returns
						// it inside onFontSelected.
						selectedFontName = fontFileNames.get(which);
						if(listener != null) {
							listener.onFontSelected(FontPickerDialogFragment.this);
						}
		           }
    	});
		builder.setTitle("Select Font (scroll down)");
        // The handler does nothing itself; AlertDialog dismisses the dialog on a button press, and
        // no selection is stored or reported.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int which) {
	                // User cancelled the dialog
	           }
	       });
        // Create the AlertDialog object and return it
        return builder.create();
    }

	@Override
	public void onStart() {
		super.onStart();
		try {
			// A failure here is only logged, so it cannot stop the listener call below.
			AppHelper.setup((DMSApplication) getActivity().getApplication(), "Font Picker");
		} catch (Exception e1) {
			ErrorLogger.log("FontPickerDialog - onStart - notifyCurrentScreen", StringUtils.getStackTrace(e1));
		}
		try {
			if(listener != null) {
				listener.onFontDialogShown();
			}
		} catch (Exception e) {
			try {
				ErrorLogger.logError("FontPickerDialog - onStart", e, true, true, true);
			} catch (Exception e2) {
				// Runs only if logError itself throws, and logs the stack trace of the original
				// exception e rather than e2.
				ErrorLogger.log("FontPickerDialog - onStart - error", StringUtils.getStackTrace(e));
			}
		}
	}
	
	private class FontAdapter extends BaseAdapter {

		private Context context;
		public FontAdapter(Context context) {
			this.context = context;
		}
		@Override
		public int getCount() {
			return fontLabels.size();
		}

		@Override
		public Object getItem(int position) {
			return fontLabels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as TextViews, and every property is set again below because
			// a reused view still carries the previous row's typeface and text.
			TextView textView = (TextView) convertView;
			if(textView == null) {
				textView = new TextView(context);
			}
			// The typeface is loaded from this position's file name using the AssetManager
			// captured in onCreateDialog.
			Typeface typeface = FontLoader.getTypeface(fontFileNames.get(position), assets);
			textView.setTypeface(typeface);
			textView.setText(fontLabels.get(position));
			// The single-argument setTextSize takes scaled pixels.
			textView.setTextSize(30f);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(getResources().getColor(R.color.l2));
			return textView;
		}

	};

}
