/*
 * Stand-in for com.google.zxing.client.android.QRScannActivity, the zxing scanner screen the QR plug-in
 * (m.client.library.plugin.qr.WNInterfaceQr) starts for libType "zxing"; no registry serves it. It is the same
 * screen as the default scanner (see CaptureActivity): extra cb_func in, cb_func / cb_data / cb_format out.
 */
package com.google.zxing.client.android;

public class QRScannActivity extends CaptureActivity {
}
