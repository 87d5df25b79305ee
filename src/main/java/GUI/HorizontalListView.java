/*
 * Scrolls by moving the view's scroll offset, not its children. onLayout places every child once,
 * starting from x = 0, and records contentWidth. clamp keeps getScrollX between 0 and contentWidth
 * minus the view's width. The OverScroller drives flings through computeScroll. Every adapter
 * change rebuilds all the children. Touches reach the children first and then the GestureDetector,
 * whose onDown fixes which child a later tap or long press refers to.
 */
package GUI;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView that lays its adapter's views side by side in a row the finger scrolls and
 * flings. Taps come from a GestureDetector that sees every touch after the children: a confirmed
 * single tap delivers the item click after the tapped child's own click (a thumbnail's delete
 * button) has run, as PreferitiSectionView expects; a long press delivers the long click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private final OverScroller scroller;
	private final GestureDetector gestures;
	private boolean scrolling = false;
	/**
	 * Total width of the children, set in onLayout and read by clamp.
	 */
	private int contentWidth = 0;
	// The position and view under the finger when the tap began (the adapter may change before
	// the tap is confirmed).
	private int tapped = INVALID_POSITION;
	private View tappedView = null;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		scroller = new OverScroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling and resets scrolling, so the children get this
				// gesture until onScroll sets the flag again.
				scroller.forceFinished(true);
				scrolling = false;
				// Content coordinates: the touch x plus the scroll offset, because children keep
				// their laid-out positions while the view scrolls. The child index equals the
				// adapter position, since rebuild adds one child per item in order.
				tapped = positionAt(e.getX() + getScrollX(), e.getY());
				tappedView = tapped == INVALID_POSITION ? null : getChildAt(tapped);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrolling = true;
				// distanceX is the old finger x minus the new one, so a drag to the left, which is
				// positive, increases the offset. clamp stops the drag at either end.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated for the same reason. The upper bound
				// clamp(Integer.MAX_VALUE) is the furthest scroll, contentWidth minus the width,
				// or 0 when the content fits.
				scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, clamp(Integer.MAX_VALUE), 0, 0);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				final int position = tapped;
				final View view = tappedView;
				if (position != INVALID_POSITION)
					post(new Runnable() {
						@Override
						public void run() {
							// By the time this runs the adapter may have fewer items than the
							// position. In that case the position itself is passed as the id.
							performItemClick(view, position, position < adapter.getCount() ? adapter.getItemId(position) : position);
						}
					});
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// The count is checked because the adapter may have shrunk since onDown.
				if (tapped != INVALID_POSITION && tapped < adapter.getCount() && getOnItemLongClickListener() != null)
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, tappedView, tapped, adapter.getItemId(tapped));
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		rebuild();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	// One child per item, the old children handed back to the adapter for reuse.
	private void rebuild() {
		// Old views are offered back to getView by index as convertView, so item i may reuse the
		// view item i had before.
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++)
			old.add(getChildAt(i));
		removeAllViewsInLayout();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
			LayoutParams params = child.getLayoutParams();
			// Passing true keeps addViewInLayout from requesting a layout per child. A single
			// requestLayout follows the loop.
			addViewInLayout(child, -1, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super sets this view's own size from the specs. Children are then measured at their
		// natural width and at most the given height, or unbounded when that height is 0.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children sit edge to edge with no spacing, all at top 0 and at their measured
			// height.
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		contentWidth = x;
		// Re-clamps after the content or the view's width changes, so the offset never points past
		// the new end.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int clamp(int scrollX) {
		// When the content is narrower than the view, the inner min is negative and max turns it
		// into 0.
		return Math.max(0, Math.min(scrollX, contentWidth - getWidth()));
	}

	private int positionAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
				return i;
		}
		return INVALID_POSITION;
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns true while a fling is under way. Each step asks for another
		// frame, which calls this method again.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}

	// The children see the touch first: a child's click is posted before the item click.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The result of super is ignored and true is returned, so this view receives the rest of
		// every gesture even when no child took it.
		super.dispatchTouchEvent(ev);
		gestures.onTouchEvent(ev);
		return true;
	}

	// Once the finger scrolls, the children stop getting the gesture (their press is cancelled).
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true cancels the children's current touch and sends the later events to
		// onTouchEvent.
		return scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims every event so the gesture goes on. The detector has already seen the event in
		// dispatchTouchEvent.
		return true;
	}
}
