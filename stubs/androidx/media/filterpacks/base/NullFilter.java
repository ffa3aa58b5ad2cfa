// Stand-in for the filter pack's NullFilter: drops what reaches its input.
package androidx.media.filterpacks.base;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;

public class NullFilter extends Filter {
  public NullFilter(MffContext context, String name) {
    super(context, name);
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) {}
}
