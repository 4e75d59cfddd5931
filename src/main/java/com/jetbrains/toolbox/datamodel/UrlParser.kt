package com.jetbrains.toolbox.datamodel

/**
 * Parser used in the search of similar projects and repositories.
 * The main target is to find GIT URLs that refer to the same repository.
 */
class UrlParser(
    source: String
)
{

    /**
     * URL regex with explanations
     *
     *```
     * ((?<protocol>\w+)(?:://)){0,1}         # optional protocol group
     * ((?<username>[\w\-\.]+)((?::)(?<password>[^@\s]+)){0,1}(?:@)){0,1}  # optional username-password group
     * (?<host>[^/:\s]+)                      # host section
     * ((?::)(?<port>[0-9]+)){0,1}            # optional port group
     * ((?:[:/])(?<path>([^\s/]+/)*([^\s/]+/|[^\s\?/]+)){0,1}){0,1}  # optional path group (to first ? symbol)
     * ((?:\?)(?<query>[^\s\?]+)){0,1}        # optional query group
     *```
     *
     */
    private val urlRegex = "((?<protocol>\\w+)(?:://)){0,1}((?<username>[\\w\\-\\.]+)((?::)(?<password>[^@\\s]+)){0,1}(?:@)){0,1}(?<host>[^/:\\s]+)((?::)(?<port>[0-9]+)){0,1}((?:[:/])(?<path>([^\\s/]+/)*([^\\s/]+/|[^\\s\\?/]+)){0,1}){0,1}((?:\\?)(?<query>[^\\s\\?]+)){0,1}".toRegex()

    /**
     * Null when the whole source does not match, so every getter below then falls back to "" or
     * null.
     */
    private val parsed = urlRegex.matchEntire(source)

    /**
     * Index 2 is the named protocol group. Indices count every capturing group by its opening
     * parenthesis, so they shift if any group is added before them.
     */
    val protocol: String get() = parsed?.groups?.get(2)?.value ?: ""
    /**
     * Index 7 is the named host group.
     */
    val host: String? get() = parsed?.groups?.get(7)?.value
    // The whole port group, including the leading colon
    val port: String? get() = parsed?.groups?.get(8)?.value
    /**
     * Index 11 is the named path group. It stops before any "?", so query text never reaches the
     * comparison.
     */
    val path: String? get() = parsed?.groups?.get(11)?.value



}
