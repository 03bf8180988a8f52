package com.cybevel.chiefnotes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cybevel.chiefnotesfree.R;

//This class created for create nice color picker dialog.
public class ColorPreference extends DialogPreference {
	/**
	 * Opaque red. It is used when nothing is persisted and when XML gives no default.
	 */
	private  static final int DEFAULT_COLOR = 0xFFFF0000;
	private int currentColor;
	private SeekBar sbRed;
	private SeekBar sbGreen;
	private SeekBar sbBlue;
	private SeekBar sbOpacity;
	private LinearLayout llBackground;
	
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.set_color_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}
	
	/**
	 * The views exist only after onCreateDialogView, hence the null checks. Before that only
	 * currentColor changes.
	 */
	public void setColor(int _color) {
		currentColor = _color;
		
		//Change visual state of dialog
		if (llBackground != null) {
			llBackground.setBackgroundColor(currentColor);
		}
		
		//Change position of seek bars.
		if (sbRed != null) {
			sbRed.setProgress(Color.red(currentColor));
		}
		
		if (sbGreen != null) {
			sbGreen.setProgress(Color.green(currentColor));
		}
		
		if (sbBlue != null) {
			sbBlue.setProgress(Color.blue(currentColor));
		}
		
		if (sbOpacity != null) {
			sbOpacity.setProgress(Color.alpha(currentColor));
		}
		
	}
	
	//When dialog is closed and OK button is pressed this method store value into SharedPreferences.
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel persists nothing. The next onCreateDialogView reloads the persisted value, so
		// unsaved slider changes are dropped.
		if(positiveResult) {
			persistInt(currentColor);
			notifyChanged();
			
			//Update widgets state.
			AlertReceiver.updateWidgets(getContext());
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		View result = super.onCreateDialogView();
		//Get references to views
		sbRed = (SeekBar) result.findViewById(R.id.sbRed);
		sbGreen = (SeekBar) result.findViewById(R.id.sbGreen);
		sbBlue = (SeekBar) result.findViewById(R.id.sbBlue);
		sbOpacity = (SeekBar) result.findViewById(R.id.sbOpacity);
		llBackground = (LinearLayout) result.findViewById(R.id.llColorDialog);
		
		//Set color from stored value for Application widgets.
		setColor(getPersistedInt(DEFAULT_COLOR)); 
		
		//Create listener fot SeekBar
		SeekBar.OnSeekBarChangeListener colorChangeListener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//Create new color value when seek bar changed.
				int r = sbRed.getProgress();
				int g = sbGreen.getProgress();
				int b = sbBlue.getProgress();
				int a = sbOpacity.getProgress();
				
				currentColor = Color.argb(a, r, g, b);
				
				//Show current color as background of dialog
				llBackground.setBackgroundColor(currentColor);
			}
		};
		
		//Set listener to seek bars
		sbRed.setOnSeekBarChangeListener(colorChangeListener);
		sbGreen.setOnSeekBarChangeListener(colorChangeListener);
		sbBlue.setOnSeekBarChangeListener(colorChangeListener);
		sbOpacity.setOnSeekBarChangeListener(colorChangeListener);
		
		return result;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Accepts a color literal or color reference from XML. Without one the default is opaque
		// red.
		ColorStateList value = a.getColorStateList(index);
		if (value == null) {
			return DEFAULT_COLOR;
		} else {
			return value.getDefaultColor();
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Persisting even a restored value makes sure a stored int exists after the first load.
		currentColor = restorePersistedValue ? getPersistedInt(DEFAULT_COLOR) : (Integer) defaultValue;
		persistInt(currentColor);
		notifyChanged();
	}
}
