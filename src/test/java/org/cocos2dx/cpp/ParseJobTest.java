/*
 * Drives ParseJob against CloudServer through the Parse SDK under Robolectric: each call's result
 * arrives as J2C lines recorded by ShadowJniItf or as server answers in CloudServer.Answered, and
 * Await idles the main looper until the matching line appears, then removes it. Start returns at
 * once if the server already runs, and only the two logs are cleared before each test; the
 * server's rank and profile records are not. Expected values follow from CloudServer's rules, e.g.
 * SetData keeps the higher Score1 but overwrites Score2, Score3 and Role23.
 */
package org.cocos2dx.cpp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.cocos2dx.cpp.ShadowJniItf.Await;
import static org.cocos2dx.cpp.ShadowJniItf.Calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJniItf.class)
public class ParseJobTest {

    private final ParseJob job = ParseJob.getInstance();

    @Before
    public void start() throws Exception {
        // The activity comes first because its onCreate hands the activity to ParseJob's init
        // before any call below.
        Robolectric.buildActivity(AppActivity.class).setup();
        CloudServer.Start();
        Calls.clear();
        CloudServer.Answered.clear();
    }

    /** A new player, as the game joins: InitData, then the record's objectId from J2CGetData. */
    private String Join(String name) throws Exception {
        // The empty ID is unknown to CloudServer, so its GetData makes a new record, named e.g.
        // Rank3 (class name plus count).
        job.InitData("", name);
        String line = Await(Calls, "J2CGetData(");
        assertTrue(line, line.endsWith(", " + name + ")"));
        // The objectId is the text up to the first comma, e.g. "J2CGetData(Rank3, Ann)" gives
        // Rank3.
        return line.substring("J2CGetData(".length(), line.indexOf(','));
    }

    @Test
    public void initDataLoadsTheRecordOnceStarted() throws Exception {
        String id = Join("Ann");
        // With the ID known, the same record must come back rather than a new one.
        job.InitData(id, "Ann");
        assertEquals("J2CGetData(" + id + ", Ann)", Await(Calls, "J2CGetData("));
    }

    @Test
    public void updateScoreSavesTheRecordAndAddsOnceWhenItLoadsFirst() throws Exception {
        String id = Join("Dan");
        job.UpdateScore(40, 3, 4, 2);
        assertEquals("J2CGetData(" + id + ", Dan)", Await(Calls, "J2CGetData("));
        // Role 2 is stored as both roles, since 40 beats the new record's 0 on board 1.
        assertEquals(Arrays.asList(40, 3, 4, 2, 2), Arrays.asList(job.mScore1, job.mScore2, job.mScore3, job.mRole1, job.mRole23));

        // as after a restart: only the ID is known; the adds wait for the record
        job.mInitDataFlag = false;
        job.mScore2 = 0;
        CloudServer.Answered.clear();
        job.UpdateScore(30, 5, 0, 1);
        Await(Calls, "J2CGetData(");
        Await(Calls, "J2CGetData(");
        // Traced: Score1 stays 40 because the server keeps the higher 40 over 30, and so Role1
        // stays 2; Score2 is the loaded 3 plus 5, giving 8, not 0 plus 5; Score3 is 4 plus 0;
        // Role23 takes the new role 1.
        assertEquals(Arrays.asList(40, 8, 4, 2, 1), Arrays.asList(job.mScore1, job.mScore2, job.mScore3, job.mRole1, job.mRole23));
        // Two server answers after the clear, one for each J2CGetData awaited above; a repeated
        // save would add a third.
        assertEquals(2, CloudServer.Answered.size());
    }

    @Test
    public void leaderboardsGiveOwnRankThenTheListInOrder() throws Exception {
        Join("Eve");
        job.UpdateScore(5000, 700, 80, 2);
        Await(Calls, "J2CGetData(");
        // Fay joins last, so her record is the one whose own rank J2CGetRank reports on every
        // board.
        Join("Fay");
        job.UpdateScore(6000, 600, 90, 3);
        Await(Calls, "J2CGetData(");
        job.GetRank1();
        Await(Calls, "J2CGetListFinish(1)");
        // The ranking line comes first, then the list best first; subList(0, 3) leaves out any
        // lower records the server holds.
        assertEquals(Arrays.asList("J2CGetRank(1, 1, Fay, 6000, 3)", "J2CGetList(1, 1, Fay, 6000, 3)",
                "J2CGetList(1, 2, Eve, 5000, 2)"), Calls.subList(0, 3));
        Calls.clear();
        job.GetRank2();
        Await(Calls, "J2CGetListFinish(2)");
        // Board 2 ranks by Score2: Eve's 700 is above Fay's 600, so Fay is rank 2 but second in
        // the list.
        assertEquals(Arrays.asList("J2CGetRank(2, 2, Fay, 600, 3)", "J2CGetList(2, 1, Eve, 700, 2)",
                "J2CGetList(2, 2, Fay, 600, 3)"), Calls.subList(0, 3));
        Calls.clear();
        job.GetRank3();
        Await(Calls, "J2CGetListFinish(3)");
        assertEquals(Arrays.asList("J2CGetRank(3, 1, Fay, 90, 3)", "J2CGetList(3, 1, Fay, 90, 3)",
                "J2CGetList(3, 2, Eve, 80, 2)"), Calls.subList(0, 3));
    }

    @Test
    public void uploadDataSavesWhatFBLinkRestores() throws Exception {
        job.FBLink("fb-up");
        String line = Await(Calls, "J2CFBLinkResponse(");
        String oID = line.substring("J2CFBLinkResponse(".length(), line.indexOf(','));
        // A new fbID gets a fresh profile: empty name and rankingOID, false consume and zero
        // everywhere else.
        assertEquals("J2CFBLinkResponse(" + oID + ", , 0, 0, false, 0, 0, 0, , 0, 0, 0, 0"
                + ", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)", line);

        job.UploadData(oID, "Gus", 100, 5, true, 2, 30, 1, "R7", 1, 0, 0, 1,
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19);
        assertEquals("uploadData -> {\"result\":1}", Await(CloudServer.Answered, "uploadData"));
        // an unknown objectId saves nothing
        job.UploadData("nobody", "Hal", 1, 1, false, 1, 1, 1, "R8", 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        // CloudServer answers an objectId it holds no profile for with code 101 and saves nothing.
        assertTrue(Await(CloudServer.Answered, "uploadData").contains("\"code\":101"));
        job.FBLink("fb-up");
        // Linking the same fbID again finds the saved profile, so every uploaded value must return
        // in its own argument place.
        assertEquals("J2CFBLinkResponse(" + oID + ", Gus, 100, 5, true, 2, 30, 1, R7, 1, 0, 0, 1"
                + ", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19)", Await(Calls, "J2CFBLinkResponse("));
    }

    @Test
    public void getFriendDataAnswersTheKnownFriendsThenFinishes() throws Exception {
        job.FBLink("fb-friend");
        Await(Calls, "J2CFBLinkResponse(");
        // The ids go in as one semicolon-separated string; only fb-friend has a profile on the
        // server.
        job.GetFriendData("fb-friend;fb-stranger");
        Await(Calls, "J2CGetFriendDataFinishResponse()");
        // Await removed the finish line, so Calls must hold exactly the one friend row: fb-friend,
        // its empty name and a zero best record.
        assertEquals(Arrays.asList("J2CGetFriendDataResponse(fb-friend, , 0)"), Calls);
    }

    @Test
    public void depositsAndConsumesAreLogged() throws Exception {
        job.LogDeposit(990);
        Await(CloudServer.Answered, "logDeposit");
        job.LogConsume(3);
        Await(CloudServer.Answered, "LogConsume");
        // The logs grow with every call, so the last entry is checked; json-simple parses whole
        // numbers as Long, hence 990L.
        assertEquals(990L, CloudServer.Deposits.get(CloudServer.Deposits.size() - 1));
        assertEquals(3L, CloudServer.Consumes.get(CloudServer.Consumes.size() - 1));
    }
}
