/*
 * Fills the shared WebRTCModuleOptions instance with custom video encoder and decoder factories
 * and a Java audio device module. Fields on that instance are assigned, not merged, so each setup
 * call replaces whatever factories or audio module were set before.
 */
package com.dorvitix.reactnative

import android.content.Context
import android.os.Build
import com.dorvitix.reactnative.audio.AudioType
import com.dorvitix.reactnative.video.CustomVideoDecoderFactory
import com.dorvitix.reactnative.video.CustomVideoEncoderFactory
import com.oney.WebRTCModule.WebRTCModuleOptions
import org.webrtc.audio.JavaAudioDeviceModule

object LiveKitReactNative {
    /**
     * JvmStatic and JvmOverloads together let Java callers write LiveKitReactNative.setup(context)
     * and get the default audio type.
     */
    @JvmStatic
    @JvmOverloads
    fun setup(context: Context, audioType: AudioType = AudioType.CommunicationAudioType()) {
        val options = WebRTCModuleOptions.getInstance()

        options.videoEncoderFactory = CustomVideoEncoderFactory(
            eglContext = null,
            enableIntelVp8Encoder = true,
            enableH264HighProfile = true
        )

        options.videoDecoderFactory = CustomVideoDecoderFactory()

        // Hardware echo cancellation and noise suppression only from Android 10 (API 29) on
        val enableHardwareAudioProcessing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        // Audio attributes come from the given AudioType, so the default CommunicationAudioType
        // applies unless a caller passes another.
        options.audioDeviceModule = JavaAudioDeviceModule.builder(context)

                .setUseHardwareAcousticEchoCanceler(enableHardwareAudioProcessing)
                .setUseHardwareNoiseSuppressor(enableHardwareAudioProcessing)
                .setAudioAttributes(audioType.audioAttributes)

                .createAudioDeviceModule()
    }
}
