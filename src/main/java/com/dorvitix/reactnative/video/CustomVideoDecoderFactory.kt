/*
 * Both overrides go through one DefaultVideoDecoderFactory built on first use, so creating this
 * wrapper touches no WebRTC code until a codec list or a decoder is asked for.
 */
package com.dorvitix.reactnative.video

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory

/** Hands on to WebRTC's DefaultVideoDecoderFactory, created on first use as for the encoder. */
class CustomVideoDecoderFactory : VideoDecoderFactory {
    /**
     * The null argument gives the default factory no shared EGL context.
     */
    private val factory by lazy { DefaultVideoDecoderFactory(null) }

    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = factory.createDecoder(info)

    override fun getSupportedCodecs(): Array<VideoCodecInfo> = factory.supportedCodecs
}
