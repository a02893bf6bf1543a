package com.jalsaro.suaraadzanmerduoffline;

/**
 * The attribute arrays that the custom views read, looked up through one place.
 */
public final class Res {

    private Res() {
    }

    public static final class Styleable {

        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
