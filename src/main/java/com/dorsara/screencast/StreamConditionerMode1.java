package com.dorsara.screencast;

/**
 * Adaptive bit rate mode 1: while the network is slow, the bit rate goes down one step per check.
 */
final class StreamConditionerMode1 extends StreamConditionerBase {
    @Override
    int lower(int current, int carried) {
        return current - step();
    }
}
