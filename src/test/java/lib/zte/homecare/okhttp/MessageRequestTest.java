/*
 * Drives MessageRequest, PushRequest and CloudRequest against the local server after sign-in and a
 * server-info fetch. It checks that alarms, push settings and cloud recordings come back parsed
 * into entity objects. Each request goes through call, which hands a fresh Reply to the request
 * and waits on the main looper for the answer. Recording requests use camera, which builds a
 * ZDevHost from the camera id and an access key. The server's own key for the camera is accepted,
 * and a wrong key is refused with 1003.
 */
package lib.zte.homecare.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;
import java.util.function.Consumer;

import lib.zte.homecare.CloudTests;
import lib.zte.homecare.CloudTests.Reply;
import lib.zte.homecare.entity.AliPush;
import lib.zte.homecare.entity.DevData.Camera.CameraCloudCalender;
import lib.zte.homecare.entity.DevHost.ZDevHost;
import lib.zte.homecare.entity.TsListGroups;
import lib.zte.homecare.entity.emc.EventListMessages;
import lib.zte.homecare.okhttp.HomecareRequest.CloudRequest;
import lib.zte.homecare.okhttp.HomecareRequest.MessageRequest;
import lib.zte.homecare.okhttp.HomecareRequest.PushRequest;
import lib.zte.homecare.server.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message centre, push registration and cloud recordings, each signed with the key the
 * cloud gave (the user's message-centre key, the camera's access key).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRequestTest {
    private static final long DAY = 86_400_000L;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudTests.startServer();
        CloudTests.signIn(CloudTests.USER, CloudTests.PASSWORD);
        // Server info is fetched so that the message, push and recording hosts point at the local
        // server.
        CloudTests.fetchServerInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Reply call(Consumer<Reply> send) {
        Reply r = new Reply();
        send.accept(r);
        return r.await();
    }

    /**
     * The key is a parameter so that the same helper builds both a host with the valid key and one
     * with a wrong key.
     */
    private ZDevHost camera(String ak) {
        ZDevHost host = new ZDevHost();
        host.setOid(CloudTests.CAMERA);
        host.setAk(ak);
        return host;
    }

    @Test
    public void alarmsPushAndRecordingsComeBackParsed() {
        long now = System.currentTimeMillis();
        // Two alarms for the user, two days apart, and one for the friend: the calendar must list
        // two days and the detail page a total of two, leaving the friend's message out.
        server.addMessage(CloudTests.USER, CloudTests.CAMERA, 50, 5010, now, "motion");
        server.addMessage(CloudTests.USER, CloudTests.CAMERA, 50, 5010, now - 2 * DAY, "motion");
        server.addMessage(CloudTests.FRIEND, CloudTests.CAMERA, 50, 5010, now, "not mine");
        MessageRequest messages = MessageRequest.getInstence();
        // The cast shows that the reply was parsed into a CameraCloudCalender and not left as raw
        // JSON.
        CameraCloudCalender days = (CameraCloudCalender) call(r -> messages.getAlarmCalendar(CloudTests.CAMERA, 1, new ZResponse("/cal", r))).data;
        assertEquals(2, days.getCalendar().size());
        EventListMessages page = (EventListMessages) call(r -> messages.listEmDetail(1, CloudTests.CAMERA, 50, null, true,
                null, null, 10, true, new ZResponse("/detail", r))).data;
        assertEquals(2, page.total);

        AliPush push = (AliPush) call(r -> PushRequest.getInstence().setPushSetting(true, "push-token-1", "", new ZResponse("/push", r))).data;
        assertEquals("push-token-1", push.pushtoken);

        String ak = server.devices.get(CloudTests.CAMERA).ak;
        // Times are in seconds: s1 ended 30 seconds ago and s2 lies three days back, so a query
        // for today with the local raw offset finds only s1.
        server.addRecording(CloudTests.CAMERA, "s1", now / 1000 - 60, now / 1000 - 30);
        server.addRecording(CloudTests.CAMERA, "s2", now / 1000 - 3 * 86400, now / 1000 - 3 * 86400 + 30);
        TsListGroups today = (TsListGroups) call(r -> CloudRequest.getInstence().getTsGroups(camera(ak), 0L,
                TimeZone.getDefault().getRawOffset(), new ZResponse("/ts", r))).data;
        assertEquals(1, today.total);
        assertEquals("s1", today.tsgroups.get(0).stream);
        // After s1 is deleted, the server holds only s2 for the camera.
        assertTrue(call(r -> CloudRequest.getInstence().setDelSelTsgroups(camera(ak), "s1", new ZResponse("/del", r))).ok);
        assertEquals(1, server.recordings.get(CloudTests.CAMERA).size());
    }

    @Test
    public void aQuerySignedWithAWrongKeyIsRefused() {
        Reply r = call(x -> CloudRequest.getInstence().getTsGroupsByPage(camera("not-the-ak"), 0L, 1, 10, new ZResponse("/ts", x)));
        // A query signed with a key other than the camera's gets error code 1003.
        assertEquals(1003, r.code);
    }
}
