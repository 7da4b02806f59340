package com.alvinor.bravenoutdoor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.GridView;

import com.alvinor.bravenoutdoor.activities.ConnectionActivity;
import com.alvinor.bravenoutdoor.activities.MainActivity;
import com.alvinor.bravenoutdoor.activities.ModelActivity;
import com.alvinor.bravenoutdoor.classes.AlvinorDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import standin.server.FeedServer;
import standin.speaker.SpeakerStandIn;

/**
 * The host's part, as a phone gives it to the app: Bluetooth with BLE on, the speaker stand-in
 * bonded, advertising its model's service UUID to a BLE scan, its RFCOMM socket wired to the
 * stand-in, A2DP connected, and the server stand-in on loopback with the app's addresses pointed
 * at it.
 */
public class SpeakerHost {
    public static final String ADDRESS = "00:1A:7D:DA:71:13";
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final SpeakerStandIn speaker;
    public final FeedServer server;

    public SpeakerHost(String name, AlvinorDevice.speakerType model) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        speaker = new SpeakerStandIn(name, model);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        speaker.attach(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());

        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        app.getSystemService(AudioManager.class).setBluetoothA2dpOn(true);

        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, speaker.advertisingRecord()));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -55, 0));

        server = FeedServer.start(0);
        FeedServer.pointAppAt(server.port());
    }

    /** Ends the app's link and the server, so the next test starts from no link. */
    public void stop() throws InterruptedException {
        ModelActivity.mGaiaLink.setReceiveHandler(null);
        ModelActivity.mGaiaLink.disconnect();
        run(100);
        server.stop();
    }

    /** On the speaker list, taps the speaker found and then the button that connects to it. */
    public Activity connectFrom(Activity speakerList) throws InterruptedException {
        ((GridView) speakerList.findViewById(R.id.mydevices_grid)).getChildAt(0).performClick();
        speakerList.findViewById(R.id.setup).performClick();
        run(3000);
        Activity control = follow();
        run(3000);
        return control;
    }

    /** Opens the speaker list as the splash does, lets it scan, and connects: the control screen. */
    public MainActivity openControlScreen() throws InterruptedException {
        Activity speakerList = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        run(6000);
        return (MainActivity) connectFrom(speakerList);
    }

    /** Lets the app's threads, the stand-ins and the main looper run for the given app time. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the activity that the app last asked for, as the platform would. */
    public Activity follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
