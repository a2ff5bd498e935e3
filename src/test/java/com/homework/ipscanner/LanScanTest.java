package com.homework.ipscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Scans on the LAN that src/test/lan/bin/java makes in a network namespace; the build runs this class
 * there alone. It fails, and scans nothing, where wlan0 does not hold that LAN's address.
 */
@Config(shadows = LanScanTest.DeviceToast.class)
public class LanScanTest extends ScreenTest {
    private static final String LAN_IP = System.getenv("LAN_IP");
    private static final String GATEWAY = System.getenv("LAN_GATEWAY");
    private static final String GATEWAY_MAC = System.getenv("LAN_GATEWAY_MAC");
    private static final String HOST = System.getenv("LAN_HOST");
    private static final String HOST_MAC = System.getenv("LAN_HOST_MAC");

    /** A text toast with the LinearLayout view that the device gives at target 28. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout view = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    public LanScanTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Before
    public void onlyOnTheTestLan() throws Exception {
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        assertNotNull("no wlan0: run through src/test/lan/bin/java", wlan);
        InetAddress lanIp = InetAddress.getByName(LAN_IP);
        assertTrue(wlan.inetAddresses().anyMatch(lanIp::equals));
    }

    @Test
    public void wifiScanListsHostsWithVendorAndGatewayIcon() throws Exception {
        wifi(true, LAN_IP, "a4:5e:60:aa:bb:cc", "TestLan", GATEWAY);
        Activity activity = open().get();

        // The scan's worker finds both hosts and ends before the main looper runs any of its
        // updates; the executor runs one task at a time, so it runs scanned after the scan.
        View button = activity.findViewById(R.id.scanimage);
        button.performClick();
        FutureTask<Void> scanned = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(scanned);
        scanned.get(60, TimeUnit.SECONDS);
        waitUntilEnabled(button);
        List<Map<String, Object>> rows = Arrays.asList(
                row(R.drawable.gateway, GATEWAY, GATEWAY_MAC, "Apple, Inc."),
                row(R.drawable.computer, HOST, HOST_MAC, " Unknown "));
        assertEquals(rows, rows(activity));
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.ScanIpNumber).getVisibility());
        Toast finish = ShadowToast.getLatestToast();
        assertEquals("Sacn IP Finish !!!", ShadowToast.getTextOfLatestToast());
        assertTrue(((LinearLayout) finish.getView()).getChildAt(0) instanceof ImageView);

        scanToEnd(activity);
        assertEquals(rows, rows(activity));
    }

    @Test
    public void hotspotShowsWlanAddressAndScansItsSubnet() throws Exception {
        wifi(false, null, "02:00:00:00:00:00", "", "0.0.0.0");
        Activity activity = open().get();
        assertEquals(" IP : " + LAN_IP, text(activity, R.id.textViewIP));
        assertEquals("HOTSPOT Mode", text(activity, R.id.textViewMac));

        scanToEnd(activity);
        assertEquals(Arrays.asList(row(R.drawable.computer, GATEWAY, GATEWAY_MAC, "Apple, Inc."),
                row(R.drawable.computer, HOST, HOST_MAC, " Unknown ")), rows(activity));
    }

    @Test
    public void stopDuringScanCancelsItAndEnablesButton() throws Exception {
        wifi(true, LAN_IP, "a4:5e:60:aa:bb:cc", "TestLan", GATEWAY);
        ActivityController<? extends Activity> controller = open();
        View button = controller.get().findViewById(R.id.scanimage);
        button.performClick();
        assertFalse(button.isEnabled());
        long start = System.currentTimeMillis();
        controller.pause().stop();
        waitUntilEnabled(button);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(0, ((ProgressBar) controller.get().findViewById(R.id.progressBar1)).getProgress());
    }

    /** Taps scan and runs the main looper every few milliseconds until the button is enabled. */
    private static void scanToEnd(Activity activity) throws InterruptedException {
        View button = activity.findViewById(R.id.scanimage);
        button.performClick();
        waitUntilEnabled(button);
    }

    private static void waitUntilEnabled(View button) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(3);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!button.isEnabled() && System.currentTimeMillis() < end);
        assertTrue(button.isEnabled());
    }

    private static Map<String, Object> row(int image, String ip, String mac, String vendor) {
        Map<String, Object> row = new HashMap<>();
        row.put("image", image);
        row.put("text1", ip);
        row.put("text2", mac);
        row.put("text3", vendor);
        return row;
    }

    private static List<Object> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView1);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }
}
