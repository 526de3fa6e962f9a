package com.github.pwittchen.rxbattery.library

/**
 * One battery reading as RxBattery emits it, from the extras of ACTION_BATTERY_CHANGED (-1 where
 * an extra is missing). a() is the temperature in tenths of a degree Celsius.
 */
class a(status: Int, plugged: Int, health: Int, level: Int, private val temperature: Int, voltage: Int) {
    fun a(): Int = temperature
}
