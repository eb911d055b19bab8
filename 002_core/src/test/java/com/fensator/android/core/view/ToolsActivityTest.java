/*
 * Checks, through a small subclass, that ToolsActivity's root view is the window's content
 * container holding the view given to setContentView, and that its context is the activity itself.
 */
package com.fensator.android.core.view;

import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    public static class AppActivity extends ToolsActivity {
        TextView content;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new TextView(this);
            setContentView(content);
        }
    }

    @Test
    public void rootViewHoldsContentAndContextIsTheActivity() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertSame(activity.findViewById(android.R.id.content), activity.getRootView());
        // The TextView set in onCreate is the container's first child, so getRootView wraps the
        // content rather than being it.
        assertSame(activity.content, activity.getRootView().getChildAt(0));
        assertSame(activity, activity.getContext());
    }
}
