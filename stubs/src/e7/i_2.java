package e7;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ResolvableApiException (renamed e7.i_2; Play services are not
 * on this machine): a settings problem that the user can fix in the screen its intent opens.
 */
public class i_2 extends Exception {
	private final Intent resolution;

	public i_2(Intent resolution) {
		super("Resolution required");
		this.resolution = resolution;
	}

	/** startResolutionForResult: opens the resolution; its result comes to onActivityResult. */
	public void d(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(resolution, requestCode);
	}
}
