// Stand-in for the filter pack's MediaDecoderSource: opens "uri" through the ContentResolver and
// decodes its MP4 or MOV with jcodec, emitting in time order H.264 frames on "video" as Bitmaps
// and AAC frames on "audio" as AudioSamples, those from "start" to before "end" (microseconds).
package androidx.media.filterpacks.decoder;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.media.filterfw.Filter;
import androidx.media.filterfw.MffContext;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;

public class MediaDecoderSource extends Filter {
  private Uri mUri;
  private long mStartUs = 0;
  private long mEndUs = Long.MAX_VALUE;
  private boolean mOpened;
  private FrameGrab mVideo;
  private PictureWithMetadata mNextPicture;
  private DemuxerTrack mAudio;
  private AACDecoder mAudioDecoder;
  private Packet mNextAudio;

  public MediaDecoderSource(MffContext context, String name) {
    super(context, name);
  }

  @Override
  protected void onInput(String port, Object value, long timestampUs) {
    if (port.equals("uri")) {
      mUri = (Uri) value;
    } else if (port.equals("start")) {
      mStartUs = (Long) value;
    } else if (port.equals("end")) {
      mEndUs = (Long) value;
    }
  }

  @Override
  protected boolean onPull() throws Exception {
    if (!mOpened) {
      open();
    }
    long videoUs = mNextPicture == null ? Long.MAX_VALUE : micros(mNextPicture.getTimestamp());
    long audioUs = mNextAudio == null ? Long.MAX_VALUE : micros(mNextAudio.getPtsD());
    if (Math.min(videoUs, audioUs) >= mEndUs) {
      return false;
    }
    if (videoUs <= audioUs) {
      if (videoUs >= mStartUs) {
        emit("video", toBitmap(mNextPicture.getPicture()), videoUs);
      }
      mNextPicture = mVideo.getNativeFrameWithMetadata();
    } else {
      AudioSamples samples = decode(mNextAudio);
      if (audioUs >= mStartUs) {
        emit("audio", samples, audioUs);
      }
      mNextAudio = mAudio.nextFrame();
    }
    return true;
  }

  private void open() throws Exception {
    mOpened = true;
    byte[] bytes;
    try (InputStream in =
        mContext.getApplicationContext().getContentResolver().openInputStream(mUri)) {
      bytes = in.readAllBytes();
    }
    MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(
        new ByteBufferSeekableByteChannel(ByteBuffer.wrap(bytes), bytes.length));
    SeekableDemuxerTrack video = (SeekableDemuxerTrack) demuxer.getVideoTrack();
    if (video != null) {
      mVideo = new FrameGrab(video, new AVCMP4Adaptor(video.getMeta()));
      mNextPicture = mVideo.getNativeFrameWithMetadata();
    }
    List<DemuxerTrack> audioTracks = demuxer.getAudioTracks();
    if (!audioTracks.isEmpty()) {
      mAudio = audioTracks.get(0);
      mAudioDecoder = new AACDecoder(mAudio.getMeta().getCodecPrivate());
      mNextAudio = mAudio.nextFrame();
    }
  }

  private static long micros(double seconds) {
    return Math.round(seconds * 1e6);
  }

  private static Bitmap toBitmap(Picture picture) {
    Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
    ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
    int width = picture.getCroppedWidth();
    int height = picture.getCroppedHeight();
    byte[] data = rgb.getPlaneData(0);
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // jcodec keeps each sample less 128.
        int i = 3 * ((y + picture.getStartY()) * rgb.getWidth() + x + picture.getStartX());
        pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8
            | (data[i + 2] + 128);
      }
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  private AudioSamples decode(Packet packet) throws Exception {
    AudioBuffer buffer = mAudioDecoder.decodeFrame(packet.getData(), ByteBuffer.allocate(1 << 16));
    AudioFormat format = buffer.getFormat();
    // jcodec's AAC decoder gives 16-bit little-endian PCM.
    byte[] bytes = new byte[buffer.getData().remaining()];
    buffer.getData().get(bytes);
    return new AudioSamples(bytes, format.getSampleRate(), format.getChannels());
  }
}
