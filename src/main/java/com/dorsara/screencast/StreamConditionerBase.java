package com.dorsara.screencast;

import com.dorsara.libstream.Streamer;

import java.util.Set;

// SKELETON: to be written
abstract class StreamConditionerBase {
    void start(Streamer streamer, int bitrate, Set<Integer> connections) {
    }

    void stop() {
    }

    void addConnection(int connectionId) {
    }

    void removeConnection(int connectionId) {
    }
}
