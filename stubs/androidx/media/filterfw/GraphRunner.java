// Stand-in for the filter framework's GraphRunner, which no registry serves: runs a FilterGraph
// on its own thread, pulling its sources until all are done, held while its MffContext is
// paused and ended early when it is released; then it tells the listener.
package androidx.media.filterfw;

import java.util.Collection;

public class GraphRunner {
  public interface Listener {
    void onGraphRunnerStopped(GraphRunner runner);

    void onGraphRunnerError(Exception exception, boolean closedSuccessfully);
  }

  private final MffContext mContext;
  private Listener mListener;

  GraphRunner(MffContext context) {
    mContext = context;
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  /** This stand-in logs nothing, verbose or not. */
  public void setIsVerbose(boolean isVerbose) {}

  public void start(FilterGraph graph) {
    Thread thread = new Thread(() -> run(graph.mFilters.values()), "GraphRunner");
    mContext.addThread(thread);
    thread.start();
  }

  private void run(Collection<Filter> filters) {
    Exception error = null;
    try {
      for (Filter filter : filters) {
        filter.onOpen();
      }
      boolean more = true;
      while (more && mContext.waitWhilePaused()) {
        more = false;
        for (Filter filter : filters) {
          more |= filter.onPull();
        }
      }
    } catch (Exception e) {
      error = e;
    }
    boolean closed = true;
    for (Filter filter : filters) {
      try {
        filter.onClose();
      } catch (Exception e) {
        closed = false;
      }
    }
    if (error == null) {
      mListener.onGraphRunnerStopped(this);
    } else {
      mListener.onGraphRunnerError(error, closed);
    }
  }
}
