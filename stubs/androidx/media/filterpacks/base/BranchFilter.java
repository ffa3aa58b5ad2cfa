// Stand-in for the filter pack's BranchFilter: hands each frame on its input to every output
// that is connected, whatever its name.
package androidx.media.filterpacks.base;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;

public class BranchFilter extends Filter {
  public BranchFilter(MffContext context, String name) {
    super(context, name);
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) throws Exception {
    for (String output : getConnectedOutputs()) {
      emit(output, value, timestampUs);
    }
  }
}
