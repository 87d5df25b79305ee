/*
 * A Gallery that moves one item per fling, leaves vertical drags to its children and claims
 * horizontal ones. onFling turns a fling into a single directional key press.
 * onInterceptTouchEvent measures movement from the last ACTION_DOWN against the touch slop.
 * setPageIndex forwards an index to the attached PageControl on the UI thread.
 */
package GUI;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

import garriRel.Helper.UniversalGetter;

public class ExtendedGallery extends Gallery{

	private float initialX;
	private float initialY;
	private final int slop;
	private PageControl pageControl;
	
	public ExtendedGallery(Context context) {
		super(context);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		// True when the finger moved right; that maps to the LEFT key, which shows the previous
		// item.
		return e2.getX() > e1.getX();
	}
	
	public void setPageControl(PageControl pc){
		pageControl = pc;
	}
	
	public void setPageIndex(final int index){
		UniversalGetter.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(pageControl != null){
					pageControl.setCurrentPage(index);
				}
				
			}
		});

	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		if (isScrollingLeft(e1, e2)) {
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(keyCode, null);
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:{
			// Feeding the down to its own onTouchEvent lets the gallery scroll if it intercepts a
			// later move.
			onTouchEvent(ev);
			initialX = ev.getX();
			initialY = ev.getY();
			return false;
		}
			
		case MotionEvent.ACTION_MOVE:
			final float xDiff = Math.abs(ev.getX() - initialX);
			final float yDiff = Math.abs(ev.getY() - initialY);

			if (yDiff > xDiff && yDiff > slop) {
				return false;
			}

			if (xDiff > slop) {
				return true;
				
			}
		}
		return false;
	}
}
