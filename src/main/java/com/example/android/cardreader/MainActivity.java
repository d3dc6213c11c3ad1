/*
 * Puts SmackReaderFragment over the whole content view at launch.
 */
package com.example.android.cardreader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The start: shows the SmackReaderFragment.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SmackReaderFragment())
                    .commit();
        }
    }
}
