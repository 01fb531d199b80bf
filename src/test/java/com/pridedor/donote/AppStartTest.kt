/*
 * Launches the app once and checks that every channel answers. Autofill reports zero records,
 * empty video and OCR calls fail with their own codes, the plug-in answers an empty probe, and an
 * unknown channel reports not implemented.
 */
package com.pridedor.donote

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launchIsSecureAndEveryChannelReachesItsHandler() {
        val app = launchApp()
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        assertEquals(0, (app.call(AUTOFILL, "dspStatus").value as Map<*, *>)["records"])
        assertEquals("INVALID_ARGUMENT", app.call(VIDEO, "mergeVideos", mapOf()).errorCode)
        assertEquals("ocr-unavailable", app.call(OCR, "recognize", mapOf()).errorCode)
        // The plug-in, registered through GeneratedPluginRegistrant, answers on its own channel.
        assertEquals(mapOf<String, Boolean>(), app.call(SUITE, "probePackages", mapOf("packages" to listOf("org.example"))).value)
        assertTrue(app.call("com.example/none", "x").notImplemented)
    }
}
