// A stand-in for the backend's images (banners, WeChat QR, team logos), not the real art: every
// picture the stub serves is a solid colour made here.
package com.example.zoushitu.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** Encodes a one-colour RGB PNG (8 bits a channel, no filter). */
internal object PlaceholderPng {

    fun solid(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + width * 3)
        for (x in 0 until width) {
            row[1 + x * 3] = (rgb shr 16).toByte()
            row[2 + x * 3] = (rgb shr 8).toByte()
            row[3 + x * 3] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z -> repeat(height) { z.write(row) } }

        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(width); writeInt(height)
            write(byteArrayOf(8, 2, 0, 0, 0)) // depth 8, colour type RGB, deflate, no filter, no interlace
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", header.toByteArray())
        chunk(out, "IDAT", pixels.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(typeBytes); update(data) }
        DataOutputStream(out).apply {
            writeInt(data.size)
            write(typeBytes)
            write(data)
            writeInt(crc.value.toInt())
        }
    }
}
