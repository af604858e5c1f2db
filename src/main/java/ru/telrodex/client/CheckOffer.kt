package ru.telrodex.client

/**
 * Decides how an open check reaches the user: with the app in front the page opens once per
 * check and a posted notice is withdrawn; in the background a notice is posted, and posted again
 * on later samples while it could not be shown.
 */
class CheckOffer {
    /** What the service does for the check on this sample. */
    class Step(val open: Boolean, val notify: Boolean, val cancelNotice: Boolean)

    private var url: String? = null
    private var opened = false
    private var noticeUp = false
    private var reported = false

    fun next(url: String, appInFront: Boolean): Step {
        // Another URL is another check: nothing done for the previous one counts.
        if (url != this.url) {
            closed()
            this.url = url
        }
        if (appInFront) {
            val open = !opened
            val cancel = noticeUp
            opened = true
            noticeUp = false
            return Step(open, notify = false, cancelNotice = cancel)
        }
        val notify = !noticeUp
        noticeUp = true
        return Step(open = false, notify = notify, cancelNotice = false)
    }

    /**
     * Records whether the notice for [url] was shown; one that was not is asked for again on the
     * next sample. True only for the first report of a check, so its log line and blocked flag
     * are written once.
     */
    fun notified(url: String, shown: Boolean): Boolean {
        if (url != this.url) return false
        noticeUp = shown
        if (reported) return false
        reported = true
        return true
    }

    /** Forgets the check: the next URL starts afresh. */
    fun closed() {
        url = null
        opened = false
        noticeUp = false
        reported = false
    }
}
