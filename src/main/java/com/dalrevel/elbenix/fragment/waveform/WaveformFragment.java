package com.dalrevel.elbenix.fragment.waveform;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.ErrorLogger;

import java.io.File;

/**
 * The music cropper. Shows the chosen file's name and two bars for the start and end of the part
 * to play, in tenths of a second. OK hands the file and the bounds in seconds to the host
 * activity, with 0 <= start < end <= the file's length.
 */
public class WaveformFragment extends Fragment {
	public interface WaveformListener {
		void onWaveformCropOK(String fileName, float startSec, float endSec);
		void onWaveformCropCancel();
	}

	/**
	 * Used as the length, in tenths of a second, when the file's length can't be read (the
	 * retriever gives nothing, as under Robolectric): ten minutes, or the saved end if later.
	 * An end past the file's real end only leaves the music to stop on its own.
	 */
	private static final int DEFAULT_LENGTH = 6000;

	private WaveformListener mListener;
	private String mFileName;
	private float mMusicStart = -1;
	private float mMusicEnd = -1;

	private SeekBar mSeekStart, mSeekEnd;
	private TextView mLblStart, mLblEnd;

	/**
	 * The file and bounds are set on the instance before it is added. -1 for start and end marks
	 * a newly chosen file, which starts with the whole file selected.
	 */
	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public void setMusicStart(float musicStart) {
		mMusicStart = musicStart;
	}

	public void setMusicEnd(float musicEnd) {
		mMusicEnd = musicEnd;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (WaveformListener) activity;
		}
		catch (ClassCastException e) {
			ErrorLogger.logException("WaveformFragment - onAttach", e, true, true, true);
		}
	}

	/**
	 * The file's length in tenths of a second, or 0 when it can't be read.
	 */
	private int getFileLength() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mFileName);
			return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 100;
		}
		catch (Exception e) {
			ErrorLogger.log("WaveformFragment - getFileLength", "length unknown: " + mFileName);
			return 0;
		}
		finally {
			try {
				retriever.release();
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.waveform, container, false);

		try {
			((TextView) view.findViewById(R.id.waveform_file_name)).setText(new File(mFileName).getName());

			mLblStart = (TextView) view.findViewById(R.id.waveform_start_time);
			mLblEnd = (TextView) view.findViewById(R.id.waveform_end_time);
			mSeekStart = (SeekBar) view.findViewById(R.id.waveform_start);
			mSeekEnd = (SeekBar) view.findViewById(R.id.waveform_end);

			int length = getFileLength();
			if (length <= 0) {
				length = Math.max(DEFAULT_LENGTH, Math.round(mMusicEnd * 10));
			}

			mSeekStart.setMax(length);
			mSeekEnd.setMax(length);

			// Each bar keeps a tenth of a second from the other, so start stays below end.
			mSeekStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress >= mSeekEnd.getProgress()) {
						seekBar.setProgress(mSeekEnd.getProgress() - 1);
					}
					mLblStart.setText("Start: " + seekBar.getProgress() / 10f + " s");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			mSeekEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress <= mSeekStart.getProgress()) {
						seekBar.setProgress(mSeekStart.getProgress() + 1);
					}
					mLblEnd.setText("End: " + seekBar.getProgress() / 10f + " s");
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// End is set first, so a saved start is checked against the saved end. A saved end
			// past the file's length is cut to it.
			mSeekEnd.setProgress(mMusicEnd > 0 ? Math.min(Math.round(mMusicEnd * 10), length) : length);
			mSeekStart.setProgress(mMusicStart > 0 ? Math.round(mMusicStart * 10) : 0);
			mLblStart.setText("Start: " + mSeekStart.getProgress() / 10f + " s");
			mLblEnd.setText("End: " + mSeekEnd.getProgress() / 10f + " s");

			((Button) view.findViewById(R.id.waveform_ok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onWaveformCropOK(mFileName, mSeekStart.getProgress() / 10f, mSeekEnd.getProgress() / 10f);
					}
				}
			});

			((Button) view.findViewById(R.id.waveform_cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onWaveformCropCancel();
					}
				}
			});
		}
		catch (Exception e) {
			ErrorLogger.logException("WaveformFragment - onCreateView", e, true, true, true);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
