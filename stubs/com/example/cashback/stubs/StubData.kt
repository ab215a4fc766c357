/*
 * StubData: the fixed data of the stand-in backend (StubServer, for the tests and the start
 * command), read from the small JSON and Markdown files in stubs/data/: shops, the banks catalog
 * with its category -> MCC mapping, offers and documents. Also makes the offers' small PNG images.
 */
package com.example.cashback.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

internal class Shop(
    val id: Int, val name: String, val city: String, val address: String?,
    val latitude: Double?, val longitude: Double?, val mcc: String, val category: String?,
    val is_approximate_mcc: Boolean,
)

internal class Catalog(
    val banks: Map<String, List<String>>,
    val category_mcc: Map<String, List<String>>,
    val universal: List<String>,
)

internal class Offer(
    val id: Int, val bank: String, val card: String, val product_name: String, val description: String,
    val shop_label: String, val bank_bonus_label: String, val bank_bonus_value: String,
    val service_bonus_label: String, val service_bonus_value: String, val color: String, val conditions: String,
)

internal class Document(val key: String, val title: String, val file: String, val updated_at: String?)

internal class StubData(
    val shops: List<Shop>,
    val catalog: Catalog,
    val offers: List<Offer>,
    val documents: List<Document>,
    val documentText: Map<String, String>,
) {
    /** The catalog category whose MCC list holds [mcc], or null. */
    fun categoryOfMcc(mcc: String): String? =
        catalog.category_mcc.entries.firstOrNull { mcc in it.value }?.key

    /** The MCC codes of a catalog category joined by commas (null for universal or unknown ones). */
    fun mccOfCategory(category: String): String? =
        catalog.category_mcc.entries.firstOrNull { it.key.equals(category, ignoreCase = true) }
            ?.value?.joinToString(",")

    fun isUniversal(category: String) = catalog.universal.any { it.equals(category, ignoreCase = true) }

    companion object {
        /** stubs/data under the project dir (user.dir), or under the nearest parent that has it. */
        fun dataDir(): File {
            System.getProperty("cashback.stubs.data")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                File(dir, "stubs/data").takeIf { it.isDirectory }?.let { return it }
                dir = dir.parentFile
            }
            error("stubs/data not found from ${System.getProperty("user.dir")}")
        }

        fun load(dir: File = dataDir()): StubData {
            val gson = Gson()
            fun <T> read(name: String, type: TypeToken<T>): T =
                gson.fromJson(File(dir, name).readText(), type.type)
            val documents = read("documents.json", object : TypeToken<List<Document>>() {})
            return StubData(
                shops = read("shops.json", object : TypeToken<List<Shop>>() {}),
                catalog = read("banks.json", object : TypeToken<Catalog>() {}),
                offers = read("offers.json", object : TypeToken<List<Offer>>() {}),
                documents = documents,
                documentText = documents.associate { it.key to File(dir, "documents/${it.file}").readText() },
            )
        }
    }
}

/** A [w]x[h] RGB PNG: a vertical gradient from [rgb] to a darker shade, encoded by hand. */
internal fun makePng(rgb: Int, w: Int = 240, h: Int = 150): ByteArray {
    val raw = ByteArrayOutputStream()
    for (y in 0 until h) {
        raw.write(0) // filter: none
        val k = 1.0 - 0.45 * y / h
        repeat(w) {
            raw.write(((rgb shr 16 and 0xFF) * k).toInt())
            raw.write(((rgb shr 8 and 0xFF) * k).toInt())
            raw.write(((rgb and 0xFF) * k).toInt())
        }
    }
    val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size)
        val t = type.toByteArray(Charsets.US_ASCII)
        data.write(t); data.write(body)
        data.writeInt(CRC32().apply { update(t); update(body) }.value.toInt())
    }
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    val ihdr = ByteArrayOutputStream().also { b ->
        DataOutputStream(b).apply { writeInt(w); writeInt(h); write(byteArrayOf(8, 2, 0, 0, 0)) }
    }.toByteArray()
    chunk("IHDR", ihdr)
    chunk("IDAT", idat)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
