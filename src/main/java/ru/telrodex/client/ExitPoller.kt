/*
 * Drives an exit-country change through ExitApi: load fetches the state once, while choose
 * enqueues a change under a fresh op id and then reads the state until that job settles, is
 * superseded, fails hard or runs out of time. Both paths hand work to runner and results to post.
 * They share the epoch counter, so a cancel between any two steps stops pending callbacks.
 */
package ru.telrodex.client

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the country selection request on a background worker thread, polls the state
 * until the queued change finishes while the job is live, and posts every callback onto
 * the main thread. Guards against stale results: each job captures the current epoch,
 * and cancel() bumps the epoch so an in-flight result is dropped before it can run.
 *
 * One in-flight choice at most (AtomicReference claim); choose() returns false while
 * another choice is still running.
 */
class ExitPoller(
    private val api: ExitApi,
    private val runner: (Runnable) -> Unit = { background.execute(it) },
    private val post: (Runnable) -> Unit = { main.post(it) },
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val opMaker: () -> String = { newOp() },
    private val pollMs: Long = POLL_MS,
    private val limitMs: Long = LIMIT_MS,
) {

    // Holds the epoch the job started under; cancelled is written by whichever thread calls cancel
    // and read by the worker, hence volatile.
    private class Job(val epoch: Int) {
        @Volatile var cancelled = false
    }

    private val running = AtomicReference<Job?>(null)
    private val epoch = AtomicInteger(0)

    val busy: Boolean get() = running.get() != null

    // Checks the captured epoch before the fetch, after it and again on the main thread, so a
    // result from before a cancel never reaches onDone.
    fun load(cid: String, onDone: (ExitResult<ExitState>) -> Unit) {
        val e = epoch.get()
        runner(Runnable {
            if (epoch.get() != e) return@Runnable
            val r = api.state(cid)
            if (epoch.get() != e) return@Runnable
            post(Runnable { if (epoch.get() == e) onDone(r) })
        })
    }

    fun choose(cid: String, cc: String, onDone: (ExitOutcome) -> Unit): Boolean {
        val job = Job(epoch.get())
        if (!running.compareAndSet(null, job)) return false
        try {
            runner(Runnable {
                val outcome = try {
                    if (live(job)) run(job, cid, cc) else null
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag and yields no outcome, so onDone is not called.
                    Thread.currentThread().interrupt()
                    null
                } catch (e: RuntimeException) {
                    // Any runtime failure from the api, clock or sleep becomes a generic failure.
                    ExitOutcome.Failed(ExitText.GENERIC)
                } finally {
                    // Released before posting, so onDone may start a new choice; compareAndSet
                    // leaves alone a newer job that claimed the slot after a cancel.
                    running.compareAndSet(job, null)
                }
                if (outcome != null && live(job)) post(Runnable { if (live(job)) onDone(outcome) })
            })
            return true
        } catch (ex: RuntimeException) {
            // If runner itself throws, the claim is dropped so busy does not stay true.
            running.compareAndSet(job, null)
            throw ex
        }
    }

    fun cancel() {
        epoch.incrementAndGet()
        // Clearing the slot lets a new choice start at once; the old worker stops at its next live
        // check.
        running.getAndSet(null)?.cancelled = true
    }

    private fun live(job: Job): Boolean = !job.cancelled && epoch.get() == job.epoch

    private fun run(job: Job, cid: String, cc: String): ExitOutcome? {
        val op = opMaker()
        var queued = api.set(cid, cc, op)
        // Offline while enqueueing: one retry with the same op id.
        if (queued is ExitResult.Err && queued.code == "offline") {
            sleep(pollMs)
            if (!live(job)) return null
            queued = api.set(cid, cc, op)
        }
        if (!live(job)) return null
        val queuedJob = when (queued) {
            is ExitResult.Err -> return if (queued.code == "offline")
                ExitOutcome.Offline
            else
                ExitOutcome.Failed(queued.message)
            is ExitResult.Ok -> queued.value
        }

        val jobId = queuedJob.id
        if (queuedJob.status == DONE || queuedJob.status == FAILED) {
            // Immediate result: one fresh state fetch for the message and label.
            val s = (api.state(cid) as? ExitResult.Ok)?.value
            if (!live(job)) return null
            // The state's message is used only if its pending entry is still this job; otherwise
            // it is blank and final falls back.
            return final(queuedJob.status, s?.pending?.takeIf { it.id == jobId }?.message.orEmpty(), s)
        }

        // With the defaults, each round sleeps 1 500 ms first, so about 20 state reads fit before
        // the 30 000 ms deadline.
        val deadline = clock() + limitMs
        while (true) {
            sleep(pollMs)
            if (!live(job)) return null
            // Transient error codes fall through to the deadline check; any other code ends the
            // choice with its message.
            when (val r = api.state(cid)) {
                is ExitResult.Ok -> {
                    val pend = r.value.pending
                    if (pend?.id == jobId && (pend.status == DONE || pend.status == FAILED)) {
                        return final(pend.status, pend.message, r.value)
                    }
                    // Ids compare as numbers: ours 41 with pending 42 means a later change took
                    // over.
                    if (pend != null && pend.id > jobId) return ExitOutcome.Failed(ExitText.REPLACED)
                }
                is ExitResult.Err -> if (r.code !in TRANSIENT) return ExitOutcome.Failed(r.message)
            }
            // Checked after each read, so a result in the final read still wins.
            if (clock() >= deadline) return ExitOutcome.StillRunning
        }
    }

    // Blank messages fall back: done shows the current label when a state was fetched, else DONE;
    // failure shows GENERIC.
    private fun final(status: String, message: String, state: ExitState?): ExitOutcome =
        if (status == DONE) {
            ExitOutcome.Done(message.ifBlank {
                state?.let { "Страна: ${it.current.label}" } ?: ExitText.DONE
            })
        } else {
            ExitOutcome.Failed(message.ifBlank { ExitText.GENERIC })
        }

    companion object {
        const val POLL_MS = 1500L
        const val LIMIT_MS = 30_000L
        const val DONE = "done"
        const val FAILED = "failed"
        // Error codes that keep polling instead of ending the choice.
        private val TRANSIENT = setOf("offline", "bad_response", "rate_limited", "unavailable", "busy")

        private val random: SecureRandom by lazy { SecureRandom() }
        private val background: ExecutorService by lazy {
            // Idle threads are reused, and daemon threads do not keep the process alive.
            Executors.newCachedThreadPool { r -> Thread(r, "exit-api").apply { isDaemon = true } }
        }
        private val main: Handler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * 16 random bytes encode to 22 URL-safe characters; run sends the same id on its retry.
         */
        fun newOp(): String {
            val b = ByteArray(16)
            random.nextBytes(b)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        }
    }
}
