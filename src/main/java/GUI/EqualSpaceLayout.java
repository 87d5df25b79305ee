/*
 * Splits its width into equal slots, one per child. Each child is measured to exactly width/count
 * by the full height, then placed at its share of the width.
 */
package GUI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row whose children share its width equally and take its whole height.
 */
public class EqualSpaceLayout extends ViewGroup {

	public EqualSpaceLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Each left edge is computed as width*i/count rather than by adding width/count each
			// time, so rounding errors do not pile up. Width 100 with 3 children gives left edges
			// 0, 33 and 66.
			int left = (r - l) * i / count;
			child.layout(left, 0, left + child.getMeasuredWidth(), b - t);
		}
	}
}
