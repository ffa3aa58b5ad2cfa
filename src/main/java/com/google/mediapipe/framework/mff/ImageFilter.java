package com.google.mediapipe.framework.mff;

import android.graphics.Bitmap;

import androidx.media.filterfw.MffContext;

/**
 * Adds each image frame that reaches its input "image" to a MediaPipe input stream.
 */
public class ImageFilter extends MffFilter {

  private String inputStreamName;

  private boolean headerSet;

  public ImageFilter(MffContext context, String name) {
    super(context, name);
  }

  /**
   * Set the name of the MediaPipe input stream that gets the frames.
   */
  public void setInputStreamName(String inputStreamName) {
    this.inputStreamName = inputStreamName;
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) {
    Bitmap image = (Bitmap) value;
    // The stream's header, the frame size, is set on the first frame.
    if (!headerSet) {
      mediapipeGraph.setStreamHeader(inputStreamName, new int[] {image.getWidth(), image.getHeight()});
      headerSet = true;
    }
    mediapipeGraph.addPacketToInputStream(inputStreamName, image, timestampUs);
  }
}
