/*
 * Checks the About screen and three custom views under Robolectric. Each test builds a real or
 * bare activity, then asserts on what the views show after setup or after measuring. The about
 * test reads the fields' text and visibility, then drives the home menu item. The preference test
 * attaches a fragment with a synchronous commit. The image-view tests pass in attributes built in
 * code and a drawable of known intrinsic size, then read back the measured sizes or the colour
 * filter.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutAndViewsTest
{
    @Test
    public void aboutScreenShowsVersionsAndUpClosesIt()
    {
        // setup() takes the activity through create, start and resume, so every field is filled
        // before the assertions read it.
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        AndromoAboutActivity activity = controller.get();

        assertEquals("Version 1.0", text(activity, R.id.app_version));
        TextView developer = activity.findViewById(R.id.app_developer);
        assertEquals(View.VISIBLE, developer.getVisibility());
        assertEquals("Developed by sampledev", developer.getText().toString());
        // The developer line must carry styling as well as text: exactly one StyleSpan has to lie
        // within it, so plain text would fail here even though the string matches.
        StyleSpan[] bold = ((Spanned) developer.getText()).getSpans(0, developer.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Build version 5.0.4/394", text(activity, R.id.build_version));
        assertEquals("Copyright 2017", text(activity, R.id.copyright));
        assertEquals("About Lagu Despacito", activity.getActionBar().getTitle().toString());
        // Each of these optional sections must be GONE, while the separator checked below still
        // shows.
        for (int id : new int[] {R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text})
        {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.about_separator).getVisibility());

        // Selecting android.R.id.home through the shadow reaches onOptionsItemSelected the way the
        // action bar's up arrow does, and the screen must finish itself in answer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferenceFragmentAttachesAndShows()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction at once, so isAdded and getView are already set without
        // idling the looper.
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();

        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getView());
        // The view's parent must be the very container passed to add, so the fragment inflated
        // into it.
        assertEquals(container, fragment.getView().getParent());
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawable()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 100x50 drawable: width 300 gives height 150; height 200 gives width 400.
        AspectRatioImageView byWidth = ratioView(activity, "matchWidth", null);
        // The 999 in the other dimension is far from the expected result: if the view honoured it,
        // the measured height would read 999, not 150.
        byWidth.measure(exactly(300), exactly(999));
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = ratioView(activity, "matchHeight", null);
        byHeight.measure(exactly(999), exactly(200));
        assertEquals(400, byHeight.getMeasuredWidth());

        // With both flags the result keeps the 2:1 shape inside both bounds. Height 100 gives
        // width 100 × 100 / 50 = 200, which fits in 300, while width 300 would need height 150,
        // above the 100 allowed.
        AspectRatioImageView both = ratioView(activity, "matchWidth|matchHeight", null);
        both.measure(exactly(300), exactly(100));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // A ratio parent 400 wide at a width ratio of 0.5 limits the width to 200.
        FrameLayout parent = new FrameLayout(activity);
        // The parent carries the id that the "@id/toolbar" ratio attribute in ratioView names.
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView limited = ratioView(activity, "matchWidth|matchHeight", "0.5");
        parent.addView(limited);
        limited.measure(exactly(300), exactly(300));
        assertEquals(200, limited.getMeasuredWidth());
        // Height follows from the capped width: 200 × 50 / 100 = 100.
        assertEquals(100, limited.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByState()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // The tint attribute alone must set a SRC_IN filter of that colour at construction, before
        // any state change.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // State lists match in order, so the pressed entry comes before the empty catch-all set:
        // the view is green when unpressed and blue when pressed.
        ColorStateList states = new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.GREEN});
        // setTint must apply the colour for the current, unpressed state right away.
        view.setTint(states, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Pressing changes the drawable state, and the filter must follow without another setTint
        // call.
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    private static AspectRatioImageView ratioView(Activity activity, String flags, String widthRatio)
    {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.resizeFlags, flags);
        // Only the limited case passes a ratio; otherwise the view gets no ratio parent at all.
        if (widthRatio != null)
        {
            builder.addAttribute(R.attr.ratioParent, "@id/toolbar").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        // The drawable's 100 by 50 intrinsic size is the 2:1 shape from which every expected size
        // in the measure test is derived.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size)
    {
        // EXACTLY makes each number a fixed size offered to the view, so the resize flags alone
        // decide which dimension it recomputes.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
