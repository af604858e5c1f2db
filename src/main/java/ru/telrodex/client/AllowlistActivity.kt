/*
 * Lets the user paste a profile link, checks it with acceptsProfile and stores it in an encrypted
 * file. On open, the stored link is read and checked to fill the status line; each save checks the
 * new link before writing it. Both jobs go through runTask, which locks the controls, runs the
 * work on one background thread, and posts the resulting message back to the UI thread.
 */
package ru.telrodex.client

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class AllowlistActivity : Activity() {
    /**
     * Open so a subclass can replace the check used for both the stored link and a newly pasted
     * one.
     */
    protected open fun acceptsProfile(link: String) = AllowlistProfile.accepts(link)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The secure flag keeps this window out of screenshots and recent-apps previews.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.allowlist)
        val context = applicationContext
        val file = EncryptedTextFile(context, "allowlist", 12039)
        val input = findViewById<EditText>(R.id.profileLink)
        val save = findViewById<Button>(R.id.saveProfile)
        val status = findViewById<TextView>(R.id.profileStatus)
        findViewById<Button>(R.id.back).setOnClickListener { finish() }

        runTask(
            save,
            input,
            this,
            status,
            {
                val link = file.read()
                // A null read gives the not-yet-added message; a stored link that fails the check
                // is reported as damaged.
                if (link == null) "Профиль ещё не добавлен."
                else if (acceptsProfile(link)) "Профиль сохранён. Новая ссылка заменит его."
                else "Профиль повреждён. Добавьте ссылку ещё раз."
            },
        )

        save.setOnClickListener {
            val link = input.text.toString()
            // The field is emptied before the check runs, so a rejected link has to be pasted
            // again.
            input.text.clear()
            runTask(
                save,
                input,
                this,
                status,
                {
                    if (acceptsProfile(link)) {
                        file.write(link)
                        "Профиль сохранён. Новая ссылка заменит его."
                    } else {
                        "Не удалось распознать профиль. Скопируйте ссылку для Android целиком."
                    }
                },
                showToast = true,
            )
        }
    }

    private fun runTask(
        button: Button,
        input: EditText,
        activity: Activity,
        status: TextView,
        work: () -> String,
        showToast: Boolean = false,
    ) {
        // Both stay disabled until the message comes back, so no second save can start while one
        // is running.
        button.isEnabled = false
        input.isEnabled = false
        worker.execute {
            val message =
                try {
                    // Any exception from reading, checking or writing becomes the storage-error
                    // message instead of escaping the worker.
                    work()
                } catch (_: Exception) {
                    "Не удалось открыть хранилище профиля."
                }
            activity.runOnUiThread {
                // The work may end after the screen has closed; then no view is touched and the
                // message is dropped.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    button.isEnabled = true
                    input.isEnabled = true
                    status.text = message
                    if (showToast) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private companion object {
        /**
         * One executor for the whole process, so tasks from every instance run one at a time in
         * submission order.
         */
        val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
