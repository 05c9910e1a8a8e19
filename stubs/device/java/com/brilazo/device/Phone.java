// Stand-in for the phone's own state under Robolectric: its Wi-Fi network and DHCP gateway, the permissions the
// user granted, its last known location, and what its camera sees.
package com.brilazo.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

public class Phone {

	/** 127.0.0.1 as DhcpInfo holds an address (the byte order Formatter.formatIpAddress reads). */
	private static final int LOOPBACK = 0x0100007F;

	private static volatile int watch;

	/** On the kiosk's Wi-Fi network: the DHCP gateway is 127.0.0.1, where the kiosk stand-in listens. */
	public static void wifi() {
		watch(true, null);
	}

	/**
	 * No Wi-Fi network: gateway 0 until the app joins one (addNetwork and enableNetwork, as the QR scanner does).
	 * Then onJoin gets the network's SSID (e.g. to start the kiosk there) and the gateway becomes 127.0.0.1.
	 */
	public static void noWifi(Consumer<String> onJoin) {
		watch(false, onJoin);
	}

	// Sets the gateway, then watches on a thread of its own: for the app joining a network, and, once on one, for
	// ShadowWifiManager's reconnect(), which puts in a DhcpInfo of its own whose gateway reads as 1.0.0.127.
	private static void watch(final boolean joined, final Consumer<String> onJoin) {
		final int me = ++watch;
		final WifiManager wm = wifiManager();
		final ShadowWifiManager wifi = shadowOf(wm);
		DhcpInfo d = new DhcpInfo();
		d.gateway = joined ? LOOPBACK : 0;
		wifi.setDhcpInfo(d);
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean on = joined;
				for (long end = System.currentTimeMillis() + 3600000; watch == me && System.currentTimeMillis() < end; ) {
					Pair<Integer, Boolean> net = wifi.getLastEnabledNetwork();
					if (!on && net != null) {
						WifiConfiguration config = wifi.getWifiConfiguration(net.first);
						if (onJoin != null) onJoin.accept(config == null ? "" : config.SSID);
						on = true;
					}
					DhcpInfo d = wm.getDhcpInfo();
					if (on && d.gateway != LOOPBACK) {
						d.gateway = LOOPBACK;
						d.ipAddress = LOOPBACK;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "phone-wifi");
		t.setDaemon(true);
		t.start();
	}

	/** The phone goes on for ms: real time passes (background work, the kiosk) and the main looper runs as far. */
	public static void elapse(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Grants every permission the manifest asks for. */
	public static void grantPermissions() {
		Context app = RuntimeEnvironment.getApplication();
		try {
			String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (asked != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The phone's last known location, from GPS and from the network. */
	public static void location(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
	}

	/** The camera the activity holds open (a field of type Camera), or null. */
	private static Camera camera(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() != Camera.class) continue;
				try {
					f.setAccessible(true);
					Camera camera = (Camera) f.get(activity);
					if (camera != null) return camera;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	/** The activity's open camera sees a QR code holding text: one preview frame. False when no camera is open. */
	public static boolean qr(Activity activity, String text) {
		Camera camera = camera(activity);
		if (camera == null) return false;
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(qrFrame(text, size.width, size.height));
		return true;
	}

	/** An NV21 frame of width x height: the QR code of text, black on white, in the middle. */
	private static byte[] qrFrame(String text, int width, int height) {
		BitMatrix code;
		try {
			int side = Math.min(width, height) * 9 / 10;
			code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 235);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		int x0 = (width - code.getWidth()) / 2, y0 = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) frame[(y0 + y) * width + x0 + x] = (byte) 16;
			}
		}
		return frame;
	}

	private static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}
}
