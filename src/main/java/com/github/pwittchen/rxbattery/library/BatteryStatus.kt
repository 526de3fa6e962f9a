package com.github.pwittchen.rxbattery.library

/**
 * One battery reading as RxBattery emits it, from the extras of ACTION_BATTERY_CHANGED (-1 where
 * an extra is missing). temperature is in tenths of a degree Celsius.
 */
class BatteryStatus(status: Int, plugged: Int, health: Int, level: Int, val temperature: Int, voltage: Int)
