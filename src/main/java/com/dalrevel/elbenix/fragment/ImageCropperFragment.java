/*
 * Crops an image file: onCreateView decodes the file scaled to the screen size into a
 * CropImageView. The user can rotate it in 90-degree steps, and on OK the cropped bitmap goes to
 * the host activity through ImageCropListener. newInstance stores the path, type and aspect values
 * in the arguments, and onCreate reads them back. A nonzero aspect pair locks the crop frame to
 * that ratio. Every failure while building the view or handling a tap is logged rather than
 * thrown.
 */
package com.dalrevel.elbenix.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.edmodo.cropper.CropImageView;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.ErrorLogger;

import java.io.File;

public class ImageCropperFragment extends Fragment {
	public interface ImageCropListener {
		void onImageCropped(Bitmap bmFinal);
	}

	public enum ImageType {
		BACKGROUND_IMAGE,
		FOREGROUND_IMAGE
	}

	/**
	 * Argument keys shared by newInstance and onCreate.
	 */
	private static final String BM_IMAGE = "bmImage";
	private static final String IMAGE_TYPE = "imageType";
	private static final String ASPECT_X = "aspectX";
	private static final String ASPECT_Y = "aspectY";

	private ImageCropListener mListener;
	private ImageButton mCropImageOK;
	private ImageButton mCropImageRotate;
	private CropImageView mCropper;
	private String mImagePath;

	public ImageType ImageTypeAction;
	public int mAspectX;
	public int mAspectY;

	/**
	 * The image path, type and aspect values go into the arguments, so they survive when the
	 * system recreates the fragment. The type and aspect values are also set directly on this
	 * instance's fields.
	 */
	public static ImageCropperFragment newInstance(String imagePath, ImageType imageTypeAction, int aspectX, int aspectY) {
		ImageCropperFragment fragment = new ImageCropperFragment();

		Bundle args = new Bundle();
		args.putString(BM_IMAGE, imagePath);
		args.putSerializable(IMAGE_TYPE, imageTypeAction);
		args.putInt(ASPECT_X, aspectX);
		args.putInt(ASPECT_Y, aspectY);
		fragment.setArguments(args);

		fragment.ImageTypeAction = imageTypeAction;
		fragment.mAspectX = aspectX;
		fragment.mAspectY = aspectY;

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, mListener stays null, and the OK tap's call then fails and is
			// logged by its own catch.
			mListener = (ImageCropListener) activity;
		}
		catch (ClassCastException e) {
			ErrorLogger.logException("WaveformFragment - onAttach", e, true, true, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null only when the fragment was built without newInstance; the fields then keep their
		// defaults, such as 0 aspect values, which leave the crop free.
		if (getArguments() != null) {
			mImagePath = getArguments().getString(BM_IMAGE);
			ImageTypeAction = (ImageType) getArguments().getSerializable(IMAGE_TYPE);
			mAspectX = getArguments().getInt(ASPECT_X);
			mAspectY = getArguments().getInt(ASPECT_Y);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.r0, container, false);

		try {
			mCropImageOK = (ImageButton) view.findViewById(R.id.i3);

			mCropImageOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Reads mCropper at tap time, so it is already set even though it is
						// looked up after this listener is installed.
						mListener.onImageCropped(mCropper.getCroppedImage());
					}
					catch (Exception e) {
						ErrorLogger.logException("ImageCropperFragment - mCropImageOK", e, true, true, true);
					}
				}
			});

			mCropImageRotate = (ImageButton) view.findViewById(R.id.j3);

			mCropImageRotate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Each tap turns the image a further 90 degrees; four taps bring it back
						// to the start.
						mCropper.rotateImage(90);
					}
					catch (Exception e) {
						ErrorLogger.logException("ImageCropperFragment - mCropImageRotate", e, true, true, true);
					}
				}
			});

			mCropper = (CropImageView) view.findViewById(R.id.d);

			// Both values must be nonzero, e.g. 16 and 9 lock a 16:9 frame; if either is 0, the
			// user can drag any shape.
			if (mAspectX != 0 && mAspectY != 0) {
				//force a specific aspect ratio
				mCropper.setAspectRatio(mAspectX, mAspectY);
				mCropper.setFixedAspectRatio(true);
			}

			// The screen's pixel width and height are passed to BitmapUtils.decodeScaledFile as
			// the target size for decoding.
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenHeight = metrics.heightPixels;
			int screenWidth = metrics.widthPixels;

			// mImagePath is a file path taken from the arguments.
			File file = new File(mImagePath);
			// A null path makes the File constructor throw; the catch below logs it and the view
			// is returned without an image.
			mCropper.setImageBitmap(BitmapUtils.decodeScaledFile(file, screenWidth, screenHeight));
		}
		catch (Exception e) {
			ErrorLogger.logException("ImageCropperFragment - onCreateView", e, true, true, true);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
