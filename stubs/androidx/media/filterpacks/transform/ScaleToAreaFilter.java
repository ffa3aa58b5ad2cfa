// Stand-in for the filter pack's ScaleToAreaFilter: scales each Bitmap on "image" to about
// "targetArea" pixels, keeping its aspect.
package androidx.media.filterpacks.transform;

import android.graphics.Bitmap;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;

public class ScaleToAreaFilter extends Filter {
  private int mTargetArea;

  public ScaleToAreaFilter(MffContext context, String name) {
    super(context, name);
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) throws Exception {
    if (port.equals("targetArea")) {
      mTargetArea = (Integer) value;
      return;
    }
    Bitmap image = (Bitmap) value;
    double scale = Math.sqrt((double) mTargetArea / (image.getWidth() * image.getHeight()));
    int width = (int) Math.round(image.getWidth() * scale);
    int height = (int) Math.round(image.getHeight() * scale);
    emit("image", Bitmap.createScaledBitmap(image, width, height, true), timestampUs);
  }
}
