package ru.telrodex.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the session service rests on: core state mapping and the handover gate. */
class SessionRulesTest {

    @Test
    fun coreStatesMapToScreenStates() {
        assertTrue(CoreMap.ended("error"))
        // An idle core has not got going yet: no restart, the sample is just dropped.
        assertFalse(CoreMap.ended("idle") || CoreMap.ended("connecting") || CoreMap.ended("captcha"))
        assertEquals(WlState.CONNECTING, CoreMap.state("connecting", -1))
        // No handshake yet: channels are up but the server has not answered.
        assertEquals(WlState.WAITING_SERVER, CoreMap.state("connected", -1))
        assertEquals(WlState.CONNECTED, CoreMap.state("connected", 0))
        assertEquals(WlState.CHECK, CoreMap.state("captcha", 5))
        assertNull(CoreMap.state("idle", 5))
        assertNull(CoreMap.state("something new", 5))
    }

    @Test
    fun connectedSinceStartsOnceAndSurvivesOnlyASwitch() {
        assertEquals(0L, CoreMap.connectedSince(0, WlState.CONNECTING, false, 100))
        val since = CoreMap.connectedSince(0, WlState.CONNECTED, false, 200)
        assertEquals(200L, since)
        assertEquals(200L, CoreMap.connectedSince(since, WlState.CONNECTED, false, 900))
        assertEquals(200L, CoreMap.connectedSince(since, WlState.CONNECTING, true, 1000))
        assertEquals(0L, CoreMap.connectedSince(since, WlState.CONNECTING, false, 1000))
    }

    @Test
    fun gateHandsOverOncePerChangeWhenTheLinkIsReady() {
        val gate = HandoverGate()
        gate.begin(1)
        // The callback's first report of the session's own network is no change, and its link
        // changes only refresh resolvers.
        assertFalse(gate.available(1, 0))
        assertFalse(gate.linkProperties(1))
        assertNull(gate.due(60_000, false))

        assertTrue(gate.available(2, 1_000))
        assertNull(gate.due(1_100, false))
        assertTrue(gate.linkProperties(2))
        assertNull(gate.due(1_200, true))
        assertEquals(2L, gate.due(1_300, false))
        assertNull(gate.due(1_400, false))
        assertFalse(gate.linkProperties(2))
    }

    @Test
    fun gateFallsBackWithoutLinkAndTreatsLossAsChange() {
        val gate = HandoverGate()
        gate.begin(null)
        assertTrue(gate.available(3, 10_000))
        assertNull(gate.due(10_000 + gate.fallbackMs - 1, false))
        assertEquals(3L, gate.due(10_000 + gate.fallbackMs, false))

        gate.lost(7)
        assertFalse(gate.isLost)
        gate.lost(3)
        assertTrue(gate.isLost)
        // The same network coming back after a loss is a change again.
        assertTrue(gate.available(3, 20_000))
        assertFalse(gate.isLost)
        // A loss drops the handover still pending for the lost network.
        gate.lost(3)
        assertNull(gate.due(90_000, false))
    }
}
