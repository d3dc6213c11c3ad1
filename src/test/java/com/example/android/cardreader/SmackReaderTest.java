/*
 * Drives SmackReader end to end. Each test writes a flag word and a data word into a SensorTag and
 * hands its tag to the reader that MainActivity's fragment registered. It reads the screen while
 * the tag is held, then takes the tag away. SensorTag counts its 0x80 read commands, which lets
 * the helpers wait until the reader has polled. The last test calls the static conversion helpers
 * directly.
 */
package com.example.android.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmackReaderTest {

    /**
     * Shown in the UID field as uppercase hex with a trailing " hex", as 04A224B2 hex.
     */
    private static final byte[] UID = {0x04, (byte) 0xA2, 0x24, (byte) 0xB2};
    /**
     * Measurement times follow the clock, so only their HH:MM:SS shape is checked.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d";

    /**
     * Both addresses are multiples of four, so SensorTag answers with 0x80 and the stored word,
     * and any address left unwritten reads as zero.
     */
    private static SensorTag sensor(int flag, int data) {
        SensorTag sensor = new SensorTag(UID);
        sensor.write(SmackReaderStart.FLAG_ADDRESS, flag);
        sensor.write(SmackReaderStart.DATA_ADDRESS, data);
        return sensor;
    }

    /** The six label and data fields while the tag is held to the reader; then it is taken away. */
    private static String[] hold(MainActivity activity, SensorTag sensor) throws InterruptedException {
        Thread reader = SmackReaderStart.bringToReader(activity, sensor);
        String[] screen = SmackReaderStart.screen(activity);
        SmackReaderStart.takeAway(sensor, reader);
        // The screen is captured before takeAway, so it shows what was displayed while the tag was
        // held; indices 2 to 7 skip the indicator and UID fields.
        return Arrays.copyOfRange(screen, 2, 8);
    }

    private static String[] hold(SensorTag sensor) throws InterruptedException {
        return hold(SmackReaderStart.start(true).get(), sensor);
    }

    @Test
    public void tagInTheFieldTurnsTheIndicatorOnAndShowsItsUidUntilTakenAway() throws Exception {
        MainActivity activity = SmackReaderStart.start(true).get();
        SensorTag sensor = sensor(0x11, 0x66668000);
        TextView indicator = activity.findViewById(R.id.onoff_indicator);
        // bringToReader returns only after three reads, or ten seconds, and after running the UI
        // work that was posted, so the indicator is already updated here.
        Thread reader = SmackReaderStart.bringToReader(activity, sensor);
        assertEquals("ON--ON--ON--ON", indicator.getText().toString());
        assertEquals(Color.GREEN, indicator.getCurrentTextColor());
        assertEquals("04A224B2 hex",
                ((TextView) activity.findViewById(R.id.uid_field)).getText().toString());
        SmackReaderStart.takeAway(sensor, reader);
        // The reader thread must end once the tag is lost, and the indicator falls back to OFF.
        assertFalse(reader.isAlive());
        assertEquals("OFF--OFF--OFF", indicator.getText().toString());
        assertEquals(Color.RED, indicator.getCurrentTextColor());
    }

    @Test
    public void flag11ShowsTemperatureHumidityAndTime() throws Exception {
        String[] fields = hold(sensor(0x11, 0x66668000));
        assertArrayEquals(new String[] {"Temperature", "26.0 °C", "Humidity", "50.0 %",
                "Measurement Real-Time"}, Arrays.copyOf(fields, 5));
        assertTrue(fields[5], fields[5].matches(TIME));
    }

    @Test
    public void flag12ShowsPressureAndTime() throws Exception {
        String[] fields = hold(sensor(0x12, 0x0640));
        assertArrayEquals(new String[] {"Pressure", "1.00 bar", "Measurement Real-Time"},
                Arrays.copyOf(fields, 3));
        assertTrue(fields[3], fields[3].matches(TIME));
        // Flag 0x12 fills two pairs, so the third pair stays empty.
        assertArrayEquals(new String[] {"", ""}, Arrays.copyOfRange(fields, 4, 6));
    }

    @Test
    public void flags13And14ShowCarbonDioxideAndTemperature() throws Exception {
        assertArrayEquals(new String[] {"Carbon Dioxide", "500 ppm", "", "", "", ""},
                hold(sensor(0x13, 0x01F4)));
        assertArrayEquals(new String[] {"Temperature", "23.5 °C", "", "", "", ""},
                hold(sensor(0x14, 235)));
    }

    @Test
    public void unknownFlagClearsTheFieldsAndProtectedFlagSaysSo() throws Exception {
        MainActivity activity = SmackReaderStart.start(true).get();
        // Filling the fields first shows that the unknown flag 0x15 clears text left by an earlier
        // tag, not merely that the fields start empty.
        hold(activity, sensor(0x11, 0x66668000));
        assertArrayEquals(new String[] {"", "", "", "", "", ""}, hold(activity, sensor(0x15, 0x66668000)));
        SensorTag locked = sensor(0x11, 0x66668000);
        // A protected flag address makes SensorTag reply 0xC0 instead of the word, and the first
        // pair reports this.
        locked.protect(SmackReaderStart.FLAG_ADDRESS);
        assertArrayEquals(new String[] {"--------------------", "Address read protected", "", "", "", ""},
                hold(activity, locked));
    }

    @Test
    public void tagWithoutNfcAIsLeftAlone() throws Exception {
        MainActivity activity = SmackReaderStart.start(true).get();
        SensorTag sensor = sensor(0x11, 0x66668000);
        // Only NFC-B is listed and no connected technology is set.
        Tag tag = new Tag(UID, new int[] {TagTechnology.NFC_B}, new Bundle[] {new Bundle()}, 1, 0L, sensor);
        // Dispatched directly, because bringToReader would wait ten seconds for reads that never
        // come.
        Thread reader = new Thread(
                () -> shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag));
        reader.start();
        reader.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // The reader returns without touching the screen, which still shows the waiting state.
        assertFalse(reader.isAlive());
        assertArrayEquals(new String[] {"OFF--OFF--OFF", "Waiting..."},
                Arrays.copyOf(SmackReaderStart.screen(activity), 2));
    }

    @Test
    public void helpersConvertAsDocumented() {
        assertArrayEquals(new byte[] {0x47, 0x11}, SmackReader.HexStringToByteArray("4711"));
        // An odd-length hex string fails on its missing last digit.
        assertThrows(StringIndexOutOfBoundsException.class, () -> SmackReader.HexStringToByteArray("471"));
        assertEquals("4711AF00", SmackReader.ByteArrayToHexString(new byte[] {0x47, 0x11, (byte) 0xAF, 0}));
        // 0xFF00 reads as signed big-endian, giving -256, while 0x0100 gives 256.
        assertEquals("-256", SmackReader.ByteArrayToDecString(new byte[] {(byte) 0xFF, 0x00}));
        assertEquals("256", SmackReader.ByteArrayToDecString(new byte[] {0x01, 0x00}));
        // An empty array throws rather than giving zero.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> SmackReader.ByteArrayToDecString(new byte[0]));
        // Traced: 47 11, then the length 04 of the four ID bytes, then A0 00 00 02.
        assertArrayEquals(new byte[] {0x47, 0x11, 0x04, (byte) 0xA0, 0x00, 0x00, 0x02},
                SmackReader.BuildSelectApdu("A0000002"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> SmackReader.BuildSelectApdu("A00"));
    }
}
