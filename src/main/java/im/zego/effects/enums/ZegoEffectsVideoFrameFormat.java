package im.zego.effects.enums;

/**
 * 视频帧格式
 * Video frame format
 */
public enum ZegoEffectsVideoFrameFormat {
    //YUV 三平面 YUV in three planes
    I420,

    //YUV 双平面 UV 交错 YUV in two planes, UV interleaved
    NV12,

    //YUV 双平面 VU 交错 YUV in two planes, VU interleaved
    NV21,

    //RGBA 32 位 RGBA, 32 bits
    RGBA32,

    //BGRA 32 位 BGRA, 32 bits
    BGRA32
}
