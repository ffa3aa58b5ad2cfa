// Stand-in for the filter framework's Filter, which no registry serves: a node with named input
// and output ports that hands each frame, stamped in microseconds, on to the inputs it is
// connected to.
package androidx.media.filterfw;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Filter {
  protected final MffContext mContext;
  final String mName;
  /** Each output port with the (filter, input port) pairs that it is connected to. */
  final Map<String, List<Map.Entry<Filter, String>>> mTargets = new LinkedHashMap<>();

  protected Filter(MffContext context, String name) {
    mContext = context;
    mName = name;
  }

  /** Takes a frame, or a variable's value, that reaches the input port. */
  protected abstract void onInput(String port, Object value, long timestampUs) throws Exception;

  /** Called once when the graph starts, before any source is pulled. */
  protected void onOpen() throws Exception {}

  /** A source emits its next frame here; false once it has no more. */
  protected boolean onPull() throws Exception {
    return false;
  }

  /** Called once when the graph stops. */
  protected void onClose() throws Exception {}

  protected Set<String> getConnectedOutputs() {
    return mTargets.keySet();
  }

  /** Hands the frame to every input connected to the output port. */
  protected void emit(String port, Object value, long timestampUs) throws Exception {
    for (Map.Entry<Filter, String> target : mTargets.getOrDefault(port, new ArrayList<>())) {
      target.getKey().onInput(target.getValue(), value, timestampUs);
    }
  }
}
