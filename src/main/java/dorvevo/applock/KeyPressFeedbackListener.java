/*
 * Halves a view's opacity on touch down and restores it on up or cancel; the context argument is
 * not kept.
 */
package dorvevo.applock;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a keypad key while it is pressed. It never consumes the touch, so the key's click
 * listener still gets the click.
 */
public class KeyPressFeedbackListener implements View.OnTouchListener {

	public KeyPressFeedbackListener(Context context) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
		// Cancel restores the key too, so it does not stay dimmed when the gesture is taken away.
		case MotionEvent.ACTION_CANCEL:
			v.setAlpha(1f);
			break;
		default:
			break;
		}
		return false;
	}
}
