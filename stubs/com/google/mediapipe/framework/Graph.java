// Stand-in for the graph engine's Graph, a native engine: it has no calculators, and keeps the
// header and the packets, in order, that each input stream gets.
package com.google.mediapipe.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Graph {
  /** A value that an input stream got, at its timestamp. */
  public static class Packet {
    public final Object value;
    public final long timestamp;

    Packet(Object value, long timestamp) {
      this.value = value;
      this.timestamp = timestamp;
    }
  }

  private final Set<String> streamsExpectingHeader = new HashSet<>();
  private final Map<String, Object> headers = new HashMap<>();
  private final Map<String, List<Packet>> packets = new LinkedHashMap<>();
  private boolean started;
  private boolean closed;

  public synchronized void addStreamNameExpectingHeader(String streamName) {
    streamsExpectingHeader.add(streamName);
  }

  /** Kept only for a stream that expects a header. */
  public synchronized void setStreamHeader(String streamName, Object header) {
    if (streamsExpectingHeader.contains(streamName)) {
      headers.put(streamName, header);
    }
  }

  public synchronized void addPacketToInputStream(String streamName, Object value, long timestamp) {
    if (!started || closed) {
      throw new MediaPipeException("Graph takes no packets for " + streamName + " now");
    }
    packets.computeIfAbsent(streamName, name -> new ArrayList<>())
        .add(new Packet(value, timestamp));
  }

  public synchronized void startRunningGraph() {
    if (started) {
      throw new MediaPipeException("Graph is already running");
    }
    started = true;
  }

  public synchronized void closeAllInputStreams() {
    closed = true;
  }

  /** With no calculators, the graph is done once its inputs are closed. */
  public void waitUntilGraphDone() {}

  /** Step mode paces calculators; this stand-in has none. */
  public void setStepMode(boolean stepMode) {}

  public synchronized void tearDown() {
    headers.clear();
    packets.clear();
  }

  /** Each input stream that got packets, with its packets in order. */
  public synchronized Map<String, List<Packet>> getInputPackets() {
    return new LinkedHashMap<>(packets);
  }

  public synchronized Object getStreamHeader(String streamName) {
    return headers.get(streamName);
  }
}
