/*
 * Callbacks through which request classes report each outcome, keyed by caller's request code.
 */
package dna.webservice;

import android.app.Dialog;

public interface HttpListener {
	public int onHttpResponse(int requestCode, String result, Dialog dialog);
	public void onError(int requestCode, String result, Dialog dialog);
	public int onHttpAuthorized(int requestCode);
}
