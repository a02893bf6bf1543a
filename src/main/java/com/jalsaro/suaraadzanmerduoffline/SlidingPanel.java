/*
 * A LinearLayout that loads the R.anim.fade animation once at construction, gives it a duration
 * read from the SlidingPanel_animationDuration attribute, and sets the panel to GONE when that
 * animation ends. Its visibility is also written to and read back from saved instance state, so a
 * panel that was hidden stays hidden after the view hierarchy is recreated.
 */
package com.jalsaro.suaraadzanmerduoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel with a configurable animation duration that hides itself when its animation ends.
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Animation length in milliseconds; the constructor replaces it with the XML attribute, which
     * itself falls back to 300 when absent.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    /**
     * Listener attached to fadeAnimation; only the end callback does anything.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Hiding on end rather than at start lets the animation play out while the panel
				// is still drawn; GONE also gives up its layout space.
				setVisibility(GONE);
			}
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);

        duration = t.getInt(R.styleable.SlidingPanel_animationDuration, 300); // 300 by default
        t.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Overrides any duration declared in the animation resource, so the XML attribute on the
        // panel controls timing.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState; the superclass gets its
        // wrapped part back before visibility is applied.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    /**
     * Saved state of the panel.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: superclass data first, then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Lets the framework rebuild a SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


}
