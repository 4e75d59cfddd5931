// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.model.metadata), which is not to
// be used: the allowed list of usage events (fus-whitelist.json and the one the statistics config names).
//
// {
//   "enums":   { "product": ["IIU", "PS", ...], ... },          named value lists the rules refer to
//   "regexps": { "version": "[0-9]+(\\.[0-9]+)*", ... },          named patterns the rules refer to
//   "groups": [ {
//     "id": "toolbox.os",
//     "versions": [ { "from": "1", "to": "3" } ],                  group versions allowed (from inclusive, to
//     "builds":   [ { "from": "2.0" } ],                           exclusive); product builds allowed; none = any
//     "events":   [ "name", "version" ],                           event ids allowed
//     "fields":   { "os": ["{enum:Linux/other|Windows}"], "os_version": ["{regexp#version}"] }
//   } ]
// }
// A field's value must pass one of its rules: "{enum#name}", "{regexp#name}" (a named list or pattern),
// "{enum:a|b}", "{regexp:pattern}" (given inline), "{int}", "{float}", "{bool}", or a literal value.
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.Serializable

@Serializable
class EventGroupRemoteDescriptors(
  val groups: List<EventGroupRemoteDescriptor> = emptyList(),
  val enums: Map<String, List<String>> = emptyMap(),
  val regexps: Map<String, String> = emptyMap(),
) {
  @Serializable
  class EventGroupRemoteDescriptor(
    val id: String,
    val versions: List<Range> = emptyList(),
    val builds: List<Range> = emptyList(),
    val events: List<String> = emptyList(),
    val fields: Map<String, List<String>> = emptyMap(),
  )

  @Serializable
  class Range(val from: String? = null, val to: String? = null)
}
