/*
 * Reads Wi-Fi details for the device: the DHCP lease with its netmask filled in from the matching
 * network interface, and the current SSID. IPv4 addresses travel as Ints with the first octet in
 * the lowest byte, and write4BytesToBuffer and ipToInt convert them to and from bytes and dotted
 * text. Both request methods hand their result to a listener instead of returning it, and they
 * swallow exceptions, so on failure the listener may never be called.
 */
package com.jalrevex.mmconnectorapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.Enumeration

class CConnectionUtility {
  fun intToIP(i: Int): String {
    val b = write4BytesToBuffer(i)
    // Returned as is when the bytes can't be turned into an address.
    var hostAddress = "0.0.0.0"
    try {
      hostAddress = InetAddress.getByAddress(b).hostAddress
    } catch (ex: UnknownHostException) {
      Log.e("INTToIP", "Unable to get host address.")
    }

    return hostAddress
  }

  @Suppress("SameParameterValue")
  private fun ipToInt(addr: String) : Int {
    val addrArray = addr.split(".")
    return ((addrArray[3].toInt() shl 24) + (addrArray[2].toInt() shl 16) + (addrArray[1].toInt() shl 8) + addrArray[0].toInt())
  }

  fun requestDhcpInfo(_context: Context, resultListener: (dhcpInfo: DhcpInfo) -> Unit) {
    @Suppress("DeferredResultUnused")
    try {
      val myDhcpInfo = getMyDhcpInfo(_context)
      // The listener runs inside the try, so an exception it throws is printed here and not passed
      // on.
      resultListener(myDhcpInfo)
    } catch (e : Exception) {
      e.printStackTrace()
    }
  }

  private fun getMyDhcpInfo(_context: Context): DhcpInfo {
    var myDhcpInfo = DhcpInfo()
    try {
      val wifi =_context.applicationContext.getSystemService(Context.WIFI_SERVICE)

      if (wifi is WifiManager) {
        myDhcpInfo = wifi.dhcpInfo

        // The lease's own address, used to find which interface carries it.
        val add = InetAddress.getByAddress(write4BytesToBuffer(myDhcpInfo.ipAddress))

        val enumInt: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
        var netmask = ""
        while(enumInt.hasMoreElements()) {
          val ni = enumInt.nextElement()
          val ien: Enumeration<InetAddress> = ni.inetAddresses
          var i = 0
          while (ien.hasMoreElements()) {
            if (ien.nextElement() == add) {
              // Takes the interface address at the same position i as the matching inet address,
              // reading the two lists in step.
              val ia: InterfaceAddress = ni.interfaceAddresses[i];
              val maskLen = ia.getNetworkPrefixLength()
              // Counts whole octets only: a prefix of 24 gives maskNum 3 and the text
              // 255.255.255.0.
              val maskNum: Int = maskLen / 8
              for (ii in 0 until 4) {
                netmask += if (ii < maskNum) "255" else "0"
                if (ii != 3) netmask += "."
              }
              myDhcpInfo.netmask= ipToInt(netmask)
              // Cleared so a later match builds its mask from scratch.
              netmask = ""
            }
            i++;
          }
        }

      }
    } catch (e: Exception) {
      // Any failure yields a new, unfilled DhcpInfo instead of the partly filled lease.
      return DhcpInfo()
    }

    return myDhcpInfo
  }

  fun requestCurrentSSID(_context: Context, resultListener: (ssidName: String) -> Unit) {
    @Suppress("DeferredResultUnused")
    try {
      // Before S the SSID comes from WifiManager. From S it is read through a network callback
      // that needs FLAG_INCLUDE_LOCATION_INFO. The callback is unregistered at the first
      // capabilities it gets, so the listener is called once at most.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        resultListener(getCurrentSSID(_context))
      } else {
        val connManager = _context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connManager is ConnectivityManager) {
          val netCallback = object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            override fun onAvailable(network: Network) {}

            override fun onCapabilitiesChanged(network: Network, netCapabilities: NetworkCapabilities) {
              // If the transport is not Wi-Fi or the SSID is null, the listener is never called.
              connManager.unregisterNetworkCallback(this)
              (netCapabilities.transportInfo as? WifiInfo)?.let { wifiInfo ->
                wifiInfo.ssid?.let { ssid -> resultListener(ssid.replace("\"", "")) }
              }
            }
          }
          connManager.registerDefaultNetworkCallback(netCallback)
        }
      }
    } catch (e : Exception) {
      // Errors here are only printed, and the listener is not called.
      e.printStackTrace()
    }

  }

  private fun getCurrentSSID(_context: Context): String {
    try {
      val wifi = _context.applicationContext.getSystemService(Context.WIFI_SERVICE)

      if (wifi is WifiManager) {
        //each API Level has own code to get the ssid.
        val wifiInfo: WifiInfo? = wifi.connectionInfo
        // Only a completed association yields a name; otherwise "" is returned.
        if (wifiInfo != null && wifiInfo.supplicantState == SupplicantState.COMPLETED) {
          // The SSID is reported in double quotes, so "\"Home\"" becomes Home.
          return wifiInfo.ssid.replace("\"", "")
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

    return ""
  }

  private fun write4BytesToBuffer(data: Int): ByteArray {
    // Low byte first: 0x0100A8C0 gives bytes C0 A8 00 01, read as 192.168.0.1.
    return byteArrayOf((data shr 0).toByte(), (data shr 8).toByte(), (data shr 16).toByte(), (data shr 24).toByte())
  }
}
