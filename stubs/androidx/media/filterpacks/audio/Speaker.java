// Stand-in for the filter pack's Speaker: plays the AudioSamples on "audio" through an AudioTrack
// made for the first frame's rate and channels.
package androidx.media.filterpacks.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;
import androidx.media.filterpacks.decoder.AudioSamples;

public class Speaker extends Filter {
  private AudioTrack mTrack;

  public Speaker(MffContext context, String name) {
    super(context, name);
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) {
    AudioSamples samples = (AudioSamples) value;
    if (mTrack == null) {
      int channels = samples.channelCount == 1
          ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
      int bufferSize = AudioTrack.getMinBufferSize(
          samples.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
      mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samples.sampleRate, channels,
          AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
      mTrack.play();
    }
    mTrack.write(samples.bytes, 0, samples.bytes.length);
  }

  @Override
  protected void onClose() {
    if (mTrack != null) {
      mTrack.release();
    }
  }
}
