/*
 * Fragment that shows the tag UID, a connection indicator and three label/value pairs, filled in
 * by a SmackReader it creates as the reader-mode callback. Reader mode is enabled once the views
 * exist and again on every resume, and disabled on pause. The GuiCallback methods are called off
 * the UI thread, so each one posts its view updates with runOnUiThread.
 */
package com.example.android.cardreader;

import android.app.Activity;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.common.logger.Log;

public class SmackReaderFragment extends Fragment
        implements SmackReader.GuiCallback {

    public static final String TAG = "CardReaderFragment";
    public SmackReader mSmackReader;
    private TextView mUidField;

    private TextView mOnOff_indicator;


    private TextView mData1Field;
    private TextView mData1label;

    private TextView mData2Field;
    private TextView mData2label;

    private TextView mData3Field;
    private TextView mData3label;



    /**
     * NFC-A only, with the NDEF check skipped so tags go straight to SmackReader.onTagDiscovered.
     */
    public static int READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_A |
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up only when inflation returns a view, and the callbacks later
        // write to these fields.
        View v = inflater.inflate(R.layout.main_fragment, container, false);

        if (v != null) {
            mUidField = v.findViewById(R.id.uid_field);
            mUidField.setText("Waiting...");

            mData1label = v.findViewById(R.id.Data1_label);
            mData1Field = v.findViewById(R.id.Data1_field);


            mData2label = v.findViewById(R.id.Data2_label);
            mData2Field = v.findViewById(R.id.Data2_field);

            mData3label = v.findViewById(R.id.Data3_label);
            mData3Field = v.findViewById(R.id.Data3_field);


            mOnOff_indicator = v.findViewById(R.id.onoff_indicator);
            // Starts in the same red OFF state that connectionlost restores.
            mOnOff_indicator.setText("OFF--OFF--OFF");
            mOnOff_indicator.setTextColor(Color.RED);


            // Created before enableReaderMode so the adapter receives a non-null callback.
            mSmackReader = new SmackReader(this);

            enableReaderMode();

        }
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reader mode is turned off while paused and turned back on in onResume.
        disableReaderMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        enableReaderMode();
    }

    private void enableReaderMode() {
        Log.i(TAG, "Enabling reader mode");
        Activity activity = getActivity();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // Devices without NFC return a null adapter, and both helpers then do nothing.
        if (nfc != null) {
            nfc.enableReaderMode(activity, mSmackReader, READER_FLAGS, null);
        }
    }

    private void disableReaderMode() {
        Log.i(TAG, "Disabling reader mode");
        Activity activity = getActivity();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    @Override
    public void onUidReceived(final String uid) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUidField.setText(uid + " hex");
            }
        });
    }

    @Override
    public void connectionlost() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnOff_indicator.setText("OFF--OFF--OFF");
                mOnOff_indicator.setTextColor(Color.RED);
            }
        });
    }


    @Override
    public void connectionestablished() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnOff_indicator.setText("ON--ON--ON--ON");
                mOnOff_indicator.setTextColor(Color.GREEN);
            }
        });
    }



    @Override
    public void onDataReceived(final String label1, final String data1, final String label2, final String data2, final String label3, final String data3) {


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty strings passed by SmackReader blank the matching views.
                mData1label.setText(label1);
                mData1Field.setText(data1);

                mData2label.setText(label2);
                mData2Field.setText(data2);

                mData3label.setText(label3);
                mData3Field.setText(data3);


            }
        });

    }

}
