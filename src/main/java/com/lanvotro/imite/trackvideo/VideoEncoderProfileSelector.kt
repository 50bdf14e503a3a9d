/*
 * Chooses an H.264 encoder profile for screen recording, or returns null. select first gathers
 * every hardware video/avc encoder, leaving out names that isSoftwareEncoder matches. For each
 * encoder it tries screen-proportional sizes over the short-side tiers at 30 and then 24 fps, and
 * returns the first combination the capabilities accept. The bitrate comes from a bits-per-pixel
 * estimate clamped to fixed limits and, when available, to the encoder's own range. If no tier
 * passes, a fixed-size fallback is returned on the first encoder whose capabilities load.
 */
package com.lanvotro.imite.trackvideo

import android.media.MediaCodecList
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * 根据设备编码器能力与屏幕实际分辨率选取目标视频编码 Profile。
 *
 * 输出分辨率为屏幕短边缩放至某个硬件支持档位后的等比例尺寸，
 * 只使用 `MediaCodecList` 公共能力 API。
 *
 * 选取策略：
 *   1. 枚举系统编码器列表时**显式排除软件 codec（OMX.google./c2.android./.sw.）**，
 *      只使用硬件 video/avc 编码器；
 *   2. 按屏幕短边阶梯 [1080,720,540] 从大到小尝试，帧率依次尝试 30、24：
 *      areSizeAndRateSupported(width,height,fps) 成立即采用；
 *   3. 所有档位都失败走 fallback（短边 min(720, 屏幕短边) @30fps），同样要求硬件编码器；
 *   4. 没有可用编码器时返回 null。
 */
object VideoEncoderProfileSelector {
    const val TAG = "TrackVideo"
    const val MIME_AVC = "video/avc"

    /** 短边阶梯（从大到小）；单位：px。 */
    private val SHORT_SIDE_TIERS = intArrayOf(1080, 720, 540)

    /** 宽高最小对齐值（px）。 */
    private const val MIN_ALIGNMENT = 16

    /** 每像素每帧 bpp 系数（经验值）。 */
    private const val BPP = 0.12

    /** 码率下限（bit/s）。 */
    private const val BITRATE_MIN_BPS = 1_000_000

    /** 码率上限（bit/s）。 */
    private const val BITRATE_MAX_BPS = 20_000_000

    /** 所有阶梯都失败时使用的 fallback 短边上限。 */
    private const val FALLBACK_WIDTH = 720

    /**
     * 判定是否为软件编码器：名称以 `omx.google`、`c2.android` 开头，
     * 或包含 `.sw.`（忽略大小写）。
     */
    private fun isSoftwareEncoder(name: String): Boolean {
        // The name is lowercased once so that all three checks ignore case.
        val lower = name.lowercase()
        return lower.startsWith("omx.google") ||
            lower.startsWith("c2.android") ||
            lower.contains(".sw.")
    }

    /** 按 alignment（至少 16）向下对齐，结果不小于对齐值。 */
    private fun alignDown(value: Int, alignment: Int): Int {
        // The alignment is raised to at least 16, and the result is never below it. For example,
        // 1080 gives 67 × 16 = 1072, and 10 gives 0, which is raised to 16.
        val a = max(alignment, MIN_ALIGNMENT)
        val down = (value / a) * a
        return max(a, down)
    }

    /**
     * Returns a profile whose width is derived from the short side and whose height comes from the
     * long side; it returns null when no hardware AVC encoder exists or when every encoder's
     * capabilities fail to load.
     */
    fun select(screenShortSide: Int, screenLongSide: Int): EncoderProfile? {
        // REGULAR_CODECS lists only codecs meant for normal playback and encoding use.
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val encoders = list.codecInfos
            .filter { info ->
                try {
                    // Any exception while inspecting a codec removes it from consideration instead
                    // of aborting selection.
                    if (!info.isEncoder) return@filter false
                    info.supportedTypes.any { it.equals(MIME_AVC, ignoreCase = true) } &&
                        // 只使用硬件编码器，见类头文档。
                        !isSoftwareEncoder(info.name)
                } catch (e: Exception) {
                    false
                }
            }
        if (encoders.isEmpty()) {
            Log.e(TAG, "EncoderSelector: no hardware video/avc encoder found")
            return null
        }

        // 阶梯选择：对每个硬件编码器枚举分辨率阶梯。
        for (codec in encoders) {
            val caps = try {
                codec.getCapabilitiesForType(MIME_AVC)
            } catch (e: Exception) {
                continue
            }
            // An encoder with no video capabilities is skipped.
            val videoCaps = caps.videoCapabilities ?: continue

            // When the range cannot be read, the clamp below falls back to the fixed 1M–20M bounds
            // only.
            val bitrateRange = try {
                videoCaps.bitrateRange
            } catch (e: Exception) {
                null
            }
            val widthAlign = try {
                videoCaps.widthAlignment
            } catch (e: Exception) {
                MIN_ALIGNMENT
            }
            val heightAlign = try {
                videoCaps.heightAlignment
            } catch (e: Exception) {
                MIN_ALIGNMENT
            }

            // Tiers are capped at the screen's short side and then deduplicated; for a 480 px
            // short side, all three become 480, so it is tried only once.
            for (tierShort in SHORT_SIDE_TIERS.map { min(screenShortSide, it) }.distinct()) {
                val width = alignDown(tierShort, widthAlign)
                // The height keeps the screen ratio. For 1080×2400, the width is 1072, the height
                // is 2400 × 1072 / 1080 = 2382, which aligns down to 2368. max(…, 1) prevents
                // division by zero.
                val height = alignDown((screenLongSide * width.toDouble() / max(screenShortSide, 1)).toInt(), heightAlign)
                // 30 fps is preferred; 24 fps is tried only when the size is rejected at 30, and
                // the first accepted pair returns immediately.
                for (fps in intArrayOf(30, 24)) {
                    val ok = try {
                        videoCaps.areSizeAndRateSupported(width, height, fps.toDouble())
                    } catch (e: Exception) {
                        false
                    }
                    if (!ok) continue

                    // 按 BPP 计算码率后夹紧到 [max(1M, rangeLower), min(20M, rangeUpper)]，
                    // 不超出编码器支持区间。
                    val rawBitrate = (width * height * fps * BPP).toInt()
                    val clampedBitrate = if (bitrateRange != null) {
                        val lo = max(bitrateRange.lower, BITRATE_MIN_BPS)
                        val hi = min(bitrateRange.upper, BITRATE_MAX_BPS)
                        rawBitrate.coerceIn(lo, hi)
                    } else {
                        rawBitrate.coerceIn(BITRATE_MIN_BPS, BITRATE_MAX_BPS)
                    }
                    Log.i(
                        TAG,
                        "EncoderSelector: encoder=${codec.name}, ${width}x$height@${fps}fps, " +
                            "bitrate=$clampedBitrate bps (raw=$rawBitrate, " +
                            "clamp=${BITRATE_MIN_BPS}~${BITRATE_MAX_BPS})",
                    )
                    return EncoderProfile(
                        encoderName = codec.name,
                        width = width,
                        height = height,
                        fps = fps,
                        bitrate = clampedBitrate,
                    )
                }
            }
        }

        // Fallback：所有阶梯失败时短边取 min(720, 屏幕短边) @30fps，
        // 长边按比例放大。
        for (codec in encoders) {
            try {
                codec.getCapabilitiesForType(MIME_AVC)
            } catch (e: Exception) {
                continue
            }

            // The fixed 16 px alignment is used here, not the encoder's own value; a 1080 short
            // side gives 720.
            val fbWidth = alignDown(min(FALLBACK_WIDTH, screenShortSide), MIN_ALIGNMENT)
            val fbHeight = alignDown((fbWidth.toDouble() * screenLongSide / max(screenShortSide, 1)).toInt(), MIN_ALIGNMENT)
            val fbFps = 30
            // fallback 分支同样夹紧码率。
            val rawFbBitrate = (fbWidth * fbHeight * fbFps * BPP).toInt()
            // Only the fixed limits apply here. For 720×1600 at 30 fps, the raw value is 4,147,200
            // bps, which is kept unchanged.
            val clampedFbBitrate = rawFbBitrate.coerceIn(BITRATE_MIN_BPS, BITRATE_MAX_BPS)
            val fallback = EncoderProfile(
                encoderName = codec.name,
                width = fbWidth,
                height = fbHeight,
                fps = fbFps,
                bitrate = clampedFbBitrate,
            )
            Log.w(
                TAG,
                "EncoderSelector: fallback profile ${fallback.width}x${fallback.height}@${fallback.fps} " +
                    "on ${codec.name}",
            )
            return fallback
        }

        // Reached only when getCapabilitiesForType threw for every hardware encoder.
        Log.e(TAG, "EncoderSelector: all tiers failed -> ENCODER_UNSUPPORTED")
        return null
    }
}
