// Stand-in for the filter framework's FilterGraph, which no registry serves: filters and
// variables joined by name, run by the graph's own GraphRunner.
package androidx.media.filterfw;

import android.view.SurfaceView;

import androidx.media.filterpacks.image.SurfaceHolderTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilterGraph {
  final Map<String, Filter> mFilters;
  private final GraphRunner mRunner;

  private FilterGraph(MffContext context, Map<String, Filter> filters) {
    mFilters = filters;
    mRunner = new GraphRunner(context);
  }

  public Filter getFilter(String name) {
    return mFilters.get(name);
  }

  public GraphRunner getRunner() {
    return mRunner;
  }

  /** Binds the named SurfaceHolderTarget to the view that it draws on. */
  public void bindFilterToView(String filterName, SurfaceView view) {
    ((SurfaceHolderTarget) getFilter(filterName)).bindToView(view);
  }

  public static class Builder {
    private final MffContext mContext;
    private final Map<String, Filter> mFilters = new LinkedHashMap<>();

    public Builder(MffContext context) {
      mContext = context;
    }

    public void addFilter(Filter filter) {
      mFilters.put(filter.mName, filter);
    }

    /** Adds a variable: its output "value" hands the value on when the graph starts. */
    public void addVariable(String name, Object value) {
      addFilter(new Filter(mContext, name) {
        @Override
        protected void onInput(String port, Object unused, long timestampUs) {}

        @Override
        protected void onOpen() throws Exception {
          emit("value", value, 0);
        }
      });
    }

    public void connect(String source, String outputPort, String target, String inputPort) {
      mFilters.get(source).mTargets.computeIfAbsent(outputPort, port -> new ArrayList<>())
          .add(Map.entry(mFilters.get(target), inputPort));
    }

    public FilterGraph build() {
      return new FilterGraph(mContext, mFilters);
    }
  }
}
