package com.dorvitix.reactnative.audio

import android.media.AudioAttributes

/** The audio attributes that LiveKitReactNative.setup hands to WebRTC's audio device module. */
open class AudioType(val audioAttributes: AudioAttributes) {
    /** Voice communication: the default of setup. */
    class CommunicationAudioType : AudioType(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    )
}
