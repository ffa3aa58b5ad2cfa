package com.google.mediapipe.framework.mff;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;

import com.google.mediapipe.framework.Graph;

/**
 * Base filter class that knows a MediaPipeGraph.
 */
public abstract class MffFilter extends Filter {

  /**
   * Set by MffRunner.setMffGraph to that runner itself. Null until then.
   */
  protected Graph mediapipeGraph;

  public MffFilter(MffContext context, String name) {
    super(context, name);
  }

  /**
   * Set the MediaPipe graph used by this filter.
   *
   * @param graph the MediaPipe graph
   */
  public void setGraph(Graph graph) {
    mediapipeGraph = graph;
  }

  public Graph getGraph() {
    return mediapipeGraph;
  }
}
