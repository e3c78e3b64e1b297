package ch.icare.smartpics.activities;

import androidx.appcompat.app.AppCompatActivity;

import ch.icare.smartpics.util.AppUtils;

/**
 * Base activity that closes itself when the session is no longer active
 * and otherwise records the last activity on resume and pause.
 */
abstract public class SecureActivity extends AppCompatActivity {
	/**
	 * Set when onResume finishes the activity for an expired session, so the following onPause
	 * does not refresh the last activity for that closing pass.
	 */
	private boolean abortedOnResume = false;
	
	/**
	 * Called when the system detects that this activity is now visible.
	 * 
	 * <p>Finishes the activity if the session is no longer active, otherwise
	 * updates the last activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		abortedOnResume = false;
		if (!AppUtils.isSessionActive(this)) {
			abortedOnResume = true;
			finish();
		} else {
			AppUtils.updateLastActivity(this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// update the last activity if the activity
		// wasn't aborted in onResume()
		if (!abortedOnResume) {
			AppUtils.updateLastActivity(this);
		}
	}
	
}
