package ru.telrodex.client

/**
 * Библиотека флагов: страна/метка → список примитивов
 * (rect / disc / poly / star / line / ring), которые рисует рендерер.
 *
 * Координаты — доли поля флага 3:2. Фигуры, заданные смещениями от центра,
 * сжимаются по горизонтали на [K], чтобы оставаться симметричными на поле 3:2.
 */
object FlagSpecs {

    /** Соотношение сторон поля флага. */
    const val ASPECT = 1.5f

    /** Ключ универсального глобуса для стран без оригинального дизайна. */
    const val GLOBE = "globe"

    /** Ключ общего фаллбэка для `direct` без страны. */
    const val DIRECT_DEFAULT = "nl"

    /**
     * Converts a length measured in field heights into a fraction of the width, because the field
     * is 1.5 times wider than tall. For example, a radius of 0.46 spans 0.46 × K ≈ 0.307 of the
     * width.
     */
    private const val K = 1f / ASPECT

    private val WHITE = rgb(0xFFFFFF)

    /**
     * The map is built on first use by resolve, of or countries. Being lazy also lets build() read
     * MAPLE, SHIELD and EAGLE: they are declared further down, so their initializers have not run
     * yet while the object's earlier properties are being set.
     */
    private val list: Map<String, List<FlagShape>> by lazy { build() }

    /** Универсальный глобус: свечение, кольцо, экватор и две параллели. */
    private val globe: FlagSpec by lazy {
        // The radius is in height units, so horizontal extents use r × K.
        val r = 0.46f
        // The parallels sit half a radius above and below the centre, at y = 0.27 and y = 0.73.
        val dy = r / 2
        // The ring's half-chord at height dy, narrowed by K. With dy=0.23 it gives
        // sqrt(0.1587)*K ≈ 0.266.
        val dx = kotlin.math.sqrt(r * r - dy * dy) * K
        // Unlike rgb(), which sets the top (alpha) byte to 0xFF, this colour keeps a smaller alpha
        // byte, so the globe's lines are partly transparent.
        val line = 0x59FFFFFF
        val top = 0.5f - dy
        val bottom = dy + 0.5f
        // The equator spans the full diameter, 0.5 ± r × K ≈ 0.193..0.807, while each parallel
        // uses the shorter half-chord dx.
        FlagSpec(GLOBE, listOf(
            FlagShape.Glow(0.5f, 0.5f, r, rgb(0x8FC4FF), rgb(0x3B3F9E)),
            FlagShape.Ring(0.5f, 0.5f, 0.2f, r, 0.025f, line),
            FlagShape.Line(0.5f - r * K, 0.5f, r * K + 0.5f, 0.5f, 0.025f, line),
            FlagShape.Line(0.5f - dx, top, dx + 0.5f, top, 0.025f, line),
            FlagShape.Line(0.5f - dx, bottom, dx + 0.5f, bottom, 0.025f, line),
        ), false)
    }

    /** Множество cc, для которых есть оригинальный дизайн (без глобуса). */
    val countries: Set<String>
        get() = list.keys

    /** Нормализовать cc: эвристика (uk→gb, el→gr). Неизвестные — без изменений. */
    private val aliases = mapOf("uk" to "gb", "el" to "gr")

    /**
     * Резолвит (cc, label) → ключ библиотеки, учитывая флаг-эмоджи в label.
     */
    fun resolve(cc: String, label: String = ""): String {
        // Trims and lowercases before the alias lookup, so " UK " becomes "gb". A code with no
        // alias passes through unchanged.
        val c = cc.trim().lowercase().let { aliases[it] ?: it }
        // The emoji code goes through the same alias map and is null when the label holds no
        // adjacent indicator pair.
        val emojiCc = emojiCountry(label)?.let { aliases[it] ?: it }
        // The order of the checks matters: "direct" is handled first, then an explicit library
        // code beats the emoji. For example, cc "fr" with a label carrying the D,E indicator pair
        // gives "fr", while an unknown cc with that label gives "de".
        return when {
            c == "direct" -> when {
                // A bare "direct" falls back to DIRECT_DEFAULT, whereas an unknown code with no
                // usable emoji falls back to the globe.
                emojiCc == null -> DIRECT_DEFAULT
                list.containsKey(emojiCc) -> emojiCc
                else -> GLOBE
            }
            list.containsKey(c) -> c
            emojiCc != null && list.containsKey(emojiCc) -> emojiCc
            else -> GLOBE
        }
    }

    /** Страна из флаг-эмоджи (пара региональных индикаторов U+1F1E6..U+1F1FF) → "nl". */
    fun emojiCountry(label: String): String? {
        // pending holds the previous code point only while it was a regional indicator. Any other
        // code point clears it, so the two indicators must be adjacent.
        var pending: Int? = null
        var i = 0
        while (i < label.length) {
            // codePointAt reads a surrogate pair as one code point. Regional indicators lie above
            // U+FFFF, so each one occupies two chars, and i advances by charCount.
            val cp = label.codePointAt(i)
            if (cp in 0x1F1E6..0x1F1FF) {
                if (pending != null) {
                    // Each indicator becomes the letter 'A' + (cp − U+1F1E6). For example, U+1F1F3
                    // and U+1F1F1 give offsets 13 and 11, so "NL" → "nl". The first complete pair
                    // wins, and any later flags are ignored.
                    return StringBuilder().apply {
                        appendCodePoint(0x41 + (pending - 0x1F1E6))
                        appendCodePoint(0x41 + (cp - 0x1F1E6))
                    }.toString().lowercase()
                }
                pending = cp
            } else {
                pending = null
            }
            i += Character.charCount(cp)
        }
        // Returns null for an empty label or a lone indicator.
        return null
    }

    /**
     * "globe" is never a key of list, so resolving to GLOBE makes shapes null and returns the
     * single shared globe instance. Every other result is a fresh FlagSpec around the library's
     * shape list.
     */
    fun of(cc: String, label: String = ""): FlagSpec {
        val key = resolve(cc, label)
        val shapes = list[key]
        return if (shapes != null) FlagSpec(key, shapes) else globe
    }

    // ---- строитель примитивов (DSL с field-доменом) ----

    private class B {
        /**
         * Shapes are stored in call order. The entries below are written background first, for
         * example fill before the cross.
         */
        val p = ArrayList<FlagShape>()

        fun fill(c: Int) = rect(0f, 0f, 1f, 1f, c)
        /**
         * l, t, r, b are fractions of the field's width and height, with no K scaling.
         */
        fun rect(l: Float, t: Float, r: Float, b: Float, c: Int) { p.add(FlagShape.Rect(l, t, r, b, c)) }

        /**
         * Прямоугольник относительно центра (hx,hy): смещения умножаются на k,
         * горизонтальные дополнительно на K, чтобы фигура была симметричной на поле 3:2.
         */
        fun rectH(hx: Float, hy: Float, x1: Float, y1: Float, x2: Float, y2: Float, c: Int, k: Float = 1f) =
            rect(hx + x1 * k * FlagSpecs.K, hy + y1 * k, hx + x2 * k * FlagSpecs.K, hy + y2 * k, c)

        /** [weights] — относительные ширины полос (null ⇒ все равные). */
        fun stripes(vertical: Boolean, colors: IntArray, weights: FloatArray? = null) {
            // Null weights give every stripe an equal share. An empty colors array adds nothing.
            val ws = weights ?: FloatArray(colors.size) { 1f }
            val total = ws.sum()
            var pos = 0f
            colors.forEachIndexed { i, c ->
                val end = if (i == colors.lastIndex) 1f else pos + ws[i] / total
                // pos moves to this stripe's end after the rect is added, so the next stripe
                // starts there.
                if (vertical) rect(pos, 0f, end, 1f, c).also { pos = end }
                else rect(0f, pos, 1f, end, c).also { pos = end }
            }
        }

        /**
         * h stacks equal bands from top to bottom, and v lays equal bands from left to right.
         */
        fun h(vararg c: Int) = stripes(false, c)
        fun v(vararg c: Int) = stripes(true, c)
        fun disc(cx: Float, cy: Float, r: Float, c: Int) { p.add(FlagShape.Disc(cx, cy, r, c)) }
        fun star(cx: Float, cy: Float, r: Float, c: Int, n: Int = 5, rin: Float = 0.42f) {
            p.add(FlagShape.Star(cx, cy, r, c, n, rin))
        }
        /**
         * xy alternates x, y as raw field fractions, with no K scaling and no centre offset.
         */
        fun poly(c: Int, vararg xy: Float) { p.add(FlagShape.Poly(xy.toList(), c)) }

        /** Многоугольник из смещений от центра: x = cx + off * k * K, y = cy + off * k. */
        fun polyH(cx: Float, cy: Float, k: Float, off: FloatArray, c: Int, strokeH: Float = 0f) {
            // Even indices are x and get the extra K; odd indices are y. For Canada (cx 0.5, cy
            // 0.49, k 0.3), MAPLE's first point (0,−1) maps to (0.5, 0.19), and (0.9,−0.4) maps to
            // (0.68, 0.37).
            p.add(FlagShape.Poly(off.indices.map { i ->
                if (i % 2 == 0) cx + off[i] * k * FlagSpecs.K else cy + off[i] * k
            }, c, strokeH))
        }

        /** Скандинавский крест: заливка фона + вертикальная и горизонтальная полосы. */
        fun nordic(bg: Int, cross: Int, cvx: Float, cvx2: Float, cvy: Float, cvy2: Float) {
            // The bars are added after the fill, so they lie over it. cvx..cvx2 bounds the
            // vertical bar in width fractions, and cvy..cvy2 bounds the horizontal bar in height
            // fractions.
            fill(bg)
            rect(cvx, 0f, cvx2, 1f, cross); rect(0f, cvy, 1f, cvy2, cross)
        }

        /** Юнион Джек в прямоугольнике (x1,y1)-(x2,y2). */
        fun unionJack(x1: Float, y1: Float, x2: Float, y2: Float) {
            // w is converted to height units with ASPECT so that it can be combined with h. For
            // the full field, w = 1.5, h = 1 and dl = √3.25 ≈ 1.803.
            val h = y2 - y1; val w = (x2 - x1) * FlagSpecs.ASPECT
            val dl = kotlin.math.sqrt(w * w + h * h)
            val cvx = (x1 + x2) / 2; val cvy = (y1 + y2) / 2
            // The blue ground comes first. Next come the wide white saltire and then the narrow
            // red one, and finally the white and red crosses, so each thinner red band keeps a
            // white edge.
            rect(x1, y1, x2, y2, FlagSpecs.rgb(0x012169))
            // белый сальтир
            diagonals(dl, h, w, x1, y1, x2, y2, h * 0.100f, FlagSpecs.rgb(0xFFFFFF))
            // красный сальтир
            diagonals(dl, h, w, x1, y1, x2, y2, h * 0.034f, FlagSpecs.rgb(0xC8102E))
            // белая окантовка креста св. Георгия
            rect(cvx - h / 6 * K, y1, cvx + h / 6 * K, y2, FlagSpecs.rgb(0xFFFFFF))
            // The arm half-widths are h/6 for white and h/10 for red. The vertical arms multiply
            // these by K because they are measured in height units.
            rect(x1, cvy - h / 6, x2, cvy + h / 6, FlagSpecs.rgb(0xFFFFFF))
            // красный крест св. Георгия
            rect(cvx - h / 10 * K, y1, cvx + h / 10 * K, y2, FlagSpecs.rgb(0xC8102E))
            rect(x1, cvy - h / 10, x2, cvy + h / 10, FlagSpecs.rgb(0xC8102E))
        }

        /**
         * t is the band's half-width measured across the diagonal. The band edge meets the top
         * edge t × dl / h away from the corner and the side edge t × dl / w away, so d / h × K is
         * a width fraction and d / w is a height fraction. For the full field with t = 0.1, ax ≈
         * ay ≈ 0.120.
         */
        private fun diagonals(dl: Float, h: Float, w: Float, x1: Float, y1: Float, x2: Float, y2: Float, t: Float, c: Int) {
            val d = t * dl
            val ax = d / h * K; val ay = d / w
            // по одной полосе на каждую диагональ
            poly(c, x1,y1, x1+ax,y1, x2,y2-ay, x2,y2, x2-ax,y2, x1,y1+ay)
            poly(c, x2,y1, x2-ax,y1, x1,y2-ay, x1,y2, x1+ax,y2, x2,y1+ay)
        }
    }

    /**
     * Forces the alpha byte to 0xFF. v must fit in 24 bits, or its upper bits merge into the
     * alpha.
     */
    private fun rgb(v: Int) = (0xFF shl 24) or v

    @Suppress("LongMethodBody")
    private fun build(): Map<String, List<FlagShape>> {
        // Each entry gets a fresh B, so no two entries share a shape list.
        fun f(block: B.() -> Unit): List<FlagShape> = B().apply(block).p

        // Keys must be lowercase to match resolve. buildMap keeps insertion order, which is the
        // order that countries iterates in.
        return buildMap {
            // ---- ЕС/прочее: полосы ----
            this["nl"] = f { h(rgb(0xAE1C28), rgb(0xFFFFFF), rgb(0x21468B)) }
            this["de"] = f { h(rgb(0x000000), rgb(0xDD0000), rgb(0xFFCE00)) }
            this["fi"] = f { nordic(rgb(0xFFFFFF), rgb(0x002F6C), 0.2777778f,0.44444445f,0.36363637f,0.6363636f) } // cvx=5/18
            this["se"] = f { nordic(rgb(0x006AA7), rgb(0xFECC02), 0.3125f,0.4375f,0.4f,0.6f); }
            // norway: красное поле, белый крест, внутри синий
            this["no"] = f {
                nordic(rgb(0xBA0C2F), rgb(0xFFFFFF), 0.27272728f,0.45454547f,0.375f,0.625f)
                // The narrower blue bars lie inside the white ones: 0.318..0.409 falls within
                // 0.273..0.455.
                rect(0.3181818f,0f,0.40909090f,1f, rgb(0x00205B))
                rect(0f,0.4375f,1f,0.5625f, rgb(0x00205B))
            }
            // denmark: красный, сдвинут влево
            this["dk"] = f { nordic(rgb(0xC8102E), rgb(0xFFFFFF), 0.3243243f,0.43243244f,0.42857143f,0.5714286f) }
            // switzerland: красное поле + белый центральный крест
            this["ch"] = f {
                fill(rgb(0xDA291C))
                // Both arms use the same offsets, but the horizontal ones are scaled by K. A
                // half-width of 0.094 therefore becomes about 0.063 of the width, and the vertical
                // bar covers x ≈ 0.437..0.563.
                rectH(0.5f, 0.5f, -0.094f, -0.3125f, 0.094f, 0.3125f, rgb(0xFFFFFF))
                rectH(0.5f, 0.5f, -0.3125f, -0.094f, 0.3125f, 0.094f, rgb(0xFFFFFF))
            }
            this["at"] = f { h(rgb(0xED2939),rgb(0xFFFFFF),rgb(0xED2939)) }
            this["fr"] = f { v(rgb(0x0055A4), rgb(0xFFFFFF), rgb(0xEF4135)) }
            this["it"] = f { v(rgb(0x009246), rgb(0xFFFFFF), rgb(0xCE2B37)) }
            this["es"] = f { stripes(false, intArrayOf(rgb(0xAA151B), rgb(0xF1BF00), rgb(0xAA151B)), floatArrayOf(1f,2f,1f)) }
            this["pt"] = f {
                // Weights 2:3 put the split at x = 0.4, where the discs are centred.
                stripes(true, intArrayOf(rgb(0x046A38), rgb(0xDA291C)), floatArrayOf(2f,3f))
                disc(0.4f,0.5f, 0.2f, rgb(0xFFE900)); disc(0.4f,0.5f, 0.13f, rgb(0xDA291C)); disc(0.4f,0.5f, 0.085f, rgb(0xFFFFFF))
            }
            this["gb"] = f { unionJack(0f,0f,1f,1f) }
            this["ie"] = f { v(rgb(0x169B62), rgb(0xFFFFFF), rgb(0xFF883E)) }
            this["be"] = f { v(rgb(0x000000), rgb(0xFDDA24), rgb(0xEF3340)) }
            this["pl"] = f { h(rgb(0xFFFFFF), rgb(0xDC143C)) }
            // чехия: синий треугольник у древка
            this["cz"] = f { h(rgb(0xFFFFFF), rgb(0xD7141A)); poly(rgb(0x11457E), 0f,0f,0.5f,0.5f,0f,1f) }
            this["ee"] = f { h(rgb(0x0072CE), rgb(0x000000), rgb(0xFFFFFF)) }
            this["lv"] = f { stripes(false, intArrayOf(rgb(0x9E3039), rgb(0xFFFFFF), rgb(0x9E3039)), floatArrayOf(2f,1f,2f)) }
            this["lt"] = f { h(rgb(0xFDB913), rgb(0x006A44), rgb(0xC1272D)) }
            this["us"] = f {
                // Thirteen equal stripes, with the first colour at even indices, so the top and
                // bottom stripes share it.
                stripes(false, IntArray(13) { if (it % 2 == 0) rgb(0xB22234) else rgb(0xFFFFFF) })
                // The canton covers seven of the thirteen stripes, a height of about 0.538.
                val cm = 7f/13f
                rect(0f,0f, 0.4f, cm, rgb(0x3C3B6E))
                for (r in 0..3) for (c in 0..4)
                    // A 4 × 5 grid of discs centred in their cells. For example, r = 0, c = 0
                    // gives (0.04, 0.067).
                    disc((c+0.5f)/5f*0.4f, (r+0.5f)/4*cm, 0.026f, rgb(0xFFFFFF))
            }
            this["ca"] = f {
                stripes(true, intArrayOf(rgb(0xD80621), rgb(0xFFFFFF), rgb(0xD80621)), floatArrayOf(1f,2f,1f))
                polyH(0.5f,0.49f, 0.3f, MAPLE, rgb(0xD80621))
            }
            this["jp"] = f { fill(rgb(0xFFFFFF)); disc(0.5f,0.5f, 0.3f, rgb(0xBC002D)) }
            this["sg"] = f {
                h(rgb(0xEF3340), rgb(0xFFFFFF))
                disc(0.165f,0.25f, 0.155f, rgb(0xFFFFFF))
                // The second disc is shifted right over the white one, leaving a white crescent.
                disc(0.200f,0.25f, 0.140f, rgb(0xEF3340))
                for (i in 0 until 5) { val a = -Math.PI/2 + i*2*Math.PI/5
                    // The stars lie on a circle of radius 0.07 around (0.27, 0.25), with x scaled
                    // by K. Starting at −π/2 places the first star straight above, at (0.27,
                    // 0.18).
                    star(0.270f + (Math.cos(a)*0.070).toFloat() * K, 0.25f + (Math.sin(a)*0.070).toFloat(), 0.028f, rgb(0xFFFFFF)) }
            }
            this["tr"] = f {
                val r = rgb(0xE30A17); fill(r); disc(0.33333334f,0.5f, 0.25f, rgb(0xFFFFFF)); disc(0.375f,0.5f, 0.20f, r)
                star(0.5733334f, 0.5f, 0.125f, rgb(0xFFFFFF))
            }
            this["ae"] = f { h(rgb(0x00732F),rgb(0xFFFFFF),rgb(0x000000)); rect(0f,0f,0.25f,1f, rgb(0xFF0000)) }
            this["il"] = f {
                val b = rgb(0x0038B8); fill(rgb(0xFFFFFF)); rect(0f,0.094f,1f,0.250f, b); rect(0f,0.750f,1f,0.906f, b)
                val s = 0.17f; val deg30 = Math.PI/6
                // Two triangles with vertices at radius s, cos 30° × s ≈ 0.147 to each side, one
                // pointing up and one down. The 0.035 value is passed on as strokeH.
                polyH(0.5f,0.5f, 1f, floatArrayOf(0f,-s, Math.cos(deg30).toFloat() * s, s/2, -(Math.cos(deg30).toFloat() * s), s/2), b, 0.035f)
                polyH(0.5f,0.5f, 1f, floatArrayOf(0f,s, Math.cos(deg30).toFloat() * s, -s/2, -(Math.cos(deg30).toFloat() * s), -s/2), b, 0.035f)
            }

            // ---- БАЛКАНЫ И ДРУГИЕ ЕВРОПЕЙСКИЕ ----
            this["ro"] = f { v(rgb(0x002B7F), rgb(0xFCD116), rgb(0xCE1126)) }
            this["bg"] = f { h(rgb(0xFFFFFF), rgb(0x00966E), rgb(0xD62612)) }
            this["hu"] = f { h(rgb(0xCD2A3E), rgb(0xFFFFFF), rgb(0x436F4D)) }
            this["sk"] = f {
                val blue = rgb(0x0B4EA2); h(rgb(0xFFFFFF), blue, rgb(0xEE1C25))
                // A larger white shield (k 1.12) lies under the red one at k 1, leaving a white
                // border. si and rs repeat this pattern.
                polyH(0.31f,0.5f, 1.12f, SHIELD, rgb(0xFFFFFF))
                polyH(0.31f,0.5f, 1f, SHIELD, rgb(0xEE1C25))
                rectH(0.31f,0.5f, -0.025f,-0.20f, 0.025f,0.14f, rgb(0xFFFFFF))
                rectH(0.31f,0.5f, -0.090f,-0.15f, 0.090f,-0.11f, rgb(0xFFFFFF))
                rectH(0.31f,0.5f, -0.12f,-0.06f, 0.12f,-0.015f, rgb(0xFFFFFF))
                polyH(0.31f,0.5f, 1f, floatArrayOf(-0.13f,0.18f,-0.10f,0.10f,-0.05f,0.13f,0f,0.08f,0.05f,0.13f,0.10f,0.10f,0.13f,0.18f,0f,0.30f), blue)
            }
            this["si"] = f {
                val blue = rgb(0x005DA4); h(rgb(0xFFFFFF), blue, rgb(0xED1C24))
                polyH(0.27f,0.36f, 0.74f, SHIELD, rgb(0xED1C24))
                polyH(0.27f,0.36f, 0.64f, SHIELD, blue)
                polyH(0.27f,0.36f, 0.64f, floatArrayOf(-0.17f,0.08f,-0.07f,-0.02f,-0.03f,0.02f,0f,-0.10f,0.03f,0.02f,0.07f,-0.02f,0.17f,0.08f,0.12f,0.18f,0f,0.28f,-0.12f,0.18f), rgb(0xFFFFFF))
                floatArrayOf(-0.06f,-0.21f, 0.06f,-0.21f, 0f,-0.16f).let { o ->
                    for (i in 0 until 3) star(0.27f + o[2*i]*0.64f*K, 0.36f + o[2*i+1]*0.64f, 0.022f, rgb(0xFFDD00))
                }
            }
            this["hr"] = f {
                val red = rgb(0xFF0000); val wh = rgb(0xFFFFFF)
                h(red, wh, rgb(0x171796))
                rectH(0.5f,0.5f, -0.135f,-0.17f, 0.135f,0.10f, wh)
                polyH(0.5f,0.5f, 1f, floatArrayOf(-0.135f,0.10f, 0.135f,0.10f, 0f,0.24f), wh)
                // A 5 × 5 grid of 0.05 cells, red where r + c is even, so all four corners are
                // red. Cell (0,0) spans offsets −0.125..−0.075 by −0.16..−0.11.
                for (r in 0..4) for (c in 0..4) if ((r+c) % 2 == 0)
                    rectH(0.5f,0.5f, -0.125f+c*0.05f,-0.16f+r*0.05f, -0.125f+(c+1)*0.05f,-0.16f+(r+1)*0.05f, red)
            }
            this["rs"] = f {
                val red = rgb(0xC6363C); val blue = rgb(0x0C4076); val wh = rgb(0xFFFFFF)
                h(red, blue, wh)
                polyH(0.36f,0.5f, 0.92f, SHIELD, wh)
                polyH(0.36f,0.5f, 0.80f, SHIELD, red)
                rectH(0.36f,0.5f, -0.020f,-0.20f, 0.020f,0.16f, wh)
                rectH(0.36f,0.5f, -0.130f,-0.06f, 0.130f,-0.020f, wh)
                rectH(0.36f,0.5f, -0.090f,-0.34f, 0.090f,-0.27f, rgb(0xEDB92E))
            }
            this["gr"] = f {
                val blue = rgb(0x0D5EAF)
                // Nine equal stripes with blue at even indices. The canton's height 0.5556 covers
                // five of them, and its width 0.5556 × K ≈ 0.3704 makes it square on the field.
                stripes(false, IntArray(9) { if (it % 2 == 0) blue else rgb(0xFFFFFF) })
                rect(0f,0f, 0.3703704f, 0.5555556f, blue)
                rect(0.14814815f,0f, 0.22222224f, 0.5555556f, rgb(0xFFFFFF))
                rect(0f,0.22222222f, 0.3703704f, 0.33333334f, rgb(0xFFFFFF))
            }
            this["ua"] = f { h(rgb(0x0057B7), rgb(0xFFD700)) }
            // Молдова: три полосы + орёл + щит
            this["md"] = f {
                v(rgb(0x0046AE), rgb(0xFFD200), rgb(0xCC092F))
                polyH(0.5f,0.5f, 0.72f, EAGLE, rgb(0xA6773F))
                // The shield is added after the eagle, so it lies over the eagle's middle.
                polyH(0.5f,0.53f, 0.32f, SHIELD, rgb(0xCC092F))
            }
            this["al"] = f { fill(rgb(0xE41E20)); polyH(0.5f,0.5f, 1f, EAGLE, rgb(0x000000)) }

            // ---- ОКЕАНИЯ ----
            this["au"] = f {
                // For this canton, w = 0.75 and h = 0.5, and the diagonal bands are computed from
                // those values.
                fill(rgb(0x012169)); unionJack(0f,0f,0.5f,0.5f)
                // звезда Содружества и Южный Крест
                star(0.250f,0.750f, 0.150f, WHITE, 7)
                star(0.750f,0.820f, 0.075f, WHITE, 7)
                star(0.615f,0.450f, 0.075f, WHITE, 7)
                star(0.750f,0.170f, 0.075f, WHITE, 7)
                star(0.875f,0.380f, 0.075f, WHITE, 7)
                // Every star here has seven points except this last one, which uses the default
                // five.
                star(0.810f,0.530f, 0.040f, WHITE)
            }
            this["nz"] = f {
                fill(rgb(0x012169)); unionJack(0f,0f,0.5f,0.5f)
                for (t in listOf(Triple(0.75f,0.78f,0.08f), Triple(0.62f,0.45f,0.07f), Triple(0.75f,0.20f,0.065f), Triple(0.86f,0.40f,0.06f))) {
                    // Each star is added twice: first a white one with a radius 0.025 larger, then
                    // the red one, leaving a white rim.
                    star(t.first,t.second, t.third + 0.025f, rgb(0xFFFFFF)); star(t.first,t.second, t.third, rgb(0xC8102E))
                }
            }

            // ---- АМЕРИКА ----
            this["br"] = f {
                fill(rgb(0x009C3B))
                // The diamond's points touch near each edge, and poly uses raw field fractions.
                poly(rgb(0xFFDF00), 0.085f,0.5f, 0.5f,0.121f, 0.915f,0.5f, 0.5f,0.879f)
                disc(0.5f,0.5f, 0.25f, rgb(0x002776))
                p.add(FlagShape.Line(0.34333333f, 0.45f, 0.65666664f, 0.56f, 0.040f, rgb(0xFFFFFF)))
            }
            // Мексика: полосы + кольцо с орлом
            this["mx"] = f {
                v(rgb(0x006847), rgb(0xFFFFFF), rgb(0xCE1126))
                p.add(FlagShape.Ring(0.5f, 0.55f, 0.13f, 0.09f, 0.025f, rgb(0x006847)))
                polyH(0.5f, 0.48f, 0.42f, EAGLE, rgb(0x8C5A2B))
            }
            this["ar"] = f {
                h(rgb(0x74ACDF), rgb(0xFFFFFF), rgb(0x74ACDF))
                // солнце Мая: 16-лучевая звезда + диск
                star(0.5f,0.5f, 0.14f, rgb(0xF6B40E), 16, 0.65f)
                disc(0.5f,0.5f, 0.08f, rgb(0xF6B40E))
            }
            this["cl"] = f {
                h(rgb(0xFFFFFF), rgb(0xD52B1E))
                rect(0f,0f, 8f/24f, 0.5f, rgb(0x0039A6))
                // The star sits at the centre of the canton, which is 1/3 wide and 1/2 tall.
                star(4f/24f,0.25f, 0.12f, rgb(0xFFFFFF))
            }
        }
    }

    // Геральдические фигуры: пары (x, y) смещений от центра для polyH.

    /** Кленовый лист (Канада). */
    private val MAPLE = floatArrayOf(
        0f,-1f,  0.15f,-0.7f,  0.35f,-0.78f,  0.3f,-0.3f,   0.6f,-0.5f,   0.55f,-0.35f,
        0.9f,-0.4f,  0.8f,-0.15f,  0.95f,-0.05f,  0.55f,0.25f,  0.6f,0.4f,   0.08f,0.35f,
        0.08f,0.8f,  -0.08f,0.8f,  -0.08f,0.35f, -0.6f,0.4f,  -0.55f,0.25f, -0.95f,-0.05f,
        -0.8f,-0.15f, -0.9f,-0.4f, -0.55f,-0.35f,-0.6f,-0.5f, -0.3f,-0.3f, -0.35f,-0.78f,
        -0.15f,-0.7f,
    )

    /** Щит (Словакия, Словения, Сербия, Молдова). */
    private val SHIELD = floatArrayOf(
        -0.18f,-0.28f, 0.18f,-0.28f, 0.18f,0.06f, 0.13f,0.18f, 0.0f,0.30f, -0.13f,0.18f, -0.18f,0.06f,
    )

    /** Силуэт орла (Молдова, Албания, Мексика). */
    private val EAGLE = floatArrayOf(
        -0.04f,-0.30f, -0.10f,-0.36f, -0.13f,-0.31f, -0.06f,-0.24f,  -0.32f,-0.30f, -0.38f,-0.16f,
        -0.28f,-0.18f, -0.34f,-0.04f, -0.22f,-0.06f, -0.24f,0.06f,   -0.10f,0.04f,  -0.13f,0.26f,
        -0.04f,0.16f,   0.00f,0.30f, 0.04f,0.16f, 0.13f,0.26f,  0.10f,0.04f, 0.24f,0.06f,
        0.22f,-0.06f, 0.34f,-0.04f, 0.28f,-0.18f, 0.38f,-0.16f, 0.32f,-0.30f, 0.06f,-0.24f,
        0.13f,-0.31f,  0.10f,-0.36f,  0.04f,-0.30f,  0.00f,-0.26f,
    )
}
