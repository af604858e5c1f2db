/*
 * Checks rules that need no Android: how Pulse.of turns handshake age and connection into a tone,
 * how ScreenWords and UiText keep addresses and tokens off the screen, and how Palette scales
 * alpha and keeps tones apart.
 */
package ru.telrodex.client.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the main screen rests on: the link pulse, the words kept off it and its colours. */
class ScreenRulesTest {

    @Test fun pulseFollowsTheHandshakeOnlyWhileConnected() {
        // Bounds: disconnected is OFF at any age; age -1, no exchange yet, is WAIT; 300 s is still
        // STABLE and 301 s WEAK.
        assertEquals(Pulse.OFF, Pulse.of(10, false))
        assertEquals(Pulse.WAIT, Pulse.of(-1, true))
        assertEquals(Pulse.STABLE, Pulse.of(300, true))
        assertEquals(Pulse.WEAK, Pulse.of(301, true))
        // The tile says what UiText.stability says, in its tone.
        for (age in longArrayOf(-1, 0, 301)) {
            val p = Pulse.of(age, true)
            assertEquals(UiText.stability(age), p.text to p.tone)
        }
    }

    @Test fun screenWordsHideLinksAndSecretsLineByLine() {
        val log = "[info] relay https://relay.example/r?k=1 up\n" +
            "[app] key QUJDREVGR0hJSktMTU5PUFFSU1RVVldY used\n[app] сеть сменилась"
        assertEquals("[info] relay <адрес> up\n[app] key … used\n[app] сеть сменилась", ScreenWords.scrub(log))
        assertEquals("", ScreenWords.scrub(""))
        assertFalse(ScreenWords.hasForbidden("Pixel 7"))
        assertTrue(ScreenWords.hasForbidden("Pixel belrilix://QUJD"))
        assertEquals("Pixel 7", UiText.profileName(" Pixel 7 "))
        // A token-like name is not shown; «Телефон» takes its place.
        assertEquals("Телефон", UiText.profileName("QUJDREVGR0hJSktMTU5PUFFSU1RVVldY"))
        // A switch note is scrubbed the same way.
        assertEquals("<адрес>", UiText.switchRow(0, "WIFI", "WIFI", 0, "ftp://x/y").route)
    }

    @Test fun paletteScalesAlphaAndKeepsTonesApart() {
        // alpha multiplies the alpha byte: 0xFF × 0.5 = 127.5, truncated to 0x7F; 0x66 × 0.5 = 51
        // = 0x33; a factor of -1 gives 0x00 and 2 leaves 0xFF.
        assertEquals(0x7F112233, Palette.alpha(0xFF112233.toInt(), 0.5f))
        assertEquals(0x33112233, Palette.alpha(0x66112233, 0.5f))
        assertEquals(0x00112233, Palette.alpha(0xFF112233.toInt(), -1f))
        assertEquals(0xFF112233.toInt(), Palette.alpha(0xFF112233.toInt(), 2f))
        // The tones give 4 distinct colours, each with alpha 0xFF.
        assertEquals(4, UiText.Tone.values().map { Palette.tone(it) }.toSet().size)
        UiText.Tone.values().forEach { assertEquals(0xFF, Palette.tone(it) ushr 24) }
    }
}
