package com.dorsara.screencast;

/**
 * Adaptive bit rate mode 2: the bit rate goes down at once to what the network carried, at least
 * one step.
 */
final class StreamConditionerMode2 extends StreamConditionerBase {
    @Override
    int lower(int current, int carried) {
        return Math.min(carried, current - step());
    }
}
