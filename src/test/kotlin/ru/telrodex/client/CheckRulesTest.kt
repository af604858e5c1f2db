package ru.telrodex.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the check rests on: which page is local, and how an open check reaches the user. */
class CheckRulesTest {

    private fun CheckOffer.Step.flags() = listOf(open, notify, cancelNotice)

    @Test
    fun onlyPlainHttpOnThisPhoneIsLocal() {
        listOf("http://127.0.0.1:40123/check", "http://localhost/", "HTTP://LocalHost:8080/a?b=c")
            .forEach { assertTrue(it, CheckPage.isLocal(it)) }
        listOf(
            "https://127.0.0.1/", "http://127.0.0.1.example.com/", "http://127.0.0.1@example.com/",
            "http://example.com\\@127.0.0.1/", "http://example.com/?next=http://127.0.0.1/",
            "http://[::1]/", "file:///data/check.html", "javascript:alert(1)", "127.0.0.1:80/", "",
        ).forEach { assertFalse(it, CheckPage.isLocal(it)) }
    }

    @Test
    fun inFrontThePageOpensOncePerCheckAndTheNoticeIsWithdrawn() {
        val offer = CheckOffer()
        assertEquals(listOf(true, false, false), offer.next("a", true).flags())
        // Closed by the user: later samples do not force it open again.
        assertEquals(listOf(false, false, false), offer.next("a", true).flags())
        assertEquals(listOf(false, true, false), offer.next("a", false).flags())
        assertTrue(offer.notified("a", true))
        assertEquals(listOf(false, false, true), offer.next("a", true).flags())
        // A new check, or the same URL after the check closed, starts afresh.
        assertEquals(listOf(true, false, false), offer.next("b", true).flags())
        offer.closed()
        assertEquals(listOf(true, false, false), offer.next("b", true).flags())
    }

    @Test
    fun inBackgroundTheNoticeIsRetriedUntilShownAndReportedOnce() {
        val offer = CheckOffer()
        assertEquals(listOf(false, true, false), offer.next("a", false).flags())
        assertTrue(offer.notified("a", false))
        // Notifications were off: the next sample asks again, but the report is not repeated.
        assertEquals(listOf(false, true, false), offer.next("a", false).flags())
        assertFalse(offer.notified("a", true))
        assertEquals(listOf(false, false, false), offer.next("a", false).flags())
        // A late answer for another check changes nothing.
        assertFalse(offer.notified("old", false))
        assertEquals(listOf(false, false, false), offer.next("a", false).flags())
        assertEquals(listOf(false, true, false), offer.next("b", false).flags())
        assertTrue(offer.notified("b", true))
    }
}
