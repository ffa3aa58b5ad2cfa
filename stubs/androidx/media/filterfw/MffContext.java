// Stand-in for the filter framework's MffContext, which no registry serves: the app's Context,
// with the pause, resume and release that the graph runners started on it follow.
package androidx.media.filterfw;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MffContext {
  /** This stand-in has no settings. */
  public static class Config {}

  private final Context mApplicationContext;
  private final List<Thread> mThreads = new ArrayList<>();
  private boolean mPaused;
  private boolean mReleased;

  public MffContext(Context context) {
    this(context, new Config());
  }

  public MffContext(Context context, Config config) {
    mApplicationContext = context.getApplicationContext();
  }

  public Context getApplicationContext() {
    return mApplicationContext;
  }

  public synchronized void onPause() {
    mPaused = true;
  }

  public synchronized void onResume() {
    mPaused = false;
    notifyAll();
  }

  /** Ends the graph runs and waits for their threads, at most timeoutMillis each (0: no limit). */
  public void release(long timeoutMillis) {
    List<Thread> threads;
    synchronized (this) {
      mReleased = true;
      notifyAll();
      threads = new ArrayList<>(mThreads);
    }
    try {
      for (Thread thread : threads) {
        thread.join(timeoutMillis);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  synchronized void addThread(Thread thread) {
    mThreads.add(thread);
  }

  /** Holds while paused; false once released. */
  synchronized boolean waitWhilePaused() throws InterruptedException {
    while (mPaused && !mReleased) {
      wait();
    }
    return !mReleased;
  }
}
