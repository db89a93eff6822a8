package com.dorsara.screencast;

// SKELETON: to be written
final class StreamConditionerMode1 extends StreamConditionerBase {
}
