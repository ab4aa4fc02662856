/*
 * Connects the game to Google Play Games through GameHelper and reports results to native code
 * through JNIManager. The constructor registers sign-in callbacks that set the connection flag,
 * notify native code, load the current cloud save and then run one pending action chosen by
 * _signinWith. Achievement, leaderboard, quest, event and saved-game calls each check checkConnect
 * first and return without acting when it fails. Cloud saves share currentSaveName:
 * loadFromSnapshot reads that slot and sets _isSavedGameSaveAble, which saveSnapshot requires
 * before it stores _json and has writeSnapshot commit it. Both open the slot on an AsyncTask and
 * settle conflicts in processSnapshotOpenResult, while onStart, onStop and onActivityResult pass
 * activity events on to GameHelper.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;

public class GooglePlayService{

	private final String TAG = "GooglePlayService";
    /**
     * Created once in the constructor; every Games API call here goes through its api client.
     */
    public GameHelper _gameHelper = null;
    Activity _activity = null;

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the saved-games,
     * leaderboard and achievement screens apart by them, while RC_QUEST results only reach
     * GameHelper.
     */
    private final int RC_ACHIEVEMENT = 1;
    private final int RC_LEADERBOARD = 2;
    private final int RC_LEADERBOARDS = 3;
    private final int RC_SAVEDGAMES = 4;
    private final int RC_QUEST = 8;

    /**
     * Caps how many conflict resolves processSnapshotOpenResult performs before it gives up with
     * null.
     */
    private final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    /**
     * Slot name that both loadFromSnapshot and saveSnapshot open; onActivityResult replaces it
     * when a slot is picked or created.
     */
    public String currentSaveName = "snapshotTemp";

    /**
     * Payload of the latest accepted saveSnapshot call, read later by writeSnapshot on the UI
     * thread.
     */
    private String _json = null;

    /**
     * True only between a successful sign-in and a sign-in failure or setDisconnect; checkConnect
     * needs it as well as a connected api client.
     */
    private boolean _isConnect = false;

    /**
     * Set only after a cloud save has been read, and cleared in onStop and when another slot is
     * picked, so a save cannot overwrite cloud data that has not been loaded yet.
     */
    private boolean _isSavedGameSaveAble = false;

    /**
     * Ordinal of an AppActivity.MESSAGE action to run after the next successful sign-in; both
     * sign-in callbacks reset it to 0.
     */
    public int _signinWith = 0;

    public GooglePlayService(Activity activity){
        _activity = activity;
        // Create the Google Api Client with the requested client flags
        _gameHelper = new GameHelper(activity, 11);
        _gameHelper.setShowErrorDialogs(true);
        _gameHelper.enableDebugLog(true);

        GameHelper.GameHelperListener listener = new GameHelper.GameHelperListener() {
            @Override
            public void onSignInSucceeded() {
                Log.i(TAG,"Google Sign in success");
                _isConnect = true;
                // TOUCH_RESTORE is sent on both success and failure, ahead of the message that
                // gives the new sign-in state.
                JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
                JNIManager.receive(AppActivity.MESSAGE.SIGNIN.ordinal());

                AppActivity.Instance._gpgsMulti.onSigninSuccess();
                // Loading the slot here is what first makes saving possible after sign-in, since
                // only a completed read sets _isSavedGameSaveAble.
                loadFromSnapshot();

                // Runs at most one deferred action; for example, with _signinWith equal to
                // SHOW_LEADERBOARDS.ordinal(), the all-leaderboards screen opens now that
                // _isConnect is true.
                if( _signinWith ==  AppActivity.MESSAGE.SHOW_ACHIEVEMENT.ordinal()){
                    showAchievement();
                }else if( _signinWith ==  AppActivity.MESSAGE.SHOW_LEADERBOARDS.ordinal()){
                    showLeaderboards();
                } else if(_signinWith == AppActivity.MESSAGE.MULTIPLAY.ordinal() ){
                    AppActivity.Instance._gpgsMulti.startQuickGame();
                } else if(_signinWith == AppActivity.MESSAGE.SHOW_INVITE.ordinal() ){
                    AppActivity.Instance._gpgsMulti.showInvite();
                } else if( _signinWith == AppActivity.MESSAGE.SHOW_INVITE_INBOX.ordinal()){
                    AppActivity.Instance._gpgsMulti.showInviteInbox();
                }
                // Clearing it keeps the same action from running again on a later sign-in.
                _signinWith = 0;
            }

            @Override
            public void onSignInFailed() {
                Log.i(TAG,"Sign in failed");
                JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
                JNIManager.receive(AppActivity.MESSAGE.SIGNOUT.ordinal());
                _isConnect = false;
                _signinWith = 0;
            }
        };

        _gameHelper.setup(listener);
    }

    public void onStop(){
        // After a restart no save is written until the slot has been read again.
        _isSavedGameSaveAble = false;

        if(_gameHelper!=null) {
            _gameHelper.onStop();
        }
    }

    public void onStart(Activity a){
        // The call is skipped when either the helper or the activity is null.
        if(_gameHelper!=null && a!=null) {
            _gameHelper.onStart(a);
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent){
        // GameHelper sees every result first, so results of its own sign-in resolution are handled
        // there before the codes below are checked.
        if( _gameHelper!=null ){
            _gameHelper.onActivityResult(requestCode, responseCode, intent);
        }

        if( requestCode==RC_SAVEDGAMES ){
            if( intent!=null) {
                if( intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA") ) {
                    SnapshotMetadata smd = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
                    // Picking an existing slot loads it; saving waits for that load.
                    currentSaveName = smd.getUniqueName();
                    _isSavedGameSaveAble = false;
                    loadFromSnapshot();
                }else if( intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW") ){
                    // A new slot gets a random suffix so it does not reuse an earlier name; the
                    // saveable flag is left as it was, so the next saveSnapshot opens this name
                    // with create-if-missing.
                    String rnd = new BigInteger(281, new Random()).toString(13);
                    currentSaveName = "snapshotTemp-"+rnd;
                }
            }
        }else if( requestCode == RC_LEADERBOARD || requestCode == RC_ACHIEVEMENT || requestCode == RC_LEADERBOARDS ){
            if( responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED ){
                // fatal error not supported -> disconnect
                setDisconnect();
            }
        }
    }

    public void signIn(){

        // sign-in UI is shown.
        // The onSignInSucceeded() or onSignInFailed() callbacks will be invoked
        // either immediately or after the user resolves errors in the sign-in flow.
        _activity.runOnUiThread( new Runnable(){
            @Override
            public void run() {
                // runOnUiThread puts the sign-in start on the UI thread whichever thread calls
                // signIn.
                _gameHelper.beginUserInitiatedSignIn();
            }
        });
    }

    public void signOut(){
        // Unlike setDisconnect, this goes through GameHelper and does not change _isConnect.
        _gameHelper.signOut();

        JNIManager.receive(AppActivity.MESSAGE.SIGNOUT.ordinal());
    }

    /**
     * Used when a Games screen returns RESULT_RECONNECT_REQUIRED; it drops the api client
     * connection directly rather than through GameHelper and tells native code SIGNOUT.
     */
    public void setDisconnect(){
        _isConnect = false;
        _gameHelper.getApiClient().disconnect();

        JNIManager.receive(AppActivity.MESSAGE.SIGNOUT.ordinal());
    }

    public boolean checkConnect(){
        // Both must hold: the api client is connected, and a sign-in success has been seen since
        // the last failure or setDisconnect.
        boolean api_connect = _gameHelper.getApiClient().isConnected();
        if(api_connect && _isConnect){
            return true;
        } else{
            return false;
        }
    }

    public void showAchievement(){
        if(checkConnect()){
            _activity.startActivityForResult(Games.Achievements.getAchievementsIntent(_gameHelper.getApiClient()), RC_ACHIEVEMENT);
        }
    }

    /**
     * type is not sent to the service; it only tags the native callbackAchievement call when the
     * unlock result arrives.
     */
    public void sendAchievement(final int type, String achiID){
        if(checkConnect()){
            Games.Achievements.unlockImmediate(_gameHelper.getApiClient(), achiID).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                    // Both this status and STATUS_OK below call callbackAchievement with the same
                    // type, so native code hears of the unlock either way.
                    if( updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED){
                        //alreadyUnlocked
                        JNIManager.callbackAchievement(type);
                    }
                    if (updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                        JNIManager.callbackAchievement(type);
                    }
                }
            });
        }
    }

    public void sendAchievementStep(final int type, String achiID, int step){
        if(checkConnect()){
            // Step counts of zero or below are not sent; only the unlocked status calls back, so
            // partial progress reaches native code silently.
            if(step>0) {
                Games.Achievements.setStepsImmediate(_gameHelper.getApiClient(), achiID, step).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED) {
                            //alreadyUnlocked
                            JNIManager.callbackAchievement(type);
                        }
                    }
                });
            }
        }
    }

    public void showLeaderboard( String leaderBoardID ){
        if(checkConnect()) {
            _activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(_gameHelper.getApiClient(), leaderBoardID), RC_LEADERBOARD);
        }
    }

    public void showLeaderboards(){
        if(checkConnect()) {
            _activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(_gameHelper.getApiClient()), RC_LEADERBOARDS);
        }
    }

    public void sendLeaderboard( String leaderID, int score ){
        if(checkConnect()) {
            // The submit result is neither awaited nor checked.
            Games.Leaderboards.submitScore(_gameHelper.getApiClient(), leaderID, score);
        }
    }

    //quest -> google api controller
    public void showQuest(){
        if(checkConnect()){
            _activity.startActivityForResult(Games.Quests.getQuestsIntent(_gameHelper.getApiClient(), Quests.SELECT_ALL_QUESTS), RC_QUEST);
        }
    }

    public void showSavedGames(){
        if(checkConnect()){
            // The picker is titled "Saved games", allows adding and deleting slots and lists at
            // most 5; the choice comes back through onActivityResult under RC_SAVEDGAMES.
            _activity.startActivityForResult(Games.Snapshots.getSelectSnapshotIntent(_gameHelper.getApiClient(), "Saved games", true, true, 5), RC_SAVEDGAMES);
        }
    }

    // save quest progress
    public void submitEvent( String eventID, int increment ){
        if(checkConnect()){
            Games.Events.increment(_gameHelper.getApiClient(), eventID, increment);
        }
    }


    /**
     * Drops the call silently when json is null or the client is not connected, and logs and drops
     * it when the current slot has not been read yet; otherwise it opens the slot off the UI
     * thread and writes json once open and conflict handling yield a snapshot.
     */
    public void saveSnapshot(String json){
        if( json==null ){
            return;
        }

        if(checkConnect()) {
            if( !_isSavedGameSaveAble ){
                Log.e(TAG, "can not save able, load not finished");
                // must load first to update
                return;
            }

            // Kept in the field because writeSnapshot, called from onPostExecute, reads the
            // payload from _json rather than from a parameter.
            _json = json;

            AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> updateTask = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                // Set on the background thread and read in onPostExecute, which AsyncTask runs
                // after doInBackground returns.
                Snapshot mResolvedSnapshot = null;

                @Override
                protected Snapshots.OpenSnapshotResult doInBackground(Void... params){
                    Snapshots.OpenSnapshotResult snapshotOpenResult = null;
                    try {
                        boolean CREATE_IF_MISSING = true;
                        // await blocks until the service answers, which is why this runs in
                        // doInBackground; create-if-missing lets a newly named slot be saved.
                        snapshotOpenResult = Games.Snapshots.open(_gameHelper.getApiClient(), currentSaveName, CREATE_IF_MISSING).await();
                        // Conflicts are settled here too, as resolving one waits for the service.
                        mResolvedSnapshot = processSnapshotOpenResult(snapshotOpenResult, 0);
                    }catch (Exception e){
                        // If open throws, the result stays null; if conflict handling throws, the
                        // result is kept but mResolvedSnapshot stays null; onPostExecute logs
                        // either case.
                        e.printStackTrace();
                    }
                    return snapshotOpenResult;
                }

                @Override
                protected void onPostExecute(Snapshots.OpenSnapshotResult snapshotOpenResult) {
                    if( snapshotOpenResult == null ){
                        Log.e(TAG,"Error snapshot open result is null");
                        return;
                    }

                    // Null here means a failed open status or a conflict that could not be
                    // resolved.
                    if( mResolvedSnapshot != null) {
                        writeSnapshot(mResolvedSnapshot);
                    } else {
                        Log.e(TAG, "Error opening shnapshot: " + snapshotOpenResult.toString() );
                    }
                }
            };

            updateTask.execute();
        }
    }


    /**
     * Needs _json set and a snapshot that is open and not yet closed; the payload is encoded with
     * the platform default charset. The commit outcome arrives later through a callback, so the
     * returned snapshot.toString() does not say whether the save worked.
     */
    public String writeSnapshot(Snapshot snapshot){
        // Set the data payload for the snapshot
        snapshot.getSnapshotContents().writeBytes( _json.getBytes() );

        // Create the change operation
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();

        PendingResult<Snapshots.CommitSnapshotResult> pendingR = null;
        try {
            // commitAndClose closes the snapshot, so writing again needs a new open.
            pendingR = Games.Snapshots.commitAndClose(_gameHelper.getApiClient(), snapshot, metadataChange);

            pendingR.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                @Override
                public void onResult(Snapshots.CommitSnapshotResult returnVal) {
                    Log.d(TAG, "save snapshot finished : " + returnVal.getStatus().getStatusCode() );

                    // Only STATUS_OK reaches native code; any other commit status is only logged
                    // above.
                    if(returnVal.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
                    {
                        // success
                        JNIManager.receive(AppActivity.MESSAGE.SAVE_SAVEDGAME.ordinal());
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

        return snapshot.toString();
    }

    /**
     * Reads the current slot on a background task and hands its text to native code through
     * readSavedGame, which also enables saving; it runs after each sign-in and after an existing
     * slot is picked.
     */
    void loadFromSnapshot() {
        // Read the game data from the cloud.
        if( !checkConnect() ){
            Log.d(TAG, "loadFromSnapshot disconnect gamehelper");
            return;
        }

        AsyncTask<Void, Void, Integer> updateTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {

                // Uses the same slot name and create-if-missing flag as saveSnapshot, so load and
                // save act on one slot.
                Snapshots.OpenSnapshotResult open = Games.Snapshots.open(_gameHelper.getApiClient(), currentSaveName, true).await();

                // A conflict is resolved first, so the read sees the version
                // processSnapshotOpenResult kept.
                Snapshot snapshot = processSnapshotOpenResult(open, 0);
                if( snapshot != null ){
                    try {
                        readSavedGame(snapshot);
                    } catch (IOException e) {
                        // If reading throws, _isSavedGameSaveAble keeps its earlier value and the
                        // snapshot is still closed below.
                        e.printStackTrace();
                    }
                    // Closed unchanged once read, so the slot is free for the next open.
                    Games.Snapshots.discardAndClose(_gameHelper.getApiClient(), snapshot);
                }

                // Reports the status of the first open, not of any conflict resolution.
                return open.getStatus().getStatusCode();
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Only these three statuses are logged; success, a conflict and any other code
                // pass without a message.
                if (result == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                    Log.e(TAG, "Error: snapshot not found");
                } else if (result == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
                    Log.e(TAG, "Error: Snapshot contents unvailable");
                } else if (result == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
                    Log.e(TAG, "Error: Snapshot folder unvaliable");
                }

            }
        };

        updateTask.execute();
    }

    private void readSavedGame(Snapshot snapshot) throws IOException {
        byte[] data = snapshot.getSnapshotContents().readFully();
        String r = new String(data);
        // The flag is set only after readFully has returned without throwing; the bytes are
        // decoded with the platform default charset, as writeSnapshot encodes them.
        _isSavedGameSaveAble = true;
        JNIManager.receiveChar(AppActivity.MESSAGE.LOAD_SAVEDGAME.ordinal(),r);
        Log.d(TAG,"load snapshot finish : " + r );
    }

    /**
     * Returns null for any status other than 0, 4002 or 4004, and for a conflict that is still
     * there after MAX_SNAPSHOT_RESOLVE_RETRIES resolves. It waits for the service, so it runs off
     * the UI thread.
     */
    Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) {
        // Counting up front makes the first call, passed 0, count as 1; with the cap of 3,
        // conflicts are resolved at counts 1, 2 and 3, and the result of the third resolve is not
        // examined, so null is returned.
        retryCount++;
        int status = result.getStatus().getStatusCode();
        Log.i(TAG, "Save Result status: " + status );

        Snapshot mResolvedSnapshot = null;

        if (status == GamesStatusCodes.STATUS_OK) {
            // STATUS_OK and contents-unavailable both hand back the opened snapshot unchanged.
            return result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            return result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
            // Latest version should have content data already.
            mResolvedSnapshot = result.getSnapshot();
            // The version from getSnapshot wins a tie, since the swap below needs a strictly later
            // time; for example, timestamps 100 and 100 keep the first.
            Snapshot mConflictSnapshot = result.getConflictingSnapshot();

            // Resolve between conflicts
            // using last modify now , need change to other ways.
            if (mResolvedSnapshot.getMetadata().getLastModifiedTimestamp() <
                    mConflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                // resolve merge conflict
                mResolvedSnapshot = mConflictSnapshot;
            }
            // The service keeps the conflict until it is told the version to keep; its answer
            // may hold a newer conflict, which is settled the same way.
            Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(_gameHelper.getApiClient(), result.getConflictId(), mResolvedSnapshot).await();
            mResolvedSnapshot = retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES ? processSnapshotOpenResult(resolveResult, retryCount) : null;
        }
        return mResolvedSnapshot;
    }

    private void toast(String message){
        // Shows the message briefly; Toast needs a thread with a Looper, such as the UI thread.
        Toast.makeText(_activity, message, Toast.LENGTH_SHORT).show();
    }

    private void debugToast(String message){
        // Despite its name, only logs the message under TAG; no toast is shown.
        Log.i(TAG, message );
    }
}
