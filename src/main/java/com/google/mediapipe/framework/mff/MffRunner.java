package com.google.mediapipe.framework.mff;

import android.content.Context;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.FilterGraph;
import androidx.media.filterfw.GraphRunner;
import androidx.media.filterfw.MffContext;

import com.google.common.flogger.GoogleLogger;
import com.google.mediapipe.framework.MediaPipeException;
import com.google.mediapipe.framework.MediaPipeRunner;

/**
 * Wraps an Android MFF Graph for use with a MediaPipe Graph. The MediaPipe filters in the MFF
 * graph are MffFilters that get this runner as their MediaPipe graph.
 */
public class MffRunner extends MediaPipeRunner {

  private static final GoogleLogger logger = GoogleLogger.forEnclosingClass();

  /**
   * Listener notified when the MFF graph runner stops or reports an error.
   */
  protected GraphRunner.Listener mffGraphListener;

  protected boolean graphClosed;

  /**
   * Static, so shared by all runners constructed afterwards. Read only by the single-argument
   * constructor; the Config constructor ignores it.
   */
  private static MffContext.Config mffConfig = null;
  /**
   * Context for running MFF filters, scoped to an app context.
   */
  protected MffContext mffContext;

  /**
   * Runs the MFF graph.
   */
  protected GraphRunner mffGraphRunner;

  /**
   * MFF graph to run.
   */
  protected FilterGraph mffGraph;

  /** Constructor of a MffRunner.
   *
   */
  public MffRunner(final Context context) {
    super(context);
    if (mffConfig != null) {
      mffContext = new MffContext(context, mffConfig);
    } else {
      mffContext = new MffContext(context);
    }
  }

  /** Constructor of a MffRunner with configuration.
   *
   */
  public MffRunner(final Context context, MffContext.Config config) {
    super(context);
    mffContext = new MffContext(context, config);
  }

  /**
   * @return the MffContext (e.g. for creating or connecting MFF filters).
   */
  public MffContext getMffContext() {
    return mffContext;
  }

  /**
   * Set the configuration to use when creating an MffRunner.
   * The configuration will be used during construction. Changing configuration once
   * a MffRunner is built will have no effect on it.
   */
  public static void setMffConfig(MffContext.Config config) {
    mffConfig = config;
  }

  /**
   * Set the MFF graph to run and Mediapipe filters to be used in the Mediapipe engine.
   *
   * This does not start running the graph.
   *
   * @param mediaGraph the MFF graph to run
   * @param mediapipeFilters names of MediaPipe filters in the graph
   */
  public void setMffGraph(FilterGraph mediaGraph, String[] mediapipeFilters) {
    for (String name : mediapipeFilters) {
      Filter filter = mediaGraph.getFilter(name);
      if (!(filter instanceof MffFilter)) {
        // Throws after earlier filters got setGraph, but before mffGraph, the runner and the
        // listener are replaced.
        throw new ClassCastException(name + " is not a MffFilter");
      }

      MffFilter mediapipeFilter = (MffFilter) filter;
      mediapipeFilter.setGraph(this);
    }

    this.mffGraph = mediaGraph;
    this.mffGraphRunner = mediaGraph.getRunner();

    // Closes the MediaPipe graph before forwarding. mffGraphListener is read at call time, so
    // setListener after setMffGraph still takes effect.
    mffGraphRunner.setListener(new GraphRunner.Listener() {
      @Override
      public void onGraphRunnerStopped(GraphRunner runner) {
        closeMediapipeGraph();
        if (mffGraphListener != null) {
          mffGraphListener.onGraphRunnerStopped(runner);
        }
      }

      @Override
      public void onGraphRunnerError(Exception exception, boolean closedSuccessfully) {
        closeMediapipeGraph();
        if (mffGraphListener != null) {
          mffGraphListener.onGraphRunnerError(exception, closedSuccessfully);
        }
      }
    });
    // Reset so closeMediapipeGraph acts again for the newly set graph.
    graphClosed = false;
  }

  /** Starts running the graph. */
  @Override
  public void start() {
    logger.atInfo().log("Start running");
    if (mffGraphRunner == null) {
      throw new RuntimeException("No graph is set in the runner!");
    }
    // A MediaPipeException from starting the MediaPipe graph reaches the caller.
    startRunningGraph();
    mffGraphRunner.setIsVerbose(false);
    mffGraphRunner.start(mffGraph);
  }

  /**
   * Calls the {@link MffContext#onPause()} of the MffContext bound to this context.
   */
  @Override
  public void pause() {
    mffContext.onPause();
  }

  /**
   * Calls the {@link MffContext#onResume()} of the MffContext bound to this context.
   */
  @Override
  public void resume() {
    mffContext.onResume();
  }

  /**
   * Releases the runner without a timeout.
   */
  @Override
  public void release() {
    release(0);
  }

  @Override
  public void release(long timeoutMillis) {
    // MFF context goes first, then the MediaPipe graph is closed, then tearDown runs.
    mffContext.release(timeoutMillis);
    closeMediapipeGraph();
    tearDown();
  }

  /**
   * Set a listener to observe the status of the graph running. Will be notified when
   * the graph stops or errors.
   */
  public void setListener(GraphRunner.Listener listener) {
    this.mffGraphListener = listener;
  }

  /**
   * Close MediaPipe engine: closes all input streams and waits until the graph is done.
   * Does nothing if the graph is already closed.
   */
  protected synchronized void closeMediapipeGraph() {
    if (!graphClosed) {
      try {
        closeAllInputStreams();
      } catch (MediaPipeException caughtException) {}
      try {
        waitUntilGraphDone();
      } catch (MediaPipeException caughtException) {}
      graphClosed = true;
    }
  }
}
