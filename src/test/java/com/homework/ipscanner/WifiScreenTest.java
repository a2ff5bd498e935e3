package com.homework.ipscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The labels of both screens; no test here starts a scan. */
public class WifiScreenTest extends ScreenTest {
    private static final String WARNING = "Please Enable Wifi or Phone Hotspot !!!";

    public WifiScreenTest(Class<? extends Activity> screen) {
        super(screen);
    }

    @Test
    public void connectedShowsAddressMacVendorFromDatabaseAndSsid() throws Exception {
        wifi(true, "192.0.2.23", "a4:5e:60:12:34:56", "HomeNet", "192.0.2.1");
        Activity activity = open().get();
        assertLabels(activity, " IP   : 192.0.2.23", " MAC : a4:5e:60:12:34:56", " Apple, Inc.",
                " SSID : \"HomeNet\"");
    }

    @Test
    public void noAddressKeepsPlaceholders() throws Exception {
        wifi(true, null, "a4:5e:60:12:34:56", "HomeNet", "0.0.0.0");
        assertLabels(open().get(), " IP : ", " MAC : ", " ", " SSID : ");
    }

    @Test
    public void wifiOffWithoutWlanWarnsAndTapOnlyWarnsAgain() throws Exception {
        wifi(false, null, "02:00:00:00:00:00", "", "0.0.0.0");
        Activity activity = open().get();
        assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
        assertEquals(" IP   : 0.0.0.0", text(activity, R.id.textViewIP));
        assertEquals(" MAC : UNKNOWN", text(activity, R.id.textViewMac));

        activity.findViewById(R.id.scanimage).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.scanimage).isEnabled());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView1)).getCount());
    }
}
