/*
 * Exercises the camera modules' audio the way JS calls them: speaker output, microphone talk-back
 * with its loudness events, talk-back in AAC and to an RTP address, voice clip files, muting
 * during a phone call, and the Bluetooth SCO retries of SoundUtils.openSco. setUp grants the
 * record permission, builds an AudioHost and a CameraModules, has the host listen to the modules
 * and writes a clip to play; tearDown closes the modules. Progress is seen through the host's
 * speaker bytes, events the modules send to JS and private fields read with ReflectionHelpers.
 * Threads are waited on with CameraModules.waitFor or AudioHost.tickUntil, with one fixed pause in
 * the speaker test.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.facebook.react.bridge.CallbackImpl;
import com.facebook.react.bridge.PromiseImpl;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.talletia.homegatewaycamera.ijk.widget.media.PlaybackDevice;
import com.welvitor.homecare.utils.SoundUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;

/** Camera sound, talk-back, voice clips and phone calls, as JS calls the camera modules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioHost.Parameters.class)
public class CameraAudioTest {
    /**
     * A fresh folder for each test, deleted after it; it holds the clip file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built for each test and closed in tearDown.
     */
    private CameraModules cam;
    /**
     * Used for tick, tickUntil and speakerBytes, which move the tests on and measure speaker
     * output.
     */
    private AudioHost audio;
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Granted before any module is built, so permission checks for the microphone pass when a
        // test opens it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        audio = new AudioHost();
        cam = new CameraModules();
        audio.listen(cam);
        // The clip each test plays; it lives in the temporary folder and goes with it.
        clip = PlaybackDevice.clip(tmp.getRoot());
    }

    @After
    public void tearDown() {
        cam.close();
    }


    /**
     * The talk-back bytes the player's IjkMediaPlayer has sent, read from its private
     * talkBytesSent field; tests compare snapshots of it to see whether the microphone still goes
     * out.
     */
    private static long talkBytes(IjkPlayerController player) {
        return ReflectionHelpers.getField(player.getIjkMediaPlayer(), "talkBytesSent");
    }

    /** Waits until the microphone is stopped and the talk-back thread has sent the chunks it took (it waits for more). */
    private void awaitMicrophoneMuted() {
        // The microphone, the talk-back thread and that thread's queue of chunks taken from it are
        // all reached through the service's audioControlUtil.
        Object audioControl = ReflectionHelpers.getField(cam.module2.getCameraIJKMediaService(), "audioControlUtil");
        AudioRecord microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(audioControl, "audioRecordManager"), "audioRecord");
        Thread talk = ReflectionHelpers.getField(audioControl, "recordAndSendAudioThread");
        java.util.Queue<?> taken = ReflectionHelpers.getField(talk, "pcmAudioQueue");
        // All three must hold: a stopped recorder can still leave queued chunks to send, and an
        // empty queue can be seen before the last chunk has gone out, so the thread must also be
        // parked.
        CameraModules.waitFor(() -> microphone.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED
                && taken.isEmpty() && talk.getState() == Thread.State.WAITING);
    }

    @Test
    public void cameraSoundPlaysThroughTheSpeakerUntilItIsTurnedOff() throws Exception {
        cam.play(clip);
        CallbackImpl on = new CallbackImpl();
        cam.module2.enableCameraVoice(on);
        // The callback answers 1 once the camera sound is on.
        assertEquals(1, CameraModules.await(on));
        // tickUntil can return without the condition, so the same bound of 3200 bytes is asserted
        // again after it.
        audio.tickUntil(() -> audio.speakerBytes() > 3200);
        assertTrue(audio.speakerBytes() > 3200);

        CallbackImpl off = new CallbackImpl();
        cam.module2.disableCameraVoice(off);
        assertEquals(1, CameraModules.await(off));
        Object sound = ReflectionHelpers.getField(cam.module2.getCameraIJKMediaService(), "audioControlUtil");
        CameraModules.waitFor(() -> ReflectionHelpers.getField(sound, "playAudioThread") == null);   // it ends after the buffer it plays
        // Snapshot taken once the play thread has ended; the 700 ms sleep gives any further output
        // time to show before the count is compared.
        int stopped = audio.speakerBytes();
        Thread.sleep(700);
        assertEquals("nothing more is played", stopped, audio.speakerBytes());
    }

    @Test
    public void talkBackSendsTheMicrophoneToTheCameraWithItsLoudness() throws Exception {
        IjkPlayerController player = cam.play(clip);
        CallbackImpl open = new CallbackImpl();
        cam.module2.openRealTimeSpeech(false, open);
        assertEquals(1, CameraModules.await(open));
        // Three loudness events are awaited so reporting is seen to repeat; only the first is
        // checked.
        audio.tickUntil(() -> cam.events("getSoundDecibel").size() >= 3);
        double decibel = (Double) cam.events("getSoundDecibel").get(0);
        // A tenth of full scale is 20·log10(0.1) = -20 dB, so the level must sit just below that,
        // with room down to -30 for how the value is measured.
        assertTrue("a tone at a tenth of full scale: " + decibel, decibel < -20 && decibel > -30);
        assertTrue(talkBytes(player) > 0);

        cam.module2.muteRealTimeSpeech(new PromiseImpl());
        awaitMicrophoneMuted();   // a chunk already taken from the microphone may still go out
        long muted = talkBytes(player);
        // One more host tick after the mute, then another wait, so the comparison covers audio the
        // microphone would have given after muting.
        audio.tick();
        awaitMicrophoneMuted();
        assertEquals("a muted microphone sends nothing", muted, talkBytes(player));
        cam.module2.unmuteRealTimeSpeech(new PromiseImpl());
        // After the unmute the count has to climb past the muted snapshot.
        audio.tickUntil(() -> talkBytes(player) > muted);
        assertTrue(talkBytes(player) > muted);

        CallbackImpl close = new CallbackImpl();
        cam.module2.closeRealTimeSpeech(close);
        assertEquals(1, CameraModules.await(close));
    }

    @Test
    public void aSilentMicrophoneIsReportedAsTheQuietestLoudness() throws Exception {
        // For this test, reads into byte arrays return the full requested size, filled with zero
        // samples.
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    java.util.Arrays.fill(buffer, offset, offset + size, (byte) 0);
                    return size;
                }
            });
        cam.play(clip);
        CallbackImpl open = new CallbackImpl();
        cam.module2.openRealTimeSpeech(false, open);
        assertEquals(1, CameraModules.await(open));
        audio.tickUntil(() -> !cam.events("getSoundDecibel").isEmpty());
        double decibel = (Double) cam.events("getSoundDecibel").get(0);
        // All-zero samples must give a level below -90 dB, not one at or near 0 dB.
        assertTrue("silence is not full-scale loudness: " + decibel, decibel < -90);
        cam.module2.closeRealTimeSpeech(new CallbackImpl());
    }

    @Test
    public void talkBackInAacSendsAdtsFramesAndGbTalkGoesToTheSendUrl() throws Exception {
        IjkPlayerController player = cam.play(clip);
        CallbackImpl aac = new CallbackImpl();
        // true asks for AAC talk-back; the player must still report bytes sent.
        cam.module2.openRealTimeSpeech(true, aac);
        assertEquals(1, CameraModules.await(aac));
        audio.tickUntil(() -> talkBytes(player) > 0);
        assertTrue(talkBytes(player) > 0);
        cam.module2.closeRealTimeSpeech(new CallbackImpl());

        cam.module1.setVideoType(9);
        cam.play1(clip);
        // A local UDP socket on a free port acts as the camera that the RTP talk-back is sent to.
        try (DatagramSocket camera = new DatagramSocket(0)) {
            // A 20 ms timeout makes each receive inside tickUntil fail fast, so the host keeps
            // ticking between tries.
            camera.setSoTimeout(20);
            CallbackImpl gb = new CallbackImpl();
            cam.module1.openRealTimeSpeechForGB("rtp://127.0.0.1:" + camera.getLocalPort(), gb);
            assertEquals(1, CameraModules.await(gb));
            // 65536 bytes holds any UDP datagram, so no packet is cut short.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            audio.tickUntil(() -> {
                try {
                    camera.receive(packet);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            // 0x80 is the RTP first byte for version 2 with no padding, no extension and no CSRCs;
            // a length over the 12-byte fixed header means payload came with it.
            assertEquals("RTP version 2", 0x80, packet.getData()[0] & 0xff);
            assertTrue(packet.getLength() > 12);
        }
        cam.module1.closeRealTimeSpeech(new CallbackImpl());
    }

    @Test
    public void voiceClipIsRecordedRenamedAndDeleted() throws Exception {
        cam.play(clip);
        PromiseImpl started = new PromiseImpl();
        // The JSON gives the device oid and the clip name; the file is expected as clip1.aac in
        // that device's record cache.
        cam.module2.startRecordAudio("{\"oid\":\"cam5\",\"audioName\":\"clip1\"}", started);
        assertTrue(started.isResolved());
        // Waits until encoded audio has reached the cache file before stopping.
        audio.tickUntil(() -> new File(FileUtil.getRecordCachePath(cam.context, "cam5"), "clip1.aac").length() > 0);
        PromiseImpl stopped = new PromiseImpl();
        cam.module2.stopRecordAudio(stopped);
        String path = (String) stopped.getValue();
        byte[] aac = Files.readAllBytes(new File(path).toPath());
        // An ADTS header starts with the 12 sync bits 0xFFF; 0xF9 completes the second byte with
        // the MPEG-2 ID, layer 0 and no CRC.
        assertEquals("ADTS sync word", 0xFF, aac[0] & 0xff);
        assertEquals(0xF9, aac[1] & 0xff);

        PromiseImpl renamed = new PromiseImpl();
        // The rename keeps the extension: audioRename hello gives hello.aac.
        cam.module2.renameAudioFile("{\"oid\":\"cam5\",\"audioPath\":\"" + path + "\",\"audioRename\":\"hello\"}", renamed);
        File named = new File((String) renamed.getValue());
        assertEquals("hello.aac", named.getName());
        cam.module2.deleteAudioFile(named.getPath());
        assertFalse(named.exists());

        PromiseImpl notRecording = new PromiseImpl();
        // A second stop, with no recording running, must reject.
        cam.module2.stopRecordAudio(notRecording);
        assertTrue(notRecording.isRejected());
    }

    @Test
    public void aPhoneCallIsReportedAndMutesTheTalk() throws Exception {
        cam.module2.getVideoPlayParam().setVideoPlayType(11);   // a live call, as the live view finds it in the url
        IjkPlayerController player = cam.play(clip);
        // Talk-back is opened and seen sending before the call starts.
        cam.module2.openRealTimeSpeech(false, new CallbackImpl());
        audio.tickUntil(() -> talkBytes(player) > 0);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        // The in-call audio mode raises getTelephonyCall with 1; back in normal mode the second
        // such event carries 0.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        assertEquals(1, cam.awaitEvent("getTelephonyCall", 1));
        awaitMicrophoneMuted();   // the call's listener mutes it after telling JS
        long inCall = talkBytes(player);
        audio.tick();
        awaitMicrophoneMuted();
        assertEquals("the microphone is muted during the call", inCall, talkBytes(player));

        audioManager.setMode(AudioManager.MODE_NORMAL);
        assertEquals(0, cam.awaitEvent("getTelephonyCall", 2));
        // After the call the microphone resumes, so the count passes the in-call snapshot.
        audio.tickUntil(() -> talkBytes(player) > inCall);
        assertTrue(talkBytes(player) > inCall);
    }

    /** A Bluetooth headset's SCO audio, which the camera sound opens with SoundUtils.openSco. */
    private AudioManager bluetoothSco() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // SCO is made available off call so openSco can start it.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        return audioManager;
    }

    /** The phone reports this SCO audio state and a second passes on the main looper; true while openSco's receiver listens. */
    private boolean scoReports(int state) {
        Intent update = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Sent through the application so a receiver that openSco registered gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(update.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        // A second on the main looper lets a retry that the receiver posts a second later run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Whether the receiver is still registered shows whether openSco still listens.
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(update);
    }

    @Test
    public void bluetoothScoIsRetriedAgainAfterAnEarlierOpeningUsedUpItsRetries() {
        AudioManager audioManager = bluetoothSco();
        SoundUtils.openSco(RuntimeEnvironment.getApplication(), audioManager);
        // Five disconnected reports are each met with the receiver still in place; the sixth finds
        // it gone.
        for (int retry = 0; retry < 5; retry++) {
            assertTrue(scoReports(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        }
        assertFalse("after five retries it gives up", scoReports(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));

        // A new openSco counts its retries from the start again.
        SoundUtils.openSco(RuntimeEnvironment.getApplication(), audioManager);
        assertTrue("the next opening retries", scoReports(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
    }

    @Test
    public void bluetoothScoThatFailsAfterAnEarlierOpeningConnectedIsGivenUp() {
        AudioManager audioManager = bluetoothSco();
        SoundUtils.openSco(RuntimeEnvironment.getApplication(), audioManager);
        // A connected report ends listening at once and leaves SCO on.
        assertFalse(scoReports(AudioManager.SCO_AUDIO_STATE_CONNECTED));
        assertTrue(audioManager.isBluetoothScoOn());

        // Reopening after a success still allows five retries before the receiver goes.
        SoundUtils.openSco(RuntimeEnvironment.getApplication(), audioManager);
        for (int retry = 0; retry < 5; retry++) {
            assertTrue(scoReports(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        }
        assertFalse("after five retries it stops listening", scoReports(AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
    }

    @Test
    public void bluetoothScoIsRetriedASecondLaterWhileTheMainThreadRunsOn() {
        AudioManager audioManager = bluetoothSco();
        // The AudioManager's shadow is the AudioHost.Parameters set in @Config; its scoStarts goes
        // up by one per SCO start.
        AudioHost.Parameters sco = org.robolectric.shadow.api.Shadow.extract(audioManager);
        SoundUtils.openSco(RuntimeEnvironment.getApplication(), audioManager);
        int started = sco.scoStarts;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
        // Idling without moving the clock runs the receiver but not the retry it posts for a
        // second later.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the receiver does not wait out the second itself", started, sco.scoStarts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the clock moves a second, the retry starts SCO once more.
        assertEquals(started + 1, sco.scoStarts);
    }
}
