package com.example.nativecameraunityplugin;

/**
 * Receives the recording as it grows, as Base64 text. The game hands in its own implementation
 * (an AndroidJavaProxy in Unity).
 */
public interface StreamingCallback {
    /**
     * Each call carries the bytes the recording file grew by, as Base64.
     */
    void OnData(String data);
}
