/*
 * Robolectric checks of app start and networking. The first test launches MainActivity with the
 * launcher intent. It checks that the theme's window background is the bootsplash drawable and
 * that the content root is tagged garvaria, then that a deep link delivered to the running
 * activity becomes its intent. The second test checks the address order of the React Native HTTP
 * client's DNS.
 */
package fi.garvaria.garvaria

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import androidx.test.core.app.ApplicationProvider
import com.facebook.react.modules.network.OkHttpClientProvider
import java.net.Inet4Address
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    @Test
    fun launcherStartsMainActivityWithBootThemeHostingGarvaria() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The manifest must name MainApplication as the application class.
        assertTrue(app is MainApplication)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        val activity = controller.get()
        val background = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        // With resolveRefs true, the attribute resolves to the drawable's resource id.
        assertEquals(activity.resources.getIdentifier("bootsplash", "drawable", activity.packageName), background.resourceId)
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals("garvaria", root.tag)

        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("garvaria://article/1"))
        controller.newIntent(deepLink)
        // activity.intent becomes the new intent only if the activity stores it when onNewIntent
        // is called.
        assertSame(deepLink, activity.intent)
    }

    @Test
    fun reactNativeHttpClientPutsIpv4First() {
        // Makes sure MainApplication has been created before the client is built.
        ApplicationProvider.getApplicationContext<MainApplication>()
        val addresses = OkHttpClientProvider.createClient().dns.lookup("dual.test").map { it.hostAddress }
        // the resolver answers ::1, 127.0.0.2, ::2, 127.0.0.3 (src/test/resources/hosts)
        assertEquals(listOf("127.0.0.2", "127.0.0.3", "0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:2"), addresses)
        // For localhost, CustomDns gives a single address, and it is IPv4.
        assertTrue(CustomDns().lookup("localhost").single() is Inet4Address)
    }
}
