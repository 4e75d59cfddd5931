// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.model.lion3), which is not to be
// used: the report that is sent, its events in records. ValidatedFusReportSerializer (the program's own)
// writes it for the upload.
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class ValidatedFusReport(
  val product: String,
  val device: String,
  val recorder: String,
  val internal: Boolean?,
  val records: List<ValidatedFusRecord>,
)

@Serializable
class ValidatedFusRecord(val events: List<LogEvent>)

class ValidatedFusRecordSerializer : KSerializer<ValidatedFusRecord> by ValidatedFusRecord.serializer()
