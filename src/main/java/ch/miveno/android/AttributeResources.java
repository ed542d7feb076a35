package ch.miveno.android;

/**
 * The attribute sets of the app's own views and navigation XML, in the index order their readers
 * use (res/values/attrs.xml declares them in that order).
 */
public final class AttributeResources {
    private AttributeResources() {
    }

    public static final class NavigationStyleables {
        public static final int[] NavigationItem = R.styleable.NavigationItem;
        public static final int[] WebNavigationItem = R.styleable.WebNavigationItem;
        public static final int[] NavigationDrawerFragment = R.styleable.NavigationDrawerFragment;
        public static final int[] AnimationImageView = R.styleable.AnimationImageView;
        public static final int[] AdjustingImageView = R.styleable.AdjustingImageView;
        public static final int[] NetworkImageView = R.styleable.NetworkImageView;
        public static final int[] DealView = R.styleable.DealView;

        private NavigationStyleables() {
        }
    }
}
