/*
 * Runs MediaRunner and MffRunner under Robolectric over a short clip and checks what reaches the
 * engine, the view and the speaker, through the packets and headers the stub engine records for
 * each input stream. Each case attaches a Heard listener, starts the runner and waits on its
 * latch. Heard probes the engine from inside the callback, so inputsClosed tells whether the
 * inputs were already closed when the run was reported done. The counts below rely on the clip
 * giving 10 frames of 320 by 240, 100000 us apart, and 17 audio packets of 16000 Hz mono.
 */
package com.google.mediapipe.framework.mff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media.filterfw.FilterGraph;
import androidx.media.filterfw.GraphRunner;
import androidx.media.filterfw.MffContext;
import androidx.media.filterpacks.base.NullFilter;
import androidx.media.filterpacks.decoder.MediaDecoderSource;

import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.MediaPipeException;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MediaRunnerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * This relative path is resolved against the working directory, so the tests must run from the
   * project root.
   */
  private final File clip = new File("src/test/resources/clip.mp4");
  private final Uri clipUri = Uri.fromFile(clip);

  /** Records what the runner's listener hears. */
  private static class Heard implements GraphRunner.Listener {
    /**
     * The latch is counted down on the GraphRunner thread, and awaiting it makes the plain fields
     * below, written before countDown, visible to the test thread.
     */
    final CountDownLatch done = new CountDownLatch(1);
    boolean stopped;
    Exception error;
    boolean inputsClosed;
    MffRunner runner;

    Heard(MffRunner runner) {
      this.runner = runner;
      runner.setListener(this);
    }

    @Override
    public void onGraphRunnerStopped(GraphRunner graphRunner) {
      stopped = true;
      heard();
    }

    @Override
    public void onGraphRunnerError(Exception exception, boolean closedSuccessfully) {
      error = exception;
      heard();
    }

    private void heard() {
      try {
        // A MediaPipeException here counts as closed inputs: the Graph stub throws it for any
        // packet sent before start or after closeAllInputStreams.
        runner.addPacketToInputStream("probe", 0, 0);
      } catch (MediaPipeException expected) {
        inputsClosed = true;
      }
      done.countDown();
    }

    Heard await() throws InterruptedException {
      // After 30 seconds the test fails instead of hanging when neither callback comes.
      assertTrue(done.await(30, TimeUnit.SECONDS));
      return this;
    }
  }

  /** A view whose holder gives a canvas, counting the frames posted to it. */
  private static SurfaceView countingView(Context context, AtomicInteger posted) {
    // Each getHolder call returns a new holder, so the shared counter carries the count rather
    // than any holder state. It is atomic because frames are posted on the GraphRunner thread and
    // read on the test thread.
    return new SurfaceView(context) {
      @Override
      public SurfaceHolder getHolder() {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
          @Override
          public Canvas lockCanvas() {
            // The canvas draws onto a fresh 320 by 240 bitmap, the clip's frame size.
            return new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
          }

          @Override
          public void unlockCanvasAndPost(Canvas canvas) {
            posted.incrementAndGet();
          }
        };
      }
    };
  }

  private static Heard run(MffRunner runner) throws InterruptedException {
    Heard heard = new Heard(runner);
    runner.start();
    return heard.await();
  }

  private static int[] size(Graph.Packet packet) {
    Bitmap image = (Bitmap) packet.value;
    return new int[] {image.getWidth(), image.getHeight()};
  }

  @Test
  public void processesVideoToEngineViewAndSpeaker() throws Exception {
    AtomicInteger posted = new AtomicInteger();
    AtomicInteger played = new AtomicInteger();
    // Robolectric calls this listener for each AudioTrack write, so played sums the bytes sent to
    // the speaker.
    ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
    MediaRunner runner = new MediaRunner(context, clipUri, countingView(context, posted), true);
    Heard heard = run(runner);

    assertTrue(heard.stopped);
    assertTrue(heard.inputsClosed);
    List<Graph.Packet> images = runner.getInputPackets().get("input_image");
    assertEquals(10, images.size());
    // Ten frames spaced 100000 us apart, starting at 0, end at 900000.
    assertEquals(900000, images.get(9).timestamp);
    assertArrayEquals(new int[] {320, 240}, size(images.get(9)));
    assertArrayEquals(new int[] {320, 240}, (int[]) runner.getStreamHeader("input_image"));
    // One post per frame means the view got every image.
    assertEquals(10, posted.get());
    List<Graph.Packet> audio = runner.getInputPackets().get("input_audio");
    assertEquals(17, audio.size());
    assertArrayEquals(new int[] {16000, 1}, (int[]) runner.getStreamHeader("input_audio"));
    // Each audio packet is 2048 bytes, that is 1024 mono 16-bit samples, and every packet is
    // expected to reach the speaker.
    assertEquals(17 * 2048, played.get());

    // An area of 3072 pixels with the aspect of 320 by 240 is 64 by 48: sqrt(3072 / 76800) = 0.2
    // per side. With false as the last argument, no audio stream is expected.
    MediaRunner small = new MediaRunner(context, clipUri, 3072, new SurfaceView(context), false);
    run(small);
    assertArrayEquals(new int[] {64, 48}, size(small.getInputPackets().get("input_image").get(0)));
    assertNull(small.getInputPackets().get("input_audio"));
  }

  @Test
  public void processesAudioOnly() throws Exception {
    MediaRunner runner = new MediaRunner(context, clipUri);
    assertTrue(run(runner).stopped);
    assertEquals(17, runner.getInputPackets().get("input_audio").size());
    assertNull(runner.getInputPackets().get("input_image"));
  }

  @Test
  public void builderWiresSeveralMediaInOneRunner() throws Exception {
    // This Uri names the same file by its absolute file: URI, so it is distinct from the relative
    // clipUri.
    Uri sameClip = Uri.parse(clip.getAbsoluteFile().toURI().toString());
    MediaRunner.Builder builder = new MediaRunner.Builder(context);
    // Building with no stream added is expected to throw, and so is building a second time after a
    // successful build.
    assertThrows(RuntimeException.class, builder::build);
    builder.addImageStream(clipUri, "frames", 3072, new SurfaceView(context));
    // The start and end bound only the image stream read from clipUri; the audio read from
    // sameClip still gets all 17 packets.
    builder.setStreamStartTime(clipUri, 200000);
    builder.setStreamEndTime(clipUri, 500000);
    builder.addAudioStream(sameClip, "sound", false);
    MediaRunner runner = builder.build();
    assertThrows(RuntimeException.class, builder::build);

    assertTrue(run(runner).stopped);
    List<Graph.Packet> frames = runner.getInputPackets().get("frames");
    // The end is exclusive: frames at 200000, 300000 and 400000 count, and the one at 500000 does
    // not.
    assertEquals(3, frames.size());
    assertEquals(200000, frames.get(0).timestamp);
    assertEquals(400000, frames.get(2).timestamp);
    assertArrayEquals(new int[] {64, 48}, size(frames.get(0)));
    assertEquals(17, runner.getInputPackets().get("sound").size());
  }

  @Test
  public void runsOwnFilterGraph() throws Exception {
    MffRunner runner = new MffRunner(context, new MffContext.Config());
    // Starting before a graph is set is expected to fail.
    assertThrows(RuntimeException.class, runner::start);
    FilterGraph.Builder builder = new FilterGraph.Builder(runner.getMffContext());
    builder.addFilter(new MediaDecoderSource(runner.getMffContext(), "source"));
    builder.addFilter(new AudioFilter(runner.getMffContext(), "sound"));
    builder.addFilter(new NullFilter(runner.getMffContext(), "drop"));
    builder.addVariable("uri", clipUri);
    builder.connect("uri", "value", "source", "uri");
    // The video goes to a NullFilter so that only audio reaches the engine.
    builder.connect("source", "video", "drop", "input");
    builder.connect("source", "audio", "sound", "audio");
    FilterGraph graph = builder.build();
    ((AudioFilter) graph.getFilter("sound")).setInputStreamName("input_audio");
    // Naming a filter that is not an MffFilter, here the decoder source, is expected to fail the
    // cast.
    assertThrows(ClassCastException.class, () -> runner.setMffGraph(graph, new String[] {"source"}));
    runner.setMffGraph(graph, new String[] {"sound"});
    // Setting the graph is expected to give each named filter this runner.
    assertSame(runner, ((MffFilter) graph.getFilter("sound")).getGraph());

    assertTrue(run(runner).stopped);
    // The engine is running already, so it fails to start again and the caller hears of it.
    assertThrows(MediaPipeException.class, runner::start);
    assertEquals(17, runner.getInputPackets().get("input_audio").size());
    // Headers are kept only for the streams that expect one.
    assertNull(runner.getStreamHeader("input_audio"));
  }

  @Test
  public void reportsErrorForFileThatIsNoMedia() throws Exception {
    // A properties file is not an MP4, so decoding fails and the listener hears an error; the
    // inputs are expected to be closed on this path too.
    Uri notMedia = Uri.fromFile(new File("src/test/resources/robolectric.properties"));
    Heard heard = run(new MediaRunner(context, notMedia, new SurfaceView(context), true));
    assertNotNull(heard.error);
    assertTrue(heard.inputsClosed);
  }

  @Test
  public void followsPauseResumeAndRelease() throws Exception {
    MediaRunner runner = new MediaRunner(context, clipUri, new SurfaceView(context), false);
    Heard heard = new Heard(runner);
    // Pausing before start holds the run before the first frame is pulled, so after the 300 ms
    // wait nothing should have reached the engine.
    runner.pause();
    runner.start();
    Thread.sleep(300);
    assertTrue(runner.getInputPackets().isEmpty());
    runner.resume();
    heard.await();
    assertEquals(10, runner.getInputPackets().get("input_image").size());
    runner.release();
    // Release is expected to drop the recorded packets.
    assertTrue(runner.getInputPackets().isEmpty());

    MediaRunner held = new MediaRunner(context, clipUri, new SurfaceView(context), false);
    Heard heldHeard = new Heard(held);
    held.pause();
    held.start();
    // Releasing while still paused ends the run; the listener is expected to hear a normal stop,
    // not an error, with the inputs closed.
    held.release(5000);
    assertTrue(heldHeard.await().stopped);
    assertTrue(heldHeard.inputsClosed);
  }
}
