package com.google.mediapipe.framework.mff;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import androidx.media.filterfw.FilterGraph;
import androidx.media.filterfw.MffContext;
import androidx.media.filterpacks.audio.Speaker;
import androidx.media.filterpacks.base.BranchFilter;
import androidx.media.filterpacks.base.NullFilter;
import androidx.media.filterpacks.decoder.MediaDecoderSource;
import androidx.media.filterpacks.image.SurfaceHolderTarget;
import androidx.media.filterpacks.transform.ScaleToAreaFilter;

import com.google.mediapipe.framework.MediaPipeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaRunner simplifies using MFF with MediaPipeRunner to run Mediapipe and MFF.
 * It takes care of adding media source and sink filters to an MFF graph and passing information
 * about the media source/sink to MediaPipeRunner for running Mediapipe.
 * Use MediaRunner by creating a Builder using its constructor that takes a Context. Add your
 *   media files using different addXXXStream methods of the builder.
 * Then call the build() method to get a MediaRunner object ready to be setup or run.
 */
public class MediaRunner extends MffRunner {
  /**
   * Target area in pixels, not a width or height: 320 * 240 = 76800 pixels per frame, passed to
   * ScaleToAreaFilter as "targetArea".
   */
  private static final int DEFAULT_IMAGE_SIZE = 320 * 240;

  /**
   * Constructor for a MediaRunner
   * @param context valid app context
   * @param videoPath the video to process
   * @param resultView the SurfaceView to view the processed result
   * @param playAudio true to play the audio (with header) of the video
   */
  public MediaRunner(Context context, Uri videoPath, SurfaceView resultView, boolean playAudio) {
    super(context);
    // The builder wraps this instance, so build() configures this runner via setMffGraph and its
    // return value can be ignored.
    MediaRunner.Builder builder = new MediaRunner.Builder(this);
    builder.addImageStream(videoPath, "input_image", resultView);
    if (playAudio) {
      builder.addAudioStream(videoPath, "input_audio", true);
    }
    builder.build();
    // Every constructor enables step mode, including the context-only one.
    setStepMode(true);
  }

  /**
   * Constructor for a MediaRunner
   * @param context valid app context
   * @param videoPath the video to process
   * @param frameSizeForProcess maximum frame size
   * @param resultView the SurfaceView to view the processed result
   * @param playAudio true to play the audio (with header) of the video
   */
  public MediaRunner(
      Context context, Uri videoPath, int frameSizeForProcess, SurfaceView resultView, boolean playAudio) {
    super(context);
    MediaRunner.Builder builder = new MediaRunner.Builder(this);
    builder.addImageStream(videoPath, "input_image", frameSizeForProcess, resultView);
    if (playAudio) {
      builder.addAudioStream(videoPath, "input_audio", true);
    }
    builder.build();
    setStepMode(true);
  }

  /**
   * Constructor for a MediaRunner
   * @param context valid app context
   * @param mediaPath the media to process
   */
  public MediaRunner(Context context, Uri mediaPath) {
    super(context);
    MediaRunner.Builder builder = new MediaRunner.Builder(this);
    builder.addAudioStream(mediaPath, "input_audio", true);
    builder.build();
    setStepMode(true);
  }

  /**
   * Builds no MFF graph. start() throws until setMffGraph has been called, as the Builder does in
   * build().
   */
  public MediaRunner(Context context) {
    super(context);
    setStepMode(true);
  }

  /**
   * Runs the MFF/Mediapipe graph.
   */
  @Override
  public void start() {
    super.start();
  }

  @Override
  public void resume() {
    super.resume();
  }

  /**
   * Builder to fill in properties of the MediaRunner and build it.
   */
  public static class Builder {
    /**
     * One per media Uri. Unset fields keep Java defaults: null names, zero frame size and times,
     * no speaker. A zero or negative time leaves the decoder's start/end unconnected.
     */
    class MediaConfig {
      public String imageStreamName;

      public String audioStreamName;

      public int frameSize;

      public boolean useSpeaker;

      public SurfaceView renderView;
      public String renderTargetName;

      public long startTimeMicro;

      public long endTimeMicro;
    }

    private MediaRunner mediaRunner;

    /**
     * Map of Uri added to generated graph
     */
    private Map<Uri, MediaConfig> addedMedia = new HashMap<>();

    public Builder(Context context) {
      mediaRunner = new MediaRunner(context);
    }

    Builder(MediaRunner mediaRunner) {
      this.mediaRunner = mediaRunner;
    }

    /**
     * Add one media file as input stream.
     *
     * @param mediaPath the path of file
     * @param imageStreamName the name of the image stream added, ex. input_video. It is the name
     *                        used in the graph config definition file
     * @param maxFrameSize the target frame area (in pixels) of the video sent to the Mediapipe
     *                     engine in each frame.
     * @param renderView SurfaceView for renderer.
     */
    public void addImageStream(
        Uri mediaPath, String imageStreamName, int maxFrameSize, SurfaceView renderView) {
      // Reuses an existing entry so an audio stream added for the same Uri shares this decoder.
      MediaConfig mc = addedMedia.get(mediaPath);
      if (mc == null) {
        mc = new MediaConfig();
        addedMedia.put(mediaPath, mc);
      }
      mc.imageStreamName = imageStreamName;
      mc.frameSize = maxFrameSize;
      mc.renderView = renderView;
    }

    /**
     * Add one media file as input stream with default max frame size.
     *
     * @param mediaPath the path of file
     * @param imageStreamName the name of the image stream added, ex. input_video. It is the name
     *                        used in the graph config definition file
     * @param renderView SurfaceView for renderer.
     */
    public void addImageStream(Uri mediaPath, String imageStreamName, SurfaceView renderView) {
      // Uses DEFAULT_IMAGE_SIZE, 76800 pixels.
      addImageStream(mediaPath, imageStreamName, DEFAULT_IMAGE_SIZE, renderView);
    }

    /**
     * Add one media file as audio input stream.  Obs: if the stream is not assigned to the graph as
     * input stream using @see{MediaRunner#addStreamNameExpectingHeader}, no audio header (e.g. metadata
     * like sample rate) will be fed to the graph.
     *
     * @param mediaPath the path of file
     * @param audioStreamName the name of the audio stream for drishti to open. It is also the name used
     *     in the graph config definition file.
     * @param useSpeaker true if we want to hear the audio
     */
    public void addAudioStream(Uri mediaPath, String audioStreamName, boolean useSpeaker) {
      MediaConfig mc = addedMedia.get(mediaPath);
      if (mc == null) {
        mc = new MediaConfig();
        addedMedia.put(mediaPath, mc);
      }
      mc.audioStreamName = audioStreamName;
      mc.useSpeaker = useSpeaker;
    }

    /**
         * set the start time of the stream
         *
         * @param mediaPath the path of file
         * @param startTimeMicro the start time in micro seconds
         *
         */
    public void setStreamStartTime(Uri mediaPath, long startTimeMicro) {
      // Creates an entry even without any stream. Such a source gets its video and audio outputs
      // sent to NullFilters only.
      MediaConfig mc = addedMedia.get(mediaPath);
      if (mc == null) {
        mc = new MediaConfig();
        addedMedia.put(mediaPath, mc);
      }
      mc.startTimeMicro = startTimeMicro;
    }

    /**
     * set the stop time of the stream
     *
     * @param mediaPath the path of file
     * @param endTimeMicro the end time in micro seconds
     *
     */
    public void setStreamEndTime(Uri mediaPath, long endTimeMicro) {
      MediaConfig mc = addedMedia.get(mediaPath);
      if (mc == null) {
        mc = new MediaConfig();
        addedMedia.put(mediaPath, mc);
      }
      mc.endTimeMicro = endTimeMicro;
    }

    /**
     * Build the graph to be used by MediaRunner
     *
     * @return The new MediaRunner
     */
    public MediaRunner build() {
      // mediaRunner is cleared after a successful build, so a second call fails here.
      if (mediaRunner == null) {
        throw new RuntimeException("build can only be called once.");
      }
      // A builder with no added media, not even a start/end time, has nothing to decode.
      if (addedMedia.isEmpty()) {
        throw new RuntimeException("Nothing to build");
      }
      FilterGraph.Builder mediaGraphBuilder = new FilterGraph.Builder(mediaRunner.mffContext);
      List<String> mediapipeFilters = new ArrayList<>();
      // Gives each Uri a distinct suffix so filter and variable names from different sources never
      // collide in the shared graph.
      int counter = 0;
      for (Map.Entry<Uri, MediaConfig> entry : addedMedia.entrySet()) {
        mediapipeFilters.addAll(addOneMediaInMffGraph(
            mediaGraphBuilder, entry.getKey(), entry.getValue(), counter++));
      }
      FilterGraph mediaGraph = mediaGraphBuilder.build();

      // Views can only be bound on the built FilterGraph, so binding waits until after build().
      // renderTargetName is set only for sources that got a render target.
      for (Map.Entry<Uri, MediaConfig> entry : addedMedia.entrySet()) {
        if (entry.getValue().renderTargetName != null) {
          mediaGraph.bindFilterToView(entry.getValue().renderTargetName, entry.getValue().renderView);
        }
      }

      // finish building ...
      mediaRunner.setMffGraph(mediaGraph, mediapipeFilters.toArray(new String[mediapipeFilters.size()]));
      MediaRunner localMediarunner = mediaRunner;
      // Drops the reference so this builder cannot reconfigure a runner it already handed out.
      mediaRunner = null;

      return localMediarunner;
    }

    /**
     * Create sub graph in mediaGraph for mediaSource
     * @param builderGraph mediaGraph to add logics to
     * @param mediaSource the media file
     * @param mediaConfig configuration for mediaSource
     * @param filterIndex a unique id for this mediaSource
     * @return a list of MediaPipeFilter names added.
     */
    private List<String> addOneMediaInMffGraph(FilterGraph.Builder builderGraph,
                                               Uri mediaSource, MediaConfig mediaConfig, int filterIndex) {
      MffContext mffContext = mediaRunner.mffContext;
      List<String> outList = new ArrayList<>();

      // Create mediaFileSource
      MediaDecoderSource srcFilter = new MediaDecoderSource(mffContext, "mediaSource_" + filterIndex);
      builderGraph.addFilter(srcFilter);
      builderGraph.addVariable("mediaUriVar_" + filterIndex, mediaSource);
      builderGraph.connect("mediaUriVar_" + filterIndex, "value", "mediaSource_" + filterIndex, "uri");
      // Values of zero or below are treated as unset and the variable is not added.
      if (mediaConfig.startTimeMicro > 0) {
        builderGraph.addVariable("mediaStartTimeVar_" + filterIndex, mediaConfig.startTimeMicro);
        builderGraph.connect("mediaStartTimeVar_" + filterIndex, "value", "mediaSource_" + filterIndex, "start");
      }
      if (mediaConfig.endTimeMicro > 0) {
        builderGraph.addVariable("mediaEndTimeVar_" + filterIndex, mediaConfig.endTimeMicro);
        builderGraph.connect("mediaEndTimeVar_" + filterIndex, "value", "mediaSource_" + filterIndex, "end");
      }

      // Scaling and the frame branch are needed whenever either consumer exists. Only the branch
      // outputs for consumers actually present ("toDrishti", "toRender") get connected below.
      if ((mediaConfig.imageStreamName != null) || (mediaConfig.renderView != null)) {
        // create image processing pipeline for source loop
        ScaleToAreaFilter scaleFilter = new ScaleToAreaFilter(mffContext, "scaleFilter_" + filterIndex);
        builderGraph.addFilter(scaleFilter);

        builderGraph.addVariable("frameSizeVar_" + filterIndex, mediaConfig.frameSize);
        BranchFilter branchForFrame = new BranchFilter(mffContext, "frameBranch_" + filterIndex);
        builderGraph.addFilter(branchForFrame);

        builderGraph.connect("mediaSource_" + filterIndex, "video", "scaleFilter_" + filterIndex, "image");
        builderGraph.connect("scaleFilter_" + filterIndex, "image", "frameBranch_" + filterIndex, "input");

        builderGraph.connect("frameSizeVar_" + filterIndex, "value", "scaleFilter_" + filterIndex, "targetArea");
      } else {
        // the unused video output is connected to a NullFilter
        NullFilter nullSourceFrame = new NullFilter(mffContext, "nullVideoFilter_" + filterIndex);
        builderGraph.addFilter(nullSourceFrame);
        builderGraph.connect("mediaSource_" + filterIndex, "video", "nullVideoFilter_" + filterIndex, "input");
      }

      // Create ImageFilter
      if (mediaConfig.imageStreamName != null) {
        ImageFilter videoFilter = new ImageFilter(mffContext, "imageFilter_" + filterIndex);
        videoFilter.setInputStreamName(mediaConfig.imageStreamName);
        try {
          mediaRunner.addStreamNameExpectingHeader(mediaConfig.imageStreamName);
        } catch (MediaPipeException caughtException) {}
        builderGraph.addFilter(videoFilter);
        // Every name returned here is passed to setMffGraph, which throws ClassCastException
        // unless it names an MffFilter.
        outList.add("imageFilter_" + filterIndex);
        builderGraph.connect("frameBranch_" + filterIndex, "toDrishti", "imageFilter_" + filterIndex, "image");
      }

      // Create render
      if (mediaConfig.renderView != null) {
        SurfaceHolderTarget renderVideoTarget = new SurfaceHolderTarget(mffContext, "renderTarget_" + filterIndex);
        builderGraph.addFilter(renderVideoTarget);
        builderGraph.connect("frameBranch_" + filterIndex, "toRender", "renderTarget_" + filterIndex, "image");
        // Recorded so build() can bind this target to renderView once the graph is built.
        mediaConfig.renderTargetName = "renderTarget_" + filterIndex;
      }

      // declare audioBranchFilter if needed because the source is added and has to declare where to go
      if ((mediaConfig.audioStreamName != null) || mediaConfig.useSpeaker) {
        BranchFilter audioBranchFilter = new BranchFilter(mffContext, "audioBranch_" + filterIndex);
        builderGraph.addFilter(audioBranchFilter);
        builderGraph.connect("mediaSource_" + filterIndex, "audio", "audioBranch_" + filterIndex, "input");
      }

      // Create audio stream
      if (mediaConfig.audioStreamName != null) {
        AudioFilter audioFilter = new AudioFilter(mffContext, "audioFilter_" + filterIndex);
        audioFilter.setInputStreamName(mediaConfig.audioStreamName);
        try {
          mediaRunner.addStreamNameExpectingHeader(mediaConfig.audioStreamName);
        } catch (MediaPipeException caughtException) {}
        builderGraph.addFilter(audioFilter);
        outList.add("audioFilter_" + filterIndex);

        builderGraph.connect(
            "audioBranch_" + filterIndex, "toDrishtiAudio", "audioFilter_" + filterIndex, "audio");
      }

      // Make a speaker
      if (mediaConfig.useSpeaker) {
        Speaker speaker = new Speaker(mffContext, "speaker_" + filterIndex);
        builderGraph.addFilter(speaker);

        builderGraph.connect("audioBranch_" + filterIndex, "toSpeaker", "speaker_" + filterIndex, "audio");
      }

      // the unused audio output is connected to a NullFilter
      if ((mediaConfig.audioStreamName == null) && !mediaConfig.useSpeaker) {
        NullFilter nullSourceAudio = new NullFilter(mffContext, "nullAudioFilter_" + filterIndex);
        builderGraph.addFilter(nullSourceAudio);
        builderGraph.connect("mediaSource_" + filterIndex, "audio", "nullAudioFilter_" + filterIndex, "input");
      }

      return outList;
    }
  }
}
