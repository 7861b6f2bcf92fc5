/*
 * Checks that the package manager resolves DebugActivity from an explicit intent, then starts it
 * and reads the input text of each child of its content container.
 */
package de.bririfen.flumos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void explicitIntentShowsBothNumberElements() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        ViewGroup content = debug.findViewById(R.id.debug_content);
        // Exactly two elements are expected, one child view each.
        assertEquals(2, content.getChildCount());
        assertEquals("1.28", shown(content, 0));
        assertEquals("-0.05", shown(content, 1)); // the signed byte 0xFB
    }

    private static String shown(ViewGroup content, int i) {
        // Each child is expected to hold a TextView with the id element_input_text.
        return ((TextView) content.getChildAt(i).findViewById(R.id.element_input_text)).getText().toString();
    }
}
