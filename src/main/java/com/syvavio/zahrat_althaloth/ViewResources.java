package com.syvavio.zahrat_althaloth;

/** The app's styleable attribute sets, in the order their views read them. */
final class ViewResources {

    private ViewResources() {
    }

    static final class styleable {

        /** matchDimension, ratioHeight, ratioView, ratioWidth. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
