package org.cocos2dx.cpp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.cocos2dx.cpp.ShadowJniItf.Await;
import static org.cocos2dx.cpp.ShadowJniItf.Calls;

/**
 * The start (README): the stand-in server and AppActivity under Robolectric, then the C++ game's calls,
 * each waiting for its answer. The J2C calls print as they come back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJniItf.class)
public class Example {

    @Test
    public void play() throws Exception {
        CloudServer.Start();
        Robolectric.buildActivity(AppActivity.class).setup();
        ParseJob job = ParseJob.getInstance();

        job.InitData("", "Ann");
        Await(Calls, "J2CGetData(");
        job.UpdateScore(120, 30, 4, 2);
        Await(Calls, "J2CGetData(");
        job.GetRank1();
        Await(Calls, "J2CGetListFinish(1)");
        job.GetRank2();
        Await(Calls, "J2CGetListFinish(2)");
        job.GetRank3();
        Await(Calls, "J2CGetListFinish(3)");

        job.FBLink("fb-ann");
        String link = Await(Calls, "J2CFBLinkResponse(");
        job.UploadData(link.substring("J2CFBLinkResponse(".length(), link.indexOf(',')), "Ann", 500, 20, true, 1, 120, 3,
                "Rank1", 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        System.out.println(Await(CloudServer.Answered, "uploadData"));
        job.GetFriendData("fb-ann;fb-bob");
        Await(Calls, "J2CGetFriendDataFinishResponse()");
        job.LogDeposit(99);
        System.out.println(Await(CloudServer.Answered, "logDeposit"));
        job.LogConsume(2);
        System.out.println(Await(CloudServer.Answered, "LogConsume"));
    }
}
