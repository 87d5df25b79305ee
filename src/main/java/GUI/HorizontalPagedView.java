/*
 * Provides a horizontally scrolling strip of pages. Each page sits in one inner LinearLayout and
 * is also tracked in a synchronized list. Touches go only to a GestureDetector that has this view
 * as its listener. Only a fling moves the strip, through HorizontalScrollView.fling, while
 * drag-scroll callbacks just log. Adding a page notifies it through visibilityStateChanged before
 * it is attached.
 */
package GUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import garriRel.Events.ItemVisibleEvent;
import garriRel.Helper.Develop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HorizontalPagedView<T extends RelativeLayoutVisibleListener> extends HorizontalScrollView implements GestureDetector.OnGestureListener{

	/**
	 * A synchronized list, so adds from several threads do not corrupt it; its order need not
	 * match the container's child order.
	 */
	private final List<T> itemsList 				= Collections.synchronizedList(new ArrayList<T>());
	/**
	 * The single child of the scroll view; every page is added here rather than directly to this
	 * view.
	 */
	private final LinearLayout container 			= new LinearLayout(getContext());
	
	private GestureDetector gestureDetector 		= null;
	
	protected Scroller scroller;
	
	public HorizontalPagedView(Context context) {
		super(context);
		initView();
	}

	public HorizontalPagedView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initView();
	}
	
	public HorizontalPagedView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);		
		initView();
	}
	
	private void initView(){
		addView(container);
		gestureDetector = new GestureDetector(getContext(), this);
		scroller = new Scroller(getContext());
	}
	

	
	public void pushView(T newPage){
		// Inserts at list index 0 while the container appends at its end, so on screen, pushed
		// pages appear in the reverse of list order.
		addView(0, newPage, false);
	}
	

	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super.onTouchEvent is never called, so the scroll view's built-in drag scrolling does
        // not run; only detector-handled gestures act.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return false;
    }
	
	
	private boolean isEventWithinView(MotionEvent ev, T view){
		Rect viewRect = new Rect();
		int[] viewPos = new int[2];
		view.getLocationOnScreen(viewPos);
		// Builds the view's bounds in screen coordinates so that they can be compared with the
		// event's raw, screen-relative position.
		viewRect.set(viewPos[0], viewPos[1], viewPos[0] + view.getWidth(), viewPos[1] + view.getHeight());
		
		int[] location = new int[2];
		location[0] = (int) ev.getRawX();
		location[1] = (int) ev.getRawY();
		return viewRect.contains(location[0], location[1]);
	}
	
	
	public void addView(final int index, T newPage, boolean doAnimation){
		boolean result = doAnimation;
		
		// checkPosition returns true, so every added page gets a visible-true event regardless of
		// doAnimation.
		result = result | checkPosition(newPage);
		
		if (result){
			newPage.visibilityStateChanged(new ItemVisibleEvent(newPage, result));
		}
		
		//add the new page to the list
		itemsList.add(index, newPage);
		container.addView(newPage);
		
	}
	
	


	
	@Override
	public boolean onDown(MotionEvent e) {
		Develop.log(getClass(), "onDown!");
		// Taking the down event lets the detector see the rest of the gesture, so a fling works.
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Develop.log(getClass(), "onFling!");  
		
	    // A finger moving right gives a positive velocity, but scrolling the content that way
	    // needs a smaller scroll offset, so the sign is flipped for fling.
	    final int initialXVelocity = (int) -velocityX;
	    
	    fling(initialXVelocity );  
	    
	    return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX and distanceY are only logged; returning false leaves the scroll unhandled.
		Develop.log(getClass(), "onScroll!" + distanceX + " " + distanceY);
		
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	


	
	private boolean checkPosition(T view){
		return true;
	}
}
