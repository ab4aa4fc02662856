/*
 * Runs a two-player real-time match over Google Play Games for a cocos2d-x game, passing room
 * events to the native side through JNIManager. A match begins from quick match, the opponent
 * picker, the invitation inbox or a stored invitation. Room callbacks record the room and
 * participant IDs and start a workThread, and onActivityResult answers the waiting room's result
 * by sending this player's SYNCHRO info. The worker thread polls volatile flags shared with the
 * listener callbacks: once info has been both sent and received it reconciles version, mode and
 * map level and starts the game, and after both sides ask for a rematch it repeats the exchange.
 * Every outgoing message is a byte array whose first byte is an AppActivity.MESSAGE ordinal, sent
 * reliably to each participant except this one.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.example.games.basegameutils.GameHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;

public class GPGSMultiplay {

	private final String TAG = "GPGSMultiplay";
	GameHelper _gameHelper = null;
	Activity _activity = null;
	/**
	 * Progress dialog shown while a room is created or joined; null means none is up, and it is
	 * only created and cleared inside UI-thread runnables.
	 */
	ProgressDialog _waitDialog = null;
	
	// request codes we use when invoking an external activity
    private final int RC_WAITROOM = 5;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the waiting room,
     * picker and inbox apart by them, so they must stay distinct.
     */
    private final int RC_INVITE = 6;
    private final int RC_INVITE_INBOX = 7;
    
    // 멀티플레이 관련...
    private String _roomID = null;
    /**
     * Filled by onConnectedToRoom; the send methods loop over it and skip _myParticipantId, so
     * with two players each message reaches the single opponent.
     */
    private List<String> _participantIDs = null;
    private String _myParticipantId = null;
    /**
     * Invitation ID last reported by onInvitationReceived; acceptInvite joins it and declineInvite
     * declines and clears it.
     */
    private String _inviteID = null;
    
    // 유저 상태
    private byte[] _myUserLevel = new byte[4];
    /**
     * Four random bytes per side, compared byte by byte in checkUserLevel to decide whose mode and
     * map level both players use.
     */
    private byte[] _enemyUserLevel = new byte[4];
    /**
     * Network versions must match in checkGameStart, or the room is left.
     */
    private byte _myNetVersion = 0, _enemyNetVersion = 0;
    private byte _myMode = 0, _enemyMode = 0;
    /**
     * Mode value that, when either side holds it, forces both sides to that mode with map level 1
     * in checkGameStart.
     */
    final int MODE_MULTI_EASY = 8;
    private byte _myMapLevel = 0, _enemyMapLevel = 0;
    /**
     * True from game start until the peer leaves, the room disconnects or resetData runs;
     * invitation and cancel handling check it.
     */
    volatile boolean _playing = false;
    /**
     * Handshake flags written by message callbacks and read by workThread, hence volatile; a
     * SYNCHRO exchange is complete only when both info flags are true, a rematch only when both
     * rematch flags are.
     */
    volatile boolean _isSendInfo = false;
    volatile boolean _isReceivedInfo = false;
    volatile boolean _isSendRematch = false;
    volatile boolean _isReceivedRematch = false;
    
    /**
     * workThread states; THREAD_NONE, or any value not listed here, makes the thread stop on its
     * next poll.
     */
    final int THREAD_NONE = 0;
    final int THREAD_MAPSELECT = 1;
    final int THREAD_REMATCH = 2;
    final int THREAD_INGAME = 3;
    
    /**
     * Set to stop workThread; onRoomCreated and onJoinedRoom clear it before starting a new one,
     * and the leave, cancel and disconnect paths set it.
     */
    volatile boolean _threadEnd = false;
    
    /**
     * Written from callbacks, the UI thread and workThread itself: sendMyInfo sets
     * THREAD_MAPSELECT, sendRematch and a received REMATCH set THREAD_REMATCH, and checkGameStart
     * sets THREAD_INGAME.
     */
    public volatile int _threadType = THREAD_NONE;
    
    public GPGSMultiplay(Activity activity, GameHelper gameHelper) {
		_activity = activity;
		_gameHelper = gameHelper;
	}
    
    // 멀티플레이 불러오는 부분에서 호출
    public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
    	// The waiting room opened by onRoomCreated or onJoinedRoom returns here; OK starts the
    	// SYNCHRO exchange, while cancelling or leaving stops the worker thread and leaves the
    	// room.
    	if(requestCode == RC_WAITROOM) {
            // we got the result from the "waiting room" UI.
            if (resultCode == Activity.RESULT_OK) {
                // ready to start playing
                
                if(checkConnect() == true) {
                	// Fresh random levels are drawn before sending, so the two sides are unlikely
                	// to tie in checkUserLevel.
                	debugToast("start game onActivityResult");
	                createUserLevel();
	                sendMyInfo();
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // player indicated that they want to leave the room
            	
            	_threadEnd = true;
            	
            	if(checkConnect() == true) {
	                // leftGame sends GIVEUP to the peer before leaving, so the other side learns
	                // of the exit.
	                leftGame();
	                
	                toast(JNIManager.getStr("USER_CANCEL"));
	                debugToast("leave room with back button");
	                
	                DismissWaitDialog();
	                JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
            	}
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                // user left the room from the waiting room UI
            	
            	_threadEnd = true;
            	
            	if(checkConnect() == true) {
            		leftGame();
            		
            		toast(JNIManager.getStr("EXIT_WAITING_ROOM"));
            		
            		// 터치 제한 해제 호출...
                    JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
                    
                    DismissWaitDialog();
            	}
            }
        } else if (requestCode == RC_INVITE_INBOX) {
        	// 연결 초기화를 받았을 경우
        	if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
        		// A reconnect-required result marks the Play Games connection as lost; since it is
        		// not RESULT_OK, the branch below also returns after restoring touch.
        		AppActivity.Instance._googlePlay.setDisconnect();
            }
            if (resultCode != Activity.RESULT_OK) {
        		// user canceled
                // 터치 제한 해제 호출...
                JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
                return;
			}
			
			// The inbox returns the chosen invitation in its extras; data is only read once the
			// result is RESULT_OK.
			Invitation invitation = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);
			
			// accept invitation
			RoomConfig roomConfig = makeBasicRoomConfigBuilder()
					.setInvitationIdToAccept(invitation.getInvitationId()).build();
			
			// Joining reports through onJoinedRoom, which opens the waiting room.
			Games.RealTimeMultiplayer.join(_gameHelper.getApiClient(), roomConfig);
			
			showWaitDialog();
        }
        else if (requestCode == RC_INVITE) {
        	// 연결 초기화를 받았을 경우
        	if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
        		AppActivity.Instance._googlePlay.setDisconnect();
        	}
        	if (resultCode != Activity.RESULT_OK) {
                // user canceled
                // 터치 제한 해제 호출...
                JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
                return;
            }
            
            
            // get the selected invitees
            final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
            
            // get auto match criteria
            Bundle autoMatchCriteria = null;
            // Both counts default to 0; a minimum of 0 leaves autoMatchCriteria null so only the
            // picked players are invited, while min 1 and max 1 would add one auto-matched
            // opponent.
            int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
            int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                        minAutoMatchPlayers, maxAutoMatchPlayers, 0);
            } else {
                autoMatchCriteria = null;
            }
            
            // create the room
            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.addPlayersToInvite(invitees);
            if (autoMatchCriteria != null) {
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            }
            RoomConfig roomConfig = roomConfigBuilder.build();
            // Creation reports through onRoomCreated.
            Games.RealTimeMultiplayer.create(_gameHelper.getApiClient(), roomConfig);
            
            // show progress during handshake
            showWaitDialog();
        }
    }
    
    /**
     * Runs on workThread once both SYNCHRO messages are in and decides whether to start: versions
     * must match, modes are reconciled, and the random levels pick whose map level is used.
     */
    private void checkGameStart() {
    	Log.i(TAG, _playing + ", " + checkUserLevel());
    	Log.i(TAG, _myNetVersion + ", " +_myMode + ", " +_myMapLevel);
    	Log.i(TAG, _enemyNetVersion + ", " +_enemyMode + ", " +_enemyMapLevel);
    	if(_myNetVersion != _enemyNetVersion) {
    		// error, diff version!
    		toast(JNIManager.getStr("INCORRECT_VERSION"));
    		debugToast("error diff version");
    		
    		Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
    		return;
    	} else {
    		// 한쪽이 MODE_MULTI_EASY 인 경우 양쪽 모드와 맵레벨을 1로 맞춘다...
    		if(_myMode == MODE_MULTI_EASY || _enemyMode == MODE_MULTI_EASY) {
    			_myMode = MODE_MULTI_EASY;
    			_enemyMode = MODE_MULTI_EASY;
    			_myMapLevel = 1;
    			_enemyMapLevel = 1;
    		}
    		// 모드가 다른 경우체크~
    		if(_myMode != _enemyMode) {
    			// error, diff mode!
        		toast(JNIManager.getStr("INCORRECT_VERSION"));
        		debugToast("error diff version");
        		
        		Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
        		return;
    		} else {
    			int checkLevel = checkUserLevel();
    			
        		if(checkLevel <= 0) {
        			if(checkLevel < 0) {
        				// 상대의 모드와 맵레벨을 따른다.
        				_myMode = _enemyMode;
        				_myMapLevel = _enemyMapLevel;
        			} else {
        				// 값이 같은 경우 정보를 다시 교환한다.
        				_isReceivedInfo = false;
        				_isSendInfo = false;
        				
        				// RandomLevel
        				createUserLevel();
        				sendMyInfo();
        				// The game starts once the new values differ.
        				return;
        			}
        		}
        		
        		// Switching to THREAD_INGAME stops workThread from calling this again; the four
        		// flags are cleared so a later rematch starts from a clean handshake.
        		_threadType = THREAD_INGAME;
        		
        		_isReceivedInfo = false;
    			_isSendInfo = false;
				_isReceivedRematch = false;
    			_isSendRematch = false;
    			
    			// The reconciled map level goes to the native game; resetData afterwards clears
    			// the enemy values, which are no longer needed.
    			JNIManager.gameStart(_myMapLevel);
    			
    			DismissWaitDialog();
    			
    			resetData();
    			// Set after resetData, which clears it.
    			_playing = true;
    		}
    	}
    }
    
    /**
     * Clears the handshake flags, _playing and every enemy value; this player's own level, mode
     * and map level are left for the caller to set.
     */
    private void resetData() {
    	// RESET
		_isSendInfo = false;
		_isSendRematch = false;
		_isReceivedInfo = false;
		_isReceivedRematch = false;
		
		_playing = false;
		_enemyNetVersion = 0;
		_enemyMapLevel = 0;
		_enemyMode = 0;
		for(int i=0; i<4; i++) {
			_enemyUserLevel[i] = 0;
		}
    }
    
    /**
     * nextInt(Byte.MAX_VALUE) yields 0 to 126, so each cast byte is non-negative and the signed
     * comparisons in checkUserLevel order them as plain numbers.
     */
    private void createUserLevel() {
    	// RandomLevel
		Random rnd = new Random();
		_myUserLevel[0] = (byte)rnd.nextInt(Byte.MAX_VALUE);
		_myUserLevel[1] = (byte)rnd.nextInt(Byte.MAX_VALUE);
		_myUserLevel[2] = (byte)rnd.nextInt(Byte.MAX_VALUE);
		_myUserLevel[3] = (byte)rnd.nextInt(Byte.MAX_VALUE);
    }
    
    /**
     * Compares the four level bytes in order and the first differing byte decides; the starting -1
     * covers the case where a byte of mine is larger.
     */
    private int checkUserLevel() {
    	// 1은 상대의 값이 큰 경우
    	// 0은 값이 같은 경우
    	// -1은 내 값이 큰 경우
    	int result = -1;
    	if(_myUserLevel[0] < _enemyUserLevel[0]) {
    		result = 1;
    	} else if (_myUserLevel[0] == _enemyUserLevel[0]) {
    		if(_myUserLevel[1] < _enemyUserLevel[1]) {
    			result = 1;
    		} else if (_myUserLevel[1] == _enemyUserLevel[1]) {
    			if(_myUserLevel[2] < _enemyUserLevel[2]) {
    				result = 1;
    			} else if (_myUserLevel[2] == _enemyUserLevel[2]) {
    				if(_myUserLevel[3] < _enemyUserLevel[3]) {
    					result = 1;
    				} else if (_myUserLevel[3] == _enemyUserLevel[3]) {
    					result = 0;
    				}
    			}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Builds the 18-byte SYNCHRO message: tag, net version, four level bytes, mode, map level, two
     * country-code bytes (zeros if the code is shorter than 2 bytes), then big-endian win and lose
     * counts at offsets 10 and 14. onRealTimeMessageReceived reads the same offsets.
     */
    private void sendMyInfo() {
    	byte[] sendData = new byte[18];
    	byte[] nationalData = (AppActivity.getNationalCode()).getBytes();
    	byte[] win = int2byteArray(JNIManager.getWinCount());
    	byte[] lose = int2byteArray(JNIManager.getLoseCount());
    	sendData[0] = (byte)AppActivity.MESSAGE.SYNCHRO.ordinal();
    	sendData[1] = _myNetVersion;
		sendData[2] = _myUserLevel[0];
		sendData[3] = _myUserLevel[1];
		sendData[4] = _myUserLevel[2];
		sendData[5] = _myUserLevel[3];
		sendData[6] = _myMode;
		sendData[7] = _myMapLevel;
		if(nationalData.length >= 2) {
			sendData[8] = nationalData[0];
			sendData[9] = nationalData[1];
		} else {
			sendData[8] = 0;
			sendData[9] = 0;
		}
		// int2byteArray always yields 4 bytes, so each copy fills exactly its slot.
		System.arraycopy(win, 0, sendData, 10, 4);
		System.arraycopy(lose, 0, sendData, 14, 4);
        
        for(String participantID : _participantIDs) {
        	if (!participantID.equals(_myParticipantId)) {
        		Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
                        sendData, _roomID, participantID);
        	}
        }
        
        // Marking the send and entering THREAD_MAPSELECT lets workThread call checkGameStart as
        // soon as the peer's SYNCHRO arrives.
        _isSendInfo = true;
        // 정보 시작 체크 쓰레드 시작.
        _threadType = THREAD_MAPSELECT;
    }
    
    /**
     * Sends a single READY_FOR_START tag byte; nothing is sent before a room ID is known.
     */
    public void sendReadyForStart() {
    	if(checkConnect() == true) {
    		if(_roomID != null) {
    			byte[] sendData = new byte[1];
				sendData[0] = (byte) AppActivity.MESSAGE.READY_FOR_START.ordinal();
				for (String participantID : _participantIDs) {
					if (!participantID.equals(_myParticipantId)) {
						Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
								sendData, _roomID, participantID);
			        }
				}
    		}
    	}
    }
    
    // 퀵매치 << 게임 시작
    public void startQuickGame() {
    	// Auto-matches exactly one opponent; the result arrives in onRoomCreated, which replaces
    	// this wait dialog with the waiting room.
    	if(checkConnect() == true) {
	    	showWaitDialog();
	    	
	        // quick-start a game with 1 randomly selected opponent
	        final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
	        Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS,
	                MAX_OPPONENTS, 0);
	        RoomConfig.Builder roomBuilder = makeBasicRoomConfigBuilder();
	        roomBuilder.setAutoMatchCriteria(autoMatchCriteria);
	        RoomConfig roomConfig = roomBuilder.build();
	        Games.RealTimeMultiplayer.create(_gameHelper.getApiClient(), roomConfig);
    	}
    }
    
    /**
     * Every create and join shares these three listeners, so all rooms report back through this
     * object.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder() {
    	return RoomConfig.builder(roomUpdateListener)
                .setMessageReceivedListener(realtimeMessageReceivedListener)
                .setRoomStatusUpdateListener(roomStatusUpdateListener);
    }
    
    // 게임 종료 호출!!!!
    public void leftGame() {
    	// Needs a room ID; without one nothing is sent and no room is left.
    	if(checkConnect() == true) {
    		if(_roomID != null) {
    			giveup();
		    	Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
    		}
    	}
    }
    
    /**
     * Sends a single GIVEUP byte, which the peer passes on to its native game.
     */
    public void giveup() {
    	if(checkConnect() == true) {
    		if(_participantIDs != null && _roomID != null) {
		        byte[] sendData = new byte[1];
			    sendData[0] = (byte) AppActivity.MESSAGE.GIVEUP.ordinal();
			    for(String participantID : _participantIDs) {
			    	if(!participantID.equals(_myParticipantId)) {
			    		Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
		                        sendData, _roomID, participantID);
			    	}
			    }
    		}
    	}
    }
    
    // Show enemy get dialog 
    public void showInvite() {
    	if(checkConnect() == true) {
	    	// Start the activity
	        Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(_gameHelper.getApiClient(), 1, 1);
	        _activity.startActivityForResult(intent, RC_INVITE);
    	}
    }
    
    public void showInviteInbox() {
    	if(checkConnect() == true) {
    		// This function will show the game's inbox, where the user can accept the incoming invitation.
    		Intent intent = Games.Invitations.getInvitationInboxIntent(_gameHelper.getApiClient());
    		_activity.startActivityForResult(intent, RC_INVITE_INBOX);
    	}
    }
    
    /**
     * Accepts the stored invitation only outside a match; enemy data is cleared first so the next
     * SYNCHRO starts fresh.
     */
    public void acceptInvite() {
    	if(checkConnect() == true) {
    		if(_playing == false) {
    			if(_inviteID != null) {
		    		resetData();
			    	// accept the invitation
			        RoomConfig.Builder roomBuilder = makeBasicRoomConfigBuilder();
			        roomBuilder.setInvitationIdToAccept(_inviteID);
			        Games.RealTimeMultiplayer.join(_gameHelper.getApiClient(), roomBuilder.build());
			        
			        showWaitDialog();
		    	}
    		}
    	}
    }
    
    public void declineInvite() {
    	if(checkConnect() == true) {
    		if(_inviteID != null) {
    			Games.RealTimeMultiplayer.declineInvitation(_gameHelper.getApiClient(), _inviteID);
    			_inviteID = null;
    		}
    	}
    }
    
    /**
     * Registers the invitation listener and, when the helper holds an invitation ID, joins that
     * room straight away.
     */
    public void onSigninSuccess() {
    	if(_gameHelper != null) {
    		if(checkConnect() == true) {
		    	// register listener so we are notified if we receive an invitation to play
		        // while we are in the game
		        Games.Invitations.registerInvitationListener(_gameHelper.getApiClient(), onInvitationReceivedListener);
		
		        if (_gameHelper.getInvitationId() != null) {
					// accept invitation
					RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
					roomConfigBuilder.setInvitationIdToAccept(_gameHelper.getInvitationId());
					Games.RealTimeMultiplayer.join(_gameHelper.getApiClient(), roomConfigBuilder.build());
					
					// show progress during handshake
					showWaitDialog();
				}
	    	}
    	}
    }
    
    /**
     * Prefixes the game's payload with the STATUS tag; the receiver strips that byte and hands the
     * rest to JNIManager.receiveByte, so {4,2} goes out as {tag,4,2}. It loops over
     * _participantIDs, so onConnectedToRoom must have run first.
     */
    public void sendStatus(byte[] byteArray) {
    	if(checkConnect() == true) {
	    	byte[] sendData = new byte[byteArray.length + 1];
	    	sendData[0] = (byte) AppActivity.MESSAGE.STATUS.ordinal();
	        System.arraycopy(byteArray, 0, sendData, 1, byteArray.length);
	        for(String participantID : _participantIDs) {
	        	if(!participantID.equals(_myParticipantId)) {
	        		Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
	                        sendData, _roomID, participantID);
	        	}
	        }
    	}
    }
    
    public void sendGameclear() {
    	if(checkConnect() == true) {
			byte[] sendData = new byte[1];
			sendData[0] = (byte) AppActivity.MESSAGE.GAMECLEAR.ordinal();
			for (String participantID : _participantIDs) {
				if (!participantID.equals(_myParticipantId)) {
					Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
							sendData, _roomID, participantID);
				}
			}
		} 
    }
    
    /**
     * Besides sending REMATCH, it refreshes _myMapLevel so the next SYNCHRO carries the map now
     * chosen, and it switches workThread to THREAD_REMATCH to wait for the peer's REMATCH.
     */
    public void sendRematch() {
    	if(checkConnect() == true) {
			byte[] sendData = new byte[1];
			sendData[0] = (byte) AppActivity.MESSAGE.REMATCH.ordinal();
			
			for (String participantID : _participantIDs) {
				if (!participantID.equals(_myParticipantId)) {
					Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
							sendData, _roomID, participantID);
				}
			}
			
			// mapLevel을 갱신한다.
            _myMapLevel = (byte)JNIManager.getMapLevel();
			// rematch 체크 시작
			_isSendRematch = true;
	        _threadType = THREAD_REMATCH;
	        
	        toast(JNIManager.getStr("WAIT_RESPONSE"));
	        debugToast("send rematch");
		} 
    }
    
    public void sendGameover() {
    	if(checkConnect() == true) {
    		if(_participantIDs != null) {
				byte[] sendData = new byte[1];
				sendData[0] = (byte) AppActivity.MESSAGE.GAMEOVER.ordinal();
				
				for (String participantID : _participantIDs) {
					if (!participantID.equals(_myParticipantId)) {
						Games.RealTimeMultiplayer.sendReliableMessage(_gameHelper.getApiClient(), null,
								sendData, _roomID, participantID);
					}
				}
    		}
    	}
    }
    
    /**
     * Delegates to the connection check of AppActivity.Instance._googlePlay, which gates most
     * public methods here.
     */
    private boolean checkConnect() {
    	return AppActivity.Instance._googlePlay.checkConnect();
    }
    
    // 다이얼로그 표시 관련
    private void showWaitDialog() {
		// Non-cancelable; used while creating or joining, until a room callback dismisses it.
		if (_waitDialog == null) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					_waitDialog = ProgressDialog.show(_activity, "", "please wait", true);
				}
			});
		}
	}
    
    /**
     * Shown over the waiting room once a room is ready; cancelling it leaves the room only while
     * the info exchange is incomplete and no game is running.
     */
    private void showWaitDialogCancelable() {
		if (_waitDialog == null) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					_waitDialog = ProgressDialog.show(_activity, "", "please wait", true);
					_waitDialog.setCancelable(true);
					
					_waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    public void onCancel(DialogInterface dialog) {
	                    	if(checkConnect() == true) {
	                    		if(_isSendInfo == false || _isReceivedInfo == false) {
	                    			if (_playing == false) {
	                    				resetData();
	                    				_threadEnd = true;
	                					Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener,
	                							_roomID);
	                				}
	                    		}
	                    	}
	                    }
                	});
				}
			});
		}
	}
    
	/**
	 * TOUCH_RESTORE is sent only when a dialog was actually showing; the field is cleared in every
	 * case so the next show can create a new one.
	 */
	public void DismissWaitDialog() {
		if (_waitDialog != null) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					if (_waitDialog != null) {
						if (_waitDialog.isShowing() == true) {
							_waitDialog.dismiss();
							JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
						}
					}
					_waitDialog = null;
				}
			});
		}
	}
    
	// 데이터 변환 관련
	private int byteArray2int(byte[] data) {
		// Reads four bytes as one big-endian int; data must be exactly 4 bytes, since more
		// overflow the buffer and fewer leave getInt short of bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		byteBuffer.put(data);
		byteBuffer.flip();
	    return byteBuffer.getInt();
	}
	
	/**
	 * Example: 258 becomes {0,0,1,2}.
	 */
	private byte[] int2byteArray(int data) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		byteBuffer.putInt(data);
	    return byteBuffer.array();
	}
	
	// 출력 관련...
	// Posted to the UI thread: the work thread has no Looper to make a Toast on.
	private void toast(final String text) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Only writes to the log; no toast is shown.
	 */
	private void debugToast(String text) {
		Log.i(TAG, text);
	}
	
	// RealTime 멀티플레이 관련 Listener
	private RoomUpdateListener roomUpdateListener = new RoomUpdateListener() {
        @Override 
        public void onRoomCreated(int statusCode, Room room) {
            // On failure the wait dialog is closed and touch restored, and no worker thread is
            // started.
            if (statusCode != GamesStatusCodes.STATUS_OK) {
            	JNIManager.receive(AppActivity.MESSAGE.TOUCH_RESTORE.ordinal());
            	toast(JNIManager.getStr("ROOM_CREATE_FAIL"));
            	debugToast("roomCreate fail : " + statusCode);
            	DismissWaitDialog();
                return;
            }
            // save room ID so we can leave cleanly before the game starts.
            _roomID = room.getRoomId();
            
            debugToast("room create success");
            
            // Clears enemy data and flags, then loads this player's map level, mode and version
            // from the native game before the worker thread starts polling in THREAD_MAPSELECT.
            resetData();
            
            _threadEnd = false;
            
            _myMapLevel = (byte)JNIManager.getMapLevel();
			_myMode = (byte)JNIManager.getMode();
            _myNetVersion = (byte)JNIManager.getNetworkVersion();
            
            _threadType = THREAD_MAPSELECT;
            
            workThread th = new workThread();
            th.start();
            
            // show the waiting room UI
            Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(_gameHelper.getApiClient(), room, 0);
            // The waiting room's result returns to onActivityResult with RC_WAITROOM.
            _activity.startActivityForResult(i, RC_WAITROOM);
            
            DismissWaitDialog();
            
            showWaitDialogCancelable();
        }
        
        @Override 
        public void onJoinedRoom(int statusCode, Room room) {
            if (statusCode != GamesStatusCodes.STATUS_OK) {
            	debugToast("room join fail");
            	// Closes the wait dialog of the join, which also restores touch.
            	DismissWaitDialog();
                return;
            }
            
            // Same set-up as onRoomCreated: clear old data, load own values, start the worker in
            // THREAD_MAPSELECT and open the waiting room.
            resetData();
            
            _roomID = room.getRoomId();
            
            _threadEnd = false;
            
            _myMapLevel = (byte)JNIManager.getMapLevel();
			_myMode = (byte)JNIManager.getMode();
            _myNetVersion = (byte)JNIManager.getNetworkVersion();
            
            _threadType = THREAD_MAPSELECT;
            
            workThread th = new workThread();
            th.start();
            
            // show the waiting room UI
            Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(_gameHelper.getApiClient(), room, 0);
            _activity.startActivityForResult(i, RC_WAITROOM);
            
            DismissWaitDialog();
            
            showWaitDialogCancelable();
        }
        
        @Override 
        public void onLeftRoom(int statusCode, String roomId) {
            // we have left the room
        	_threadEnd = true;
        	// The worker stops whatever the status; only on success is the player told and
        	// _playing cleared.
        	if (statusCode != GamesStatusCodes.STATUS_OK) {
        		debugToast("room left fail : " + statusCode);
                return;
            } else {
            	toast(JNIManager.getStr("DISCONNECTED"));
            	debugToast("room left success");
            	_playing = false;
            }
        }
        
        @Override 
        public void onRoomConnected(int statusCode, Room room) {            
        	// A failed connection stops the worker; a successful one only shows a toast, since the
        	// waiting room result drives the start.
        	if (statusCode != GamesStatusCodes.STATUS_OK) {
            	_threadEnd = true;
            	
            	toast(JNIManager.getStr("ROOM_CONNECT_FAIL"));
            	debugToast("room connect fail : " + statusCode);
                return;
            } else {
            	toast(JNIManager.getStr("CONNECTED"));
            	debugToast("room connect success");
            }
        }
    };
    
    private RealTimeMessageReceivedListener realtimeMessageReceivedListener = new RealTimeMessageReceivedListener() {
        @Override 
        public void onRealTimeMessageReceived(RealTimeMessage rtm) {
            byte[] buf = rtm.getMessageData();
            // Empty messages are dropped, so buf[0] below always exists.
            if (buf == null || buf.length == 0) {
            	return;
            }

            String logText = "received message : ";
            
            for(int i=0; i<buf.length; i++) {
            	// Masking shows each byte as 0 to 255 in the log.
            	int value = buf[i] & 0xff;
            	logText += "[" + value + "] ";
            }
            Log.i(TAG, logText);
            
            // 게임상태...
            if(buf[0] == AppActivity.MESSAGE.STATUS.ordinal()) {
            	// Drops the tag byte; a one-byte STATUS message yields an empty payload.
            	byte[] statusData = new byte[buf.length-1];
            	System.arraycopy(buf, 1, statusData, 0, buf.length-1);
            	JNIManager.receiveByte(statusData);
            }
            // 매치 정보 수신
            else if(buf[0] == AppActivity.MESSAGE.SYNCHRO.ordinal()) {
            	// Shorter SYNCHRO messages are ignored whole, leaving _isReceivedInfo unset.
            	if(buf.length < 18) {
            		return;
            	}
            	_enemyNetVersion = buf[1];
            	System.arraycopy(buf, 2, _enemyUserLevel, 0, 4);
            	_enemyMode = buf[6];
            	_enemyMapLevel = buf[7];
            	
            	// The country code is forwarded only when both bytes are non-zero, matching the
            	// zeros sendMyInfo writes when it has none.
            	if(buf[8] != 0 && buf[9] != 0) {
            		byte[] nationalBytes = new byte[2];
            		nationalBytes[0] = buf[8];
            		nationalBytes[1] = buf[9];
            		
            		String receivedNational = new String(nationalBytes);
            		
            		// 스트링 처리도 여기서~
            		JNIManager.receiveChar(AppActivity.MESSAGE.ENEMY_NATIONAL.ordinal(), receivedNational);
            	}
            	
            	byte[] receivedWin = new byte[4];
            	byte[] receivedLose = new byte[4];
            	System.arraycopy(buf, 10, receivedWin, 0, 4);
            	System.arraycopy(buf, 14, receivedLose, 0, 4);
            	
            	JNIManager.receiveInt(AppActivity.MESSAGE.ENEMY_WINCOUNT.ordinal(), byteArray2int(receivedWin));
            	JNIManager.receiveInt(AppActivity.MESSAGE.ENEMY_LOSECOUNT.ordinal(), byteArray2int(receivedLose));
            	
            	// Set last, so workThread finds the enemy values already stored when this volatile
            	// flag lets it call checkGameStart.
            	_isReceivedInfo = true;
            }
            else if(buf[0] == AppActivity.MESSAGE.GIVEUP.ordinal()) {
            	JNIManager.receive(AppActivity.MESSAGE.GIVEUP.ordinal());
            }
            // REMATCH...
            else if(buf[0] == AppActivity.MESSAGE.REMATCH.ordinal()) {
            	// Switching the worker to THREAD_REMATCH here means it waits until this side also
            	// calls sendRematch.
            	_isReceivedRematch = true;
            	_threadType = THREAD_REMATCH;
            }
            else if(buf[0] == AppActivity.MESSAGE.GAMECLEAR.ordinal()) {
            	JNIManager.receive(AppActivity.MESSAGE.GAMECLEAR.ordinal());
            }
            else if(buf[0] == AppActivity.MESSAGE.GAMEOVER.ordinal()) {
            	JNIManager.receive(AppActivity.MESSAGE.GAMEOVER.ordinal());
            }
            // 레디 스타트....
            else if(buf[0] == AppActivity.MESSAGE.READY_FOR_START.ordinal()) {
            	JNIManager.receive(AppActivity.MESSAGE.READY_FOR_START.ordinal());
            }
        }
    };
    
    private RoomStatusUpdateListener roomStatusUpdateListener = new RoomStatusUpdateListener() {
        // these updates are not used
        @Override
        public void onRoomConnecting(Room room) {}
        @Override
        public void onRoomAutoMatching(Room room) {}    
        
        final int MIN_PLAYERS = 2;
        // Counts participants connected to the room; true at two or more.
        boolean shouldStartGame(Room room) {
            int connectedPlayers = 0;
            for (Participant p : room.getParticipants()) {
                if (p.isConnectedToRoom()) ++connectedPlayers;
            }
            return (connectedPlayers >= MIN_PLAYERS);
        }

        @Override 
        public void onPeersDisconnected(Room room, List<String> participants) {
        	
        	// A peer dropping ends the match locally: the game is told the enemy left and the room
        	// is left.
        	JNIManager.receive(AppActivity.MESSAGE.ENEMY_LEFT.ordinal());

        	_playing = false;
            
        	if (_playing == false) {
				Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
			}
        }
        @Override 
        public void onPeersConnected(Room room, List<String> participants) {
        	debugToast("peer connected");
        	if(_playing == false) {
        		if (shouldStartGame(room)) {
            	}
        	}
        }
        @Override 
        public void onPeerLeft(Room room, List<String> participants) {
        	// Stops the worker and tells the player; only the first ID in participants is logged.
        	_threadEnd = true;
        	
        	_playing = false;
        	
        	toast(JNIManager.getStr("ENEMY_LEFT_ROOM"));
        	
        	debugToast("enemy left : " + participants.get(0));
        	
        	JNIManager.receive(AppActivity.MESSAGE.ENEMY_LEFT.ordinal());
        }
        @Override 
        public void onPeerJoined(Room room, List<String> participants) {
        	// The first joined participant's display name is passed to the game as the enemy name.
        	Participant enemyData = room.getParticipant(participants.get(0));
        	String enemyNickName = enemyData.getDisplayName();
        	
        	JNIManager.receiveChar(AppActivity.MESSAGE.ENEMY_NAME.ordinal(), enemyNickName);
        }
        
        @Override 
        public void onPeerInvitedToRoom(Room room, List<String> participants) {}
        
        @Override 
        public void onPeerDeclined(Room room, List<String> participants) {
        	// A declined invitation leaves the room unless a game is running.
        	if (_playing == false) {
				Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
			}
        	
        	debugToast("onPeerdeclined");
        }
        @Override 
        public void onP2PDisconnected(String participantId) {}
        @Override 
        public void onP2PConnected(String participantId) {}
        @Override 
        public void onDisconnectedFromRoom(Room room) {
        	// Losing the room connection stops the worker and leaves the room.
        	_threadEnd = true;
        	_playing = false;
        	
        	debugToast("disConnected From Room : " + room);
        	
        	Games.RealTimeMultiplayer.leave(_gameHelper.getApiClient(), roomUpdateListener, _roomID);
        }
        
        @Override 
        public void onConnectedToRoom(Room room) {
            //get participants and my ID:
            _roomID = room.getRoomId();
            _participantIDs = room.getParticipantIds();
            _myParticipantId = room.getParticipantId(Games.Players.getCurrentPlayerId(_gameHelper.getApiClient()));
            
            for(int i=0; i<_participantIDs.size(); i++) {
            	debugToast("p id : " + _participantIDs.get(i));
            }
        }
    };
    
    // RealTime 멀티플레이 인바이트관련 Listener
    private OnInvitationReceivedListener onInvitationReceivedListener = new OnInvitationReceivedListener() {
        @Override
        public void onInvitationReceived(Invitation invitation) {
        	if(checkConnect() == true) {
	        	// A new invitation replaces any stored _inviteID.
	        	_inviteID = invitation.getInvitationId();
	        	String receivedNickName = invitation.getInviter().getDisplayName();
	
	            if (_playing == true) {
	                // already playing: only notify with a toast
	                toast(JNIManager.getStr("INVITED_FRIEND"));
	            } else {
	                // pass the inviter's name to the game
	            	JNIManager.receiveChar(AppActivity.MESSAGE.RECEIVED_INVITE.ordinal(), receivedNickName);
	            }
        	}
        }
    
        @Override
        public void onInvitationRemoved(String invitationId) {
            
        }
    };
    
    // 멀티플레이 관련 쓰레드.
    class workThread extends Thread {
    	/**
    	 * Polling loop started once per created or joined room: every 100 ms it acts on
    	 * _threadType until _threadEnd is set. MAX_PING bounds nCnt, which only counts up in
    	 * THREAD_INGAME and wraps from 11 back to 0.
    	 */
    	final int MAX_PING = 10;
    	int nCnt = 0;
    	@Override
        public void run() {
    		while(_threadEnd == false) {
    			try {
    				// Sleeping first gives callbacks time to set flags; an interrupt or other
    				// exception lands in the catch and ends the thread.
    				Thread.sleep(100);
    				
    				if(_threadType == THREAD_MAPSELECT) {
	    				// 매치 정보 교환...
    					if(_isReceivedInfo == true && _isSendInfo == true) {
    						// Both info flags are set; checkGameStart then starts the game, leaves
    						// the room, or clears the flags to redo the exchange.
    						checkGameStart();
    					}
    				}
    				else if(_threadType == THREAD_REMATCH) {
    					// 서로 레디상태 확인
    					if(_isReceivedRematch == true) {
    						// Both sides asked for a rematch: new random levels are sent, and
    						// sendMyInfo moves the thread back to THREAD_MAPSELECT, so this branch
    						// runs once.
    						if(_isSendRematch == true) {
	    						// RANDOM LEVEL...
    							createUserLevel();
	    						// 랜덤값 전송
	    		                sendMyInfo();
    						}
    					}
    				}
    				else if(_threadType == THREAD_INGAME) {
    					// 핑...
    					nCnt ++;
    					if(nCnt > MAX_PING) {
    						nCnt = 0;
    					}
    				}
    				else {
    					// THREAD_NONE or any unknown value ends the loop.
    					_threadType = THREAD_NONE;
    					_threadEnd = true;
    				}
    			}
    			catch (Exception e) {
                    e.printStackTrace();

                    _threadType = THREAD_NONE;
    				_threadEnd = true;
                }
    		}
    		
    		Log.i(TAG, "thread end");
    	}
    }
}
