/*
 * Finds devices on the local subnet by reverse DNS. startMonitor reads the Wi-Fi address, probes
 * hosts .1 to .254 in parallel coroutines, and keeps those whose hostname starts with PROFUSION.
 * Each match goes through the synchronized addIfNotAlreadyIn, which sends the whole list to the
 * page via CCallbackURL when the match is new. stopMonitor only clears mRunning, which the probes
 * check before launching, before the reverse lookup and before adding.
 */
package com.jalrevex.mmconnectorapp

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.InetAddress

class CMonitorRDNSHelper(val mContext: Context, private val mCallback: CCallbackURL) {
  private val mTag = "MonitorRDNSHelper"
  private var mProfusionList: ArrayList<CProfusion>? = ArrayList()
  internal var mRunning = false

  //-------------------------------------------------------------
  //----- Envia el callback con los resultados
  private fun sendCallbackOk() {
    if (mProfusionList == null) return

    var sendArray = ""
    try {
      var bFirst = true
      for (item in mProfusionList!!) {
        val jsonObject = JSONObject()
        jsonObject.put("ip", item.ip)
        jsonObject.put("deviceID", item.deviceId)
        jsonObject.put("deviceName", item.deviceName)
        val strItem = jsonObject.toString()
        if (strItem.isNotEmpty()) {
          if (bFirst) bFirst = false
          else sendArray += ","
          sendArray += strItem
        }
      }
    } catch (e: Exception) {
      // One failure ends the loop, but the callback still sends the items built before it.
      e.printStackTrace()
    }
    mCallback.doCallbackOK("devices", "[$sendArray]")
  }

  //-------------------------------------------------------------
  //----- Asocia añade el objeto a la lista,
  // The probes run in parallel, so one at a time checks and adds.
  @Synchronized
  internal fun addIfNotAlreadyIn(ip: String, hostname: String) {
    val rdnsService = CProfusion(ip, hostname, mContext)
    try {
      if (mProfusionList == null) return
      var found = false;

      //verifica que exista en la lista,sino lo agrega.
      for (item in mProfusionList!!) {
        if (item == rdnsService) found = true
      }

      if (!found) {
        mProfusionList!!.add(CProfusion(ip, hostname, mContext))
        sendCallbackOk()
      }
    } catch (e:Exception) {
      e.printStackTrace()
    }
  }

  //-------------------------------------------------------------
  fun startMonitor() {
    try {
      mRunning=true
      val utilsIP = CConnectionUtility()
      utilsIP.requestDhcpInfo(mContext) { dhcpInfo ->
        val myAddr: String = utilsIP.intToIP(dhcpInfo.ipAddress)
        val mySubnet: String = myAddr.substring(0, myAddr.lastIndexOf("."))

        for (i in 1 until 255) {
          if (!mRunning) break;
          // startMonitor returns without waiting, and lookups already in flight still finish after
          // stopMonitor.
          GlobalScope.launch(Dispatchers.IO) {
            val addr: InetAddress = InetAddress.getByName("$mySubnet.$i" )
            if ( mRunning) {
              // hostName does the reverse lookup; when no name is found it returns the address
              // text, which fails the prefix check.
              val hostname = addr.hostName
              if (hostname.startsWith(RDNS_NAME_HOST)) {
                if (mRunning) addIfNotAlreadyIn("$mySubnet.$i", hostname)
              }
            }
          }
        }
      }
    } catch (e: Exception) {
      mCallback.doCallbackKO("MonitorRDNSHelper/run -> ${e.message}")
    }
  }

  fun stopMonitor() {
    mRunning=false
  }

  companion object {
    const val RDNS_NAME_HOST = "PROFUSION"
  }
}
