package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Checks the requirements of a feed item against the capabilities of this machine.
 *
 * Requirements are an object of capability name to condition. A condition is a value (the
 * capability must equal it), an array (it must equal one of them) or an object of operators:
 * `eq`, `ne`, `in`, `not_in`, `gt`, `gte`/`min`, `lt`, `lte`/`max`. The names `all`, `any` and
 * `not` combine requirement objects. Versions compare part by part.
 */
class Query(private val capabilities: Map<String, Any>) {

    /**
     * Returns the requirements that are not met; an empty list means the item is compatible.
     */
    fun evaluate(requirements: JsonObject): List<String> = requirements.flatMap { (key, condition) ->
        when (key) {
            "all" -> (condition as? JsonArray ?: JsonArray(listOf(condition))).flatMap { evaluate(it.asObject(key)) }
            "any" -> {
                // A single object is taken as a one-element list, for all as well as any.
                val alternatives = (condition as? JsonArray ?: JsonArray(listOf(condition))).map { evaluate(it.asObject(key)) }
                // An empty list is met. Otherwise one alternative with no failures is enough. For
                // example, [{"os":"linux"},{"os":"mac"}] on mac gives [[failure], []] and passes.
                if (alternatives.isEmpty() || alternatives.any { it.isEmpty() }) emptyList()
                else listOf("none of ${alternatives.joinToString(" | ") { it.joinToString(", ") }}")
            }
            "not" -> if (evaluate(condition.asObject(key)).isEmpty()) listOf("not $condition") else emptyList()
            else -> checkCapability(key, condition)
        }
    }

    /**
     * Returns one message when the condition fails, or none when it is met.
     */
    private fun checkCapability(key: String, condition: JsonElement): List<String> {
        // A capability this machine does not report fails every condition, even ne and not_in.
        val actual = capabilities[key] ?: return listOf("$key is unknown (required $condition)")
        // Every operator in an object must hold, e.g. {"gte":"2","lt":"4"} needs 2 <= value < 4. A
        // bare value or an array means in.
        val met = when (condition) {
            is JsonObject -> condition.all { (op, expected) -> check(actual, op, expected) }
            else -> check(actual, "in", condition)
        }
        // E.g. os = mac (required "linux"); the condition prints as JSON.
        return if (met) emptyList() else listOf("$key = $actual (required $condition)")
    }

    private fun check(actual: Any, op: String, expected: JsonElement): Boolean {
        // A single expected value becomes a one-element list of text.
        val values = (expected as? JsonArray ?: JsonArray(listOf(expected))).map { it.asText() }
        // Every operator except in and not_in compares against the first value only. An empty
        // array makes in false and not_in true.
        val value = values.firstOrNull() ?: ""
        // An unknown operator is never met.
        return when (op) {
            "eq" -> compare(actual, value) == 0
            "ne" -> compare(actual, value) != 0
            "in" -> values.any { compare(actual, it) == 0 }
            "not_in" -> values.none { compare(actual, it) == 0 }
            "gt" -> compare(actual, value) > 0
            "gte", "min" -> compare(actual, value) >= 0
            "lt" -> compare(actual, value) < 0
            "lte", "max" -> compare(actual, value) <= 0
            else -> false
        }
    }

    /**
     * Versions compare part by part, so 2.10 > 2.9. Numbers compare as doubles, and text that is
     * not a number becomes NaN, which ranks above every number. Anything else compares as
     * lower-case text, so "10" < "9".
     */
    private fun compare(actual: Any, expected: String): Int = when (actual) {
        is Version -> actual.compareTo(Version(expected))
        is Number -> actual.toDouble().compareTo(expected.toDoubleOrNull() ?: Double.NaN)
        else -> actual.toString().lowercase().compareTo(expected.lowercase())
    }

    /**
     * Arrays and objects become their JSON text so that they can still be compared as strings.
     */
    private fun JsonElement.asText(): String = when (this) {
        is JsonNull -> ""
        is JsonPrimitive -> contentOrNull ?: ""
        else -> toString()
    }

    /**
     * Throws IllegalArgumentException, which fails the whole evaluate call, when all, any or not
     * holds anything but objects.
     */
    private fun JsonElement.asObject(key: String): JsonObject =
        this as? JsonObject ?: throw IllegalArgumentException("'$key' expects requirement objects, got $this")
}
