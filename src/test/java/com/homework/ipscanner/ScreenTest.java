package com.homework.ipscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

/** Runs each test on MainActivity and on IPActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{MainActivity.class}, {IPActivity.class}});
    }

    private final Class<? extends Activity> screen;

    ScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Sets the Wi-Fi state that the screens read; ip null for no address. */
    static void wifi(boolean enabled, String ip, String mac, String ssid, String gateway)
            throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        shadowOf(info).setMacAddress(mac);
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = MainActivity.ipToInt(gateway).intValue();
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    ActivityController<? extends Activity> open() {
        return Robolectric.buildActivity(screen).setup();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertLabels(Activity activity, String ip, String mac, String vendor, String ssid) {
        assertEquals(ip, text(activity, R.id.textViewIP));
        assertEquals(mac, text(activity, R.id.textViewMac));
        assertEquals(vendor, text(activity, R.id.textViewMacF));
        assertEquals(ssid, text(activity, R.id.textViewSSID));
    }
}
