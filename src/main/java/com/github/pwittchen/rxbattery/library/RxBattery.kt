/*
 * Turns battery-change broadcasts into an RxJava stream. observe uses defer so each subscriber
 * gets its own receiver, which is registered for ACTION_BATTERY_CHANGED when the Flowable starts.
 * createBroadcastReceiver builds that receiver: it reads the intent extras into a BatteryStatus
 * and pushes it to that subscriber's emitter. Cancelling the subscription unregisters the same
 * receiver.
 */
package com.github.pwittchen.rxbattery.library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import kotlin.jvm.JvmStatic

class RxBattery {
  companion object {

    @JvmStatic
    fun observe(context: Context): Flowable<BatteryStatus> {
      return Flowable.defer<BatteryStatus> {
      // A new variable is made for each deferred call, so the cancel hook below unregisters the
      // receiver this subscription registered.
      var receiver: BroadcastReceiver? = null

      Flowable.create<BatteryStatus>({ emitter ->
        receiver = createBroadcastReceiver(emitter)
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state arrives right
        // after registration, not only on the next change.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      }, BackpressureStrategy.BUFFER).doOnCancel { context.unregisterReceiver(receiver) }
      }
    }

    fun createBroadcastReceiver(emitter: FlowableEmitter<BatteryStatus>): BroadcastReceiver {
      return object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intentArg: Intent?) {
          val intent = intentArg ?: return

          // Each extra the intent lacks comes through as -1.
          val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
          val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
          val health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
          val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
          val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
          val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
          val batteryStatus = BatteryStatus(status, plugged, health, level, temperature, voltage)

          emitter.onNext(batteryStatus)
        }
      }
    }
  }
}
