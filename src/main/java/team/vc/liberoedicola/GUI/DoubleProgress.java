/*
 * setIndeterminate and setVisibility post themselves to the UI thread when called from elsewhere
 * and then run there through the same check; text and gravity changes only store a value and call
 * postInvalidate, which may be called off the UI thread. onDraw lets the bar draw first and then
 * draws the text over it.
 */
package team.vc.liberoedicola.GUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A horizontal progress bar with a primary and a secondary progress and a status text drawn
 * over it. Its setters may be called from any thread.
 */
public class DoubleProgress extends android.widget.ProgressBar {
	private String statusText = null;
	private int gravity = Gravity.CENTER;
	/**
	 * Black text at 12 sp, centred horizontally on width / 2 in onDraw.
	 */
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DoubleProgress(Context context) {
		this(context, null, android.R.attr.progressBarStyleHorizontal);
	}

	public DoubleProgress(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public DoubleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// scaledDensity converts sp to pixels: at 2.0, the text is 24 px.
		textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	private boolean onUiThread(Runnable r) {
		// Returns true on the UI thread, where the caller acts at once; otherwise it posts r,
		// which calls the same setter again on the UI thread, where it passes this check.
		if (Looper.myLooper() == Looper.getMainLooper()) return true;
		post(r);
		return false;
	}

	@Override
	public synchronized void setIndeterminate(final boolean indeterminate) {
		if (onUiThread(new Runnable() {
			public void run() {
				setIndeterminate(indeterminate);
			}
		})) super.setIndeterminate(indeterminate);
	}

	@Override
	public void setVisibility(final int visibility) {
		if (onUiThread(new Runnable() {
			public void run() {
				setVisibility(visibility);
			}
		})) super.setVisibility(visibility);
	}

	public void setStatusText(String text) {
		statusText = text;
		postInvalidate();
	}


	/**
	 * Where the status text stands: Gravity.TOP, Gravity.BOTTOM or centred.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (statusText == null) return;
		// Only the vertical bits count; any value other than TOP or BOTTOM centres the text.
		// ascent is negative, so -ascent puts the top of the text at 0. Centred example: height
		// 40, ascent -11, descent 3 gives (40 + 11 - 3) / 2 = 24.
		float y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? -textPaint.ascent()
				: (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? getHeight() - textPaint.descent()
				: (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
		canvas.drawText(statusText, getWidth() / 2f, y, textPaint);
	}
}
