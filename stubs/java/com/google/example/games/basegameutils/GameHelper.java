// Stand-in for the Play Games sign-in helper (a sign-in service, not rebuilt): signs the player in
// through the stand-in GoogleApiClient and tells the listener the outcome. A player who signed in
// and did not sign out is signed back in by onStart.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    private final Activity mActivity;
    private final GoogleApiClient mClient = new GoogleApiClient("player-local", "Local Player");
    private GameHelperListener mListener;

    public GameHelper(Activity activity, int clientsToUse) {
        // clientsToUse is ignored and the client is fixed, whereas the library's helper builds its
        // client from those flags.
        mActivity = activity;
    }

    /** The stand-in shows no error dialogs. */
    public void setShowErrorDialogs(boolean show) {
    }

    /** The stand-in logs nothing of its own. */
    public void enableDebugLog(boolean enabled) {
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void onStart(Activity activity) {
        if (prefs().getBoolean("signedIn", false) && !mClient.isConnected()) {
            beginUserInitiatedSignIn();
        }
    }

    public void onStop() {
        mClient.disconnect();
    }

    /**
     * Does nothing, where the library's helper uses this result to finish or fail a sign-in that
     * needed a resolution.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    public void beginUserInitiatedSignIn() {
        mClient.connect();
        prefs().edit().putBoolean("signedIn", mClient.isConnected()).apply();
        if (mClient.isConnected()) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    public void signOut() {
        prefs().edit().putBoolean("signedIn", false).apply();
        mClient.disconnect();
    }

    /** The invitation the app was opened from, or null. */
    public String getInvitationId() {
        Invitation invitation = mActivity.getIntent().getParcelableExtra(Multiplayer.EXTRA_INVITATION);
        return invitation == null ? null : invitation.getInvitationId();
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences("GameHelper", Activity.MODE_PRIVATE);
    }
}
