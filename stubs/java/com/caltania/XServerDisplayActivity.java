/*
 * Stand-in for the bundled emulator's display (its X server running Wine), a host program that is
 * not rebuilt here. It only takes the extras EmulatorHost.launch starts it with and shows them.
 */
package com.caltania;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class XServerDisplayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Entorno " + getIntent().getIntExtra("container_id", 0) + ": "
                + getIntent().getStringExtra("exec_path"));
        setContentView(text);
    }
}
