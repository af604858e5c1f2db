package ru.telrodex.client

import com.google.zxing.BarcodeFormat
import com.google.zxing.Binarizer
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Разбор QR-ссылки подключения вида `belrilix://…`.
 *
 * Распознавание с фото не имеет права уронить процесс ни мусором, ни
 * гигантским битмапом — любой отказ здесь означает «QR не найден».
 */
object QrDecode {

    /** Префикс принимаемой ссылки. */
    private const val SCHEME = "belrilix://"

    /** Наибольшая сторона битмапа, к которой sampleSize подбирает шаг. */
    const val MAX_SIDE = 2048

    /**
     * Search harder and allow only QR_CODE; shared by every decode call.
     */
    private val hints = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    )

    /** Принимаемая ссылка или null. */
    fun accept(text: String?): String? {
        val link = text?.trim() ?: return null
        return link.takeIf { it.startsWith(SCHEME) && it.length <= 12011 }
    }

    /** Распознавание из камерного кадра; (left, top, cropWidth, cropHeight) — окно кадрирования. */
    fun fromLuminance(
        y: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        left: Int = 0,
        top: Int = 0,
        cropWidth: Int = width - left,
        cropHeight: Int = height - top,
    ): String? {
        val source = source(y, width, height, rowStride, left, top, cropWidth, cropHeight)
            ?: return null
        return read(source, thorough = false)
    }

    /** Распознавание из ARGB-буфера декодированного фото. */
    fun fromArgb(pixels: IntArray, width: Int, height: Int): String? {
        // Long product avoids Int overflow on huge dimensions.
        if (width <= 0 || height <= 0 || width.toLong() * height > pixels.size) return null
        // В grayscale с весами BT.601; альфу смешиваем с белым, прозрачный QR
        // не должен стать чёрным квадратом.
        val gray = ByteArray(width * height)
        for (i in gray.indices) {
            val px = pixels[i]
            val a = px ushr 24
            // Weights sum to 1024, so shr 10 divides back; pure white gives 255.
            val lum = ((px shr 16 and 0xFF) * 306 +
                (px shr 8 and 0xFF) * 601 +
                (px and 0xFF) * 117) shr 10
            // Alpha 0 gives 255 (white) whatever the colour; alpha 255 keeps lum unchanged.
            gray[i] = ((lum * a + (255 - a) * 255) / 255).toByte()
        }
        val source = source(gray, width, height, width, 0, 0, width, height)
            ?: return null
        return read(source, thorough = true)
    }

    /** Шаг прорежения (степень двойки), чтобы сторона вышла ≤ [MAX_SIDE]. */
    fun sampleSize(width: Int, height: Int): Int {
        // Long keeps the ceiling sum below from overflowing near Int.MAX_VALUE.
        val longSide = maxOf(width, height).toLong()
        var inSample = 1
        // Ceiling division; a 5000-pixel side gives 2 (2500), then 4 (1250), so 4.
        while ((longSide + inSample - 1) / inSample > MAX_SIDE) inSample *= 2
        return inSample
    }

    private fun source(
        y: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int,
        left: Int,
        top: Int,
        cropWidth: Int,
        cropHeight: Int,
    ): LuminanceSource? {
        // Bad geometry returns null, which callers treat as no QR.
        if (
            width <= 0 || height <= 0 || rowStride < width ||
            left < 0 || top < 0 ||
            cropWidth <= 0 || cropHeight <= 0 ||
            cropWidth > width - left || cropHeight > height - top
        ) return null
        // Offset just past the last cropped pixel: the last row needs only left + cropWidth bytes,
        // not a full stride. Long avoids Int overflow.
        val end = (top + cropHeight - 1).toLong() * rowStride + left + cropWidth
        if (end > y.size) return null // буфер короче заявленных размеров
        return PlanarYUVLuminanceSource(
            y, rowStride, height, left, top, cropWidth, cropHeight, false,
        )
    }

    private fun read(source: LuminanceSource, thorough: Boolean): String? {
        // Обе полярности: QR может быть инвертирован целиком.
        for (polarity in listOf(source, source.invert())) {
            read(HybridBinarizer(polarity))?.let { return it }
            // Camera frames (thorough = false) try only the hybrid binarizer for each polarity.
            if (!thorough) continue
            // Для фото дополнительно пробуем глобальный бинаризатор.
            read(GlobalHistogramBinarizer(polarity))?.let { return it }
        }
        return null
    }

    private fun read(binarizer: Binarizer): String? {
        val text = try {
            QRCodeReader().decode(BinaryBitmap(binarizer), hints).text
        } catch (_: ReaderException) {
            return null
        } catch (_: RuntimeException) {
            return null // любой сбой разбора — тоже «не QR»
        }
        // Blank decoded text counts as no QR.
        return text?.takeIf { it.isNotBlank() }
    }
}
