/*
 * Tests NativeCamera's static API under Robolectric, making each call from a separate "Game"
 * thread through UnityHostExample while the test thread drives the main looper. Before each test a
 * fresh activity with camera "0" is built and Initialize runs. After each test any prepared
 * recording is stopped, because the recorder sits in a static field and would otherwise carry over
 * to the next test. The tests cover characteristic queries, size and fps merging, high-speed
 * checks and the recording lifecycle: StartRecording prepares, StartMediaRecorder streams, and
 * StopRecording, a max-duration event or a disconnect tears down.
 */
package com.example.nativecameraunityplugin;

import static com.example.nativecameraunityplugin.UnityHostExample.encode;
import static com.example.nativecameraunityplugin.UnityHostExample.fromGame;
import static com.example.nativecameraunityplugin.UnityHostExample.idleUntil;
import static com.example.nativecameraunityplugin.UnityHostExample.startRecording;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {

    private Activity activity;
    /**
     * Camera ids returned by Initialize, checked by the first test.
     */
    private String[] ids;

    @Before
    public void initialize() throws Exception {
        activity = UnityHostExample.startGame();
        ids = fromGame(() -> NativeCamera.Initialize(activity));
    }

    @After
    public void leaveNoRecordingRunning() throws Exception {
        // A recording still prepared here would make the next test's StartRecording return null,
        // as the second-start check below shows.
        if (NativeCamera.IsRecordingReady())
            fromGame(NativeCamera::StopRecording);
    }

    /**
     * Reads the private static _mediaRecorder by reflection, with a null receiver, so tests can
     * inspect its shadow or replace it.
     */
    private static MediaRecorder recorder() throws Exception {
        Field field = NativeCamera.class.getDeclaredField("_mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(null);
    }

    @Test
    public void initializeListsCamerasAndTakesFocalLengthFromCameraZero() {
        // deviceCamera registers only one focal length, 4.38, so the comparison uses zero
        // tolerance.
        assertArrayEquals(new String[] {"0"}, ids);
        assertEquals(4.38f, NativeCamera.GetFocalLength(), 0f);
    }

    @Test
    public void characteristicGettersFlattenAndDefault() throws Exception {
        // The AE ranges 15–30 and 30–30 come back flattened into lower and upper pairs, and the
        // Rational step 1/3 comes back as the float 0.33333334.
        assertArrayEquals(new int[] {15, 30, 30, 30}, fromGame(() -> NativeCamera.GetControlAeAvailableTargetFpsRanges("0")));
        assertEquals(0.33333334f, fromGame(() -> NativeCamera.GetControlAeCompensationStep("0")), 0f);

        CameraCharacteristics camera = UnityHostExample.deviceCamera();
        // Camera "1" is deviceCamera plus two black regions, so flattening a Rect array into left,
        // top, right, bottom quadruples can be checked.
        shadowOf(camera).set(CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS,
                new Rect[] {new Rect(0, 0, 8, 720), new Rect(1272, 0, 1280, 720)});
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", camera);
        assertArrayEquals(new int[] {0, 0, 8, 720, 1272, 0, 1280, 720}, fromGame(() -> NativeCamera.sensorOpticalBlackRegions("1")));

        // Keys deviceCamera never sets fall back to defaults: -1 for an int and an empty array for
        // a rectangle.
        assertEquals(-1, (int) fromGame(() -> NativeCamera.GetSensorOrientation("0")));
        assertArrayEquals(new int[0], fromGame(() -> NativeCamera.GetSensorInfoActiveArraySize("0")));
    }

    @Test
    public void resolutionsMergeNormalAndHighSpeedSizesOnce() throws Exception {
        int[] sizes = fromGame(() -> NativeCamera.GetResolutions("0"));
        assertEquals(4, sizes.length);
        String pairs = sizes[0] + "x" + sizes[1] + " " + sizes[2] + "x" + sizes[3];
        // 1280x720 is in both the stream map and the high-speed list yet is listed once; the order
        // isn't fixed, so either order passes.
        assertTrue(pairs, pairs.equals("1920x1080 1280x720") || pairs.equals("1280x720 1920x1080"));
    }

    @Test
    public void fpsAreSortedUniqueWithRecorderAndHighSpeedRates() throws Exception {
        // At 1280x720 the 1/60 s minimum frame duration gives 60 and the high-speed range adds
        // 120, on top of the AE rates 15 and 30; 1920x1080's 1/30 s adds nothing new.
        assertArrayEquals(new int[] {15, 30, 60, 120}, fromGame(() -> NativeCamera.GetFps("0", 1280, 720)));
        assertArrayEquals(new int[] {15, 30}, fromGame(() -> NativeCamera.GetFps("0", 1920, 1080)));

        // An unsupported size returns null and appends exactly one line to the error log, found by
        // counting lines before and after.
        long errors = NativeCamera.GetErrors().lines().count();
        assertNull(fromGame(() -> NativeCamera.GetFps("0", 640, 480)));
        assertEquals(errors + 1, NativeCamera.GetErrors().lines().count());
    }

    @Test
    public void highSpeedNeedsHighSpeedSizeAndRateInItsRange() throws Exception {
        // High speed needs both conditions: 1920x1080 isn't in the high-speed list, and 60 lies
        // outside its 120–120 range.
        assertTrue(fromGame(() -> NativeCamera.IsHighSpeed("0", 1280, 720, 120)));
        assertFalse(fromGame(() -> NativeCamera.IsHighSpeed("0", 1920, 1080, 120)));
        assertFalse(fromGame(() -> NativeCamera.IsHighSpeed("0", 1280, 720, 60)));
    }

    @Test
    public void startRecordingAppliesSettingsAndRefusesSecondStart() throws Exception {
        // These settings take effect at the next StartRecording, as the shadow checks after the
        // start confirm.
        NativeCamera.SetVideoEncodingBitRate(4000000);
        NativeCamera.SetVideoEncoder(MediaRecorder.VideoEncoder.H264);
        NativeCamera.SetEnableAudioRecording(false);

        String file = startRecording(1920, 1080, 30, 5000);
        assertTrue(file, file.endsWith(".mp4") && file.contains("clip_"));
        assertTrue(NativeCamera.IsCameraOpen());
        assertTrue(NativeCamera.IsRecordingReady());

        ShadowMediaRecorder recorder = shadowOf(recorder());
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(4000000, recorder.getVideoEncodingBitRate());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        // With audio off, the source is only checked not to be MIC.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(5000, recorder.getMaxDuration());
        assertEquals(file, recorder.getOutputPath());
        // StartRecording leaves the recorder prepared but not yet recording.
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());

        // A second start while one is prepared is refused with null.
        assertNull(fromGame(() -> NativeCamera.StartRecording("0", "clip", 1920, 1080, 30, 0)));

        fromGame(NativeCamera::StopRecording);
        NativeCamera.SetEnableAudioRecording(true);
        startRecording(1280, 720, 60, 0);
        // The recorder is read again after the restart, and the re-enabled audio shows up as the
        // MIC source.
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder()).getAudioSource());
    }

    @Test
    public void mediaRecorderStreamsWhatTheFileGrowsBy() throws Exception {
        String file = startRecording(1920, 1080, 30, 0);
        // The empty write creates the file before streaming starts, so only bytes written
        // afterwards count as growth.
        encode(file, new byte[0]);
        StringBuffer streamed = new StringBuffer();
        fromGame(() -> NativeCamera.StartMediaRecorder(0.05, streamed::append));
        assertTrue(NativeCamera.IsRecording());

        byte[] frames = {0, 1, 2, (byte) 0xff, 42};
        encode(file, frames);
        idleUntil(() -> streamed.length() > 0);
        // All five bytes, 0xff included, must arrive as one standard Base64 string equal to
        // encoding them together.
        assertEquals(Base64.getEncoder().encodeToString(frames), streamed.toString());
    }

    @Test
    public void stopRecordingClearsStateAndReopensNextTime() throws Exception {
        startRecording(1920, 1080, 30, 0);
        // A null callback is accepted for tests that don't watch the stream.
        fromGame(() -> NativeCamera.StartMediaRecorder(0, null));
        fromGame(NativeCamera::StopRecording);
        assertFalse(NativeCamera.IsRecording());
        assertFalse(NativeCamera.IsRecordingReady());
        assertFalse(NativeCamera.IsCameraOpen());

        fromGame(NativeCamera::StopRecording);
        // A stop with nothing prepared only shows this toast.
        assertEquals("Cannot stop recording. Recording is not in progress.", ShadowToast.getTextOfLatestToast());

        startRecording(1920, 1080, 30, 0);
        assertTrue(NativeCamera.IsCameraOpen());

        // A device's recorder throws on a stop before anything was recorded; the camera still closes.
        Field field = NativeCamera.class.getDeclaredField("_mediaRecorder");
        field.setAccessible(true);
        field.set(null, new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("nothing recorded");
            }
        });
        fromGame(NativeCamera::StopRecording);
        assertFalse(NativeCamera.IsCameraOpen());
        // The logged line names the failed call and then quotes the exception message.
        assertTrue(NativeCamera.GetErrors().contains("Failed in _mediaRecorder.stop(). Error: nothing recorded"));
    }

    @Test
    public void maxDurationReachedStopsRecording() throws Exception {
        startRecording(1920, 1080, 30, 1000);
        fromGame(() -> NativeCamera.StartMediaRecorder(0, null));
        MediaRecorder recorder = recorder();
        // The recorder reports its events on the looper of the thread that made it, the main one.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // Calling the listener directly stops the recording, closes the camera and shows the toast
        // with no looper idle in between.
        assertFalse(NativeCamera.IsRecording());
        assertFalse(NativeCamera.IsCameraOpen());
        assertEquals("recording stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraDisconnectClearsRecordingState() throws Exception {
        startRecording(1920, 1080, 30, 0);
        shadowOf(activity.getSystemService(CameraManager.class)).triggerDisconnect();
        // The disconnect reaches the plug-in through the main looper, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NativeCamera.IsCameraOpen());
        assertFalse(NativeCamera.IsRecordingReady());
        assertEquals("Camera Disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showTextAndThreadIds() throws Exception {
        fromGame(() -> NativeCamera.ShowText("hello"));
        // The toast is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // Both ids are read on the Game thread; the GUI id must equal the main looper thread's id
        // narrowed to int, so it differs from the caller's.
        int[] gameAndGui = fromGame(() -> new int[] {NativeCamera.GetThreadId(), NativeCamera.GetGuiThreadId()});
        assertNotEquals(gameAndGui[0], gameAndGui[1]);
        assertEquals((int) Looper.getMainLooper().getThread().getId(), gameAndGui[1]);
    }
}
