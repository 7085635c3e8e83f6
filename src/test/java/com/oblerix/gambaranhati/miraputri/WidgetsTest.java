/*
 * Checks two custom widgets under Robolectric. One is how many columns ColumnGridLayoutManager
 * ends up with on different screen configurations, the other is that CustomCheckboxPreference lets
 * its title wrap. The column tests attach a RecyclerView to a real activity and idle the main
 * looper so that layout runs before the span count is read.
 */
package com.oblerix.gambaranhati.miraputri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
        /**
         * Requests 3 columns and returns the count in effect after layout. With reattached true,
         * the view is detached and attached again first, which shows whether any adjustment is
         * applied a second time.
         */
        private static int columnsShown(boolean reattached)
        {
                Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
                RecyclerView recyclerView = new RecyclerView(activity);
                ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
                recyclerView.setLayoutManager(layoutManager);
                activity.setContentView(recyclerView);
                shadowOf(Looper.getMainLooper()).idle();
                if (reattached)
                {
                        // Replacing the content detaches the RecyclerView before it is set back.
                        activity.setContentView(new View(activity));
                        activity.setContentView(recyclerView);
                        shadowOf(Looper.getMainLooper()).idle();
                }
                return layoutManager.getSpanCount();
        }

        @Test
        @Config(qualifiers = "large-land")
        public void largeLandscapeScreenGainsColumns()
        {
                // On a large landscape screen the requested 3 becomes 4, and it stays 4 after
                // reattaching rather than growing again.
                assertEquals(4, columnsShown(false));
                assertEquals(4, columnsShown(true));
        }

        @Test
        @Config(qualifiers = "normal-land")
        public void normalScreenKeepsTheRequestedCount()
        {
                // A normal-size landscape screen leaves the requested 3 unchanged.
                assertEquals(3, columnsShown(false));
        }

        @Test
        public void checkboxTitleWraps()
        {
                CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
                LinearLayout view = new LinearLayout(RuntimeEnvironment.getApplication());
                TextView title = new TextView(RuntimeEnvironment.getApplication());
                // The title gets the platform title id so that binding can find it.
                title.setId(android.R.id.title);
                title.setSingleLine(true);
                view.addView(title);

                preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
                assertFalse(title.isSingleLine());

                // A view with no title child must bind without throwing; nothing is asserted here
                // beyond that.
                preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(
                        new LinearLayout(RuntimeEnvironment.getApplication())));
        }
}
