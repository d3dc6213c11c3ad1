/*
 * Starts MainActivity under Robolectric with and without the NFC feature. It checks the first
 * screen and that the callback given to reader mode is the fragment's own reader. It also checks
 * that pausing and resuming the activity turn reader mode off and on.
 */
package com.example.android.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The screen before any tag has been seen: the placeholder UID text and a red OFF indicator.
     */
    private static void assertWaitingScreen(MainActivity activity) {
        assertEquals("Waiting...", ((TextView) activity.findViewById(R.id.uid_field)).getText().toString());
        TextView indicator = activity.findViewById(R.id.onoff_indicator);
        assertEquals("OFF--OFF--OFF", indicator.getText().toString());
        assertEquals(Color.RED, indicator.getCurrentTextColor());
    }

    @Test
    public void startWithNfcShowsWaitingScreenAndReadsWithTheFragmentsReader() {
        MainActivity activity = SmackReaderStart.start(true).get();
        assertWaitingScreen(activity);
        SmackReaderFragment fragment = (SmackReaderFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        assertTrue(nfc.isInReaderMode());
        // The callback is read by reflection from the shadow's readerCallback field, and it must
        // be the very object that the fragment holds.
        assertSame(fragment.mSmackReader, ReflectionHelpers.getField(nfc, "readerCallback"));
        // Pins the reader flags, so any change to which tag kinds are polled, or to the NDEF
        // check, fails here.
        assertEquals(NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                SmackReaderFragment.READER_FLAGS);
    }

    @Test
    public void startWithoutNfcShowsTheSameScreenWithoutReaderMode() {
        MainActivity activity = SmackReaderStart.start(false).get();
        assertWaitingScreen(activity);
        // Without the NFC feature there is no adapter, yet the screen must still come up as usual.
        assertNull(NfcAdapter.getDefaultAdapter(activity));
    }

    @Test
    public void pauseTurnsReaderModeOffAndResumeTurnsItOn() {
        ActivityController<MainActivity> controller = SmackReaderStart.start(true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(controller.get()));
        // setup() leaves the activity resumed, so pause is the first lifecycle change.
        controller.pause();
        assertFalse(nfc.isInReaderMode());
        controller.resume();
        assertTrue(nfc.isInReaderMode());
    }
}
