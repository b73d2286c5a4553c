/*
 * Reports internet connectivity both on demand and as a stream of Boolean events. The constructor
 * records the current state, builds a broadcast receiver and, if asked, registers it for
 * connectivity-change broadcasts. Each broadcast updates isConnected and emits false on loss or
 * true on regaining. Toggling isMonitoringEnabled registers or unregisters the receiver.
 */
package fi.selbenix.common.networking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class NetworkStateProvider(private val context: Context, private var monitorConnectionState: Boolean = false) {

	private val connectivityBroadcastReceiver: BroadcastReceiver

	var isMonitoringEnabled: Boolean = false
		set(value) {
			// Acting only on a change keeps register and unregister calls paired, so setting the
			// same value twice does nothing.
			if (value != field) {
                field = value
                if (value) {
                    Log.debug { "Monitoring internet connection state" }
                    context.registerReceiver(connectivityBroadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
                } else {
                    Log.debug { "Stopping monitoring of internet connection state" }
                    context.unregisterReceiver(connectivityBroadcastReceiver)
                }
            }
		}

    private val connectionListenerSubject = PublishSubject.create<Boolean>()
    val connectionListener: Observable<Boolean>
        get() = connectionListenerSubject
    /**
     * Last known state, seeded by a direct check, so a first normal broadcast emits true only if
     * that check reported no connection.
     */
    private var isConnected: Boolean

    init {
        isConnected = isInternetConnectionAvailable()

        connectivityBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                intent?.let {
                    updateListener(it)
                }
            }
        }
        // The receiver must be built before this, because the setter registers it.
        isMonitoringEnabled = monitorConnectionState
    }

	fun isInternetConnectionAvailable(): Boolean {
		return NetworkStateProvider.isInternetConnectionAvailable(context)
	}

    fun isWifiAvailable(): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A networkId of -1 means no network is joined, so Wi-Fi that is on but not connected
        // counts as unavailable.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }

	private fun updateListener(intent: Intent) {
        val extra = intent.extras
	    // Loss emits false on every such broadcast, while regain emits true only on a change from
	    // false; for example, two loss broadcasts followed by two normal ones emit false, false,
	    // true.
	    if (extra != null && extra.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
	        Log.debug ( { "Internet connection lost" } )
            isConnected = false
            connectionListenerSubject.onNext(false)
        } else {
	        if (!isConnected) {
                Log.debug( { "Regained internet connection" } )
                isConnected = true
                connectionListenerSubject.onNext(true)
            }
        }
	}

	companion object {
		fun isInternetConnectionAvailable(context: Context): Boolean {
            return try {
                val networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                // A null active network counts as no connection.
                networkInfo?.isConnectedOrConnecting ?: false
            } catch (t: Throwable) {
                Log.warn(t)
                true // Assume a connection if the check itself fails.
            }
		}
	}

}
