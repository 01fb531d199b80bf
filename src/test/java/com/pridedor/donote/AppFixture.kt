/*
 * Channel names, an activity launch and a call helper shared by the Robolectric tests; the helper
 * routes through DartSide, so replies arrive as DartSide.Reply.
 */
package com.pridedor.donote

import com.pridedor.donote.host.DartSide
import org.robolectric.Robolectric

const val AUTOFILL = "com.pridedor.donote/autofill"
const val VIDEO = "com.pridedor.donote/video_merger"
const val OCR = "com.pridedor.donote/ocr"
const val SUITE = "pridedor.suite_auth"

/** MainActivity as Android launches it, with its Flutter engine configured. */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** A call from the Dart side on [channel], through the engine's messenger. */
fun MainActivity.call(channel: String, method: String, args: Map<String, Any?>? = null): DartSide.Reply =
    DartSide.call(flutterEngine!!.dartExecutor.binaryMessenger, channel, method, args)
