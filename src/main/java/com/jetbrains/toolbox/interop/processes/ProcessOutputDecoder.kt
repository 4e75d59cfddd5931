/*
 * Turns raw process output bytes into text chunks for a callback. Text is handed out only up to
 * the last line break, unless a buffer is getting full or input ends. Callers fill the byte
 * buffer, call decode after each read and call end once at the finish. Between calls both buffers
 * stay in write mode, because every access goes through flip and then compact.
 */
package com.jetbrains.toolbox.interop.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {

    /**
     * Malformed or unmappable bytes become ? instead of throwing, so a bad sequence never stops
     * the stream.
     */
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("?")
    }

    fun decode(buff: ByteBuffer) {
        // With endOfInput false, a split multibyte sequence stays unread in buff, and compact
        // keeps it for the next read.
        buff.flipped { decoder.decode(it, outputBuff, false) }
        outputBuff.flipped {
            val posCR = it.lastIndexOfAny(charArrayOf('\r', '\n'))
            if (posCR > 0) {
                callback.invoke(it.subSequence(0, posCR + 1).toString())
                // Moving the position past the terminator makes compact keep only the unterminated
                // tail; for "ab\ncd" the callback gets "ab\n" and "cd" waits.
                outputBuff.position(posCR + 1)
            }
        }

        // After compact, remaining is free space; with capacity 300, fewer than 200 free slots
        // force out the pending text without waiting for a line break.
        if (buff.remaining() < buff.capacity() * 2 / 3) force()
        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) force()
    }

    fun force() {
        outputBuff.flipped {
            val str = it.toString()
            if (str.isNotEmpty())
                callback(str)
        }
        outputBuff.clear()
    }

    fun end(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(it, outputBuff, true)
        }
        // Flushing lets the decoder write out any state left after the last input, before force
        // hands out everything that remains.
        decoder.flush(outputBuff)
        force()
    }

    private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
        flip()

        try {
            return action(this)
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
        flip()

        try {
            return action(this)
        } finally {
            compact()
        }
    }

}
