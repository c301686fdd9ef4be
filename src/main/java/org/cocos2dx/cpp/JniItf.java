/*
 * Declares the native callbacks through which Java results reach the C++ game: the player's
 * record, leaderboard rank and list rows, the linked Facebook profile and friend rows, with a
 * finish call after each list; outside the game's native library they have no body, so tests
 * replace them with a Robolectric shadow.
 */
package org.cocos2dx.cpp;

/**
 * Answers from Java to the C++ game, implemented on its native side.
 */
public class JniItf {

    /**
     * ID is the rank record's objectId, the text tests cut out of the first argument.
     */
    public static native void J2CGetData(String ID, String Name);

    public static native void J2CGetRank(int Board, int Rank, String Name, int Score, int Role);

    public static native void J2CGetList(int Board, int Count, String Name, int Score, int Role);

    public static native void J2CGetListFinish(int Board);

    /**
     * Thirty-two arguments in a fixed order; the role and achievement numbers follow the record's
     * field names one for one.
     */
    public static native void J2CFBLinkResponse(String objectId, String playerName, int coin, int diamond,
            boolean consume, int destiny, int bestRecord, int friendDiamond, String rankingOID,
            int role1, int role2, int role3, int role4,
            int ach1, int ach2, int ach3, int ach4, int ach5, int ach6, int ach7, int ach8, int ach9, int ach10,
            int ach11, int ach12, int ach13, int ach14, int ach15, int ach16, int ach17, int ach18, int ach19);

    public static native void J2CGetFriendDataResponse(String fbID, String playerName, int bestRecord);

    public static native void J2CGetFriendDataFinishResponse();
}
