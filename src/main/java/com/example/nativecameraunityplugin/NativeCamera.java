/*
 * Drives one Android camera and one MediaRecorder from static state so a host can record video
 * through plain static calls. Initialize stores the activity and creates the camera manager and
 * recorder. StartRecording chooses normal or constrained high-speed capture and opens the camera
 * if needed. BeginRecording then prepares the recorder and starts a repeating capture request into
 * its surface. StartMediaRecorder starts encoding at a precise moment and can stream the growing
 * file as Base64 chunks; StopRecording tears everything down. Camera and recorder work is
 * marshalled onto the UI thread by RunOnGUI, many getters flatten CameraCharacteristics values
 * into primitives, and errors collect in a shared list read by GetErrors.
 */
package com.example.nativecameraunityplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.BlackLevelPattern;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NativeCamera {

    /**
     * Set only by Initialize. RunOnGUI, ShowText, GenerateFileName and the orientation lookup in
     * SetupMediaRecorder all depend on it, so Initialize must run before anything else.
     */
    private static Activity _activity;

    /**
     * Created in Initialize and used by every characteristic query. Before that, a query throws
     * inside RunOnGUI, which reports the failure and returns null.
     */
    private static CameraManager _cameraManager;
    /**
     * Non-null from onOpened until StopRecording, onDisconnected or onError closes it;
     * StartRecording opens the camera only when this is null.
     */
    private static CameraDevice _cameraDevice;
    /**
     * Created in Initialize, and after each StopRecording released and replaced by a fresh
     * instance, so each later recording starts from a new object.
     */
    private static MediaRecorder _mediaRecorder;
    /**
     * Assigned in onConfigured on the background handler thread; StopRecording uses it to stop the
     * repeating request.
     */
    private static CameraCaptureSession _cameraCaptureSession;
    /**
     * Handler thread created by the latest BeginRecording call, kept so StopRecording can quit it.
     */
    private static HandlerThread _backgroundThread;

    /**
     * Maps display rotation to the recorder orientation hint in degrees, e.g. ROTATION_90 gives 0
     * and ROTATION_0 gives 90.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public enum Mode {
        None,
        CameraOpen,
        Ready,
        Recording
    }

    /**
     * Set by the CameraDevice callbacks and cleared by StopRecording; read only through
     * IsCameraOpen.
     */
    private static boolean _isCameraOpen = false;
    /**
     * True from StartRecording until StopRecording or any setup failure. It is volatile because
     * the streaming thread polls it to know when to exit, and onOpened reads it to decide whether
     * to begin recording.
     */
    private static volatile boolean _isRecordingReady = false;
    /**
     * Becomes true only after MediaRecorder.start succeeds in StartMediaRecorder, so it lags
     * behind _isRecordingReady.
     */
    private static boolean _isRecording = false;
    /**
     * Absolute output path from GenerateFileName; the recorder writes to it and the streaming
     * thread reads it back.
     */
    private static String _fileName;
    
    /**
     * Passed unchanged to MediaRecorder.setMaxDuration, which takes milliseconds.
     */
    private static int _maxDuration;
    private static int _width;
    private static int _height;
    /**
     * Requested frame rate; it picks the AE target range and the session type, and sizes the
     * streaming buffer.
     */
    private static int _fps;
    /**
     * Decided in StartRecording by IsHighSpeed and read by BeginRecording to choose the session
     * kind.
     */
    private static boolean _isHighSpeed;

    //recording settings
    private static boolean _enableAudioRecording = true;
    private static int _audioSamplingRate = 44100;
    private static int _audioEncodingBitRate = 96000;    
    /**
     * 50 * 1024 * 1024 = 52,428,800 bits per second; this value also sizes the streaming buffer.
     */
    private static int _videoEncodingBitRate = 50 * 1024 * 1024;
    private static int _videoOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private static int _videoEncoder = MediaRecorder.VideoEncoder.HEVC;

    //camera settings
    private static boolean _autoFocus = false;
    /**
     * Default only. Initialize replaces it with the first focal length reported by camera "0" when
     * that list is non-empty.
     */
    private static float _focalLength = 4.3f;
    /**
     * Sent as LENS_FOCUS_DISTANCE on every recording request, whatever the autofocus setting.
     */
    private static float _focalDistance = 0.27777f;
    private static int _autoExposureCompensation = 0;
    private static boolean _autoExposureLock = false;
    private static boolean _autoExposureEnabled = true;
    /**
     * Nanoseconds, as CaptureRequest.SENSOR_EXPOSURE_TIME expects, so 1,000,000 is 1 ms. It is
     * applied together with _sensorSensitivity only when _autoExposureEnabled is false.
     */
    private static long _sensorExposureTime = 1000000;
    private static int _sensorSensitivity = 1600;

    /**
     * Appended from the UI thread, the camera background thread and the streaming thread, hence
     * the synchronized wrapper. Nothing here clears it, so GetErrors returns the whole history.
     */
    private static List<String> _errors = Collections.synchronizedList(new ArrayList<String>());
    

    //helper functions
    public static void ShowText(final String text)
    {
        // Toasts must be shown from the UI thread, so the text is posted there. The call returns
        // without waiting, and does nothing before Initialize.
        if(_activity == null)
            return;

        _activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(_activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a message such as "Failed in StopRepeating(). Error: <message>" from the caller tag,
     * records it in _errors and toasts it. A null exception yields the text "Exception is null"
     * and no stack trace.
     */
    private static void ShowError(String caller, Exception e) {
        String error;
        if (e == null)
            error = "Exception is null";
        else
            error = e.getMessage();

        String errorMsg = "Failed in " + caller + "(). Error: " + error;

        if(e != null)
            e.printStackTrace();

        _errors.add(errorMsg);
        ShowText(errorMsg);
    }

    /**
     * Joins every recorded error, each followed by the platform line separator; an empty history
     * gives an empty string.
     */
    public static String GetErrors()
    {        
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < _errors.size(); i++)
        {
            sb.append(_errors.get(i));
            sb.append(System.lineSeparator());
        }
        
        return sb.toString();
    } 

    /**
     * Runs method on the UI thread and blocks the calling thread until it finishes, returning its
     * value. When already on the UI thread, Activity.runOnUiThread runs the task immediately,
     * which is why callables here can call other RunOnGUI-based helpers without deadlocking. A
     * null activity, an exception thrown by method (reported via ShowError) or an interrupt all
     * yield null, so callers must expect null.
     */
    private static <T> T RunOnGUI(Callable<T> method)
    {
        if(_activity == null)
        {
            ShowText("The activity is null!!!");
            return null;
        }

        T result = null;

        try {
            // FutureTask captures either the return value or the thrown exception, so get can hand
            // it back across threads.
            FutureTask<T> future = new FutureTask<>(method);
            _activity.runOnUiThread(future);
            // Blocks until the UI thread has run the task; an exception from method surfaces here
            // as ExecutionException.
            result = future.get();            
        } catch (ExecutionException e) {
            ShowError("RunOnGUI", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The long thread id is truncated to int.
     */
    public static int GetThreadId() { return (int)Thread.currentThread().getId(); }

    /**
     * Asks the UI thread for its own id; ToLong turns a failed RunOnGUI into -1.
     */
    public static int GetGuiThreadId() {
        Long id = RunOnGUI(new Callable<Long>() {
            @Override
            public Long call() {
                return Thread.currentThread().getId();
            }
        });

        return (int)ToLong(id);
    }


    //Camera's settings
    public static boolean IsCameraOpen() {
        return _isCameraOpen;
    }

    public static boolean IsRecordingReady() {
        return _isRecordingReady;
    }

    public static boolean IsRecording() {
        return _isRecording;
    }

    public static String GetFileName() {
        return _fileName;
    }

    public static int GetWidth() {
        return _width;
    }

    public static int GetHeight() {
        return _height;
    }
    
    public static int GetFPS() {
        return _fps;
    }

    public static boolean GetEnableAudioRecording() {
        return _enableAudioRecording;
    }

    /**
     * Like the other recording setters, this only stores the value. SetupMediaRecorder reads it
     * when the next recording is prepared, so a recorder that is already prepared is unaffected.
     */
    public static void SetEnableAudioRecording(boolean value) {
        _enableAudioRecording = value;
    }

    public static int GetAudioSamplingRate() {
        return _audioSamplingRate;
    }

    public static void SetAudioSamplingRate(int value) {
        _audioSamplingRate = value;
    }

    public static int GetAudioEncodingBitRate() {
        return _audioEncodingBitRate;
    }

    public static void SetAudioEncodingBitRate(int value) {
        _audioEncodingBitRate = value;
    }

    public static int GetVideoEncodingBitRate() {
        return _videoEncodingBitRate;
    }    

    public static void SetVideoEncodingBitRate(int value) {
        _videoEncodingBitRate = value;
    }

    public static int GetVideoOutputFormat() {
        return _videoOutputFormat;
    }

    public static void SetVideoOutputFormat(int value) {
        _videoOutputFormat = value;
    }

    public static int GetVideoEncoder() {
        return _videoEncoder;
    }

    public static void SetVideoEncoder(int value) {
        _videoEncoder = value;
    }

    public static boolean GetAutoFocus() {
        return _autoFocus;
    }

    /**
     * Camera setters only store values. BeginRecording's onConfigured copies them into the capture
     * request, so changes apply from the next session.
     */
    public static void SetAutoFocus(boolean value) {
        _autoFocus = value;
    }

    public static float GetFocalLength() {
        return _focalLength;
    }

    public static void SetFocalLength(float value) {
        _focalLength = value;
    }

    public static float GetFocalDistance() {
        return _focalDistance;
    }

    public static void SetFocalDistance(float value) {
        _focalDistance = value;
    }

    public static int GetAutoExposureCompensation() {
        return _autoExposureCompensation;
    }

    public static void SetAutoExposureCompensation(int value) {
        _autoExposureCompensation = value;
    }

    public static boolean GetAutoExposureLock() {
        return _autoExposureLock;
    }

    public static void SetAutoExposureLock(boolean value) {
        _autoExposureLock = value;
    }

    public static boolean GetAutoExposureEnabled() {
        return _autoExposureEnabled;
    }

    public static void SetAutoExposureEnabled(boolean value) {
        _autoExposureEnabled = value;
    }

    public static long GetSensorExposureTime() {
        return _sensorExposureTime;
    }

    /**
     * Used only when auto exposure is disabled.
     */
    public static void SetSensorExposureTime(long value) {
        _sensorExposureTime = value;
    }

    public static int GetSensorSensitivity() {
        return _sensorSensitivity;
    }

    public static void SetSensorSensitivity(int value) {
        _sensorSensitivity = value;
    }

    public static int GetMaxDuration() {
        return _maxDuration;
    }

    //camera information functions
    private static <T> T GetCameraCharacteristic(final String cameraId, final CameraCharacteristics.Key<T> key) {

        // Reads one characteristic on the UI thread. The result is null when the camera cannot be
        // accessed (after reporting it), when the device does not report the key, or when RunOnGUI
        // itself fails. The typed wrappers below turn that null into -1, 0, false or an empty
        // array.
        return RunOnGUI(new Callable<T>() {
            @Override
            public T call() throws Exception {
                T result = null;
                try {
                    CameraCharacteristics chars = _cameraManager.getCameraCharacteristics(cameraId);
                    result = chars.get(key);
                } catch (CameraAccessException e) {
                    String keyName;
                    if(key == null)
                        keyName = "Key is null";
                    else
                        keyName = key.getName();

                    ShowError("GetCameraCharacteristic(" + cameraId + ", " + keyName + ")", e);
                }
                return result;
            }
        });
    }

    /**
     * A missing value reads as false.
     */
    private static boolean GetCameraCharacteristicBool(String cameraId, CameraCharacteristics.Key<Boolean> key) {
        return ToBool(GetCameraCharacteristic(cameraId, key));
    }

    /**
     * A missing value reads as -1, so callers can tell it apart from a real 0.
     */
    private static int GetCameraCharacteristicInt(String cameraId, CameraCharacteristics.Key<Integer> key) {
        return ToInt(GetCameraCharacteristic(cameraId, key));
    }

    private static boolean ToBool(Boolean b)
    {
        return b != null && b.booleanValue();
    }

    /**
     * A missing value becomes 0, which cannot be told apart from a real 0.
     */
    private static byte ToByte(Byte b)
    {
        return b != null ? b.byteValue() : 0;
    }

    /**
     * -1 marks a missing value.
     */
    private static long ToLong(Long v) {
        return v == null ? -1 : v.longValue();
    }

    /**
     * Returns {lower, upper}, or an empty array for a null range.
     */
    private static long[] ToLong(Range<Long> v) {
        if (v == null)
            return new long[0];

        return new long[] {ToLong(v.getLower()), ToLong(v.getUpper())};
    }

    private static int ToInt(Integer v) {
        return v == null ? -1 : v.intValue();
    }

    /**
     * Returns {left, top, right, bottom}, or an empty array for null.
     */
    private static int[] ToInt(Rect v) {
        if (v == null)
            return new int[0];

        return new int[] {v.left, v.top, v.right, v.bottom};
    }

    /**
     * Flattens n rectangles into 4n ints in the order left, top, right, bottom; for example two
     * rects fill indices 0-3 and 4-7.
     */
    private static int[] ToInt(Rect[] v) {
        if (v == null)
            return new int[0];

        int[] result = new int[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            result[i * 4 + 0] = v[i].left;
            result[i * 4 + 1] = v[i].top;
            result[i * 4 + 2] = v[i].right;
            result[i * 4 + 3] = v[i].bottom;
        }
        return result;
    }

    /**
     * Returns {lower, upper}, with -1 for a missing bound, or an empty array for null.
     */
    private static int[] ToInt(Range<Integer> v) {
        if (v == null)
            return new int[0];

        return new int[] {ToInt(v.getLower()), ToInt(v.getUpper())};
    }

    /**
     * Returns {width, height}, or an empty array for null.
     */
    private static int[] ToInt(Size v) {
        if (v == null)
            return new int[0];

        return new int[] {ToInt(v.getWidth()), ToInt(v.getHeight())};
    }

    /**
     * Maps each element through ToInt(Integer), so null elements become -1.
     */
    private static int[] ToInt(Integer[] v) {
        int[] result = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            result[i] = ToInt(v[i]);
        }

        return result;
    }

    /**
     * Interleaves bounds so range i fills indices 2i and 2i+1; for example [15,30] and [30,30]
     * give {15,30,30,30}.
     */
    private static int[] ToInt(Range<Integer>[] v) {
        if (v == null)
            return new int[0];

        int[] result = new int[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            result[i * 2 + 0] = ToInt(v[i].getLower());
            result[i * 2 + 1] = ToInt(v[i].getUpper());
        }
        return result;
    }

    /**
     * Interleaves width and height per size; for example 1920x1080 and 1280x720 give
     * {1920,1080,1280,720}.
     */
    private static int[] ToInt(Size[] v) {
        if (v == null)
            return new int[0];

        int[] result = new int[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            result[i * 2 + 0] = ToInt(v[i].getWidth());
            result[i * 2 + 1] = ToInt(v[i].getHeight());
        }
        return result;
    }

    /**
     * A missing float becomes 0, not -1 as in the integer conversions.
     */
    private static float ToFloat(Float v) {
        return v == null ? 0 : v.floatValue();
    }

    private static float[] ToFloat(Range<Float> v) {
        if (v == null)
            return new float[0];

        return new float[] {ToFloat(v.getLower()), ToFloat(v.getUpper())};
    }

    private static float[] ToFloat(SizeF v) {
        if (v == null)
            return new float[0];

        return new float[] {v.getWidth(), v.getHeight()};
    }

    /**
     * Maps each element through ToFloat(Float), so null elements become 0.
     */
    private static float[] ToFloat(Float[] v) {
        float[] result = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            result[i] = ToFloat(v[i]);
        }

        return result;
    }

    /**
     * Interleaves bounds as {lower0, upper0, lower1, upper1, ...}, or returns an empty array for
     * null.
     */
    private static float[] ToFloat(Range<Float>[] v) {
        if (v == null)
            return new float[0];

        float[] result = new float[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            result[i * 2 + 0] = ToFloat(v[i].getLower());
            result[i * 2 + 1] = ToFloat(v[i].getUpper());
        }
        return result;
    }

    //color correction
    public static int[] GetColorCorrectionAvailableAberrationModes(String camId) {
        // Getters that return the characteristic's own array pass it through as is, so they give
        // null rather than an empty array when the value is unavailable.
        return GetCameraCharacteristic(camId, CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);                
    }
    //control ae

    public static int[] GetControlAeAvailableAntibandingModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
    }

    public static int[] GetControlAeAvailableTargetFpsRanges(String camId) {
        // Each supported range contributes a lower/upper pair.
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES));
    }

    public static int[] GetControlAeCompensationRange(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE));
    }

    public static float GetControlAeCompensationStep(String camId) {
        // The Rational step is converted to float; for example 1/3 becomes about 0.333.
        Rational x = GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        return x.floatValue();
    }

    public static boolean GetControlAeLockAvailable(String camId) {
        return GetCameraCharacteristicBool(camId, CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    }

    public static int[] GetControlAfAvailableModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    }

    public static int[] GetControlAvailableEffects(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
    }

    public static int[] GetControlAvailableModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AVAILABLE_MODES);
    }

    public static int[] GetControlAvailableSceneModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
    }

    public static int[] GetControlAvailableVideoStabilizationModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
    }

    public static int[] GetControlAwbAvailableModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
    }

    public static boolean GetControlAwbLockAvailable(String camId) {
        return GetCameraCharacteristicBool(camId, CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
    }

    public static int GetControlMaxRegionsAe(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    }

    public static int GetControlMaxRegionsAf(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }

    public static int GetControlMaxRegionsAwb(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
    }

    public static int[] GetControlPostRawSensitivityBoostRange(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE));
    }

    public static boolean GetDepthDepthIsExclusive(String camId) {
        return GetCameraCharacteristicBool(camId, CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
    }

    public static int[] GetDistortionCorrectionAvailableModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES);
    }

    public static int[] GetEdgeAvailableEdgeModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);
    }

    public static boolean GetFlashInfoAvailable(String camId) {
        return GetCameraCharacteristicBool(camId, CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }

    public static int[] GetHotPixelAvailableHotPixelModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES);                
    }

    public static int GetInfoSupportedHardwareLevel(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    public static String GetInfoVersion(String camId) {
        // May be null when the device does not report this key.
        return GetCameraCharacteristic(camId, CameraCharacteristics.INFO_VERSION);
    }

    public static int[] GetJpegAvailableThumbnailSizes(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES));
    }
    
    public static float[] GetLensDistortion(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_DISTORTION);                
    }

    public static int GetLensFacing(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.LENS_FACING);
    }

    public static float[] GetLensInfoAvailableApertures(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
    }

    public static float[] GetLensInfoAvailableFilterDensities(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES);
    }

    public static float[] GetLensInfoAvailableFocalLengths(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
    }

    public static int[] GetLensInfoAvailableOpticalStabilization(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
    }

    public static int GetLensInfoFocusDistanceCalibration(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
    }

    public static float GetLensInfoHyperfocalDistance(String camId) {
        return ToFloat(GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE));
    }

    public static float GetLensInfoMinimumFocusDistance(String camId) {
        return ToFloat(GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
    }

    public static float[] GetLensIntrinsicCalibration(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);        
    }

    public static int GetLensPoseReference(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.LENS_POSE_REFERENCE);
    }

    public static float[] GetLensPoseRotation(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_POSE_ROTATION);        
    }

    public static float[] GetLensPoseTranslation(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.LENS_POSE_TRANSLATION);
    }

    public static int GetLogicalMultiCameraSensorSyncType(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.LOGICAL_MULTI_CAMERA_SENSOR_SYNC_TYPE);
    }

    public static int[] GetNoiseReductionAvailableNoiseReductionModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);                
    }

    public static int GetReprocessMaxCaptureStall(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.REPROCESS_MAX_CAPTURE_STALL);
    }

    //request
    public static int[] GetRequestAvailableCapabilities(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    }

    public static int GetRequestMaxNumInputStreams(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.REQUEST_MAX_NUM_INPUT_STREAMS);
    }

    public static int GetRequestMaxNumOutputProc(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC);
    }

    public static int GetRequestMaxNumOutputProcStalling(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_PROC_STALLING);
    }

    public static int GetRequestMaxNumOutputRaw(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.REQUEST_MAX_NUM_OUTPUT_RAW);
    }

    public static int GetRequestPartialResultCount(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT);
    }

    /**
     * ToByte maps a missing value to 0.
     */
    public static byte GetRequestPipelineMaxDepth(String camId) {
        return ToByte(GetCameraCharacteristic(camId, CameraCharacteristics.REQUEST_PIPELINE_MAX_DEPTH));
    }

    //scaler
    public static float GetScalerAvailableMaxDigitalZoom(String camId) {
        return ToFloat(GetCameraCharacteristic(camId, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
    }

    public static int GetScalerCroppingType(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SCALER_CROPPING_TYPE);
    }

    /**
     * Returned as the framework object. The recording code reads output sizes and frame durations
     * from the same map.
     */
    public static StreamConfigurationMap GetScalerStreamConfigurationMap(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    //sensor
    public static int[] GetSensorAvailableTestPatternModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES);
    }

    public static BlackLevelPattern GetSensorBlackLevelPattern(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN);
    }

    public static ColorSpaceTransform GetSensorCalibrationTransform1(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1);
    }

    public static ColorSpaceTransform GetSensorCalibrationTransform2(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM2);
    }

    public static ColorSpaceTransform GetSensorColorTransform1(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_COLOR_TRANSFORM1);
    }

    public static ColorSpaceTransform GetSensorColorTransform2(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_COLOR_TRANSFORM2);
    }

    public static ColorSpaceTransform GetSensorForwardMatrix1(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_FORWARD_MATRIX1);
    }

    public static ColorSpaceTransform GetSensorForwardMatrix2(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_FORWARD_MATRIX2);
    }

    public static int[] GetSensorInfoActiveArraySize(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
    }

    public static int GetSensorInfoColorFilterArrangement(String camId) {
        // Goes through ToInt(Integer), so a missing value gives -1.
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT));
    }

    /**
     * Returns {min, max} exposure time in nanoseconds, or an empty array when unavailable.
     */
    public static long[] GetSensorInfoExposureTimeRange(String camId) {
        return ToLong(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));
    }

    public static boolean GetSensorInfoLensShadingApplied(String camId) {
        return GetCameraCharacteristicBool(camId, CameraCharacteristics.SENSOR_INFO_LENS_SHADING_APPLIED);
    }

    public static long GetSensorInfoMaxFrameDuration(String camId) {
        return ToLong(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION));
    }

    public static float[] GetSensorInfoPhysicalSize(String camId) {
        return ToFloat(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE));
    }

    public static int[] GetSensorInfoPixelArraySize(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE));
    }

    public static int[] GetSensorInfoPreCorrectionActiveArraySize(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE));
    }

    public static int[] GetSensorInfoSensitivityRange(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE));
    }

    public static int GetSensorInfoTimestampSource(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE);
    }

    public static int GetSensorInfoWhiteLevel(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL);
    }

    public static int GetSensorMaxAnalogSensitivity(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY);
    }

    /**
     * Flattened through ToInt(Rect[]) into four ints per region.
     */
    public static int[] sensorOpticalBlackRegions(String camId) {
        return ToInt(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_OPTICAL_BLACK_REGIONS));
    }

    public static int GetSensorOrientation(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SENSOR_ORIENTATION);
    }

    public static int GetSensorReferenceIlluminant1(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1);
    }
    
    /**
     * A Byte key, so a missing value becomes 0.
     */
    public static byte GetSensorReferenceIlluminant2(String camId) {
        return ToByte(GetCameraCharacteristic(camId, CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT2));
    }

    //shading
    public static int[] GetShadingAvailableModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.SHADING_AVAILABLE_MODES);
    }

    //statistics
    public static int[] GetStatisticsInfoAvailableFaceDetectModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);        
    }

    /**
     * The boolean array is passed through unchanged.
     */
    public static boolean[] GetStatisticsInfoAvailableHotPixelMapModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.STATISTICS_INFO_AVAILABLE_HOT_PIXEL_MAP_MODES);                
    }

    public static int[] GetStatisticsInfoAvailableLensShadingMapModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.STATISTICS_INFO_AVAILABLE_LENS_SHADING_MAP_MODES);                
    }

    public static int[] GetStatisticsInfoAvailableOisDataModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.STATISTICS_INFO_AVAILABLE_OIS_DATA_MODES);
    }

    public static int GetStatisticsInfoMaxFaceCount(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
    }

    public static int GetSyncMaxLatency(String camId) {
        return GetCameraCharacteristicInt(camId, CameraCharacteristics.SYNC_MAX_LATENCY);
    }

    public static int[] GetTonemapAvailableToneMapModes(String camId) {
        return GetCameraCharacteristic(camId, CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES);        
    }

    public static int GetTonemapMaxCurvePoints(String camId) {
       return GetCameraCharacteristicInt(camId, CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS);        
    }

    //********************************************************
    //core

    private static String GenerateFileName(String fileName) {
        // Appends a millisecond-precision timestamp (pattern yyyyMMdd_HHmmssSSS) and ".mp4" to the
        // base name inside the app's external DCIM directory. For example, base "clip" gives
        // ".../clip_<timestamp>.mp4", so repeated calls with one base name differ unless they fall
        // in the same millisecond.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        File dir = _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File outfile = new File(dir, fileName + "_" + timeStamp + ".mp4");
        return outfile.getAbsolutePath();
    }

    //initializes the native camera plugin
    public static String[] Initialize(final Activity activity) {
        // Stored before RunOnGUI because RunOnGUI refuses to run without an activity.
        _activity = activity;

        // Returns the camera id list, an empty array if the list could not be read, or null if
        // RunOnGUI failed.
        return RunOnGUI(new Callable<String[]>() {
            @Override
            public String[] call() throws Exception {
                // Obtained on the UI thread; all later characteristic reads reuse it.
                _cameraManager = (CameraManager) _activity.getSystemService(Context.CAMERA_SERVICE);
                String[] cameraIds = new String[0];
                try {
                    _mediaRecorder = new MediaRecorder();

                    cameraIds = _cameraManager.getCameraIdList();

                    // This nested characteristic read runs inline because the code is already on
                    // the UI thread. Camera id "0" is queried directly, whatever ids the list
                    // contains.
                    float[] focalLengths = GetLensInfoAvailableFocalLengths("0");
                    if(focalLengths != null && focalLengths.length > 0) {
                        _focalLength = focalLengths[0];
                    }
                } catch (CameraAccessException e) {
                    ShowError("Initialize().getCameraIdList", e);
                }

                return cameraIds;
            }
        });
    }

    /**
     * Opens the camera asynchronously. The call returns as soon as the request is made, and
     * recording begins only from onOpened. Passing null as the handler makes the callbacks run on
     * the calling thread's looper, which is the UI thread here.
     */
    private static void OpenCamera(final String cameraId) throws CameraAccessException {

        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                _cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        _isCameraOpen = true;
                        ShowText("Camera is open");

                        _cameraDevice = camera;
                        // StartRecording sets _isRecordingReady before calling OpenCamera, so this
                        // is what continues a pending recording. If StopRecording ran first, the
                        // flag is false and the camera just stays open.
                        if (_isRecordingReady) {
                            BeginRecording();
                        }
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        // Resets all state so a later StartRecording reopens the camera instead of
                        // reusing a dead device.
                        _isCameraOpen = false;

                        camera.close();
                        _cameraDevice = null;
                        _isRecording = false;
                        _isRecordingReady = false;

                        ShowText("Camera Disconnected");
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        // Performs the same reset as onDisconnected, then reports the error code
                        // by name.
                        _isCameraOpen = false;
                        camera.close();
                        _cameraDevice = null;
                        _isRecording = false;
                        _isRecordingReady = false;

                        String sError = "";
                        // Maps the StateCallback error codes to their constant names. Any other
                        // code leaves the text empty.
                        switch (error) {
                            case ERROR_CAMERA_IN_USE:
                                sError = "ERROR_CAMERA_IN_USE";
                                break;
                            case ERROR_MAX_CAMERAS_IN_USE:
                                sError = "ERROR_MAX_CAMERAS_IN_USE";
                                break;
                            case ERROR_CAMERA_DISABLED:
                                sError = "ERROR_CAMERA_DISABLED";
                                break;
                            case ERROR_CAMERA_DEVICE:
                                sError = "ERROR_CAMERA_DEVICE";
                                break;
                            case ERROR_CAMERA_SERVICE:
                                sError = "ERROR_CAMERA_SERVICE";
                                break;
                        }

                        ShowText("Failed in OpenCamera. Error: " + sError);
                    }
                }, null);

                return null;
            }
        });
    }

    /**
     * Streams the recording file as it grows. A new thread opens _fileName, repeatedly drains
     * whatever bytes are available and hands each chunk, Base64-encoded, to callback.OnData. The
     * outer loop polls without sleeping until StopRecording clears _isRecordingReady; data written
     * after the loop exits is not sent. Any exception, such as the file not yet existing, is
     * reported and ends the thread.
     */
    private static void StartStreamingCallback(StreamingCallback callback)
    {
        new Thread(new Runnable() {
            public void run() {
                try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(_fileName))) {

                    // The buffer holds about one frame's worth of data at the target bitrate. With
                    // 52,428,800 bits/s and 30 fps, 52428800 / 30 / 8 = 218,453.3, rounded up to
                    // 218,454 bytes.
                    int bufferSize = (int) Math.ceil((float) _videoEncodingBitRate / _fps / 8);
                    byte[] buffer = new byte[bufferSize];

                    while (_isRecordingReady) {
                        while (stream.available() > 0) {
                            int readBytes = stream.read(buffer, 0, bufferSize);
                            if (readBytes > 0) {
                                // Copying only readBytes keeps a short read from sending the stale
                                // tail of the buffer.
                                byte[] encodedData = Base64.getEncoder().encode(Arrays.copyOf(buffer, readBytes));
                                callback.OnData(new String(encodedData));
                            }
                        }
                    }
                } catch (Exception e) {
                    ShowError("Failed in StartStreamingCallback()", e);
                }
            }
        }).start();
    }

    //configures the media recorder for the current recording settings
    private static void SetupMediaRecorder() {
        // MediaRecorder enforces a call order: reset returns it to the initial state, sources must
        // be set before the output format, encoders, size and rates come after it, and prepare
        // comes last. Any failure clears both recording flags and is reported, but the method
        // returns normally either way.
        try {
            _mediaRecorder.reset();

            _mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            if (_enableAudioRecording) {
                _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                _mediaRecorder.setAudioSamplingRate(_audioSamplingRate);
                _mediaRecorder.setAudioEncodingBitRate(_audioEncodingBitRate);
            }

            _mediaRecorder.setOutputFormat(_videoOutputFormat);
            _mediaRecorder.setOutputFile(_fileName);
            _mediaRecorder.setVideoEncodingBitRate(_videoEncodingBitRate);
            _mediaRecorder.setVideoFrameRate(30);
            _mediaRecorder.setMaxDuration(_maxDuration);
            _mediaRecorder.setVideoSize(_width, _height);
            _mediaRecorder.setVideoEncoder(_videoEncoder);
            if (_enableAudioRecording) {
                _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            // Reaching the duration limit tears down the whole pipeline, just as a StopRecording
            // call from the host would.
            _mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        StopRecording();
                    }
                }
            });

            //Set orientation
            int rotation = _activity.getWindowManager().getDefaultDisplay().getRotation();
            // The current display rotation picks the hint; for example a display at ROTATION_270
            // records with hint 180.
            int orientation = ORIENTATIONS.get(rotation);
            _mediaRecorder.setOrientationHint(orientation);

            try {
                // prepare must succeed before BeginRecording can take the recorder's input
                // surface.
                _mediaRecorder.prepare();
            } catch (IOException e) {
                _isRecording = false;
                _isRecordingReady = false;

                ShowError("_mediaRecorder.prepare", e);
            }
        } catch (Exception e) {
            _isRecording = false;
            _isRecordingReady = false;
            
            ShowError("SetupMediaRecorder", e);
        }
    }

    /**
     * Runs on the UI thread once the camera is open. It prepares the recorder, then asks the
     * device for a capture session whose only output is the recorder's surface. The session is
     * configured asynchronously: onConfigured runs on a fresh background thread, builds the
     * request from the stored camera settings and starts it repeating. Encoding itself does not
     * start here; StartMediaRecorder does that.
     */
    private static void BeginRecording()
    {
        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                // Without an open device nothing is set up and the flags are left as they are.
                if(_cameraDevice == null)
                {
                    ShowText("Trying to begin recording while camera is not open.");
                    return null;
                }

                try {
                    // Must come before getSurface below, because the surface exists only on a
                    // prepared recorder.
                    SetupMediaRecorder();

                    // TEMPLATE_RECORD supplies recording defaults, which the settings in
                    // onConfigured then override.
                    final CaptureRequest.Builder request = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                    // Each recording gets its own high-priority handler thread for session and
                    // repeating-request callbacks. StopRecording quits it.
                    final HandlerThread backgroundThread = new HandlerThread("CameraBackground");
                    // Stored so StopRecording can quit this thread.
                    _backgroundThread = backgroundThread;
                    backgroundThread.setPriority(Thread.MAX_PRIORITY);
                    backgroundThread.start();
                    final Handler backgroundHandler = new Handler(backgroundThread.getLooper());

                    ArrayList<Surface> surfaces = new ArrayList<>();
                    // The same surface is both a session output and the request target; a request
                    // may only target surfaces its session was created with.
                    final Surface recorderSurface = _mediaRecorder.getSurface();
                    surfaces.add(recorderSurface);
                    request.addTarget(recorderSurface);

                    CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // Kept for StopRecording, which stops its repeating request.
                            _cameraCaptureSession = cameraCaptureSession;

                            // GetRangeFor reads characteristics through RunOnGUI, so this
                            // background thread blocks until the UI thread answers. BeginRecording
                            // has returned by then, which leaves the UI thread free.
                            try {
                                // Set Settings

                                Range<Integer> fpsRange = GetRangeFor(_cameraDevice.getId(), _width, _height, _fps);                                
                                
                                // Continuous video AF is used when autofocus is on; otherwise AF
                                // is off and the fixed LENS_FOCUS_DISTANCE below applies.
                                request.set(CaptureRequest.CONTROL_AF_MODE, _autoFocus ?
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO :
                                        CaptureRequest.CONTROL_AF_MODE_OFF);

                                request.set(CaptureRequest.LENS_FOCAL_LENGTH, _focalLength);
                                request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                                request.set(CaptureRequest.CONTROL_AE_LOCK, _autoExposureLock);
                                request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, _autoExposureCompensation);
                                request.set(CaptureRequest.CONTROL_AE_MODE, _autoExposureEnabled ?
                                        CaptureRequest.CONTROL_AE_MODE_ON :
                                        CaptureRequest.CONTROL_AE_MODE_OFF);

                                request.set(CaptureRequest.LENS_FOCUS_DISTANCE, _focalDistance);
                                // Manual exposure time and sensitivity take effect only with AE
                                // off, so they are set only in that case.
                                if(!_autoExposureEnabled) {
                                    request.set(CaptureRequest.SENSOR_EXPOSURE_TIME, _sensorExposureTime);
                                    request.set(CaptureRequest.SENSOR_SENSITIVITY, _sensorSensitivity);
                                }

                                // Start Recording
                                if(_cameraCaptureSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                    // A constrained high-speed session accepts only request lists
                                    // built by createHighSpeedRequestList, submitted as a
                                    // repeating burst.
                                    CameraConstrainedHighSpeedCaptureSession highSpeed = (CameraConstrainedHighSpeedCaptureSession) _cameraCaptureSession;
                                    List<CaptureRequest> builderBurst = highSpeed.createHighSpeedRequestList(request.build());

                                    highSpeed.setRepeatingBurst(builderBurst, null, backgroundHandler);
                                } else {
                                    // Repeats one request for every frame. Callbacks go to the
                                    // background handler, and no capture callback is registered.
                                    _cameraCaptureSession.setRepeatingRequest(request.build(), null, backgroundHandler);
                                }

                                ShowText("Recording started...");
                            } catch (Exception e) {
                                _isRecording = false;
                                _isRecordingReady = false;

                                ShowError("BeginRecording.onConfigured", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            _isRecording = false;
                            _isRecordingReady = false;
                            // Added directly because there is no exception to pass to ShowError.
                            _errors.add("Recording failed");

                            ShowText("BeginRecording.onConfigureFailed failed");
                        }
                    };

                    // _isHighSpeed was computed by StartRecording for this camera, size and frame
                    // rate, so the session kind matches the request built in onConfigured.
                    if (_isHighSpeed) {
                        _cameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, stateCallback, backgroundHandler);
                    } else {
                        _cameraDevice.createCaptureSession(surfaces, stateCallback, backgroundHandler);
                    }

                    // Shown as soon as the session request is issued, before onConfigured has run.
                    ShowText("Session started");
                }
                catch(Exception e)
                {
                    _isRecording = false;
                    _isRecordingReady = false;

                    ShowError("BeginRecording", e);
                }

                return null;
            }
        });
    }

    /**
     * Starts encoding delaySeconds after entry. It sleeps coarsely until 40 ms before the
     * deadline, then busy-waits on the UI thread for the rest, so start is issued close to the
     * exact time. For example, 0.5 s sleeps 460 ms and spins for what is left, while 0.03 s skips
     * the sleep and only spins. The calling thread stays blocked for the whole delay, and the
     * recorder must already have been prepared by BeginRecording.
     */
    public static void StartMediaRecorder(double delaySeconds, final StreamingCallback callback)
    {
        // 0.5 s becomes 500,000,000 ns; floor drops any fraction of a nanosecond.
        final long delayNS = (long) Math.floor(1000000000L * delaySeconds);
        // Taken before the sleep, so the sleep, the streaming thread start and the UI dispatch all
        // count toward the delay.
        final long startTimeNS = System.nanoTime();

        double minSleepDelayNS = 40000000; //40 ms        
        double remainingTimeNS = delayNS - minSleepDelayNS;
        if (remainingTimeNS > 0d) {
            try {
                // Sleep wake-up is imprecise, which is why the sleep stops 40 ms early and leaves
                // the remainder to the busy-wait.
                Thread.sleep((long) Math.floor((remainingTimeNS / 1000000d)));
            } catch (InterruptedException e) {
                ShowError("Failed in StartMediaRecorderSleep()", e);
            }
        }

        // Streaming starts before the recorder, so its thread may open the file before encoding
        // begins.
        if(callback != null)
            StartStreamingCallback(callback);

        // The busy-wait occupies the UI thread until the deadline, roughly the last 40 ms when the
        // sleep ran.
        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                try {
                    // busy-wait for the remaining delay after the coarse sleep
                    while((System.nanoTime() - startTimeNS) < delayNS);

                    // If start fails, _isRecording stays false while _isRecordingReady stays true,
                    // so StopRecording still tears everything down.
                    _mediaRecorder.start();
                    _isRecording = true;
                } catch (Exception e) {
                    ShowError("StartMediaRecorder", e);
                }

                return null;
            }
        });
    }

    /**
     * Stores the settings, starts the open-camera and begin-recording chain, and returns the
     * generated output path. It returns null without changes when a recording is already set up,
     * and null if RunOnGUI fails. If the camera has to be opened, the recorder is prepared later
     * in onOpened, and a StartMediaRecorder call before that fails and is reported.
     */
    public static String StartRecording(final String cameraId, final String filename, final int width, final int height, final int fps, final int maxDuration)
    {
        return RunOnGUI(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if(_isRecordingReady)
                    return null;

                try {
                    // Sizes outside the high-speed list, or rates outside their high-speed ranges,
                    // give a normal session.
                    _isHighSpeed = IsHighSpeed(cameraId, width, height, fps);
                    // Must be true before OpenCamera so that onOpened continues into
                    // BeginRecording.
                    _isRecordingReady = true;
                    _fileName = GenerateFileName(filename);
                    _width = width;
                    _height = height;
                    _fps = fps;
                    _maxDuration = maxDuration;

                    // A device left open, for example one that finished opening after a
                    // StopRecording, is reused directly.
                    if (_cameraDevice == null) {
                        OpenCamera(cameraId);
                    } else {
                        BeginRecording();
                    }
                } catch (Exception e) {
                    _isRecording = false;
                    _isRecordingReady = false;

                    ShowError("StartRecording", e);
                }

                return _fileName;
            }
        });
    }

    /**
     * Tears down in order: it clears the flags, stops and replaces the recorder, stops the
     * repeating request, closes the camera and quits the background thread. Because the camera is
     * closed, the next StartRecording reopens it. When no recording is set up it only shows a
     * message, so a second call does nothing more.
     */
    public static void StopRecording()
    {
        RunOnGUI(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                if(!_isRecordingReady) {
                    ShowText("Cannot stop recording. Recording is not in progress.");
                    return null;
                }

                try {

                    // Cleared first so the streaming thread's loop ends and onOpened will not
                    // begin a recording, even if a later step throws.
                    _isRecording = false;
                    _isRecordingReady = false;

                    if (_mediaRecorder != null) {
                        try {
                            // stop throws a RuntimeException, for example when it is called
                            // without start or before any data was recorded. It is reported and
                            // teardown continues.
                            _mediaRecorder.stop();
                        } catch (RuntimeException e) {
                            ShowError("_mediaRecorder.stop", e);
                        }
                        _mediaRecorder.reset();
                        _mediaRecorder.release();
                        // A released recorder cannot be reused, so a fresh one serves the next
                        // StartRecording.
                        _mediaRecorder = new MediaRecorder();
                    }
                    
                    if (_cameraCaptureSession != null)
                    {
                        try {
                            _cameraCaptureSession.stopRepeating();
                        } catch (CameraAccessException e) {
                            ShowError("StopRepeating", e);
                        }
                    }

                    if (_cameraDevice != null) {
                        // Closing the device also ends its capture session.
                        _cameraDevice.close();
                        _cameraDevice = null;
                        _isCameraOpen = false;
                    }

                    // quitSafely lets already queued callbacks run before the looper exits.
                    if (_backgroundThread != null)
                        _backgroundThread.quitSafely();

                    ShowText("recording stopped");
                } catch (Exception e) {
                    ShowError("StopRecording", e);
                }

                return null;
            }
        });
    }

    /**
     * Returns the union of two arrays, with duplicates removed by equals and hashCode, which Size
     * and Range implement by value. Either array may be null. The result follows HashSet iteration
     * order, which is unspecified.
     */
    private static <T> ArrayList<T> Merge(T[] a, T[] b) {
        HashSet<T> set = new HashSet<>();
        if(a != null)
            set.addAll(Arrays.asList(a));

        if(b != null)
            set.addAll(Arrays.asList(b));

        return new ArrayList<>(set);
    }

    /**
     * Sizes the recorder can take at normal speed; an empty array plus an error entry when the
     * stream map is missing.
     */
    public static Size[] GetNormalSpeedVideoResolutions(String cameraId) {
        StreamConfigurationMap map = GetCameraCharacteristic(cameraId, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            // The null exception produces the text "Exception is null" in the recorded message.
            ShowError("GetNormalSpeedVideoResolutions(" + cameraId + ")", null);
            return new Size[0];
        }

        return map.getOutputSizes(MediaRecorder.class);
    }

    /**
     * Sizes supported by constrained high-speed sessions, with the same handling of a missing map.
     */
    public static Size[] GetHighSpeedVideoResolutions(String cameraId) {
        StreamConfigurationMap map = GetCameraCharacteristic(cameraId, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            ShowError("GetHighSpeedVideoResolutions(" + cameraId + ")", null);
            return new Size[0];
        }

        return map.getHighSpeedVideoSizes();
    }

    /**
     * Returns the union of normal and high-speed sizes as {w0,h0,w1,h1,...}, each size once and in
     * no defined order. The helper queries run inline because this callable is already on the UI
     * thread.
     */
    public static int[] GetResolutions(final String cameraId)
    {
        return RunOnGUI(new Callable<int[]>() {
            @Override
            public int[] call() throws Exception {
                Size[] normalSpeedVideoSizes = GetNormalSpeedVideoResolutions(cameraId);
                Size[] highSpeedVideoSizes = GetHighSpeedVideoResolutions(cameraId);
                ArrayList<Size> list = Merge(normalSpeedVideoSizes, highSpeedVideoSizes);
                Size[] videoSizes = new Size[list.size()];
                list.toArray(videoSizes);

                return ToInt(videoSizes);
            }
        });
    }

    /**
     * Returns the camera's AE target ranges plus one fixed range at the highest rate the recorder
     * reaches at this size. When either lookup is missing, the AE array is returned as it is,
     * possibly null.
     */
    private static Range<Integer>[] GetNormalSpeedFpsRanges(String cameraId, int width, int height) {
        StreamConfigurationMap map = GetCameraCharacteristic(cameraId, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Range<Integer>[] fpsRanges = GetCameraCharacteristic(cameraId, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        if (map != null && fpsRanges != null) {
            // add the maximum fps the recorder supports for this size
            int maxFps = (int) Math.round(1000000000.0 / map.getOutputMinFrameDuration(MediaRecorder.class, new Size(width, height)));
            // maxFps above is round(1e9 / minimum frame duration in ns); for example 33,333,333 ns
            // gives 30 and 8,333,333 ns gives 120. The ranges are copied into a list so this extra
            // range can be appended.
            List<Range<Integer>> ranges = new ArrayList<>(Arrays.asList(fpsRanges));
            ranges.add(new Range<>(maxFps, maxFps));
            // The list is one element longer than fpsRanges, so toArray allocates a new array of
            // the same runtime type instead of filling the old one.
            fpsRanges = ranges.toArray(fpsRanges);
        }

        return fpsRanges;
    }

    /**
     * Any exception during the lookup counts as not high speed.
     */
    private static boolean IsHighSpeedResolution(String camId, int w, int h) {
        try {
            Size[] resolutions = GetHighSpeedVideoResolutions(camId);
            for(Size res : resolutions){
                if(res.getWidth() == w && res.getHeight() == h)
                    return true;
            }
        } catch (Exception ignored) { }

        return false;
    }

    /**
     * True only when the size is a high-speed size and some high-speed range for it contains fps.
     * For example, with ranges [30,120] and [120,120], 60 matches the first and 240 matches
     * neither.
     */
    public static boolean IsHighSpeed(String camId, int w, int h, int fps)
    {
        if(!IsHighSpeedResolution(camId, w, h))
            return false;

        Range<Integer>[] fpsRanges = GetHighSpeedFpsRanges(camId, w, h);
        for (Range<Integer> range : fpsRanges)
        {
            if (range.contains(fps))
                return true;
        }
        return false;
    }

    /**
     * Null for sizes outside the high-speed list, which Merge skips.
     */
    private static Range<Integer>[] GetHighSpeedFpsRanges(String cameraId, int width, int height)
    {
        if(!IsHighSpeedResolution(cameraId, width, height))
            return null;

        StreamConfigurationMap map = GetCameraCharacteristic(cameraId, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        return map != null ? map.getHighSpeedVideoFpsRangesFor(new Size(width, height)) : null;
    }

    /**
     * Deduplicated union of both lists; either side may be null.
     */
    private static ArrayList<Range<Integer>> GetAllSpeedFpsRanges(String cameraId, int width, int height) {
        return Merge(GetNormalSpeedFpsRanges(cameraId, width, height), GetHighSpeedFpsRanges(cameraId, width, height));
    }

    /**
     * Picks the narrowest AE range containing desiredFps. It starts from [0, desiredFps*100] and
     * replaces the best only with a range that contains the rate and lies inside the current best.
     * For 30 with [7,30], [15,30] and [30,30], the result is [30,30] in any order. Ranges that
     * overlap without nesting, such as [15,30] and [30,60], leave whichever comes first from the
     * unordered set. If no range contains desiredFps, the wide starting range is returned.
     */
    private static Range<Integer> GetRangeFor(String cameraId, int width, int height, int desiredFps) {

        Range<Integer> bestRange = new Range<>(0, desiredFps * 100);
        ArrayList<Range<Integer>> fpsRanges = GetAllSpeedFpsRanges(cameraId, width, height);
        for (Range<Integer> range: fpsRanges)
        {
            if (range.contains(desiredFps) && bestRange.contains(range))
                bestRange = range;
        }
        return bestRange;
    }

    /**
     * Returns every lower and upper bound of all ranges for the size, deduplicated and sorted
     * ascending; for example [15,30], [30,30] and [60,60] give {15,30,60}. Returns null if
     * RunOnGUI fails.
     */
    public static int[] GetFps(final String cameraId, final int width, final int height) {        
        return RunOnGUI(new Callable<int[]>() {
            @Override
            public int[] call() {
                ArrayList<Range<Integer>> fpsRanges = GetAllSpeedFpsRanges(cameraId, width, height);

                HashSet<Integer> hash = new HashSet<>();
                for (Range<Integer> range: fpsRanges) {
                    hash.add(range.getLower());
                    hash.add(range.getUpper());
                }

                Integer[] rates = new Integer[hash.size()];
                hash.toArray(rates);
                int[] fps = ToInt(rates);
                Arrays.sort(fps);
                return fps;
            }
        });
    }
}
