/*
 * Serializes strings unchanged and interns each decoded one, so equal strings read from serialized
 * data share a single instance.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class InterningStringSerializer : KSerializer<String> {

    private val serializer = String.serializer()
    override val descriptor: SerialDescriptor = serializer.descriptor

    override fun serialize(encoder: Encoder, value: String) {
        serializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): String {
        // intern returns the JVM's pooled copy, so repeated values don't each keep their own
        // object.
        return serializer.deserialize(decoder).intern()
    }

}
