package com.lanvotro.imite.trackvideo

/**
 * 视频编码 Profile。
 *
 * 编码器名称、分辨率、帧率、码率由 [VideoEncoderProfileSelector] 根据
 * 设备编码器能力与屏幕实际尺寸选取。
 */
data class EncoderProfile(
    val encoderName: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrate: Int,
)
