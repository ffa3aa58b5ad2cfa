package com.google.mediapipe.framework.mff;

import androidx.media.filterfw.MffContext;
import androidx.media.filterpacks.decoder.AudioSamples;

/**
 * Adds each audio frame that reaches its input "audio" to a MediaPipe input stream.
 */
public class AudioFilter extends MffFilter {

  private String inputStreamName;

  private boolean headerSet;

  public AudioFilter(MffContext context, String name) {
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
    AudioSamples samples = (AudioSamples) value;
    // The stream's header, sample rate and channel count, is set on the first frame.
    if (!headerSet) {
      mediapipeGraph.setStreamHeader(
          inputStreamName, new int[] {samples.sampleRate, samples.channelCount});
      headerSet = true;
    }
    mediapipeGraph.addPacketToInputStream(inputStreamName, samples, timestampUs);
  }
}
