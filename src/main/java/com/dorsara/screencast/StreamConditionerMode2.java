package com.dorsara.screencast;

// SKELETON: to be written
final class StreamConditionerMode2 extends StreamConditionerBase {
}
