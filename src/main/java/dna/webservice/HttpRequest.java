/*
 * Shared single instance that shows an optional progress dialog if it is not already visible, then
 * starts a request. Plain requests go to HttpAgent; image uploads each get a new HttpImageData, so
 * uploads never share request state.
 */
package dna.webservice;

import android.app.Dialog;
import android.graphics.Bitmap;

public class HttpRequest {

	private static HttpRequest instance = new HttpRequest();

	public static HttpRequest instance() {
		return instance;
	}
	
	public void request(Dialog dialog, HttpListener l, String url, Object object, int requestCode) {
		if( dialog != null && !dialog.isShowing() ) dialog.show();
		new HttpAgent().openUrl(l, url, object, requestCode, dialog);
	}
	
	public void requestuploadimage(Dialog dialog, HttpListener l, String url, Bitmap img, String filename, String jsonstring, int requestCode) {
		if( dialog != null && !dialog.isShowing() ) dialog.show();
		// The dialog is not passed on, so upload callbacks always receive a null dialog.
		new HttpImageData().openUrl(l, url, img, filename, jsonstring, requestCode);
	}
}
