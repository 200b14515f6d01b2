package com.jalrevex.mmconnectorapp

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONException
import org.json.JSONObject

/**
 * Reports an SSID change by polling every 10 s, starting from the SSID read at start.
 */
class CMonitorWifiChange(val mContext: Context, private val mCallback: CCallbackURL) {

    protected  fun sendCallbackOk()     {
        var callbackText = ""

        try {
            val mapObj = JSONObject()
            mapObj.put("oldSSID", oldSSID)
            mapObj.put("SSID", currentSSID)
            // Once set, mChanged stays true for the rest of the run, even if the SSID changes back
            // to oldSSID.
            mapObj.put("wifiHasChanged", mChanged)
            callbackText = mapObj.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        mCallback.doCallbackOK("result", callbackText)
    }


    // This function provides a flow that emits every [period] ms while the monitor is running.
    private fun tickerFlow(period: Long, initialDelay: Long = 0L): Flow<Unit> = flow {
        // Set when the flow is collected, so stopMonitor ends the loop only after the current
        // delay has passed.
        mRunning = true
        delay(initialDelay)
        while (mRunning) {
            emit(Unit)
            delay(period)
        }
    }


    fun startMonitor(){
        CConnectionUtility().requestCurrentSSID(mContext, resultListener = { ssid ->
            oldSSID = ssid
            // Start the flow with a 10 s interval.
            tickerFlow(10000L).onEach {
                CConnectionUtility().requestCurrentSSID(mContext, resultListener = { ssid ->
                    currentSSID = ssid;
                    if ((currentSSID != oldSSID) && !mChanged)
                        mChanged = true;

                    // Sent once the SSID has come. On a JSONException, the callback still fires,
                    // with an empty result string.
                    sendCallbackOk()
                })

            }.launchIn(GlobalScope)
        })
    }

    fun stopMonitor(){
        mRunning = false
    }


    var oldSSID = ""
    var currentSSID = ""
    var mChanged = false

    private var mRunning = false

}
