package com.music.newpunjabisongs;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picture is 60×40, so each mode must keep 3:2. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private View root;

    @Before
    public void inflateAndMeasure() {
        root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.aspect_ratio_example, null);
        root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);
    }

    @Test
    public void heightFollowsWidth() {
        View view = root.findViewById(R.id.height_from_width);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(267, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        View view = root.findViewById(R.id.width_from_height);
        assertEquals(135, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void fitsInsideItsShareOfTheRatioView() {
        View view = root.findViewById(R.id.fit_inside);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(67, view.getMeasuredHeight());
    }
}
