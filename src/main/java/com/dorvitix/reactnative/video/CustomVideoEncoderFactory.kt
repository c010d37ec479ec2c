/*
 * Keeps the three constructor arguments only to build a DefaultVideoEncoderFactory on first use.
 * After that, both the codec list and each encoder request pass straight through to that one
 * instance.
 */
package com.dorvitix.reactnative.video

import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

/**
 * Hands on to WebRTC's DefaultVideoEncoderFactory, created on first use: its software part needs
 * WebRTC's native library, not loaded yet when setup runs.
 */
class CustomVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean
) : VideoEncoderFactory {
    /**
     * Kotlin's lazy is synchronized by default, so two threads that ask at the same first moment
     * still build only one factory.
     */
    private val factory by lazy {
        DefaultVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile)
    }

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = factory.createEncoder(info)

    override fun getSupportedCodecs(): Array<VideoCodecInfo> = factory.supportedCodecs
}
