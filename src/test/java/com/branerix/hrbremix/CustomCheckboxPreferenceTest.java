/*
 * Checks that binding a CustomCheckboxPreference to a hand-built row lifts the single-line limit
 * from its title view.
 */
package com.branerix.hrbremix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity,
                Robolectric.buildAttributeSet().build());
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Single-line sets max lines to 1, so a max of Integer.MAX_VALUE afterwards can only come
        // from the binding.
        title.setSingleLine(true);
        row.addView(title);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setId(android.R.id.checkbox);
        row.addView(checkBox);

        // The holder wraps the row, so the preference finds the title and checkbox through these
        // framework ids.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
