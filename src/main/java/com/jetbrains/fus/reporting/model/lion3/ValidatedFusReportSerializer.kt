/*
 * Converts a ValidatedFusReport to and from one JSON object, and works only with kotlinx JSON
 * encoders and decoders. serialize builds the object from the scalar fields plus a "records"
 * array, encoding each record with the shared ValidatedFusRecordSerializer. deserialize reads the
 * same keys back and decodes each array element with that same serializer. Any non-JSON format is
 * rejected with IllegalArgumentException.
 */
package com.jetbrains.fus.reporting.model.lion3

import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.boolean

class ValidatedFusReportSerializer : KSerializer<ValidatedFusReport> {


  private val recordSerializer = ValidatedFusRecordSerializer()

  override fun serialize(encoder: Encoder, value: ValidatedFusReport) {
    // The cast is required because the whole body is emitted through encodeJsonElement, which only
    // JsonEncoder offers.
    val jsonEncoder = encoder as? JsonEncoder ?: throw IllegalArgumentException("JSON encoder expected")

    val obj = buildJsonObject {
      put("product", JsonPrimitive(value.product))
      put("device", JsonPrimitive(value.device))
      put("recorder", JsonPrimitive(value.recorder))

      // A null flag leaves the key out rather than writing JSON null; deserialize then reads the
      // missing key back as null.
      if (value.internal != null) {
        put("internal", JsonPrimitive(value.internal))
      }

      // Records are encoded with the encoder's own Json instance, so its configuration also
      // applies to each nested record.
      put("records", jsonArray(value.records.map { jsonEncoder.json.encodeToJsonElement(recordSerializer, it) }))
    }

    jsonEncoder.encodeJsonElement(obj)
  }

  override fun deserialize(decoder: Decoder): ValidatedFusReport {
    val jsonDecoder = decoder as? JsonDecoder ?: throw IllegalArgumentException("JSON decoder expected")

    val jsonObject = jsonDecoder.decodeJsonElement().jsonObject

    // "product" and "device" are required; a missing key throws NullPointerException from the !!.
    val product = (jsonObject["product"]!!).jsonPrimitive.asString()
    val device = (jsonObject["device"]!!).jsonPrimitive.asString()
    // A missing "recorder" defaults to "FUS". A non-boolean "internal" value makes .boolean throw.
    val recorder = jsonObject["recorder"]?.jsonPrimitive?.asString() ?: "FUS"
    val internal = jsonObject["internal"]?.jsonPrimitive?.boolean

    // "records" must be present. An empty array yields an empty list.
    val records = (jsonObject["records"]!!).jsonArray.map { jsonDecoder.json.decodeFromJsonElement(recordSerializer, it) }

    return ValidatedFusReport(product, device, recorder, internal, records)
  }

  /**
   * The descriptor only names the class and declares no elements, because encoding bypasses
   * element-wise writing.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport")

}
