/*
 * Watches network service discovery and reports each newly resolved service to the page through
 * CCallbackURL. The NsdHelper subclass receives resolved services and keeps one CProfusion per
 * distinct service in mProfusionList. Whenever one is added, it sends the full list as a devices
 * JSON array. Though the class is a Thread, init calls run() instead of start(), so discovery
 * begins on the constructing thread before the constructor returns.
 */
package com.jalrevex.mmconnectorapp

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class CMonitorNsdHelper(val mContext: Context, private val mCallback: CCallbackURL) : java.lang.Thread() {
  private val mTag = "MonitorNsdHelper"
  private val nsdHelper: NsdHelper
  private var mProfusionList: ArrayList<CProfusion>? = ArrayList()
  private var bRunning = false

  init {
    nsdHelper = object : NsdHelper(mContext) {
      override fun onNsdServiceResolved(service: NsdServiceInfo) {
        Log.e(mTag, "Resolve Succeeded. ${service.serviceName}")
        val nsdService = CProfusion(service,mContext)
        var found = false;

        //verifica que exista en la lista,sino lo agrega.
        for (item in mProfusionList!!) {
          // Duplicates are judged by CProfusion's equals.
          if (item == nsdService) found = true;
        }

        if (!found) {
          mProfusionList!!.add(CProfusion(service,mContext))
          // Only a new entry triggers a callback, and that callback carries every device found so
          // far.
          sendCallbackOk()
        }
      }

      override fun onNsdServiceLost(service: NsdServiceInfo) {}
    }
    // Must follow the nsdHelper assignment and come before run(), which starts discovery.
    nsdHelper.initializeNsd()
    run()
  }

  //=======================================================
  //----- Envia el callback con los resultados
  fun sendCallbackOk() {
    if (mProfusionList==null) return;

    var sendArray =""
    var bFirst=true
    for (item in mProfusionList!!) {
      try {
        val jsonObject = JSONObject()
        jsonObject.put("ip", item.ip)
        jsonObject.put("deviceID", item.deviceId)
        jsonObject.put("deviceName", item.deviceName)
        val strItem = jsonObject.toString()
        if (strItem.isNotEmpty()) {
          if (bFirst) bFirst=false
          else sendArray +=","
          sendArray += strItem
        }
      } catch (e: JSONException) {
        // An item that fails to serialize is left out, and the rest are still sent.
        e.printStackTrace()
      }
    }
    mCallback.doCallbackOK("devices","["+sendArray+"]")
  }

  override fun run() {
    try {
      bRunning = true
      nsdHelper.discoverServices()
    } catch (e: Exception) {
      mCallback.doCallbackKO("MonitorNsdHelper/run -> ${e.message}")
    }
  }

  fun stopMonitor() {
    try {
      nsdHelper.stopDiscovery()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    // Cleared even when stopping discovery fails.
    bRunning = false
  }



}
