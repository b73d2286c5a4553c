/*
 * Builds React Native's default network client with the IPv4-first resolver from CustomDns swapped
 * in.
 */
package fi.garvaria.garvaria

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

class CustomOkHttpClientFactory : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient = OkHttpClientProvider.createClientBuilder().dns(CustomDns()).build()
}
