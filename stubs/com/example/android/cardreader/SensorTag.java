/*
 * Stand-in for a device: the NFC-A sensor tag and the phone's NFC service that talks to it.
 * These machines have neither, so this plays both, and the real android.nfc.tech.NfcA runs
 * against it. It is not the tag's firmware: it answers SmackReader's commands from a memory of
 * 32-bit words.
 */
package com.example.android.cardreader;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SensorTag implements INfcTag {

    /** Time of one exchange over the air, so that a polling reader does not spin. */
    private static final long EXCHANGE_MILLIS = 5;

    private final byte[] mUid;
    private final Map<Long, Integer> mWords = new HashMap<>();
    private final Set<Long> mProtected = new HashSet<>();
    private boolean mInField = true;
    private int mReads;

    public SensorTag(byte[] uid) {
        mUid = uid;
    }

    public synchronized void write(long address, int word) {
        mWords.put(address, word);
    }

    public synchronized void protect(long address) {
        mProtected.add(address);
    }

    /** The tag as the phone hands it to a reader: NFC-A, with this as its service. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0x00);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        Tag tag = new Tag(mUid, new int[] {TagTechnology.NFC_A}, new Bundle[] {extras}, 1, 0L, this);
        // Robolectric's connect() only sets a flag, so the tag reports its connection itself.
        tag.setConnectedTechnology(TagTechnology.NFC_A);
        return tag;
    }

    public synchronized void takeAway() {
        mInField = false;
        notifyAll();
    }

    /** Waits until the tag has answered n reads in all, or left the field, or timeoutMillis passed. */
    public synchronized int awaitReads(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (mReads < n && mInField && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return mReads;
    }

    /** Commands touched: 47 11, 80 + address, 48 12; the tag answers 0xAF to anything else. */
    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        try {
            Thread.sleep(EXCHANGE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (!mInField) {
                return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
            }
            if (data.length == 2 && data[0] == 0x47 && data[1] == 0x11) {
                return answer(data.clone());
            }
            if (data.length == 2 && data[0] == 0x48 && data[1] == 0x12) {
                takeAway();
                return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
            }
            if (data.length == 5 && data[0] == (byte) 0x80) {
                mReads++;
                notifyAll();
                long address = ((data[1] & 0xFFL) << 24) | ((data[2] & 0xFF) << 16)
                        | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                if (address % 4 != 0) {
                    return answer(new byte[] {(byte) 0xDD});
                }
                if (mProtected.contains(address)) {
                    return answer(new byte[] {(byte) 0xC0});
                }
                int word = mWords.getOrDefault(address, 0);
                return answer(new byte[] {(byte) 0x80, (byte) (word >>> 24), (byte) (word >>> 16),
                        (byte) (word >>> 8), (byte) word});
            }
            return answer(new byte[] {(byte) 0xAF});
        }
    }

    private static TransceiveResult answer(byte[] reply) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    // The members below are not used by SmackReader.

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public int connect(int handle, int technology) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int reconnect(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getTechList(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNdef(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPresent(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Tag rediscover(int handle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTimeout(int technology) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetTimeouts() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        throw new UnsupportedOperationException();
    }
}
