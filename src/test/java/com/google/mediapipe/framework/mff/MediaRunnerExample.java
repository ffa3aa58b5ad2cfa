/*
 * Runs one MediaRunner over the video named by the media system property and blocks until its
 * listener reports a stop or an error. It then prints, for each input stream the engine recorded,
 * the packet count, the first and last timestamps, the first frame's size and the stream header.
 */
package com.google.mediapipe.framework.mff;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.SurfaceView;

import androidx.media.filterfw.GraphRunner;
import androidx.media.filterpacks.decoder.AudioSamples;

import com.google.mediapipe.framework.Graph;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: what an app does to process the video that -Dmedia= names, run under
 * Robolectric, which gives the Context, the SurfaceView and AudioTrack.
 * mvn test -Dtest=MediaRunnerExample -Dmedia=path/to/video.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRunnerExample {
  @Test
  public void run() throws InterruptedException {
    Context context = RuntimeEnvironment.getApplication();
    // Without -Dmedia the property is null, and the File constructor throws NullPointerException
    // before anything runs.
    Uri video = Uri.fromFile(new File(System.getProperty("media")));
    MediaRunner runner = new MediaRunner(context, video, new SurfaceView(context), true);
    // One count is enough because either callback ends the run; await has no timeout, so the run
    // hangs if neither callback fires.
    CountDownLatch done = new CountDownLatch(1);
    runner.setListener(new GraphRunner.Listener() {
      @Override
      public void onGraphRunnerStopped(GraphRunner graphRunner) {
        done.countDown();
      }

      @Override
      public void onGraphRunnerError(Exception exception, boolean closedSuccessfully) {
        System.out.println("Error: " + exception);
        done.countDown();
      }
    });
    runner.start();
    done.await();
    for (Map.Entry<String, List<Graph.Packet>> stream : runner.getInputPackets().entrySet()) {
      List<Graph.Packet> packets = stream.getValue();
      Object frame = packets.get(0).value;
      // Audio frames are 16-bit PCM with channels interleaved, so bytes / 2 / channelCount gives
      // samples per channel: 2048 bytes of mono is 1024.
      String frameSize = frame instanceof Bitmap
          ? ((Bitmap) frame).getWidth() + "x" + ((Bitmap) frame).getHeight()
          : ((AudioSamples) frame).bytes.length / 2 / ((AudioSamples) frame).channelCount
              + " samples per channel";
      // A stream with no header prints "null", because Arrays.toString accepts a null array.
      System.out.printf("%s: %d packets, %d to %d us, frame %s, header %s%n", stream.getKey(),
          packets.size(), packets.get(0).timestamp, packets.get(packets.size() - 1).timestamp,
          frameSize, Arrays.toString((int[]) runner.getStreamHeader(stream.getKey())));
    }
    runner.release();
  }
}
