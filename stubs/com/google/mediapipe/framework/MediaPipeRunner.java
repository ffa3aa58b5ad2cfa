// Stand-in for the graph engine's MediaPipeRunner: a Graph that an Android app starts, pauses,
// resumes and releases.
package com.google.mediapipe.framework;

import android.content.Context;

public abstract class MediaPipeRunner extends Graph {
  public MediaPipeRunner(Context context) {}

  public abstract void start();

  public abstract void pause();

  public abstract void resume();

  public abstract void release();

  public abstract void release(long timeoutMillis);
}
