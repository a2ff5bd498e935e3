/*
 * Scans the local IPv4 /24 subnet from an Android activity and lists the hosts it finds, each with
 * its MAC address and a vendor name looked up in a SQLite table. onCreate sets up the list and the
 * database. It then calls WifiDeviceInfo, which stores the Wi-Fi or hotspot address in
 * realipaddress and the gateway in szgatewayIP, and sets bWifi, which gates the scan button.
 * MyTask walks the 256 addresses of that subnet on a background thread, probing each one and
 * matching its line in the kernel ARP table, and hands each found host to the UI thread as a
 * progress update that adds one list row. The worker also writes the probe count and the current
 * address into activity fields that the UI thread reads on each update; onStop cancels the task
 * and onDestroy closes the database.
 */
package com.homework.ipscanner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Home_work_IPScanner";
    private TextView textViewIP;
    private TextView textViewMAC;
    private TextView textViewMAC_F;
    private TextView textViewSSID;

    private ProgressBar progressBar = null;
    private ImageView scanImageButton = null;
    public DBManager dbHelper;
    private MyTask mTask;
    private TextView scanipnumber;
    /**
     * Backing list of the adapter; each map holds an icon under "image" and the IP, MAC and vendor
     * strings under "text1" to "text3", and it is only changed on the UI thread.
     */
    ArrayList<HashMap<String, Object>> iplist;
    private ListView mylist;
    private SimpleAdapter listAdapter;
    private boolean bWifi,bInterstitialAd;

    SQLiteDatabase database;
    private int iaddress1,iaddress2,iaddress3,iaddress4,iScanCount;
    private String ipProgress;
    /**
     * Device IPv4 address with the first octet in the lowest byte, set by WifiDeviceInfo or
     * getWifiApIpAddress and read by MyTask to pick the subnet; it stays null only on the path
     * where bWifi is false.
     */
    private Long realipaddress;

    String hostIP;
    /**
     * Dotted gateway address from DHCP, compared with each found IP so the gateway row gets its
     * own icon; only the Wi-Fi path sets it, so in hotspot mode it stays null.
     */
    String szgatewayIP;
    /**
     * Matches one /proc/net/arp line for the address put in at %s: hardware type 0x1 and flags
     * 0x2, so only complete entries match, then the MAC captured as group 1, a "*" mask and the
     * device name; the address must be regex-escaped before formatting.
     */
    private static final String MAC_RE = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
    private static final int BUF = 8 * 1024;
    private DBHelp dbhelp;

    String szFname;
    private InterstitialAd interstitial;
    private boolean bAdLoaded = false;
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        scanipnumber= findViewById(R.id.ScanIpNumber);
        scanipnumber.setVisibility(View.GONE);

        mylist = findViewById(R.id.listView1);
        iplist = new ArrayList <HashMap<String, Object>>();

        listAdapter = new SimpleAdapter(this, iplist, R.layout.list_ip,
                new String[] {"image",  "text1","text2","text3" },
                new int[] { R.id.logo, R.id.list,R.id.mac,R.id.vendor });

        mylist.setAdapter(listAdapter);

        dbHelper = new DBManager(this);
        dbHelper.openDatabase();

        // Vendor table used by WifiDeviceInfo and MyTask; it has to be open before WifiDeviceInfo
        // runs below, since that method queries it.
        database = SQLiteDatabase.openOrCreateDatabase( DBManager.DB_PATH + "/macdb.db" , null);

        WifiDeviceInfo();

        progressBar = findViewById(R.id.progressBar1);
        scanImageButton = findViewById(R.id.scanimage);
        scanImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // bWifi is only decided once, in onCreate, so enabling Wi-Fi later does not change
                // it until the activity is created again.
                if(bWifi == true)
                {
                    // Clears the rows of any earlier scan before the new task starts adding rows.
                    for (int j = iplist.size()-1;j>=0;j--)
                    iplist.remove(j);
                    listAdapter.notifyDataSetChanged();

                    ipProgress = "";
                    scanipnumber.setVisibility(View.VISIBLE);

                    // A fresh task each time, since an AsyncTask instance runs only once;
                    // onPreExecute disables the button so two scans do not overlap.
                    mTask = new MyTask();
                    mTask.execute();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Please Enable Wifi or Phone Hotspot !!!",Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            bInterstitialAd = true;
        } else {
            Log.e(TAG, "Interstitial ad was not ready to be shown.");
        }
    }

    /**
     * Hotspot fallback: returns the first non-loopback 4-byte address on an interface whose name
     * contains "wlan", also storing it in realipaddress and showing it; returns null when none is
     * found or the interfaces can't be listed. textViewIP must already be bound, as WifiDeviceInfo
     * does before calling this.
     */
    public String getWifiApIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                if(intf.getName().contains("wlan")){
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                         enumIpAddr.hasMoreElements();)
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();

                        if (!inetAddress.isLoopbackAddress() && (inetAddress.getAddress().length == 4))
                        {
                            realipaddress = ipToInt( inetAddress.getHostAddress());
                            textViewIP.setText(" IP : " + inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getWifiApIpAddress", ex.toString());
        }
        return null;
    }

    // Little-endian form, the first octet ends up in the lowest byte (as in WifiInfo.getIpAddress)
    public static Long ipToInt(String addr)
    {
        String[] addrArray = addr.split("\\.");
        long num = 0;
        for (int i=0;i<addrArray.length;i++) {
            // Math.pow returns a double and += casts the sum back to long; %256 keeps each part
            // within one byte.
            num += ((Integer.parseInt(addrArray[i])%256 * Math.pow(256,i)));
        }
        return num;
    }

    private void WifiDeviceInfo() {
        textViewIP = findViewById(R.id.textViewIP);
        textViewIP.setText(" IP : ");

        textViewMAC = findViewById(R.id.textViewMac);
        textViewMAC.setText(" MAC : ");

        textViewMAC_F = findViewById(R.id.textViewMacF);
        textViewMAC_F.setText(" ");

        textViewSSID= findViewById(R.id.textViewSSID);
        textViewSSID.setText(" SSID : ");

        textViewIP.setTextSize(15);
        textViewMAC.setTextSize(15);
        textViewMAC_F.setTextSize(15);
        textViewSSID.setTextSize(15);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        // With Wi-Fi enabled, scanning is allowed even before an address is assigned; ipAddress is
        // then 0, realipaddress is 0 and the labels keep their placeholders.
        if (wifiManager.isWifiEnabled() ) {
            bWifi = true;
            int ipAddress = wifiInfo.getIpAddress();

            realipaddress = (long)wifiInfo.getIpAddress();
            String mac = wifiInfo.getMacAddress();

            // The vendor key is the first three MAC octets without colons, e.g.
            // "aa:bb:cc:11:22:33" becomes "AABBCC".
            String szmac = mac.substring(0,2)+mac.substring(3,5)+mac.substring(6,8);
            szmac = szmac.toUpperCase();
            szgatewayIP = Formatter.formatIpAddress(dhcp.gateway);

            if (ipAddress != 0) {
                String ip = Formatter.formatIpAddress(ipAddress);

                textViewIP.setText(" IP   : " + ip);

                // Column 2 of this query is _name, shown under the device's own MAC; with no match
                // the vendor label stays blank.
                Cursor cursor = database.rawQuery("SELECT _id,_mac,_name FROM mac where _mac=?", new String[] {szmac});
                if (cursor != null)
                {
                    // moveToNext places the cursor on the first row, which getString needs;
                    // getCount is checked first so an empty result reads nothing.
                    cursor.moveToNext();
                    int count = cursor.getCount();
                    if(count > 0)
                    {
                        Log.d("TEST database",Integer.toString(count));

                        szFname = cursor.getString(2);

                        textViewMAC_F.setText(" " + szFname);
                    }
                    cursor.close();
                }

                textViewMAC.setText(" MAC : " + mac);
                textViewSSID.setText(" SSID : " + wifiInfo.getSSID());

            }

        } else {
            // Wi-Fi is off, but a wlan address can still exist while the phone is a hotspot, and
            // that decides whether scanning is allowed.
            if (getWifiApIpAddress() != null ){
                bWifi = true;

                textViewMAC.setText("HOTSPOT Mode");
                textViewSSID.setText("");
            } else {
                bWifi = false;

                Toast.makeText(getApplicationContext(),"Please Enable Wifi or Phone Hotspot !!!",Toast.LENGTH_LONG).show();
                textViewIP.setText(" IP   : 0.0.0.0");
                textViewMAC.setText(" MAC : UNKNOWN");
                textViewMAC_F.setText(" Please enable WIFI or Hotspot !");
            }
        }

    }

    public static int[] rangeFromCidr(String cidr) {
        String[] parts = cidr.split("/");

        // Java uses only the low five bits of an int shift count, so a prefix of 0 would shift by
        // 32 and leave the mask at all ones.
        int mask = 0xFFFFFFFF << (32 - Integer.parseInt(parts[1]));

        return new int[] {
                (InetRange.ipToInt(parts[0]) & mask),
                (InetRange.ipToInt(parts[0]) )};
    }



    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Cancelling with interrupt stops the loop at its next isCancelled check; onCancelled then
        // resets the UI in place of onPostExecute.
        if(mTask!=null)
        mTask.cancel(true);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    static class InetRange {
        public static int ipToInt(String ip) {
            int whole = 0;
            int block = 32;
            byte[] address = new byte[0];
            try {
                // On a parse or lookup failure 0 is returned, which intToIp turns into 0.0.0.0.
                address = InetAddress.getByName(ip).getAddress();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            block -= 8; whole += (address[0]&0xFF)<<block;
            block -= 8; whole += (address[1]&0xFF)<<block;
            block -= 8; whole += (address[2]&0xFF)<<block;
            block -= 8; whole += (address[3]&0xFF)<<block;

            return whole;
        }

        public static String intToIp(int i) {
            // >>> fills with zeros, so each shift pair isolates one byte without the sign bit
            // spreading, e.g. (0xC0A801FF << 8) >>> 24 is 168.
            return  ( (i >>> 24 )            ) + "." +
                    (((i << 8) >>> 24)) + "." +
                    (((i << 16) >>> 24)) + "." +
                    (((i << 24) >>> 24));
        }
    }

    private class MyTask extends AsyncTask<Void, String, Void>{
        /**
         * Set when an ARP line matched for the current address, so the sz fields are only
         * published for that address.
         */
        private boolean bListView = false;
        String szGetMac;
        String szGetIP;
        String szGetF;

        @Override
        protected Void doInBackground(Void... params) {
            String ip;

            ipProgress = "";

            String _ip = "";

            iScanCount = 0;

            // realipaddress holds the first octet in its lowest byte in both the Wi-Fi and the
            // hotspot path, so the format below reads octets from the low end up. Sign extension
            // of a negative int widened to long does not matter, since only the low three bytes
            // are used.
            // Scan the /24 subnet of the device's own address
            _ip = String.format("%d.%d.%d.%d", realipaddress & 0xFF, (realipaddress >> 8) & 0xFF,
                    (realipaddress >> 16) & 0xFF, 255);

            int[] range = rangeFromCidr( _ip+"/"+24 );

            // Both ends may be negative ints, but they share the same top three bytes, so the
            // signed comparison still covers exactly 256 addresses.
            for(int i = range[0] ;i <= range[1];i++)
            {
                // Checked once per address, so a cancel takes effect only after the current probe
                // and ARP read finish.
                if (isCancelled()) {
                    Log.e(TAG, "AsyncTask isCancelled");
                    return null;
                }

                iScanCount++;

                iaddress4 = i;
                ip = ( InetRange.intToIp(i) );
                ipProgress = ip;
                hostIP = ip;

                try {

                    // isReachable waits up to 50 ms; both branches then read the ARP table the
                    // same way, so a host that ignores the probe is still listed if the kernel
                    // holds a complete entry for it.
                    if (InetAddress.getByName(ip).isReachable(50))
                    {
                        String macRaw;
                        String hostIPesc = ip.replace(".", "\\.");

                        Pattern macPattern = Pattern.compile(String.format(MAC_RE, hostIPesc));
                        // The table is reread for each address so it reflects the probe just sent.
                        BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), BUF);
                        String line1;
                        while ((line1 = bufferedReader.readLine()) != null) {

                            Matcher matcher = macPattern.matcher(line1);

                            if (!matcher.matches()) {
                                continue;
                            }

                            macRaw = matcher.group(1);

                            String szmac = macRaw.substring(0,2)+macRaw.substring(3,5)+macRaw.substring(6,8);
                            szmac = szmac.toUpperCase();
                            Cursor cursor = database.rawQuery("SELECT * FROM mac where _mac=?", new String[] {szmac});
                            if (cursor != null)
                            {
                                cursor.moveToNext();
                                int count = cursor.getCount();
                                if(count > 0)
                                {
                                    // With SELECT * the vendor name is read from column index 2.
                                    szFname = cursor.getString(2);
                                    szGetIP = ip;
                                    szGetMac = macRaw;
                                    szGetF = szFname;
                                }else
                                {
                                    szGetIP = ip;
                                    szGetMac = macRaw;
                                    szGetF = " Unknown ";
                                }

                            }
                            cursor.close();
                            bListView = true;
                            // Only the first matching line is used, giving at most one row per
                            // address.
                            break;
                        }
                        bufferedReader.close();
                    }else
                        {
                        String macRaw;
                        String hostIPesc = ip.replace(".", "\\.");

                        Pattern macPattern = Pattern.compile(String.format(MAC_RE, hostIPesc));
                        BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), BUF);
                        String line1;
                        while ((line1 = bufferedReader.readLine()) != null) {

                            Matcher matcher = macPattern.matcher(line1);

                            if (!matcher.matches()) {
                                continue;
                            }

                            macRaw = matcher.group(1);
                            hostIP = ip;

                            String szmac =  macRaw.substring(0,2)+macRaw.substring(3,5)+macRaw.substring(6,8);
                            szmac = szmac.toUpperCase();
                            Log.e(TAG, "else");
                            Log.e(TAG, szmac);

                            Cursor cursor = database.rawQuery("SELECT * FROM mac where _mac=?", new String[] {szmac});

                            if (cursor != null)
                            {
                                cursor.moveToNext();
                                int count = cursor.getCount();
                                if(count > 0)
                                {
                                    szFname = cursor.getString(2);
                                    szGetIP = ip;
                                    szGetMac = macRaw;
                                    szGetF = szFname;
                                }else
                                {
                                    szGetIP = ip;
                                    szGetMac = macRaw;
                                    szGetF = " Unknown ";
                                }
                            }
                            cursor.close();
                            bListView = true;
                            break;
                        }
                        bufferedReader.close();
                    }
                } catch (UnknownHostException e) {

                    // A failing address is skipped; the update below is still sent, so the
                    // progress advances.
                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }

                // A found row travels with its own update, so the next address can't overwrite it
                // before the UI thread adds it.
                publishProgress(bListView ? new String[] {szGetIP, szGetMac, szGetF}
                        : new String[0]);
                // Reset so the next address publishes an empty update unless its own ARP line
                // matches.
                bListView = false;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Progress restarts at 0, and the button stays disabled until onPostExecute or
            // onCancelled enables it again.
            progressBar.setProgress(0);
            scanImageButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressBar.setProgress(0);

            // Rows were already added in onProgressUpdate; this refreshes the list once more at
            // the end.
            listAdapter.notifyDataSetChanged();

            scanImageButton.setEnabled(true);
            scanipnumber.setVisibility(View.GONE);

            if( bAdLoaded == true){
                displayInterstitial();
            }

            Toast toast = Toast.makeText(getApplicationContext(), "Sacn IP Finish !!!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // The default toast view is cast to LinearLayout and the computer icon is inserted at
            // index 0, ahead of the message.
            LinearLayout toastContentView = (LinearLayout) toast.getView();
            ImageView image = new ImageView(getApplicationContext());
            image.setImageResource(R.drawable.computer);
            toastContentView.addView(image, 0);
            toast.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // An update carries the IP, MAC and vendor of one row when an ARP line matched for its
            // address, so each update adds at most one row.
            if (values.length > 0){
                // equalsIgnoreCase returns false for a null szgatewayIP, so in hotspot mode every
                // row gets the computer icon.
                if (values[0].equalsIgnoreCase(szgatewayIP)){
                    HashMap <String, Object> item = new HashMap <String,Object>();
                    item.put("image", R.drawable.gateway);
                    item.put("text1", values[0]);
                    item.put("text2", values[1]);
                    item.put("text3", values[2]);
                    iplist.add(item);
                    listAdapter.notifyDataSetChanged();
                }
                else{
                    HashMap <String, Object> item = new HashMap <String,Object>();
                    item.put("image", R.drawable.computer);
                    item.put("text1", values[0]);
                    item.put("text2", values[1]);
                    item.put("text3", values[2]);
                    iplist.add(item);
                    listAdapter.notifyDataSetChanged();
                }
            }

            // iScanCount counts the addresses probed so far, 1 to 256 for a /24.
            progressBar.setProgress(iScanCount);
            // ipProgress is written by the worker, so the label shows the latest probed address,
            // which may already be past the one this update is for.
            scanipnumber.setText(ipProgress);

        }

        @Override
        protected void onCancelled() {

            // Resets the same UI as onPostExecute, since a cancelled task never reaches
            // onPostExecute; the rows already found stay in the list.
            progressBar.setProgress(0);
            scanImageButton.setEnabled(true);
            scanipnumber.setVisibility(View.GONE);

            super.onCancelled();
        }
    }
}
