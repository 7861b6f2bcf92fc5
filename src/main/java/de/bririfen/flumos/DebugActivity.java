/*
 * Shows two NumberInputElement views in the debug layout. Each gets the same first constructor
 * value and setInfo value but a different boolean flag, plus one data byte.
 */
package de.bririfen.flumos;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import de.bririfen.flumos.element.NumberInputElement;

public class DebugActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        LinearLayout ll = findViewById(R.id.debug_content);

        NumberInputElement testPos = new NumberInputElement(2, false);
        testPos.setInfo(1);
        // The cast wraps 128 to the byte -128; below, 251 becomes -5.
        testPos.setData(new byte[]{(byte) 128});

        NumberInputElement testNeg = new NumberInputElement(2, true);
        testNeg.setInfo(1);
        testNeg.setData(new byte[]{(byte) 251});

        ll.addView(testPos.inflate(this, getLayoutInflater(), ll));
        ll.addView(testNeg.inflate(this, getLayoutInflater(), ll));
    }
}
