// Stand-in for the graph engine's MediaPipeException: what the engine throws where it refuses.
package com.google.mediapipe.framework;

public class MediaPipeException extends RuntimeException {
  public MediaPipeException(String message) {
    super(message);
  }
}
