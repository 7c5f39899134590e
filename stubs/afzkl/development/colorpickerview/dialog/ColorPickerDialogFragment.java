// Stand-in for afzkl's ColorPickerView dialog (not served): a small colour picker built in code,
// a preview over red, green, blue (and, when asked, alpha) sliders. OK hands the colour to the
// host activity's onColorSelected(dialogId, color); closing the dialog calls onDialogDismissed.
package afzkl.development.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Unlike the library's dialog, which is built around its ColorPickerView panel with a hue bar,
 * this one edits the colour on plain 0–255 red, green, blue and alpha SeekBars; when the alpha
 * slider is hidden, the start colour is made opaque and that slider stays unshown at 255, so OK
 * returns full alpha.
 */
public class ColorPickerDialogFragment extends DialogFragment {

	public interface ColorPickerDialogListener {
		void onColorSelected(int dialogId, int color);
		void onDialogDismissed(int dialogId);
	}

	private final SeekBar[] sliders = new SeekBar[4];
	private View preview;

	public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText, int initialColor, boolean showAlphaSlider) {
		ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("title", title);
		args.putString("ok", okButtonText);
		args.putInt("color", initialColor);
		args.putBoolean("alpha", showAlphaSlider);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int dialogId = getArguments().getInt("id");
		int color = getArguments().getInt("color");
		if (!getArguments().getBoolean("alpha"))
			color |= 0xFF000000;
		int[] parts = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		preview = new View(getActivity());
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
		SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				preview.setBackgroundColor(getColor());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		int[] tints = {Color.RED, Color.GREEN, Color.BLUE, Color.GRAY};
		for (int i = 0; i < 4; i++) {
			sliders[i] = new SeekBar(getActivity());
			sliders[i].setMax(255);
			sliders[i].setProgress(parts[i]);
			sliders[i].setBackgroundColor(tints[i] & 0x40FFFFFF);
			sliders[i].setOnSeekBarChangeListener(update);
			if (i < 3 || getArguments().getBoolean("alpha"))
				layout.addView(sliders[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
		}
		preview.setBackgroundColor(getColor());

		String ok = getArguments().getString("ok");
		return new AlertDialog.Builder(getActivity(), getTheme())
				.setTitle(getArguments().getString("title"))
				.setView(layout)
				.setPositiveButton(ok != null ? ok : getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ColorPickerDialogListener) getActivity()).onColorSelected(dialogId, getColor());
					}
				})
				.create();
	}

	private int getColor() {
		return Color.argb(sliders[3].getProgress(), sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() instanceof ColorPickerDialogListener)
			((ColorPickerDialogListener) getActivity()).onDialogDismissed(getArguments().getInt("id"));
	}
}
