/*
 * Acts as the NFC reader-mode callback that connects to an NFC-A tag, sends a first command whose
 * OK reply publishes the tag UID, and then polls the tag in a loop. Each poll reads a flag word.
 * The flag's last byte selects how a second data word is decoded: temperature and humidity,
 * pressure, temperature, or carbon dioxide. The scaled values go to the GuiCallback as three
 * label/value pairs, along with the time of the poll. Connection state is reported through the
 * same callback when the connect succeeds and when an IOException occurs, and the finally block
 * closes the tag however the session ends. Static helpers convert between hex strings, byte arrays
 * and decimal strings for the commands and logs.
 */
package com.example.android.cardreader;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.example.android.common.logger.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SmackReader implements NfcAdapter.ReaderCallback {

    /**
     * Sent only once the poll count reaches n, and the tag is expected to drop the link in reply.
     */
    private static final String DESEL_DAND = "4812";
    /**
     * First command after connecting; a reply starting with 0x47 is taken as OK and publishes the
     * UID.
     */
    private static final String PROT_DAND = "4711";
    private static final String READ_WORD = "80";
    /**
     * Eight hex digits appended after READ_WORD, so each read command is five bytes: one command
     * byte and a four-byte address.
     */
    private static final String Data_address = "20001F1C";
    private static final String Data_flag_address = "20001F00";


    private static final String TAG = "SmackReader";

    // Weak references to prevent retain loop.
    private WeakReference<GuiCallback> mUidCallback;

    private WeakReference<GuiCallback> mDataCallback;

    private WeakReference<GuiCallback> monoffCallback;

    /**
     * Implemented by the GUI; every method is invoked on the thread running onTagDiscovered, so
     * implementations must move view work to the UI thread themselves.
     */
    public interface GuiCallback {
        /**
         * Called when the tag UID has been received.
         *
         * @param uid
         */

        void onUidReceived(String uid);
        /**
         * connectionlost is sent only when an IOException ends the session; connectionestablished
         * is sent right after connect succeeds.
         */
        void connectionlost();
        void connectionestablished();

        /**
         * Receives three label/value pairs; unused pairs are passed as empty strings, and six
         * empty strings clear the display.
         */
        void onDataReceived(String label1, String data1, String label2, String data2, String label3, String data3);
    }

    /**
     * Wraps the one callback in three weak references, and UID, data and connection-state
     * notifications each go through their own.
     */
    public SmackReader(GuiCallback callback) {

        mUidCallback = new WeakReference<GuiCallback>(callback);
        mDataCallback = new WeakReference<GuiCallback>(callback);
        monoffCallback = new WeakReference<GuiCallback>(callback);

    }

    /**
     * Runs the whole session for one tag and blocks its calling thread until the poll count
     * reaches n or an exception ends the loop.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        byte[] response;
        byte[] command;

        Log.i(TAG, "New tag discovered");

        try {
            // Waits one second before opening the tag; an interruption is only printed and the
            // session continues.
            TimeUnit.SECONDS.sleep(1);
        }catch(InterruptedException ex){
            ex.printStackTrace();
        }

        // NfcA.get returns null for a tag without NFC-A technology, in which case nothing at all
        // is done.
        NfcA nfcaTag = NfcA.get(tag);

        if(nfcaTag != null) {
            // Timeout in milliseconds applied to each transceive below.
            nfcaTag.setTimeout(2000);

            try{
                nfcaTag.connect();

                // Signals the GUI before any command is sent, so the indicator turns on even if
                // the first exchange fails.
                monoffCallback.get().connectionestablished();

                Log.i(TAG, "Atqa Response: " + ByteArrayToHexString(nfcaTag.getAtqa()));
                Log.i(TAG, "Sak  Response: " + nfcaTag.getSak());
                Log.i(TAG, "UID: " + ByteArrayToHexString(tag.getId()));





                command = HexStringToByteArray(PROT_DAND);
                Log.i(TAG, "Command: " + PROT_DAND);

                Log.i(TAG, "Sending: " + ByteArrayToHexString(command));
                response = nfcaTag.transceive(command);

                // The first reply byte is a status code; only 0x47 publishes the UID, and every
                // other value, logged or not, still falls through to the polling loop.
                if (response[0] == (byte) 0xAA) {
                    Log.e(TAG, "Error: PICC detected CRC error!");

                } else if (response[0] == (byte) 0xA5) {
                    Log.e(TAG, "Error: PICC detected CRC and Parity error!");

                } else if (response[0] == (byte) 0xAF) {
                    Log.e(TAG, "Error: PICC detected Unknown command!");

                } else if (response[0] == (byte) 0x47) {
                    Log.i(TAG, "Received: " + ByteArrayToHexString(response) + " (OK)");

                    mUidCallback.get().onUidReceived(ByteArrayToHexString(tag.getId()));

                }

                Log.i(TAG, "read Data");
                int count;
                int n = 10000000; // number of reads before the tag is deselected


                byte[] data = null;
                count = 0;

                // Taken at each poll, so "Measurement Real-Time" shows the time of the reading.
                Date currentTime;


                // Each pass does one flag read plus, depending on its result, one data read; the
                // block is left only through the return after the deselect command or an
                // exception.
                while (true) {
               if(count >= n ){
                   Log.i(TAG, "Command: " + DESEL_DAND);
                   command = HexStringToByteArray(DESEL_DAND);
                   Log.i(TAG, "Sending: " + ByteArrayToHexString(command));
                   Log.i(TAG, "A TAG lost error message is expected here!");
                   // If this transceive throws, the catch block reports connectionlost; if it
                   // returns, the method returns without that callback and the finally block
                   // closes the tag.
                   response = nfcaTag.transceive(command);
                   return;
               }

                currentTime = Calendar.getInstance().getTime();

                // Reads the four-byte flag word; a reply is the status byte followed by the word,
                // so response[4] is the word's last byte.
                command = HexStringToByteArray(READ_WORD + Data_flag_address);


                        response = nfcaTag.transceive(command);

                        // Of the non-OK statuses, only 0xDD and 0xC0 update the display; CRC,
                        // parity and unknown-command replies are only logged and leave the
                        // previous values shown.
                        if (response[0] == (byte) 0xAA) {
                            Log.e(TAG, "Error: PICC detected CRC error!");

                        } else if (response[0] == (byte) 0xA5) {
                            Log.e(TAG, "Error: PICC detected CRC and Parity error!");

                        } else if (response[0] == (byte) 0xAF) {
                            Log.e(TAG, "Error: PICC detected Unknown command!");

                        } else if (response[0] == (byte) 0xDD) {
                            Log.e(TAG, "Error: Address is not word aligned!");
                            mDataCallback.get().onDataReceived("----","Error reading", "","","","");

                        } else if (response[0] == (byte) 0xC0) {
                            Log.i(TAG, "Address read protected ");
                            mDataCallback.get().onDataReceived("--------------------", "Address read protected", "", "","","");

                        } else if (response[0] == (byte) 0x80) {
                            Log.i(TAG, "Received data (OK)" + response[4]);

                        // The flag byte picks the decoding: 0x11 temperature and humidity, 0x12
                        // pressure, 0x14 temperature, 0x13 carbon dioxide; any other value blanks
                        // all six fields.
                        if (response[4] == 0x11) {
                            command = HexStringToByteArray(READ_WORD + Data_address);
                            // Each branch issues the same data read and decodes it only after a
                            // 0x80 status; other statuses are only logged.
                            response = nfcaTag.transceive(command);

                            if (response[0] == (byte) 0xAA) {
                                Log.e(TAG, "Error: PICC detected CRC error!");

                            } else if (response[0] == (byte) 0xA5) {
                                Log.e(TAG, "Error: PICC detected CRC and Parity error!");

                            } else if (response[0] == (byte) 0xAF) {
                                Log.e(TAG, "Error: PICC detected Unknown command!");

                            } else if (response[0] == (byte) 0xDD) {
                                Log.e(TAG, "Error: Address is not word aligned!");


                            } else if (response[0] == (byte) 0x80) {
                                Log.i(TAG, "Received data (OK)");

                                // Drops the status byte and keeps the four data bytes, read as two
                                // big-endian 16-bit words.
                                data = Arrays.copyOfRange(response, 1, 5);

                                int c = data[0];
                                int d = data[1];
                                // The masks undo sign extension from the byte-to-int conversion: c
                                // = (byte) 0x9C gives c << 8 = 0xFFFF9C00, and & 0xFF00 leaves
                                // 0x9C00.
                                double TMP = (((d & 0xFF) | ((c << 8) & 0xFF00)));
                                String sTMP;

                                // Maps the raw 0..65535 word onto -40..125 °C: raw 0x6666 = 26214
                                // gives 26214 * 165 / 65536 ≈ 66.0, and subtracting 40 gives 26.0.
                                TMP = (TMP * 165 / 65536) - 40;

                                sTMP = String.format("%.1f", TMP);

                                c = data[2];
                                d = data[3];
                                TMP = (((d & 0xFF) | ((c << 8) & 0xFF00)));
                                String sRH;

                                // Maps the second word onto 0..100 %: raw 0x8000 = 32768 gives
                                // 50.0.
                                TMP = (TMP * 100 / 65536);

                                sRH = String.format("%.1f", TMP);
                                // substring(11, 19) takes the HH:mm:ss part of Date.toString's
                                // fixed-width format.
                                mDataCallback.get().onDataReceived("Temperature", sTMP + " °C", "Humidity", sRH + " %","Measurement Real-Time", currentTime.toString().substring(11, 19));

                            }else if (response[0] == (byte) 0xC0) {
                                Log.i(TAG, "Address read protected ");
                            }else{
                                Log.i(TAG, "Receiving is not working, error: " + response[0]);
                            }

                        } else if (response[4] == 0x12) {
                            command = HexStringToByteArray(READ_WORD + Data_address);
                            response = nfcaTag.transceive(command);

                            if (response[0] == (byte) 0xAA) {
                                Log.e(TAG, "Error: PICC detected CRC error!");

                            } else if (response[0] == (byte) 0xA5) {
                                Log.e(TAG, "Error: PICC detected CRC and Parity error!");

                            } else if (response[0] == (byte) 0xAF) {
                                Log.e(TAG, "Error: PICC detected Unknown command!");

                            } else if (response[0] == (byte) 0xDD) {
                                Log.e(TAG, "Error: Address is not word aligned!");


                            } else if (response[0] == (byte) 0x80) {
                                data = Arrays.copyOfRange(response, 1, 5);

                                // This layout uses only the second word; the first two data bytes
                                // are ignored.
                                int c = data[2];
                                int d = data[3];
                                double TMP = (((d & 0xFF) | ((c << 8) & 0xFF00)));
                                // Raw 1600 (0x0640) gives 1.00 bar.
                                TMP = (TMP / 1600);
                                String sTMP = String.format("%.2f", TMP);

                                Log.i(TAG, "Received pressure: " + sTMP + ".");

                                // Pressure is sent in the first pair and the poll time in the
                                // second, with the third pair left empty.
                                mDataCallback.get().onDataReceived("Pressure", sTMP + " bar","Measurement Real-Time", currentTime.toString().substring(11, 19), "", "");

                            } else if (response[0] == (byte) 0xC0) {
                                Log.i(TAG, "Address read protected ");
                            }else{
                                Log.i(TAG, "Receiving is not working, error: " + response[0]);

                            }


                        } else if (response[4] == 0x14) {
                            command = HexStringToByteArray(READ_WORD + Data_address);
                            response = nfcaTag.transceive(command);

                            if (response[0] == (byte) 0xAA) {
                                Log.e(TAG, "Error: PICC detected CRC error!");

                            } else if (response[0] == (byte) 0xA5) {
                                Log.e(TAG, "Error: PICC detected CRC and Parity error!");

                            } else if (response[0] == (byte) 0xAF) {
                                Log.e(TAG, "Error: PICC detected Unknown command!");

                            } else if (response[0] == (byte) 0xDD) {
                                Log.e(TAG, "Error: Address is not word aligned!");


                            } else if (response[0] == (byte) 0x80) {
                                data = Arrays.copyOfRange(response, 1, 5);

                                int c = data[2];
                                int d = data[3];
                                double TMP = (((d & 0xFF) | ((c << 8) & 0xFF00)));
                                // Divides by 10: raw 235 gives 23.5.
                                TMP = (TMP / 10);
                                String sTMP = String.format("%.1f", TMP);

                                Log.i(TAG, "Received Temperature: " + sTMP + ".");

                                mDataCallback.get().onDataReceived("Temperature", sTMP + " °C", "", "", "", "");

                            } else if (response[0] == (byte) 0xC0) {
                                Log.i(TAG, "Address read protected ");
                            }else{
                                Log.i(TAG, "Receiving is not working, error: " + response[0]);
                            }

                        }else if(response[4] == 0x13){
                            command = HexStringToByteArray(READ_WORD + Data_address);
                            response = nfcaTag.transceive(command);

                            if (response[0] == (byte) 0xAA) {
                                Log.e(TAG, "Error: PICC detected CRC error!");

                            } else if (response[0] == (byte) 0xA5) {
                                Log.e(TAG, "Error: PICC detected CRC and Parity error!");

                            } else if (response[0] == (byte) 0xAF) {
                                Log.e(TAG, "Error: PICC detected Unknown command!");

                            } else if (response[0] == (byte) 0xDD) {
                                Log.e(TAG, "Error: Address is not word aligned!");


                            } else if (response[0] == (byte) 0x80) {
                                data = Arrays.copyOfRange(response, 1, 5);

                                int c = data[2];
                                int d = data[3];
                                double TMP = (((d & 0xFF) | ((c << 8) & 0xFF00)));
                                // Shown unscaled as a whole number: raw 0x01A4 = 420 gives 420
                                // ppm.
                                String sTMP = String.format("%.0f", TMP);

                                Log.i(TAG, "Received co2: " + sTMP + ".");

                                mDataCallback.get().onDataReceived("Carbon Dioxide", sTMP + " ppm", "", "", "", "");

                            } else if (response[0] == (byte) 0xC0) {
                                Log.i(TAG, "Address read protected ");
                            }else{
                                Log.i(TAG, "Receiving is not working, error: " + response[0]);

                            }
                        }else{
                            mDataCallback.get().onDataReceived("","","","","","");
                        }

                    }
                    // Counted on every pass whatever the statuses were, so n bounds passes rather
                    // than successful readings.
                    count++;

                }



            } catch (IOException e) {
                // Any IOException, including a tag leaving the field, ends the session and turns
                // the indicator off.
                Log.e(TAG, "Error communicating with card: " + e.toString());
                monoffCallback.get().connectionlost();

            } finally {
                try {
                    // Runs after the deselect return as well as after an exception.
                    nfcaTag.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing card: " + e.toString());
                }
            }

        }


    }

    /**
     * Builds a command from the protection command, the AID length in bytes and the AID.
     *
     * @param aid Application ID (AID)
     * @return Command bytes
     */
    public static byte[] BuildSelectApdu(String aid) {
       // The length byte is the AID's hex-character count halved, so the AID must have an even
       // length: a 10-character AID gives 05.
       return HexStringToByteArray(PROT_DAND + String.format("%02X", aid.length() / 2) + aid);
    }




    /**
     * Utility method to convert a byte array to a hexadecimal string.
     *
     * @param bytes Bytes to convert
     * @return String, containing hexadecimal representation.
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
                'E', 'F'};
        char[] hexChars = new char[bytes.length * 2]; // Each byte has two hex characters (nibbles)
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF; // Cast bytes[j] to int, treating as unsigned value
            hexChars[j * 2] = hexArray[v >>> 4]; // Select hex character from upper nibble
            hexChars[j * 2 + 1] = hexArray[v & 0x0F]; // Select hex character from lower nibble
        }
        return new String(hexChars);

    }


    /**
     * Reads the bytes as one big-endian number, with the first byte signed and the rest unsigned:
     * {0x01, 0x02} gives 258 and {0xFF, 0x00} gives -256. It needs at least one byte, and more
     * than eight bytes overflow the long.
     */
    public static String ByteArrayToDecString(byte[] bytes) {


        long d = bytes[0];

        for (int k = 1; k < bytes.length; k++){

            d = d*256 + (bytes[k] & 0xFF);

        }

        return String.valueOf(d);
    }



    /**
     * Utility method to convert a hexadecimal string to a byte string.
     *
     * <p>Behavior with input strings containing non-hexadecimal characters is undefined.
     *
     * @param s String containing hexadecimal characters to convert
     * @return Byte array generated from input
     */
    public static byte[] HexStringToByteArray(String s) {
        // Needs an even-length string, because an odd length makes charAt(i+1) throw on the last
        // pair; "1F00" gives {0x1F, 0x00}.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }


        return data;
    }



}
