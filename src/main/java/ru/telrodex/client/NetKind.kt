package ru.telrodex.client

/** Текущий тип сети устройства. */
enum class NetKind {
    WIFI, MOBILE, OTHER, NONE;

    companion object {
        /** Wi-Fi имеет приоритет над сотовой сетью. */
        fun of(present: Boolean, wifi: Boolean, cellular: Boolean): NetKind =
            when {
                // No network means NONE even if the wifi or cellular flags are set.
                !present -> NONE
                wifi -> WIFI
                cellular -> MOBILE
                else -> OTHER
            }
    }
}
