package ru.telrodex.client.ui

/** Тон верхней полосы. */
enum class StripTone { ON, OFF, BUSY, WARN, BAD }
