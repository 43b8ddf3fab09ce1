/*
 * Checks three parts of the screen on Robolectric: the toolbar and control colours of the running
 * player activity, the parent lookup of AndromoActivity.ParentFinder, and how AspectRatioImageView
 * sizes itself. The toolbar test starts everything through Host and waits for AudioService to play
 * before it reads any view. The Child activity returns whatever parent names the test puts in its
 * static array. Each measuring case builds its own view inside a fresh FrameLayout, so no case
 * affects another.
 */
package com.syvavio.zahrat_althaloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void theToolbarShowsTheTitleAndMenuWithoutUpArrowAndTheControlsTakeItsColours() {
        Host host = new Host();
        Audio530047 activity = host.start(null);
        // Waiting for playback lets the main looper and the started services run, so the
        // activity's startup work is done before any view is read.
        host.until(() -> host.service(AudioService.class).isPlaying());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio530047_activity_title), toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.stop));
        // With DISPLAY_HOME_AS_UP masked out, the display options are zero only when the up
        // affordance is off.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNull(toolbar.getNavigationIcon());

        TypedValue overlay = new TypedValue();
        // Resolving with resolveRefs true leaves the style that toolbar_theme points at in
        // resourceId; the assertion fails if the theme lacks the attribute.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.toolbar_theme, overlay, true));
        TypedArray colors = activity.obtainStyledAttributes(overlay.resourceId,
            new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // Indexes 0 and 1 follow the order of the attribute array above, and the default 0 comes
        // back for a colour the overlay does not set.
        int primary = colors.getColor(0, 0);
        int secondary = colors.getColor(1, 0);
        colors.recycle();
        TypedArray own = activity.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // The base theme's primary text colour must differ from the overlay's, so the checks below
        // show that the controls take the toolbar overlay's colours.
        assertNotEquals(own.getColor(0, 0), primary);
        own.recycle();
        assertNotEquals(primary, secondary);
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
            assertEquals(primary, ((TextView) activity.findViewById(id)).getCurrentTextColor());
        // The pause icon is tinted with the primary colour and the shuffle indicator with the
        // secondary, both in SRC_IN mode, which keeps the icon's shape and replaces its colour.
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN),
                     ((ImageView) activity.findViewById(R.id.pause)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN),
                     ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    /** An activity whose list of parents names another activity of the app. */
    public static class Child extends Audio530047 {
        /**
         * Static, so the test can swap the names after the activity is built;
         * getParentClassNamesArray reads it on every call, and it is null until the test sets it.
         */
        static String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }
    }

    @Test
    public void aParentIsReachableOnlyWhenAnotherActivityOfTheAppIsNamed() {
        AndromoActivity.ParentFinder finder = new AndromoActivity.ParentFinder();
        Child child = Robolectric.buildActivity(Child.class).get();
        // The child's own name plus an unknown name gives no parent, while naming Audio530047,
        // another activity of the app, makes one reachable.
        Child.parents = new String[] {"FrameTest$Child", "NoSuchActivity"};
        assertFalse(finder.isReachable(child, "material"));
        Child.parents = new String[] {"FrameTest$Child", "Audio530047"};
        assertTrue(finder.isReachable(child, "material"));
    }

    /**
     * The 400 x 200 drawable gives a 2:1 ratio. The ancestor is never measured or laid out, so its
     * 500 x 400 size exists only in its layout params.
     */
    private static int[] measure(String match, String ratioWidth, String ratioHeight, int widthSpec, int heightSpec) {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.matchDimension, match)
            .addAttribute(R.attr.ratioView, "@id/recycler")
            .addAttribute(R.attr.ratioWidth, ratioWidth)
            .addAttribute(R.attr.ratioHeight, ratioHeight)
            .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(500, 400));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void anAspectRatioImageViewMeasuresToItsDrawablesRatio() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // A width fixed at 300 gives 300 / 2 = 150 high, and a height fixed at 300 gives 600 wide.
        assertArrayEquals(new int[] {300, 150}, measure("width", "1.0", "1.0", exactly(300), unspecified));
        assertArrayEquals(new int[] {600, 300}, measure("height", "1.0", "1.0", unspecified, exactly(300)));
        // With both sides matched, the tighter limit wins: 100 high allows 200 wide within 1000,
        // and 300 wide allows 150 high within 1000.
        assertArrayEquals(new int[] {200, 100}, measure("width|height", "1.0", "1.0", atMost(1000), atMost(100)));
        assertArrayEquals(new int[] {300, 150}, measure("width|height", "1.0", "1.0", atMost(300), atMost(1000)));
        // the ancestor (500 x 400) scaled by the ratios bounds the image: 250 x 100 fits 200 x 100
        assertArrayEquals(new int[] {200, 100}, measure("width|height", "0.5", "0.25", atMost(1000), atMost(1000)));
    }

    /**
     * Replaces JUnit's array check only to put both sizes in the message as width x height, so
     * both arrays must hold at least two values.
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.Assert.assertArrayEquals(expected[0] + "x" + expected[1] + " != " + actual[0] + "x" + actual[1],
                                           expected, actual);
    }
}
