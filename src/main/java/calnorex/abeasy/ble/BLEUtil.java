/*
 * BLEUtil is a singleton reached through getInstance that holds one GATT server, an advertiser and
 * the list of connected devices. openBLE must succeed before sends do anything: send returns at
 * once while no server exists. The connection callback keeps mDevices current, so each send
 * notifies exactly the devices connected at that moment. closeBLE releases everything and clears
 * the preference flag, after which openBLE can start again with a new UUID.
 */
package calnorex.abeasy.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import calnorex.abeasy.chat.MessageRow;
import calnorex.abeasy.model.BLETransferData;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * GATT server under the event's transfer-service UUID. Connected BLE devices get each forwarded
 * message as notifications of its one characteristic: "TYPE^&^NAME^&^" and the content, in pieces
 * of NOTIFY_MTU bytes, then "EOM". A read of the characteristic returns the last message.
 */
public class BLEUtil {
    /**
     * Payload bytes per notification. For example, a 45-byte message goes out as pieces of 20, 20
     * and 5 bytes followed by "EOM", four notifications in total.
     */
    private static final int NOTIFY_MTU = 20;
    /**
     * Created by the first getInstance call and kept for the rest of the process.
     */
    private static BLEUtil sInstance;

    private Context mContext;
    private BluetoothGattServer mGattServer;
    private BluetoothGattCharacteristic mCharacteristic;
    private BluetoothLeAdvertiser mAdvertiser;
    /**
     * The last message without the "EOM" marker, kept for read requests; null until the first
     * send.
     */
    private byte[] mLastMessage;
    /**
     * Filled and emptied by the connection callback and cleared by closeBLE; send notifies each
     * device in it.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

    private final BluetoothGattServerCallback mCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Any state other than connected removes the device.
                mDevices.add(device);
            } else {
                mDevices.remove(device);
            }
        }

        // A read returns the last forwarded message whole, from the requested offset.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // Example: for a 30-byte message and offset 20, bytes 20 to 29 are returned. An offset
            // past the end gives an empty array, because the start is capped at the length.
            byte[] value = mLastMessage == null ? new byte[0] : mLastMessage;
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    Arrays.copyOfRange(value, Math.min(offset, value.length), value.length));
        }
    };

    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
    };

    private BLEUtil(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static BLEUtil getInstance(Context context) {
        // The first caller's context is the one that stays.
        if (sInstance == null) {
            sInstance = new BLEUtil(context);
        }
        return sInstance;
    }

    /**
     * Serves and advertises the given UUID; "isbleserver" is true while it serves. Does nothing
     * when it already serves or the device has no Bluetooth.
     */
    public void openBLE(String uuid) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // A second openBLE while serving keeps the existing UUID; closeBLE must come first to
        // change it.
        if (mGattServer != null || manager == null || manager.getAdapter() == null) {
            return;
        }
        mGattServer = manager.openGattServer(mContext, mCallback);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic uses the same UUID as its service. It allows reads and notifications
        // but no writes.
        mCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(mCharacteristic);
        mGattServer.addService(service);
        mAdvertiser = manager.getAdapter().getBluetoothLeAdvertiser();
        if (mAdvertiser != null) {
            // Connectable advertising, so central devices can connect and subscribe.
            mAdvertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
                    new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(UUID.fromString(uuid))).build(),
                    mAdvertiseCallback);
        }
        SharedPreferencesUtils.putBoolean(mContext, "isbleserver", true);
    }

    public void sendMsg(BLETransferData data) {
        send(data);
    }

    public void sendIMG(BLETransferData data) {
        send(data);
    }

    private void send(BLETransferData data) {
        if (mGattServer == null) {
            return;
        }
        // The header is the type and the name, each followed by the delimiter, encoded in the
        // platform's default charset.
        byte[] head = (data.getTYPE() + MessageRow.mDel + data.getNAME() + MessageRow.mDel).getBytes();
        // The header and content are joined into one array, which is then split evenly, so a piece
        // can span both parts.
        byte[] all = Arrays.copyOf(head, head.length + data.getCONTENT().length);
        System.arraycopy(data.getCONTENT(), 0, all, head.length, data.getCONTENT().length);
        for (int i = 0; i < all.length; i += NOTIFY_MTU) {
            notifyDevices(Arrays.copyOfRange(all, i, Math.min(i + NOTIFY_MTU, all.length)));
        }
        // "EOM" is sent as its own notification, so receivers know the message is complete.
        notifyDevices("EOM".getBytes());
        // Saved only after all pieces are out, so a read returns the whole message just sent.
        mLastMessage = all;
    }

    private void notifyDevices(byte[] value) {
        // The value is set once per piece and then notified to each connected device without
        // confirmation.
        mCharacteristic.setValue(value);
        for (BluetoothDevice device : mDevices) {
            mGattServer.notifyCharacteristicChanged(device, mCharacteristic, false);
        }
    }

    public void closeBLE() {
        // Each part is stopped and nulled, so closeBLE can run more than once and openBLE can
        // start again afterwards.
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiser = null;
        }
        if (mGattServer != null) {
            mGattServer.close();
            mGattServer = null;
        }
        mDevices.clear();
        SharedPreferencesUtils.putBoolean(mContext, "isbleserver", false);
    }
}
