/*
 * Runs LiveKitReactNative.setup under Robolectric and checks, by type only, what it left in the
 * WebRTCModuleOptions singleton: the custom video encoder and decoder factories and a
 * JavaAudioDeviceModule.
 */
package com.dorvitix.reactnative

import com.dorvitix.reactnative.video.CustomVideoDecoderFactory
import com.dorvitix.reactnative.video.CustomVideoEncoderFactory
import com.oney.WebRTCModule.WebRTCModuleOptions
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.audio.JavaAudioDeviceModule

@RunWith(RobolectricTestRunner::class)
class LiveKitReactNativeTest {
    @Test
    fun setupFillsWebRTCModuleOptions() {
        LiveKitReactNative.setup(RuntimeEnvironment.getApplication())

        val options = WebRTCModuleOptions.getInstance()
        // The is-checks call nothing on the factories, so their lazy inner factories stay unbuilt
        // and no native WebRTC library has to load.
        assertTrue(options.videoEncoderFactory is CustomVideoEncoderFactory)
        assertTrue(options.videoDecoderFactory is CustomVideoDecoderFactory)
        assertTrue(options.audioDeviceModule is JavaAudioDeviceModule)
    }
}
