package util

/** One decimal in the default locale, e.g. 10 mm shown as "1.0" cm. */
fun Float.formatted(): String = String.format("%.1f", this)
