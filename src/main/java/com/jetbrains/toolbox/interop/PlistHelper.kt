/*
 * Reads and rewrites the Contents/Info.plist file inside an application bundle directory, using
 * the JDK DOM parser and XML transformer. Each public entry point parses the plist through
 * openInfoPlist, finds the wanted key elements with findKeys, and then reads or replaces the
 * string element that follows each key. patchPlist removes selected entries, appends fresh
 * key/string pairs to the root's last dict, and writes the document back over the same file.
 * readPlist picks an icon path with a fallback, and resolveExecutablePath maps CFBundleExecutable
 * to a file under Contents/MacOS. Nothing is kept between calls, so every call parses the file
 * again.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.errorResult
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Utility for reading and patching Info.plist files of application bundles.
 */
class PlistHelper {
    /**
     * Input to patchPlist: version is written under three version keys, and bundleIdentifier is
     * written after a fixed prefix rather than as given.
     */
    data class PListUpdate(
        val bundleName: String,
        val bundleIdentifier: String,
        val version: String,
        val targetLocation: String,
        val iconFilePath: String
    )

    /**
     * Result of readPlist: targetLocation is the bundle's absolute path, and iconFilePath is
     * either the bundle's own icon or the fallback icon.
     */
    data class PListParsed(
        val targetLocation: String,
        val iconFilePath: String
    )

    companion object {
        /**
         * Removes the existing entries before appending, so each of the seven keys ends up with
         * exactly one new entry in the root's last dict.
         */
        fun patchPlist(path: File, parsed: PListUpdate) {
            val doc = openInfoPlist(path)
            val keys = findKeys(
                doc, setOf(
                    "CFBundleName",
                    "CFBundleIdentifier",
                    "CFBundleVersion",
                    "CFBundleLongVersionString",
                    "CFBundleShortVersionString",
                    "CFBundleIconFile",
                    "JetBrainsToolboxApp"
                )
            )

            // Drop existing entries (key and its string value) before writing new ones
            for (node in keys.values) {
                // Both removals use the key's parent, so a key inside a nested dict is removed
                // from that nested dict and not from the root.
                val parent = node.parentNode
                // nextSiblingElement starts at the key itself, so this removes the first string
                // element after it among its siblings.
                parent.removeChild(nextSiblingElement(node, "string"))
                parent.removeChild(node)
            }

            // Only direct children of the root are checked, from the end backwards. A new dict is
            // created if the root has none.
            val dict = lastChildElement(doc.documentElement, "dict")
                ?: doc.documentElement.appendChild(doc.createElement("dict")) as Element

            // Appends only a key element with the given name. Each call is followed by appending
            // its string value, and keeping that pair order keeps the dict valid.
            fun appendKeyAndValue(stringValue: String) {
                dict.appendChild(doc.createElement("key"))
                    .appendChild(doc.createTextNode(stringValue))
            }

            appendKeyAndValue("CFBundleName")
            dict.appendChild(doc.createElement("string"))
                .appendChild(doc.createTextNode(parsed.bundleName))

            appendKeyAndValue("CFBundleIdentifier")
            // For example, a bundleIdentifier of "42" becomes "com.jetbrains.toolbox.linkapp.p42".
            dict.appendChild(doc.createElement("string"))
                .appendChild(
                    doc.createTextNode(
                        "com.jetbrains.toolbox.linkapp.p" + parsed.bundleIdentifier
                    )
                )

            appendKeyAndValue("CFBundleVersion")
            dict.appendChild(doc.createElement("string"))
                .appendChild(doc.createTextNode(parsed.version))

            appendKeyAndValue("CFBundleLongVersionString")
            dict.appendChild(doc.createElement("string"))
                .appendChild(doc.createTextNode(parsed.version))

            appendKeyAndValue("CFBundleShortVersionString")
            dict.appendChild(doc.createElement("string"))
                .appendChild(doc.createTextNode(parsed.version))

            appendKeyAndValue("CFBundleIconFile")
            dict.appendChild(doc.createElement("string"))
                .appendChild(doc.createTextNode(parsed.iconFilePath))

            appendKeyAndValue("JetBrainsToolboxApp")
            dict.appendChild(doc.createElement("string"))
                .appendChild(doc.createTextNode(parsed.targetLocation))

            // Writes back to the same Contents/Info.plist that was parsed, replacing its contents.
            writeToFile(doc, getInfoPlistPath(path))
        }

        fun readPlist(path: File): PListParsed {
            // This fallback is kept unless the bundle names an icon that passes both checks below.
            var iconPath: String = (StandardPaths.applicationDir / "../Resources/JB_256.icns").absolutePath

            val doc = openInfoPlist(path)
            val keys = findKeys(doc, setOf("CFBundleIconFile"))

            // keys holds at most the single CFBundleIconFile entry, so this loop runs at most
            // once.
            for (key in keys.keys) {
                if (key == "CFBundleIconFile") {
                    val extractedIconPath = nextSiblingElement(keys[key]!!, "string")?.textContent

                    if (extractedIconPath?.endsWith(".icns") != true) {
                        Logger.debug("CFBundleIconFile value was incorrect: $extractedIconPath")
                        continue
                    }

                    // For example, the value "app.icns" resolves to
                    // <bundle>/Contents/Resources/app.icns.
                    val extractedIcon = path / "Contents/Resources/$extractedIconPath"
                    if (!extractedIcon.isFile) {
                        Logger.debug("CFBundleIconFile value was incorrect: No file found $extractedIcon")
                        continue
                    }

                    Logger.debug("Found icon file $extractedIcon")
                    iconPath = extractedIcon.absolutePath
                }
            }

            return PListParsed(targetLocation = path.absolutePath, iconFilePath = iconPath)
        }

        fun resolveExecutablePath(appDirectory: File): File? {
            val doc = openInfoPlist(appDirectory)
            val keys = findKeys(doc, setOf("CFBundleExecutable"))
            // Returns null if the key is missing, if its value is empty, or if the resolved file
            // does not exist or cannot be executed.
            val bundleExec = keys["CFBundleExecutable"] ?: return null

            val execName = nextSiblingElement(bundleExec, "string")?.textContent
            if (execName.isNullOrEmpty()) return null

            return (appDirectory / "Contents/MacOS/$execName").also {
                // The path is logged before the existence check, so it also appears in the log
                // when null is returned.
                Logger.debug("Resolved bundle executable path ${it.absolutePath}")
            }.takeIf { it.exists() && it.canExecute() }
        }

        private fun getInfoPlistPath(bundlePath: File): File = bundlePath / "Contents/Info.plist"

        private fun openInfoPlist(bundlePath: File): Document {
            val plist = getInfoPlistPath(bundlePath)
            val errorMessagePrefix = "Failed to open original application Info.plist: $plist"
            val doc = try {
                getDocBuilder().parse(plist)
            } catch (t: Throwable) {
                errorResult("$errorMessagePrefix: ${t.message}", t)
            }

            val rootTagName = doc.documentElement.tagName
            // Only the root tag name is checked; the structure under it is not validated.
            if (rootTagName != "plist") {
                errorResult("Root element should be 'plist' but was $rootTagName")
            }

            return doc
        }

        // Returns the first element named [name] starting from [start] itself and following its siblings
        private fun nextSiblingElement(start: Element, name: String): Element? {
            var elem: Node? = start
            while (elem != null) {
                if ((elem as? Element)?.tagName == name) return elem as Element
                elem = elem.nextSibling
            }
            return null
        }

        /**
         * Looks only at direct children of parent, so a matching dict nested deeper is never
         * returned.
         */
        private fun lastChildElement(parent: Element, name: String): Element? =
            parent.childNodes.let {
                for (i in it.length - 1 downTo 0) {
                    val node = it.item(i) as? Element
                    if (node?.tagName == name) return node as Element
                }
                null
            }

        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            val result = mutableMapOf<String, Element>()

            // getElementsByTagName matches descendants at any depth, so keys in nested dicts are
            // found too. A nested key is visited once for each enclosing dict, and for a key name
            // that occurs more than once, the last match in document order is kept.
            val dictElems = doc.documentElement.getElementsByTagName("dict")
            for (i in 0 until dictElems.length) {
                val dictElem = dictElems.item(i) as? Element ?: continue
                val keyElems = dictElem.getElementsByTagName("key")
                for (j in 0 until keyElems.length) {
                    val keyElem = keyElems.item(j) as? Element ?: continue
                    val key = keyElem.textContent
                    if (key in keysToFind) {
                        result[key] = keyElem
                    }
                }
            }

            return result
        }

        /**
         * A new factory is built on each call. External DTD loading and external general and
         * parameter entities are switched off, so parsing reads only the plist file itself.
         */
        private fun getDocBuilder(): DocumentBuilder = DocumentBuilderFactory.newInstance().run {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            newDocumentBuilder()
        }

        /**
         * Writes the document back with the DOCTYPE it was read with, which the plist tools expect.
         */
        private fun writeToFile(doc: Document, file: File) {
            val transformer = TransformerFactory.newInstance().newTransformer().apply {
                // Indentation may add whitespace text nodes next to the elements that were
                // appended.
                setOutputProperty(OutputKeys.INDENT, "yes")
                setOutputProperty(OutputKeys.ENCODING, "UTF-8")
                doc.doctype?.publicId?.let { setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, it) }
                doc.doctype?.systemId?.let { setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, it) }
            }
            // outputStream truncates the file before writing, and use closes the stream even if
            // transform throws.
            file.outputStream().use { transformer.transform(DOMSource(doc), StreamResult(it)) }
        }
    }
}
