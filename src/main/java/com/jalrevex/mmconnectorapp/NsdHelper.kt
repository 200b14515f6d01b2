/*
 * Discovers HTTP services over DNS-SD whose name starts with a fixed prefix and resolves them one
 * at a time, handing each result to the subclass hooks. initializeNsd must run before
 * discoverServices so the resolve listener exists when the first match arrives. A busy flag and a
 * pending queue serialise resolves: the first match resolves at once, later ones wait, and each
 * resolve success or failure pulls the next. Resolved services gather in a synchronized list that
 * lost events prune by name.
 */
package com.jalrevex.mmconnectorapp

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

abstract class NsdHelper(val context: Context) {

    abstract fun onNsdServiceResolved(service: NsdServiceInfo)
    abstract fun onNsdServiceLost(service: NsdServiceInfo)

    val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager?

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var resolveListener: NsdManager.ResolveListener? = null
    /**
     * True while a resolve is in flight; it is set by the compareAndSet in onServiceFound and
     * cleared only when a finished resolve finds the queue empty.
     */
    private val resolveListenerBusy = AtomicBoolean(false)
    private val pendingNsdServices = ConcurrentLinkedQueue<NsdServiceInfo>()
    var resolvedNsdServices: MutableList<NsdServiceInfo> = Collections.synchronizedList(
        mutableListOf()
    )

    fun initializeNsd() {
        initializeResolveListener()
    }

    private fun initializeDiscoveryListener() {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                println("Service discovery started: $regType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                println("Service discovery success: $service")
                if (service.serviceType == NSD_SERVICE_TYPE && service.serviceName.startsWith(NSD_SERVICE_NAME)) {
                    // Only the caller that flips the flag from false to true starts a resolve, so
                    // at most one runs at a time and later matches are queued.
                    if (resolveListenerBusy.compareAndSet(false, true)) {
                        nsdManager?.resolveService(service, resolveListener) ?: return
                    } else {
                        pendingNsdServices.add(service)
                    }
                } else {
                    println("Not our Service - Name: ${service.serviceName}, Type: ${service.serviceType}")
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                println("Service lost: $service")
                // Matches by name only, dropping both queued and already resolved entries before
                // the subclass is told.
                pendingNsdServices.removeAll { it.serviceName == service.serviceName }
                synchronized(resolvedNsdServices) {
                    resolvedNsdServices.removeAll { it.serviceName == service.serviceName }
                }
                onNsdServiceLost(service)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                println("Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                println("Start Discovery failed: Error code: $errorCode")
                stopDiscovery()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                println("Stop Discovery failed: Error code: $errorCode")
                nsdManager?.stopServiceDiscovery(this)
            }
        }
    }

    private fun initializeResolveListener() {
        resolveListener = object : NsdManager.ResolveListener {
            override fun onServiceResolved(service: NsdServiceInfo) {
                println("Resolve Succeeded: $service")
                resolvedNsdServices.add(service)
                onNsdServiceResolved(service)
                resolveNextInQueue()
            }

            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                println("Resolve failed: $serviceInfo - Error code: $errorCode")
                resolveNextInQueue()
            }
        }
    }

    fun discoverServices() {
        // Any earlier discovery is stopped and a new listener built first, so at most one listener
        // from this helper is registered.
        stopDiscovery()
        initializeDiscoveryListener()
        nsdManager?.discoverServices(NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    fun stopDiscovery() {
        discoveryListener?.let {
            nsdManager?.stopServiceDiscovery(it)
            discoveryListener = null
        }
    }

    private fun resolveNextInQueue() {
        // Runs after every resolve outcome; the flag stays true while work remains, so new finds
        // keep queueing instead of resolving in parallel.
        val nextService = pendingNsdServices.poll()
        if (nextService != null) {
            nsdManager?.resolveService(nextService, resolveListener)
        } else {
            resolveListenerBusy.set(false)
        }
    }

    companion object{
        const val NSD_SERVICE_TYPE = "_http._tcp."
        const val NSD_SERVICE_NAME = "ProFusion"
    }
}
