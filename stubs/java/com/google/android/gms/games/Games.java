// Stand-in for Google Play Games services (a game server, not rebuilt): the entry points the app
// calls. Each part keeps its state in memory for the process; reset() starts a fresh server.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";

    public static Achievements Achievements;
    public static Leaderboards Leaderboards;
    public static Events Events;
    public static Quests Quests;
    public static Snapshots Snapshots;
    public static Invitations Invitations;
    public static RealTimeMultiplayer RealTimeMultiplayer;
    public static final Players Players = new Players();

    static {
        reset();
    }

    /**
     * Swaps in empty parts and wipes all state; in the real Games these entry points are final
     * constants with no reset.
     */
    public static void reset() {
        Achievements = new Achievements();
        Leaderboards = new Leaderboards();
        Events = new Events();
        Quests = new Quests();
        Snapshots = new Snapshots();
        Invitations = new Invitations();
        RealTimeMultiplayer = new RealTimeMultiplayer();
    }
}
