package im.zego.effects.entity;

import im.zego.effects.enums.ZegoEffectsVideoFrameFormat;

/**
 * 视频帧基本信息
 * Basic information for video frames
 */
public class ZegoEffectsImageBuffer {
    /** 内存地址
     * memory address */
    public byte[] buffer;
    /** 内存长度
     * memory length */
    public int bufferLength;
    /** 内存格式
     * memory format */
    public ZegoEffectsVideoFrameFormat format;
    /** 宽
     * width */
    public int width;
    /** 高
     * height */
    public int height;
}
