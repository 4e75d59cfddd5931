/*
 * Supplies a freshly configured XML Transformer on each call. The Transformer writes standalone,
 * UTF-8, 2-space-indented XML with a system DOCTYPE of roles.dtd.
 */
package com.jetbrains.toolbox.interop

import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

private object XmlTransformerProvider : () -> Transformer
{
    override fun invoke(): Transformer
    {
        return TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.STANDALONE, "yes")
            setOutputProperty(OutputKeys.METHOD, "xml")
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "roles.dtd")
            // Sets the indent width through the Apache xalan-specific output property, which
            // OutputKeys does not cover.
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        }
    }
}
