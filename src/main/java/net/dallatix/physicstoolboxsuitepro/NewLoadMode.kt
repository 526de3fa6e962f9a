/*
 * Launches a coroutine in the global scope that switches to the IO dispatcher and reads the
 * arrayData field there.
 */
package net.dallatix.physicstoolboxsuitepro

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewLoadMode {

    private lateinit var arrayData: List<Any>

    private suspend fun loadArray() = withContext(Dispatchers.IO) {
        val loaded = arrayData
    }

    private fun onCreateView() {
        GlobalScope.launch {
            loadArray()
        }
    }
}
