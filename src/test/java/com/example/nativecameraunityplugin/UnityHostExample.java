package com.example.nativecameraunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for the game and the device, neither of which runs here. Robolectric is the Android
 * host: it builds the game's activity, and camera "0" gets the characteristics a device would
 * report. The game calls the plug-in from a thread of its own while the main thread runs the main
 * looper, and this class writes to the recording file what the encoder would.
 * Run it with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Every size and duration entry uses this one format, so each size finds its minimum frame
     * duration.
     */
    static final int IMPLEMENTATION_DEFINED = 0x22;

    /** The device's camera: 1920x1080 at 30 fps, 1280x720 at 60 fps, and 1280x720 at 120 fps in high speed. */
    static CameraCharacteristics deviceCamera() {
        StreamConfiguration[] sizes = {
                new StreamConfiguration(IMPLEMENTATION_DEFINED, 1920, 1080, false),
                new StreamConfiguration(IMPLEMENTATION_DEFINED, 1280, 720, false)};
        // 1000000000L / 30 is 33333333 ns per frame, at most 30 fps; 1000000000L / 60 is 16666666
        // ns, 60 fps.
        StreamConfigurationDuration[] minFrameDurations = {
                new StreamConfigurationDuration(IMPLEMENTATION_DEFINED, 1920, 1080, 1000000000L / 30),
                new StreamConfigurationDuration(IMPLEMENTATION_DEFINED, 1280, 720, 1000000000L / 60)};
        HighSpeedVideoConfiguration[] highSpeed = {new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4)};
        // No stall durations, and null for every configuration the device doesn't list.
        StreamConfigurationMap map = new StreamConfigurationMap(sizes, minFrameDurations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
                null, null, null, highSpeed, null, false);

        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics device = shadowOf(camera);
        device.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        device.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.38f});
        device.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        device.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        device.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        return camera;
    }

    /** The game's activity, with the device's camera registered as "0". */
    static Activity startGame() {
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The camera goes on the activity's CameraManager, the one the plug-in queries.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", deviceCamera());
        return activity;
    }

    /** Runs one call on a thread of the game's own, while this thread runs the main looper. */
    static <T> T fromGame(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // A new thread for each call, so it has no looper of its own.
        new Thread(task, "Game").start();
        // The main thread keeps idling so that callbacks the call waits on can run.
        idleUntil(task::isDone);
        // An exception thrown on the game thread surfaces here, wrapped in an ExecutionException.
        return task.get();
    }

    static void fromGame(Runnable call) throws Exception {
        fromGame(() -> {
            call.run();
            return null;
        });
    }

    /** Runs the main looper until the condition holds; callbacks on other threads wait on it. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A 10 s deadline turns a hang into a test failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep lets other threads make progress between idles.
            Thread.sleep(5);
        }
    }

    /** Starts a recording as the game does and waits until its capture session is configured. */
    static String startRecording(int width, int height, int fps, int maxDuration) throws Exception {
        String file = fromGame(() -> NativeCamera.StartRecording("0", "clip", width, height, fps, maxDuration));
        // The session is configured asynchronously; its toast is the only sign that it is done.
        idleUntil(() -> "Recording started...".equals(ShadowToast.getTextOfLatestToast()));
        return file;
    }

    /** Stands in for the encoder: appends bytes to the recording file, creating it first. */
    static void encode(String file, byte[] bytes) throws Exception {
        // APPEND lets repeated calls grow the file the way an encoder would.
        Files.write(Paths.get(file), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    public void play() throws Exception {
        Activity activity = startGame();

        String[] ids = fromGame(() -> NativeCamera.Initialize(activity));
        System.out.println("camera ids: " + Arrays.toString(ids));
        System.out.println("sizes: " + Arrays.toString(fromGame(() -> NativeCamera.GetResolutions("0"))));
        System.out.println("fps at 1280x720: " + Arrays.toString(fromGame(() -> NativeCamera.GetFps("0", 1280, 720))));
        System.out.println("1280x720 at 120 is high speed: " + fromGame(() -> NativeCamera.IsHighSpeed("0", 1280, 720, 120)));
        System.out.println("lens facing: " + fromGame(() -> NativeCamera.GetLensFacing("0")));
        System.out.println("AE compensation step: " + fromGame(() -> NativeCamera.GetControlAeCompensationStep("0")));
        System.out.println("AE target fps ranges: " + Arrays.toString(fromGame(() -> NativeCamera.GetControlAeAvailableTargetFpsRanges("0"))));
        System.out.println("focal length: " + NativeCamera.GetFocalLength());

        // 8 * 1024 * 1024 = 8388608 bits per second.
        NativeCamera.SetVideoEncodingBitRate(8 * 1024 * 1024);
        NativeCamera.SetAutoFocus(true);

        String file = startRecording(1920, 1080, 30, 0);
        System.out.println("recording to: " + file);

        // The file starts empty, so only the text written below is streamed.
        encode(file, new byte[0]);
        StringBuffer streamed = new StringBuffer();
        fromGame(() -> NativeCamera.StartMediaRecorder(0, data -> {
            System.out.println("streamed: " + data);
            streamed.append(data);
        }));
        System.out.println("recording: " + NativeCamera.IsRecording());

        encode(file, "frames from the encoder".getBytes(StandardCharsets.US_ASCII));
        idleUntil(() -> streamed.length() > 0);

        fromGame(NativeCamera::StopRecording);
        System.out.println("recording after stop: " + NativeCamera.IsRecording());
        System.out.println("errors: [" + NativeCamera.GetErrors() + "]");
    }
}
