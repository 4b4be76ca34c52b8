/*
 * Draws a standard horizontal progress bar and then writes the whole-number percentage over its
 * centre. The constructor fixes the range at 0 to 100 and sets up the text paint. onDraw calls
 * getPercentText, so the label always matches the current progress.
 */
package milarex.custom.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that writes its percentage in its middle.
 */
public class NumberProgressBar extends ProgressBar {

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Uses 14 scaled pixels, so the label follows the user's font size setting.
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public String getPercentText() {
		// Integer maths rounds down. With max 100, progress 37 gives 37%. If max is later set to
		// 3, progress 2 gives 200/3 = 66%.
		return getProgress() * 100 / getMax() + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centres the text vertically from the font metrics. Ascent is negative, so with ascent
		// -11 and descent 3 on a 40 px bar, the baseline sits at (40+11-3)/2 = 24.
		canvas.drawText(getPercentText(), getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}
}
