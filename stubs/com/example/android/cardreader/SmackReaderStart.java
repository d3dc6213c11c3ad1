/*
 * The start command: plays the phone's part under Robolectric, the app's host here. It starts
 * MainActivity on a phone with NFC, then holds each given SensorTag (the tag stand-in) to the
 * reader and prints the screen. Not picked up by `mvn test`; run it as
 *   mvn test -Dtest=SmackReaderStart -Dtags=UID:FLAG:DATA,UID:protected,...
 * with the UID, the flag word and the data word in hex, or "protected" for a read-protected flag.
 */
package com.example.android.cardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class SmackReaderStart {

    static final long FLAG_ADDRESS = 0x20001F00L;
    static final long DATA_ADDRESS = 0x20001F1CL;
    static final int[] FIELDS = {R.id.onoff_indicator, R.id.uid_field, R.id.Data1_label,
            R.id.Data1_field, R.id.Data2_label, R.id.Data2_field, R.id.Data3_label, R.id.Data3_field};

    @Test
    public void run() throws InterruptedException {
        Activity activity = start(true).get();
        print(activity);
        for (String given : System.getProperty("tags", "").split(",")) {
            if (given.isEmpty()) {
                continue;
            }
            String[] parts = given.split(":");
            SensorTag sensor = new SensorTag(SmackReader.HexStringToByteArray(parts[0]));
            if (parts[1].equals("protected")) {
                sensor.protect(FLAG_ADDRESS);
            } else {
                sensor.write(FLAG_ADDRESS, (int) Long.parseLong(parts[1], 16));
                sensor.write(DATA_ADDRESS, (int) Long.parseLong(parts[2], 16));
            }
            System.out.println("Tag " + given + " in the field:");
            Thread reader = bringToReader(activity, sensor);
            print(activity);
            System.out.println("Tag " + given + " taken away:");
            takeAway(sensor, reader);
            print(activity);
        }
    }

    /** Starts MainActivity on a phone with or without NFC. */
    static ActivityController<MainActivity> start(boolean nfc) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, nfc);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Hands the tag to the reader that the fragment registered, from a thread of its own as the
     * phone does, waits for a few reads and runs what the reader posted to the UI thread.
     */
    static Thread bringToReader(Activity activity, SensorTag sensor) throws InterruptedException {
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        Tag tag = sensor.tag();
        Thread reader = new Thread(() -> adapter.dispatchTagDiscovered(tag));
        reader.start();
        sensor.awaitReads(3, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** Takes the tag out of the field, waits for the reader to end and runs what it posted. */
    static void takeAway(SensorTag sensor, Thread reader) throws InterruptedException {
        sensor.takeAway();
        reader.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the screen's eight fields, in the order of FIELDS. */
    static String[] screen(Activity activity) {
        String[] texts = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            texts[i] = ((TextView) activity.findViewById(FIELDS[i])).getText().toString();
        }
        return texts;
    }

    private static void print(Activity activity) {
        String[] texts = screen(activity);
        for (int i = 0; i < FIELDS.length; i++) {
            System.out.println("  " + activity.getResources().getResourceEntryName(FIELDS[i])
                    + ": " + texts[i]);
        }
    }
}
