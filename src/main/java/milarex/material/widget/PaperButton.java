/*
 * A calculator key that applies the theme through ColorHelper when inflated, then paints its text
 * in AppUtils.themeColor. The colour is read from a static field, so updateColor must be called
 * again on existing keys after the theme changes.
 */
package milarex.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import dorvevo.applock.AppUtils;
import milarex.calculator.vault.CalculatorActivity;
import milarex.calculator.vault.ColorHelper;

/**
 * A calculator key drawn in the theme colour, with a long-touch listener.
 */
public class PaperButton extends Button {

	public PaperButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ColorHelper.applyTheme(context);
		updateColor();
	}

	/**
	 * Repaints the key in AppUtils.themeColor.
	 */
	public void updateColor() {
		setTextColor(AppUtils.themeColor);
	}

	/**
	 * Wraps the calculator's listener as a long-click listener that always returns true, so the
	 * press is consumed and no click follows it.
	 */
	public void setOnLongTouchListener(final CalculatorActivity.LongTouchListener listener) {
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onLongTouch();
				return true;
			}
		});
	}
}
