// Part of the filter pack stand-ins: the audio frame that MediaDecoderSource emits.
package androidx.media.filterpacks.decoder;

/** 16-bit little-endian PCM, channels interleaved. */
public class AudioSamples {
  public final byte[] bytes;
  public final int sampleRate;
  public final int channelCount;

  public AudioSamples(byte[] bytes, int sampleRate, int channelCount) {
    this.bytes = bytes;
    this.sampleRate = sampleRate;
    this.channelCount = channelCount;
  }
}
