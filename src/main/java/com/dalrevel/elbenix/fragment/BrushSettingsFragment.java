/*
 * Lets the user pick a brush size with a seek bar and previews it as a view sized to the brush in
 * pixels and tinted with the brush color. The starting size and color arrive as fragment arguments
 * from newInstance. The hosting activity must implement BrushSettingsListener, which is told when
 * the view is created and destroyed and receives either the chosen size on OK or a cancel. Moving
 * the bar resizes the preview live, and nothing is reported until a button is pressed.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.StringUtils;

/**
 * Show settings that let the user change the brush size.
 */
public class BrushSettingsFragment extends Fragment {

    private static final String BRUSH_SIZE = "brushSize";
    private static final String BRUSH_COLOR = "brushColor";

    private float mBrushSize;
    private int mBrushColor;

    private BrushSettingsListener mListener;
    private SeekBar sbBrushSize;
    private View viewBrushSize;
    private Button okButton;
    private Button cancelButton;

    public BrushSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments survive the system recreating the fragment, unlike constructor parameters, so
     * onCreate reads the size and color back from them.
     */
    public static BrushSettingsFragment newInstance(float brushSize, int brushColor) {
        BrushSettingsFragment fragment = new BrushSettingsFragment();
        Bundle args = new Bundle();
        args.putFloat(BRUSH_SIZE, brushSize);
        args.putInt(BRUSH_COLOR, brushColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the activity does not implement the listener, so the later
            // null checks only cover the time after onDetach.
            mListener = (BrushSettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBrushSettingsInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBrushSize = getArguments().getFloat(BRUSH_SIZE);
            mBrushColor = getArguments().getInt(BRUSH_COLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.g0, container, false);

        if(mListener != null) {
            mListener.onCreateBrushSettingsFragment();
        }

        viewBrushSize = view.findViewById(R.id.lf);
        // Width and height both take the brush size truncated to int; the background must be a
        // GradientDrawable or the cast below throws.
        viewBrushSize.getLayoutParams().width = (int) mBrushSize;
        viewBrushSize.getLayoutParams().height = (int) mBrushSize;
        ((GradientDrawable)viewBrushSize.getBackground()).setColor(mBrushColor);
        viewBrushSize.requestLayout();

        // Brush size is the seekbar progress times 10
        sbBrushSize = (SeekBar) view.findViewById(R.id.v2);
        sbBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each bar step is 10 pixels, so progress 4 gives a size of 40.
                mBrushSize = sbBrushSize.getProgress() * 10f;
                viewBrushSize.getLayoutParams().width = (int) mBrushSize;
                viewBrushSize.getLayoutParams().height = (int) mBrushSize;
                viewBrushSize.requestLayout();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Rounds the incoming size down to a step and clamps it to the bar's maximum: a size of 35
        // gives progress 3, and if that differs from the bar's current progress the listener above
        // fires and resets mBrushSize to 30. If the progress is unchanged no callback fires and
        // the incoming size is kept unrounded.
        sbBrushSize.setProgress((int) (mBrushSize / 10f));

        okButton = (Button) view.findViewById(R.id.X6);
        cancelButton = (Button) view.findViewById(R.id.G2);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    // Only the size is reported; the color is used for the preview and is not
                    // changed here.
                    mListener.onBrushSettingsOK(mBrushSize);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onBrushSettingsCancel();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mListener != null) {
            mListener.onDestroyBrushSettingsFragment();
        }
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
            // Screen-name setup failures are logged, not thrown, so the fragment still starts.
            AppHelper.setup((DMSApplication) getActivity().getApplication(), "Brush Settings");
        } catch (Exception e) {
            ErrorLogger.logError("BrushSettingsFragment - onStart - notifyCurrentScreen", StringUtils.getStackTraceString(e));
        }
    }

    public interface BrushSettingsListener {
        void onBrushSettingsOK(float brushSize);
        void onBrushSettingsCancel();
        void onCreateBrushSettingsFragment();
        void onDestroyBrushSettingsFragment();
    }
}
