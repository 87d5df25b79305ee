/*
 * Animates an ImageView's image matrix from the scale captured at construction toward the factor
 * fatt, pivoting on (pX, pY). When the starting scale is below fatt, it multiplies the start scale
 * by a factor growing from 1 to fatt. Otherwise it moves the scale linearly down to fatt and
 * clamps the translation so the scaled image still covers the screen. Each frame reports
 * 1+(fatt-1)·t to the ExtAnimating callback. At t = 1, the ExtAnimationEnd callback is called
 * instead when one is set.
 */
package GUI;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import garriRel.Utils.DeviceUtils;

public class ZoomAnimation extends Animation {
	
	ImageView view = null;
	float pX = 0, pY = 0;
	float fatt = 1;
	ExtAnimationEnd animationEnd = null;
	float imageW = 0, imageH = 0;
	/**
	 * A copy made at construction, so every frame starts from the same values while the view's
	 * matrix is rewritten.
	 */
	Matrix startMatrix = new Matrix();
	ExtAnimating anim = null;
	
	
	public ZoomAnimation (ImageView v, float px, float py, float f, ExtAnimationEnd e, float w, float h, ExtAnimating animating){
		view = v;
		pX = px;
		pY = py;
		fatt = f;
		animationEnd = e;
		imageW = w;
		imageH = h;
		anim = animating;
		startMatrix.set(view.getImageMatrix());
	}
	
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		float[] start = new float[9];
		startMatrix.getValues(start);
		// Dividing the translation by the scale lets the following postScale by the start scale
		// restore it. For example, scale 2 and tx 100 give 50, which scales back to 100.
		float tx1 = start[2]/start[0];
		float ty1 = start[5]/start[4];
		
		Matrix m = view.getImageMatrix();
		
		m.setTranslate(tx1, ty1);
		if (start[0]<fatt) {
			m.postScale(start[0], start[4]);
			// The resulting scale is start × ((fatt-1)t+1). For example, start 1, fatt 3 and t 0.5
			// give 2.
			m.postScale((fatt-1)*interpolatedTime + 1,(fatt-1)*interpolatedTime + 1, pX, pY);
		} else {
			// The resulting scale is absolute. For example, start 4, fatt 2 and t 0.5 give 3.
			m.postScale(start[0] - (start[0]-fatt)*interpolatedTime, start[4] - (start[4]-fatt)*interpolatedTime, pX, pY);
		
			m.getValues(start);
			// keep the image from moving past the top-left edge
			if (start[2]>0) {
				start[2] = 0;
			}
			if (start[5]>0) {
				start[5] = 0;
			}
			// Scaled image size in pixels, used to keep the right and bottom edges within the
			// screen.
			float w = imageW * start[0];
			float h = imageH * start[4];
			
			// keep the right edge of the image on screen
			if (-start[2]+DeviceUtils.getWidth()>w) {
				start[2] = -(w-DeviceUtils.getWidth());
			}
			// and the bottom edge
			if (-start[5]+DeviceUtils.getHeight()>h) {
				start[5] = -(h-DeviceUtils.getHeight());
			}
			
			m.setValues(start);
		}
		
		// The view's own transform stays identity, so the only visible change comes through the
		// image matrix.
		t.setTransformationType(Transformation.TYPE_IDENTITY);
		// With an end listener, the last frame skips the progress report. Without one, it reports
		// exactly fatt.
		if (interpolatedTime == 1) {
			if (animationEnd != null) {
				animationEnd.animationHasEnd(view);
				return;
			}
		}
		if (anim != null) {
			anim.animating(1+(fatt-1)*interpolatedTime);
		}
	}

	
}
