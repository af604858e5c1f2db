package ru.telrodex.client.ui

import com.google.gson.JsonParser
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.Locale

/**
 * Human-readable strings for the screens. Pure functions of plain inputs
 * (no Android, no Compose); the screens render these verbatim.
 */
object UiText {

    private const val K = 1024.0

    enum class Tone { GOOD, WARN, BAD, NEUTRAL }

    private val MONTHS = listOf(
        "янв.", "февр.", "марта", "апр.", "мая", "июня",
        "июля", "авг.", "сент.", "окт.", "нояб.", "дек.",
    )

    /** Speed as a separate value and unit, e.g. ("1,4", "КБ/с"), ("4", "Б/с"). */
    fun speedParts(bytesPerSecond: Long): Pair<String, String> {
        val (n, unit) = scaled(bytesPerSecond.coerceAtLeast(0))
        return n to "$unit/с"
    }

    /** Traffic rate, e.g. "1,2 КБ/с", "3,4 МБ/с". */
    fun speed(bytesPerSecond: Long): String {
        val (n, unit) = speedParts(bytesPerSecond)
        return "$n $unit"
    }

    /**
     * COMPACT speed for the gauge: whole bytes/s below 1000 ("420 Б/с"), decimal kilobytes
     * below 999.5 КБ ("1,2 КБ/с", "120 КБ/с"), decimal megabytes above ("3,4 МБ/с").
     * Value and unit are returned separately so the screen can draw them in two sizes.
     */
    fun gaugeParts(bytesPerSecond: Long): Pair<String, String> {
        val b = bytesPerSecond.coerceAtLeast(0)
        val (value, unit) = when {
            b < 1_000L -> return b.toString() to "Б/с"
            // Rolls over at 999.5 rather than 1000 so a value that would round to "1000" moves to
            // the next unit instead. For example, 1 023 487 B/s is 999.499 → "999 КБ/с", while 1
            // 023 488 B/s is 0.976 MB → "1,0 МБ/с". Unlike scaled(), there is no ГБ step.
            b / K < 999.5 -> b / K to "КБ/с"
            else -> b / (K * K) to "МБ/с"
        }
        // One decimal below 100 ("9,9 МБ/с"), whole at the boundary
        // ("100 МБ/с" instead of "99,95"→"100,0").
        val text = if (value < 99.95) "%.1f".format(Locale.ROOT, value) else "%.0f".format(Locale.ROOT, value)
        return text.replace('.', ',') to unit
    }

    /** Cumulative traffic, e.g. "420 Б", "1,2 МБ", "3,45 ГБ". Gigabyte values below 10 get
     *  two decimals ("1,23 ГБ"). */
    fun bytes(total: Long): String {
        // The two decimals apply only to ГБ values below 9.95.
        val (n, unit) = scaled(total.coerceAtLeast(0), gigaDecimals = 2)
        return "$n $unit"
    }

    /**
     * Scales a byte count to binary units (÷1024) with auto-rollup at the ×1000 boundary:
     * raw bytes below 1000 as-is, coarser decimal values as they grow. Returns (number, unit).
     * Comma decimal separator (ru), whole values from 10 upward.
     * Shared by speed ("1,2 КБ/с") and volume ("1,2 МБ").
     */
    private fun scaled(b: Long, gigaDecimals: Int = 1): Pair<String, String> = when {
        // The threshold is 1000, not 1024, so 1000–1023 bytes already show as "1,0 КБ" and a raw
        // byte count never has four digits.
        b < 1_000 -> b.toString() to "Б"
        b / K < 999.5 -> number(b / K) to "КБ"
        b / (K * K) < 999.5 -> number(b / (K * K)) to "МБ"
        else -> number(b / (K * K * K), smallDecimals = gigaDecimals) to "ГБ"
    }

    /** Number with [smallDecimals] decimals below 10 ("1,7"), whole from 10 upward ("12", "100"). */
    private fun number(v: Double, smallDecimals: Int = 1): String {
        val text = when {
            // 9.95 is the point where "%.1f" would print "10,0". From there the value is printed
            // whole, so 9.97 → "10".
            v < 9.95 -> "%.${smallDecimals}f".format(Locale.ROOT, v)
            else -> "%.0f".format(Locale.ROOT, v)
        }
        // ru decimal comma.
        return text.replace('.', ',')
    }

    /** Compact "up из total", or "—" when the total is unknown. */
    fun channelsShort(up: Int, total: Int): String =
        if (total > 0) "${up.coerceIn(0, total)} из $total" else "—"

    /** One-line channel progress, e.g. "Каналы 0 из 16"; "Каналы не подключены" when not active,
     *  "Каналы подключаются…" while the total is still unknown. */
    fun channels(up: Int, total: Int, active: Boolean): String = when {
        !active -> "Каналы не подключены"
        total <= 0 -> "Каналы подключаются…"
        else -> "Каналы ${channelsShort(up, total)}"
    }

    /** Elapsed time for the uptime chip, e.g. "01:23:45" / "00:05:09". */
    fun timer(elapsedMs: Long): String {
        val s = elapsedMs.coerceAtLeast(0) / 1000
        val h = s / 3600
        // Hours are not wrapped at 24, so 90 000 s → "25:00:00".
        val m = s / 60 % 60
        val sec = s % 60
        return "%02d:%02d:%02d".format(Locale.ROOT, h, m, sec)
    }

    /** Reassurance line with colour-coding so a stalled session is visible at a glance. */
    fun stability(handshakeAgeSec: Long): Pair<String, Tone> = when {
        // A negative age means no handshake is known yet. The 300 s limit is inclusive.
        handshakeAgeSec < 0 -> "Проверяем связь…" to Tone.NEUTRAL
        handshakeAgeSec <= 300 -> "Защищено · связь стабильна" to Tone.GOOD
        else -> "Сервер давно не отвечал" to Tone.WARN
    }

    /** Russian noun phrase for a switch endpoint; "NONE" is "Нет сети". */
    fun netTitle(kind: String): String = when (kind) {
        "WIFI" -> "Wi\u2011Fi"
        "MOBILE" -> "Мобильная"
        "NONE" -> "Нет сети"
        else -> "Другая сеть"
    }

    /** Short form for mid-sentence placement ("Wi‑Fi → нет сети"). */
    fun netShort(kind: String): String = when (kind) {
        "WIFI" -> "Wi\u2011Fi"
        "MOBILE" -> "мобильная"
        "NONE" -> "нет сети"
        else -> "другая сеть"
    }

    /**
     * One line of the switch history: the time, the route (or, when from == to, the scrubbed
     * note) and the OUTCOME:
     *   - null recoveredInMs → recovery not seen yet ("переключаемся…" / "ждём сеть…");
     *   - negative           → the link did not come back ("связь не вернулась");
     *   - otherwise          → recovered, to the nearest second ("связь вернулась за 3 с").
     */
    fun switchRow(
        atMs: Long,
        from: String,
        to: String,
        recoveredInMs: Long?,
        note: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): SwitchRow {
        val z = Instant.ofEpochMilli(atMs).atZone(zone)
        val time = "%02d:%02d".format(Locale.ROOT, z.hour, z.minute)
        // A step without a network change (from == to) shows its note instead of the route.
        val route = if (from == to && note.isNotBlank()) ScreenWords.scrub(note.trim())
        else "${netShort(from)} → ${netShort(to)}"
        val (result, tone) = when {
            // Only a pending switch to "NONE" waits for a network. Every other target reads as
            // switching.
            recoveredInMs == null -> (if (to == "NONE") "ждём сеть…" else "переключаемся…") to UiText.Tone.WARN
            recoveredInMs < 0L -> "связь не вернулась" to UiText.Tone.BAD
            recoveredInMs < 1000L -> "связь вернулась сразу" to UiText.Tone.GOOD
            else -> "связь вернулась за ${(recoveredInMs + 500) / 1000} с" to UiText.Tone.GOOD
        }
        return SwitchRow(time = time, route = route, result = result, tone = tone)
    }

    data class SwitchRow(
        val time: String,
        val route: String,
        val result: String,
        val tone: Tone,
    ) {
        /** The whole line as one string. */
        val text: String get() = "$time $route, $result"
    }

    /** Banner text for a network switch, e.g. "Сменилась сеть: Wi‑Fi → мобильная". */
    fun switching(from: String, to: String): String =
        "Сменилась сеть: ${netShort(from)} → ${netShort(to)}"

    /** How long the current network was held — "5 мин", "1 ч 20 мин", "3 ч". */
    fun duration(ms: Long): String {
        val min = ms.coerceAtLeast(0) / 60_000
        return when {
            min < 1 -> "меньше минуты"
            min < 60 -> "$min мин"
            // Whole hours drop the minutes: 120 min → "2 ч", 80 min → "1 ч 20 мин".
            min % 60 == 0L -> "${min / 60} ч"
            else -> "${min / 60} ч ${min % 60} мин"
        }
    }

    /** Day-aware local time for a switch entry — "сегодня 14:30", "вчера 13:05",
     *  "3 июня 09:15". `now` is passed in (not read from the clock) to keep this a pure function. */
    fun day(atMillis: Long, nowMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val z = Instant.ofEpochMilli(atMillis).atZone(zone)
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val time = "%02d:%02d".format(Locale.ROOT, z.hour, z.minute)
        val d = z.toLocalDate()
        // Compares calendar dates in [zone], not 24-hour windows. A time later than today falls
        // through to the date form, which has no year.
        return when (d) {
            today -> "сегодня $time"
            today.minusDays(1) -> "вчера $time"
            else -> "${z.dayOfMonth} ${MONTHS[z.monthValue - 1]} $time"
        }
    }

    /** What tapping one destination row should do. */
    enum class Tap { CHOOSE, ALREADY, UNAVAILABLE, WAIT }

    data class CountryRow(
        val sub: String?,
        val selected: Boolean,
        val tap: Tap,
    )

    /**
     * Status line and tap intent for the destination picker: the row being switched to reads
     * "переключаемся…"; a chosen row that isn't current yet reads "выбрано · применяется…",
     * otherwise "выбрано"; the current row reads "сейчас работает"; an unavailable row reads
     * "⏳ временно недоступна".
     */
    fun countryRow(cc: String, ok: Boolean, want: String, current: String, busyCc: String?): CountryRow {
        val selected = cc == want
        /**
         * The order sets priority: the busy row wins, then selected, then current. A row that is
         * both selected and current reads "выбрано", and the current row never shows as
         * unavailable.
         */
        val sub = when {
            cc == busyCc -> "переключаемся…"
            selected && want != current -> "выбрано · применяется…"
            selected -> "выбрано"
            cc == current -> "сейчас работает"
            !ok -> "⏳ временно недоступна"
            cc == "direct" -> "напрямую через наш сервер"
            else -> null
        }
        // A live switch blocks every row.
        val tap = when {
            // WAIT overrides every other intent, even on the selected row.
            busyCc != null -> Tap.WAIT
            selected -> Tap.ALREADY
            !ok -> Tap.UNAVAILABLE
            else -> Tap.CHOOSE
        }
        return CountryRow(sub, selected, tap)
    }

    /** flag is the leading flag emoji and flagCc its lowercase two-letter code (e.g. "ru");
     *  both are null for labels without a flag. */
    data class Label(val flag: String?, val flagCc: String?, val name: String)

    /**
     * Splits a country label into its leading flag emoji (two regional-indicator code points)
     * and the name. If nothing follows the flag, the whole label is used as the name.
     */
    fun label(raw: String): Label {
        val s = raw.trim()
        val cps = s.codePoints().toArray()
        /**
         * Both leading code points must be regional indicators; a lone one is left in the name.
         */
        if (cps.size >= 2 && isRegional(cps[0]) && isRegional(cps[1])) {
            val flag = String(cps, 0, 2)
            // Subtracting the first regional-indicator code point maps each symbol to a letter;
            // for example, the flag made of R and U gives "ru".
            val cc = String(charArrayOf((cps[0] - 0x1F1E6 + 'a'.code).toChar(), (cps[1] - 0x1F1E6 + 'a'.code).toChar()))
            // String(int[], offset, count) works on code points, so the two surrogate pairs of the
            // flag are skipped whole. A bare flag keeps the full label as its name.
            val name = String(cps, 2, cps.size - 2).trim().ifEmpty { s }
            return Label(flag, cc, name)
        }
        return Label(null, null, s)
    }

    private fun isRegional(cp: Int) = cp in 0x1F1E6..0x1F1FF

    /**
     * The device name carried in the link — base64url → UTF-8 → JSON value "name".
     * An unreadable link or a missing name yields "".
     */
    fun deviceName(link: String): String = try {
        // Any failure returns "", including bad base64url, non-UTF-8 JSON, or a non-object root.
        val json = Base64.getUrlDecoder().decode(link.trim().removePrefix("belrilix://").trim())
            .toString(Charsets.UTF_8)
        val name = JsonParser.parseString(json).asJsonObject.get("name")
        // A JSON number is returned as its text. Null, objects and arrays give "".
        if (name != null && name.isJsonPrimitive) name.asString else ""
    } catch (e: Exception) {
        ""
    }

    // Trimmed and cut to 40 chars; an empty or forbidden name falls back to "Телефон".
    fun profileName(raw: String): String =
        raw.trim().take(40).takeUnless { it.isEmpty() || ScreenWords.hasForbidden(it) } ?: "Телефон"
}
