// Stand-in for the C++ game's native side of JniItf: a Robolectric shadow that receives each J2C call,
// keeps it in Calls for whoever reads it and prints it as one line, e.g. J2CGetRank(1, 3, Ann, 40, 2).
package org.cocos2dx.cpp;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@Implements(JniItf.class)
public class ShadowJniItf {

    public static final List<String> Calls = Collections.synchronizedList(new ArrayList<String>());

    private static void Receive(String name, Object... args) {
        String line = Arrays.toString(args);
        line = name + "(" + line.substring(1, line.length() - 1) + ")";
        System.out.println(line);
        Calls.add(line);
    }

    /** Runs the main looper, where Parse answers, until a line of from starts with start; takes that line out. */
    public static String Await(List<String> from, String start) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (from) {
                for (String line : from) {
                    if (line.startsWith(start)) {
                        from.remove(line);
                        return line;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + start + " in " + from);
    }

    /**
     * Each J2C method only records its call and returns; the JniItf methods it replaces are native
     * and run in the C++ game.
     */
    @Implementation
    protected static void J2CGetData(String ID, String Name) {
        Receive("J2CGetData", ID, Name);
    }

    @Implementation
    protected static void J2CGetRank(int Board, int Rank, String Name, int Score, int Role) {
        Receive("J2CGetRank", Board, Rank, Name, Score, Role);
    }

    @Implementation
    protected static void J2CGetList(int Board, int Count, String Name, int Score, int Role) {
        Receive("J2CGetList", Board, Count, Name, Score, Role);
    }

    @Implementation
    protected static void J2CGetListFinish(int Board) {
        Receive("J2CGetListFinish", Board);
    }

    @Implementation
    protected static void J2CFBLinkResponse(String objectId, String playerName, int coin, int diamond,
            boolean consume, int destiny, int bestRecord, int friendDiamond, String rankingOID,
            int role1, int role2, int role3, int role4,
            int ach1, int ach2, int ach3, int ach4, int ach5, int ach6, int ach7, int ach8, int ach9, int ach10,
            int ach11, int ach12, int ach13, int ach14, int ach15, int ach16, int ach17, int ach18, int ach19) {
        Receive("J2CFBLinkResponse", objectId, playerName, coin, diamond, consume, destiny, bestRecord,
                friendDiamond, rankingOID, role1, role2, role3, role4, ach1, ach2, ach3, ach4, ach5, ach6, ach7,
                ach8, ach9, ach10, ach11, ach12, ach13, ach14, ach15, ach16, ach17, ach18, ach19);
    }

    @Implementation
    protected static void J2CGetFriendDataResponse(String fbID, String playerName, int bestRecord) {
        Receive("J2CGetFriendDataResponse", fbID, playerName, bestRecord);
    }

    @Implementation
    protected static void J2CGetFriendDataFinishResponse() {
        Receive("J2CGetFriendDataFinishResponse");
    }
}
