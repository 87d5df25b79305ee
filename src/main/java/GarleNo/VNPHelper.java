/*
 * Static helpers that show toasts and a one-button alert on the context from UniversalGetter,
 * reading the texts from VNPDatabaseCenter settings with English fallbacks.
 */
package GarleNo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import garriRel.Helper.UniversalGetter;

public class VNPHelper {
	
	public static void noConnection() {
		// Uses the built-in text when the setting is absent.
		String strNoConnection = VNPDatabaseCenter.getInstance().getSetting("strNoConnection", "Connection not available!").toString();
		Toast.makeText(UniversalGetter.getContext(), strNoConnection, Toast.LENGTH_SHORT).show();
	}
	
	public static void showError(String err) {
		// A null message shows nothing.
		if (err == null)
			return;
		Toast.makeText(UniversalGetter.getContext(), err, Toast.LENGTH_SHORT).show();
	}

    public static void showMessage(String msg, final Runnable action) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(UniversalGetter.getContext());
		builder.setMessage(msg);

		String strOk = VNPDatabaseCenter.getInstance().getSetting("strBtOk", "Ok").toString();
		// The button is attached after create() through setButton. The click dismisses the dialog
		// before the optional action runs, and a null action just closes it.
		final AlertDialog alert = builder.create();     
		
		alert.setButton(AlertDialog.BUTTON_POSITIVE, strOk, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		            if (action != null)
		            	action.run();
		        }
		    });
		
		alert.show();
    }
}
