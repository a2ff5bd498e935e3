/*
 * Shows the device's Wi-Fi or hotspot IPv4 address, MAC, SSID and MAC vendor, then scans the /24
 * around that address and lists each host found in the kernel ARP table with its hardware address
 * and a vendor name looked up in a local SQLite table by the first three MAC octets. onCreate
 * opens the database and calls WifiDeviceInfo, which sets realipaddress, szgatewayIP and bWifi.
 * The scan button then starts MyTask, whose background loop builds the range from realipaddress
 * and publishes one update per address. onProgressUpdate adds rows to iplist on the UI thread, and
 * onStop cancels a running scan.
 */
package com.homework.ipscanner;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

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

public class IPActivity extends Activity {

	private static final String TAG = "Home_work_IPScanner";
	private ProgressBar progressBar;
	private ListView mylist;
	private AdView adView;
	private DBHelp dbhelp;
	public DBManager dbHelper;
	/**
	 * szFname holds the last vendor name looked up, hostIP the address being scanned, and
	 * szgatewayIP the dotted gateway from DHCP that onProgressUpdate compares against each found
	 * address.
	 */
	String szFname, hostIP, szgatewayIP;
	private ImageView scanImageButton;

	private TextView textViewIP, textViewMAC, textViewMAC_F, textViewSSID,
			scanipnumber;
	private String ipProgress;
	SQLiteDatabase database;
	/**
	 * True when Wi-Fi is enabled or a wlan IPv4 address was found; the scan button refuses to
	 * start otherwise.
	 */
	private boolean bWifi;
	private boolean bAdLoaded = false;
	private MyTask mTask;
	ArrayList<HashMap<String, Object>> iplist;
	private SimpleAdapter listAdapter;
	/**
	 * iScanCount counts addresses visited in the current scan and drives the progress bar;
	 * doInBackground resets it at the start of each scan.
	 */
	private int iaddress1, iaddress2, iaddress3, iaddress4, iScanCount;
	private Long realipaddress;

	// Interstitial ad
	private InterstitialAd interstitial;
	private boolean bInterstitialAd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ip);
		scanipnumber = findViewById(R.id.ScanIpNumber);
		scanipnumber.setVisibility(View.GONE);

		mylist = findViewById(R.id.listView1);
		iplist = new ArrayList<HashMap<String, Object>>();
		// The keys image, text1, text2 and text3 map to the logo, list, mac and vendor views, and
		// onProgressUpdate must fill the same keys.
		listAdapter = new SimpleAdapter(IPActivity.this, iplist,
				R.layout.list_ip, new String[] { "image", "text1", "text2",
						"text3" }, new int[] { R.id.logo, R.id.list, R.id.mac,
						R.id.vendor });

		mylist.setAdapter(listAdapter);
		dbHelper = new DBManager(this);

		dbHelper.openDatabase();

		// Every vendor query in this class goes through this handle, and onDestroy closes it.
		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+ "macdb.db", null);
		// Must run after database is assigned, because it queries it for the device's own vendor.
		WifiDeviceInfo();

		progressBar = findViewById(R.id.progressBar1);
		scanImageButton = findViewById(R.id.scanimage);
		scanImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bWifi == true) {
					// Clears iplist in place, since the adapter holds this same list instance and
					// would not see a replacement list.
					for (int b = iplist.size() - 1; b >= 0; b--) {
						iplist.remove(b);
					}
					listAdapter.notifyDataSetChanged();
					ipProgress = "";
					scanipnumber.setVisibility(View.VISIBLE);
					// A new task each time, because an AsyncTask instance can be executed only
					// once.
					mTask = new MyTask();
					mTask.execute();
				} else {
					Toast.makeText(getApplicationContext(),
							"Please Enable Wifi or Phone Hotspot !!!",
							Toast.LENGTH_LONG).show();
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
	 * Walks the interfaces whose name contains "wlan" and takes the first non-loopback 4-byte
	 * address, which covers hotspot mode where WifiManager reports Wi-Fi as not enabled. Returns
	 * null when none is found or on SocketException.
	 */
	public String getWifiApIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				if (intf.getName().contains("wlan")) {
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()
								&& (inetAddress.getAddress().length == 4)) {
							// Uses this class's own ipToInt, not InetRange's, so realipaddress
							// keeps the same little-endian order as the Wi-Fi path.
							realipaddress = ipToInt(inetAddress.getHostAddress());
							textViewIP.setText(" IP : "
									+ inetAddress.getHostAddress());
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

	// little-endian, same byte order as WifiInfo.getIpAddress()
	public static Long ipToInt(String addr) {
		String[] addrArray = addr.split("\\.");

		long num = 0;
		for (int i = 0; i < addrArray.length; i++) {
			num += ((Integer.parseInt(addrArray[i]) % 256 * Math.pow(256, i)));
		}
		return num;
	}

	/**
	 * Resets every label to its placeholder, then fills the labels and sets bWifi in each branch.
	 */
	private void WifiDeviceInfo() {
		// get device ip, mac address
		textViewIP = findViewById(R.id.textViewIP);
		textViewIP.setText(" IP : ");
		textViewMAC = findViewById(R.id.textViewMac);
		textViewMAC.setText(" MAC : ");
		textViewMAC_F = findViewById(R.id.textViewMacF);
		textViewMAC_F.setText(" ");
		textViewSSID = findViewById(R.id.textViewSSID);
		textViewSSID.setText(" SSID : ");
		textViewIP.setTextSize(15);
		textViewMAC.setTextSize(15);
		textViewMAC_F.setTextSize(15);
		textViewSSID.setTextSize(15);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			bWifi = true;

			int ip = wifiInfo.getIpAddress();
			// Widened to long; a last octet of 128 or more makes the value negative, but the byte
			// masks in doInBackground still extract the right octets.
			realipaddress = (long) (wifiInfo.getIpAddress());
			String szMacAddress = wifiInfo.getMacAddress();
			// vendor prefix: first three octets without separators
			String szMacAddTemp = szMacAddress.substring(0, 2)
					+ szMacAddress.substring(3, 5)
					+ szMacAddress.substring(6, 8);
			// The query compares with =, so this form, e.g. "aa:bb:cc:11:22:33" becoming "AABBCC",
			// must match the stored keys exactly.
			szMacAddTemp = szMacAddTemp.toUpperCase();

			// get gateway
			// dhcpInfo.gateway uses the same byte order as getIpAddress, so formatIpAddress yields
			// dotted text comparable to each scanned address.
			szgatewayIP = android.text.format.Formatter.formatIpAddress(dhcpInfo.gateway);

			// An address of 0 means none is assigned, and the labels then keep their placeholders.
			if (ip != 0) {
				String ipAddress = android.text.format.Formatter
						.formatIpAddress(ip);
				textViewIP.setText(" IP   : " + ipAddress);

				Cursor cursor = database.rawQuery(
						"SELECT _id,_mac,_name FROM mac where _mac=?",
						new String[] { szMacAddTemp });

				if (cursor != null) {
					// Moves to the first row; getString(2) reads _name and is only called when the
					// count shows a row exists.
					cursor.moveToNext();
					int rows_num = cursor.getCount();

					if (rows_num > 0) {
						Log.d("TEST database", Integer.toString(rows_num));
						szFname = cursor.getString(2);
						textViewMAC_F.setText(" " + szFname);
					}
					cursor.close();
				}
				textViewMAC.setText(" MAC : " + szMacAddress);
				textViewSSID.setText(" SSID : " + wifiInfo.getSSID());
			}
		} else {
			if (getWifiApIpAddress() != null) {
				bWifi = true;
				textViewMAC.setText("HOTSPOT Mode");
				textViewSSID.setText("");
			} else {
				bWifi = false;
				Toast.makeText(getApplicationContext(),
						"Please Enable Wifi or Phone Hotspot !!!",
						Toast.LENGTH_LONG).show();
				textViewIP.setText(" IP   : 0.0.0.0");
				textViewMAC.setText(" MAC : UNKNOWN");
				textViewMAC_F.setText(" Please enable WIFI or Hotspot !");
			}
		}
	}

	public static int[] rangeFromCidr(String cidrIp) {
		// Only the top bit is set; the arithmetic right shift spreads it into a prefix-length
		// mask.
		int maskStub = 0x80000000;
		String[] atoms = cidrIp.split("/");
		// The input must contain "/" followed by the prefix; the only caller here passes /24.
		int prefix = Integer.parseInt(atoms[1]);
		// Because >> binds tighter than &, this ANDs the address with maskStub >> (prefix - 1). The
		// arithmetic shift copies the sign bit, so /24 gives 0xFFFFFF00. The first element is the
		// network address and the second is the address exactly as passed, which the scan makes
		// the .255 address.
		int[] result = { InetRange.ipToInt(atoms[0]) & maskStub >> (prefix - 1),
				InetRange.ipToInt(atoms[0]) };
		return result;
	}

	/**
	 * Each progress update is either {address, MAC, vendor} for a found host or an empty array
	 * that only advances the progress display.
	 */
	private class MyTask extends AsyncTask<Void, String, Void> {
		/**
		 * Carry the host found by the ARP lookup to the publishProgress call at the end of the
		 * same iteration.
		 */
		String szGetIP, szGetMac, szGetF;
		private boolean bListView = false;

		@Override
		protected Void doInBackground(Void... params) {
			ipProgress = "";
			iScanCount = 0;

			String szIPaddress = String.format("%d.%d.%d.%d", realipaddress
					& 0xff, realipaddress >> 8 & 0xff, realipaddress >> 16 &
					0xff, 255);

			int[] rangefrom = rangeFromCidr(szIPaddress + "/24");

			// For 192.168.1.x the loop runs from 0xC0A80100 to 0xC0A801FF, which is 256
			// addresses. Both bounds are negative as ints, and the signed comparison still works
			// because they share a sign.
			for (int i = rangefrom[0]; i <= rangefrom[1]; i++) {
				// A cancel from onStop takes effect here, between addresses, after the current
				// probe has returned.
				if (isCancelled()) {
					Log.e(TAG, "AsyncTask isCancelled");
					break;
				}
				iScanCount++;

				iaddress4 = i;
				ipProgress = InetRange.intToIp(i);
				hostIP = ipProgress;

				try {
					// A dotted literal is parsed directly, without a name lookup.
					InetAddress ip = InetAddress.getByName(ipProgress);

					// Waits at most 50 ms. Whether or not the host answers, its MAC comes only
					// from the ARP table; the pattern expects address, type 0x1, flags 0x2, MAC,
					// mask * and device.
					if (ip.isReachable(50)) {
						// look up the hardware address in the kernel ARP table
						String ptrn = String
								.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$",
										ipProgress.replace(".", "\\."));

						Pattern pattern = Pattern.compile(ptrn);
						BufferedReader reader = new BufferedReader(
								new FileReader("/proc/net/arp"), 8192);
						String line;

						String szMaccheck = null;
						while ((line = reader.readLine()) != null) {
							Matcher matcher = pattern.matcher(line);
							if (matcher.matches()) {
								String hw = matcher.group(1);

								// Joins the first three octets, skipping the separators at
								// positions 2 and 5, to form the vendor key.
								szMaccheck = hw.substring(0, 2)
										+ hw.substring(3, 5)
										+ hw.substring(6, 8);
								szMaccheck = szMaccheck.toUpperCase();
								Cursor cursor = database
										.rawQuery(
												"SELECT * FROM mac where _mac=?",
												new String[] { szMaccheck });

								if (cursor != null) {
									cursor.moveToNext();
									int rows_num = cursor.getCount();

									if (rows_num > 0) {
										szFname = cursor.getString(2);
										szGetIP = ipProgress;
										szGetMac = hw;
										szGetF = szFname;
									} else {
										szGetIP = ipProgress;
										szGetMac = hw;
										szGetF = " Unknown ";
									}
								}

								cursor.close();
								// With this flag set, the update published for this address
								// carries szGetIP, szGetMac and szGetF to onProgressUpdate.
								bListView = true;
								break;
							}
						}
						reader.close();
					} else {
						// not answering, but it may still be in the ARP table
						String ptrn = String
								.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$",
										ipProgress.replace(".", "\\."));

						Pattern pattern = Pattern.compile(ptrn);
						BufferedReader reader = new BufferedReader(
								new FileReader("/proc/net/arp"), 8192);
						String line;
						String szMaccheck = null;
						while ((line = reader.readLine()) != null) {
							Matcher matcher = pattern.matcher(line);
							if (matcher.matches()) {
								String hw = matcher.group(1);
								hostIP = ipProgress;

								szMaccheck = hw.substring(0, 2)
										+ hw.substring(3, 5)
										+ hw.substring(6, 8);
								szMaccheck = szMaccheck.toUpperCase();
								Log.e(TAG, "else");
								Log.e(TAG, szMaccheck);
								Cursor cursor = database
										.rawQuery(
												"SELECT * FROM mac where _mac=?",
												new String[] { szMaccheck });

								if (cursor != null) {
									cursor.moveToNext();
									int rows_num = cursor.getCount();

									if (rows_num > 0) {
										szFname = cursor.getString(2);
										szGetIP = ipProgress;
										szGetMac = hw;
										szGetF = szFname;
									} else {
										szGetIP = ipProgress;
										szGetMac = hw;
										szGetF = " Unknown ";
									}
								}

								cursor.close();
								bListView = true;
								break;
							}
						}
						reader.close();
					}

				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Published for every address, so the progress bar advances even when no host is
				// found there.
				publishProgress(bListView ? new String[] { szGetIP, szGetMac,
						szGetF } : new String[0]);
				// Reset so the next address cannot republish this host's values.
				bListView = false;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(0);
			// Disabled until the task ends or is cancelled, so a second scan cannot start
			// alongside this one.
			scanImageButton.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs only when the task finishes without cancellation; a cancelled scan goes to
			// onCancelled instead.
			progressBar.setProgress(0);
			listAdapter.notifyDataSetChanged();
			scanImageButton.setEnabled(true);
			scanipnumber.setVisibility(View.GONE);
			if (bAdLoaded == true) {
				displayInterstitial();
			}
			Toast scanToast = Toast.makeText(getApplicationContext(),
					"Sacn IP Finish !!!", Toast.LENGTH_LONG);
			scanToast.setGravity(Gravity.CENTER, 0, 0);
			// The cast relies on the toast's default view being a LinearLayout; the image is
			// inserted before the text at index 0.
			LinearLayout toastView = (LinearLayout) scanToast.getView();
			ImageView toastImage = new ImageView(
					getApplicationContext());
			toastImage.setImageResource(R.drawable.computer);
			toastView.addView(toastImage, 0);
			scanToast.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// An empty array means no host was found at this address, so only the progress display
			// changes.
			if (values.length > 0) {
				// In hotspot mode szgatewayIP stays null, equalsIgnoreCase returns false, and
				// every host gets the computer icon.
				if (values[0].equalsIgnoreCase(szgatewayIP)) {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("image", R.drawable.gateway);
					item.put("text1", values[0]);
					item.put("text2", values[1]);
					item.put("text3", values[2]);
					iplist.add(item);
					listAdapter.notifyDataSetChanged();
				} else {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("image", R.drawable.computer);
					item.put("text1", values[0]);
					item.put("text2", values[1]);
					item.put("text3", values[2]);
					iplist.add(item);
					listAdapter.notifyDataSetChanged();
				}
			}

			// iScanCount counts scanned addresses, 1 to 256 for a /24.
			progressBar.setProgress(iScanCount);
			// ipProgress is written by the background loop, so this shows the address most
			// recently set there.
			scanipnumber.setText(ipProgress);
		}

		@Override
		protected void onCancelled() {
			// Restores the same controls as onPostExecute, but without the list refresh or the
			// finishing toast.
			progressBar.setProgress(0);
			scanImageButton.setEnabled(true);
			scanipnumber.setVisibility(View.GONE);
			super.onCancelled();
		}
	}

	/**
	 * Big-endian conversions, the opposite byte order to the outer ipToInt: the first octet is the
	 * top byte.
	 */
	static class InetRange {
		/**
		 * Returns 0 when the text cannot be resolved, because the exception is caught and logged.
		 */
		public static int ipToInt(String ipAddress) {
			int result = 0;
			try {
				InetAddress inetAddress = InetAddress.getByName(ipAddress);
				byte[] bytes = inetAddress.getAddress();
				result = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
						| ((bytes[2] & 0xFF) << 8) | ((bytes[3] & 0xFF) << 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		public static String intToIp(int ipAddress) {
			return new StringBuffer()
					.append(((ipAddress & 0xff000000) >>> 24))
					.append('.')
					.append(((ipAddress & 0x00ff0000) >>> 16))
					.append('.')
					.append(((ipAddress & 0x0000ff00) >>> 8))
					.append('.')
					.append(((ipAddress & 0x000000ff))).toString();
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Closes the handle that the vendor queries use; no query may run after this.
		database.close();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (mTask != null) {
			// Passing true also interrupts the background thread, and the loop stops at its next
			// isCancelled check.
			mTask.cancel(true);
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			// Pauses the ad view together with the activity; onResume resumes it.
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
