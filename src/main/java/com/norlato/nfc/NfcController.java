package com.norlato.nfc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.support.v4.content.ContextCompat;

import com.norlato.core.logging.Logger;
import com.norlato.pt.NorlaToApplication;

/**
 * Holds the Uri and flag read at push time, so later setter calls change what the next push sends.
 */
public final class NfcController implements NfcAdapter.CreateNdefMessageCallback {
    private boolean appRecordEnabled;
    private Uri beamUri;

    /**
     * Registers this controller as the NDEF push message callback for the activity,
     * if the NFC permission is granted and the device has an NFC adapter.
     */
    public void enable(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
            // Devices without NFC return a null adapter and are skipped. Activities that are
            // already destroyed are skipped as well.
            if (adapter != null && !activity.isDestroyed()) {
                Logger.log("NfcController", "register for activity " + activity);
                adapter.setNdefPushMessageCallback(this, activity);
            }
        }
    }

    /**
     * Sets the Uri that will be sent in an NFC NDEF message to other devices.
     */
    public void setBeamUri(Uri uri) {
        beamUri = uri;
    }

    /**
     * @param appRecordEnabled Should the application record (containing the app's package name) be included in NFC Beam messages
     */
    public void setAppRecordEnabled(boolean appRecordEnabled) {
        this.appRecordEnabled = appRecordEnabled;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Returning null pushes nothing, so beaming does nothing until a Uri is set.
        NdefMessage result = null;
        if (beamUri != null) {
            Logger.log("NfcController", "createNdefMessage with uri %s", beamUri);
            if (appRecordEnabled) {
                // The Uri record stays first and the application record is appended after it.
                result = new NdefMessage(new NdefRecord[]{
                        NdefRecord.createUri(beamUri),
                        NdefRecord.createApplicationRecord(NorlaToApplication.getInstance().getPackageName())
                });
            } else {
                result = new NdefMessage(NdefRecord.createUri(beamUri));
            }
        }
        return result;
    }
}
