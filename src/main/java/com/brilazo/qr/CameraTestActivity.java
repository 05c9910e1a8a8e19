/*
 * Scans camera preview frames for a Wi-Fi QR code, joins that network and returns the DHCP gateway
 * as the activity result. The camera callback hands the newest frame through frame to a single
 * decoder thread. The first Wi-Fi code sets encontrado and calls conectar on the UI thread.
 * conectar releases the camera and adds and enables the network, then a separate thread polls for
 * a gateway and finishes with RESULT_OK. The preview size fields are written on the UI thread and
 * read by the decoder, which is why they are volatile.
 */
package com.brilazo.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilazo.mitsubishi.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Escaneja el codi QR de la xarxa Wi-Fi del quiosc, s'hi connecta i torna el gateway.
 * RESULT_OK: "Conected" i "Gateway". RESULT_CANCELED: "Ajustes" (true si l'usuari vol anar als ajustos Wi-Fi).
 */
@SuppressWarnings("deprecation")
public class CameraTestActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	private TextView textQr;
	private volatile int anchoPreview;
	private volatile int altoPreview;
	private volatile boolean encontrado = false;
	// Newest frame not yet decoded; older ones waiting are dropped.
	private final AtomicReference<byte[]> frame = new AtomicReference<byte[]>();
	private final ExecutorService decoder = Executors.newSingleThreadExecutor();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_test);
		// Back (or any exit without a result) returns RESULT_CANCELED with "Ajustes" false.
		setResult(RESULT_CANCELED, new Intent().putExtra("Ajustes", false));

		textQr = (TextView) findViewById(R.id.qr_texto);
		SurfaceView preview = (SurfaceView) findViewById(R.id.qr_preview);
		holder = preview.getHolder();
		holder.addCallback(this);

		Button btnAjustes = (Button) findViewById(R.id.qr_btn_ajustes);
		btnAjustes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent().putExtra("Ajustes", true));
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!encontrado) {
			// Once a code has been found the camera stays closed, so returning to the screen while
			// the connection is pending does not restart scanning.
			abrirCamara();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		// Drops any queued decode. One that is already running can still post conectar, which then
		// stops at its isFinishing check.
		decoder.shutdownNow();
		super.onDestroy();
	}

	private void abrirCamara() {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.v("QR", "Camera.open error: " + e);
			camera = null;
		}
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		if (params.getSupportedFocusModes() != null
				&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
		// The decoder reads each frame buffer using these dimensions.
		Camera.Size size = params.getPreviewSize();
		anchoPreview = size.width;
		altoPreview = size.height;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			camera.setDisplayOrientation(90);
		}
		camera.setPreviewCallback(this);
		// The preview starts here only if the surface already exists; otherwise surfaceCreated
		// starts it, so the camera and the surface can be ready in either order.
		iniciarPreview();
	}

	private void iniciarPreview() {
		if (camera == null || !hasSurface) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.v("QR", "setPreviewDisplay error: " + e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so that no frame reaches onPreviewFrame after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		iniciarPreview();
	}

	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		hasSurface = false;
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		if (encontrado || data == null) {
			return;
		}
		// A decode is queued only when no frame was already waiting.
		if (frame.getAndSet(data) == null) {
			decoder.execute(decodificar);
		}
	}

	private final Runnable decodificar = new Runnable() {
		public void run() {
			byte[] data = frame.getAndSet(null);
			if (data == null || encontrado) {
				return;
			}
			Result result;
			try {
				// The first width*height bytes of the NV21 preview buffer are the luminance plane,
				// which is all the QR reader needs.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, anchoPreview, altoPreview,
						0, 0, anchoPreview, altoPreview, false);
				result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException e) {
				return;
			}
			ParsedResult parsed = ResultParser.parseResult(result);
			if (!(parsed instanceof WifiParsedResult)) {
				Log.v("QR", "QR no Wi-Fi: " + result.getText());
				return;
			}
			// Set on the decoder thread before posting, so later frames and queued decodes return
			// early.
			encontrado = true;
			final WifiParsedResult wifi = (WifiParsedResult) parsed;
			runOnUiThread(new Runnable() {
				public void run() {
					conectar(wifi);
				}
			});
		}
	};

	private void conectar(WifiParsedResult wifi) {
		releaseCamera();
		// The user may have left while the decode result was being posted; in that case nothing is
		// configured.
		if (isFinishing()) {
			return;
		}
		textQr.setText(R.string.qr_conectando);

		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID wrapped in double-quote characters.
		config.SSID = "\"" + wifi.getSsid() + "\"";
		config.hiddenSSID = wifi.isHidden();
		String tipo = wifi.getNetworkEncryption();
		String password = wifi.getPassword() != null ? wifi.getPassword() : "";
		if ("WEP".equalsIgnoreCase(tipo)) {
			// Hexadecimal WEP keys go without quotes.
			config.wepKeys[0] = password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? password : "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (tipo == null || tipo.length() == 0 || "nopass".equalsIgnoreCase(tipo)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			// Any other encryption type, such as WPA, is treated as a pre-shared key and quoted as
			// a passphrase.
			config.preSharedKey = "\"" + password + "\"";
		}
		int id = wifiManager.addNetwork(config);
		Log.v("QR", "addNetwork " + config.SSID + " id= " + id);
		if (id != -1) {
			wifiManager.enableNetwork(id, true);
		}
		// Called even when addNetwork returned -1, so the device may then rejoin whichever network
		// it prefers.
		wifiManager.reconnect();

		new Thread(new Runnable() {
			public void run() {
				int gateway = 0;
				// Up to 15 s, every 500 ms, waiting for the DHCP gateway.
				for (int i = 0; i < 30 && gateway == 0; i++) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// An interrupt ends the wait early, and the result reports whatever
						// gateway was seen by then.
						break;
					}
					DhcpInfo dhcp = wifiManager.getDhcpInfo();
					if (dhcp != null) {
						gateway = dhcp.gateway;
					}
				}
				final Intent intent = new Intent();
				intent.putExtra("Conected", gateway != 0);
				intent.putExtra("Gateway", Formatter.formatIpAddress(gateway));
				runOnUiThread(new Runnable() {
					public void run() {
						// The polling thread can outlive the screen, so the result is set only if
						// the activity is still open.
						if (!isFinishing()) {
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
			}
		}).start();
	}
}
