/*
 * Formats epoch-millisecond timestamps as year-month-day strings in the device's default locale.
 */
package com.calleza.redfile.util

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 日期的工具
 */
object DateUtil {
    private val MINUTE_MILLIS: Long = 60 * 1000 // 1 minute's millis
    private val HOUR_MILLIS = 60 * MINUTE_MILLIS // 1 hour's millis
    private val DAY_MILLIS = 24 * HOUR_MILLIS // 1 day's millis
    private val MONTH_MILLIS = 31 * DAY_MILLIS // 1 month's millis

    private var DATE_PATTERN = "yyyy-MM-dd"

    fun formatDate(dateInMillis: Long): String {
        // A fresh formatter is built on every call, so no formatter instance is shared between
        // callers.
        val format = SimpleDateFormat(DATE_PATTERN,
                Locale.getDefault())

        return format.format(dateInMillis)
    }
}
