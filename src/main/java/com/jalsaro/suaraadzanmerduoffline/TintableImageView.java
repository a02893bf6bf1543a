/*
 * An ImageView that tints its image through a color filter taken from a ColorStateList, set from
 * the tint XML attribute or through setTint. The color is chosen for the view's current drawable
 * state, and drawableStateChanged recomputes it when that state changes, so states such as pressed
 * can show different colors.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	private void applyTint() {
		// Color 0 is used when the list has no entry for the current state.
		if (tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}
	
	private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing tint resource is swallowed, leaving tintList null and the view untinted.
        try {
	        if (context != null) {
	        	TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
	        	
	        	// A resource reference is resolved through AppCompatResources so color state list
	        	// resources also load on older platforms; an inline color has no resource id and
	        	// is read directly.
	        	int resource = a.getResourceId(R.styleable.TintableImageView_tint, 0);
	        	
	        	if (resource != 0) {
	        		tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resource);
	        	} else {
	        		tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
	        	}
	        	
	        	a.recycle();
	        	applyTint();
	        }
        } catch (Resources.NotFoundException e) {}
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initFromAttributes(context, attrs, defStyleAttr);
	}
	
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		
		// A null list removes any filter instead of keeping the previous color.
		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			this.invalidate();
		} else {
			super.clearColorFilter();
		}
	}
	
	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list gives one color for every state, so recomputing is skipped.
        if (tintList != null && tintList.isStateful())
        	applyTint();
    }
}
