/*
 * Builds a device record with a display name, an IP string and an ID, either from a resolved
 * network service or from an IP and hostname pair, then replaces the name with a stored one for
 * that ID if any.
 */
package com.jalrevex.mmconnectorapp

import android.content.Context
import android.net.nsd.NsdServiceInfo

class CProfusion {
    var deviceName = ""
    var ip = ""
    var deviceId: String = ""

    constructor(_nsdServiceInfo: NsdServiceInfo, _context: Context){
        deviceName = _nsdServiceInfo.serviceName
        ip = if (_nsdServiceInfo.host != null) _nsdServiceInfo.host.toString() else ""
        if (ip.isNotEmpty() && ip[0] == '/')
            ip = ip.substring(1)

        // A service name ending "(ID: 42)" gives deviceId "42" once the closing parenthesis is
        // removed.
        var i: Int = deviceName.indexOf("ID: ")
        if (i >= 0)
            deviceId = deviceName.substring(i+4).replace(")","")

        existingName(_context)
    }





    constructor(_ip: String, hostname: String, _context: Context){
        ip = _ip
        deviceName = hostname
        var i: Int = hostname.indexOf("-")
        if (i >= 0)
            deviceId = deviceName.substring(i+1)

        deviceName = "Profusion (ID:$deviceId)"

        existingName(_context)
    }



    override fun equals(other: Any?): Boolean {
        if (other is CProfusion)
            return ip.contentEquals(other.ip) && deviceName.contentEquals(other.deviceName)
        else
            return false

    }

    private fun existingName(_context: Context) {
        // if Exists take name instead..
        val mDevicesIdName = _cDevicesIdName(_context)
        val name = mDevicesIdName.getName(deviceId)
        if (name.isNotEmpty())
            deviceName = name
    }

}
