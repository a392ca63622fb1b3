package com.cynelor.laguiklimbandoffline;

/**
 * Attribute sets of this app's own views, as aapt generates them from res/values/attrs.xml.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {

        /**
         * Indices: 0 adjust, 1 heightRatio, 2 relativeTo, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
