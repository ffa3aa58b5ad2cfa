// Stand-in for the filter pack's SurfaceHolderTarget, a renderer: draws each Bitmap on "image"
// on its bound view's holder canvas, when the holder gives one.
package androidx.media.filterpacks.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;

public class SurfaceHolderTarget extends Filter {
  private SurfaceView mView;

  public SurfaceHolderTarget(MffContext context, String name) {
    super(context, name);
  }

  public void bindToView(SurfaceView view) {
    mView = view;
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) {
    SurfaceHolder holder = mView.getHolder();
    Canvas canvas = holder.lockCanvas();
    if (canvas != null) {
      canvas.drawBitmap((Bitmap) value, 0, 0, null);
      holder.unlockCanvasAndPost(canvas);
    }
  }
}
