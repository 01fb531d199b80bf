// Stand-in for the home_widget Flutter package's HomeWidgetLaunchIntent (not served by a registry):
// a PendingIntent that opens the given activity with the given URI as its data.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Sets ACTION_VIEW here, unlike home_widget, which sets its own launch action.
 */
object HomeWidgetLaunchIntent {
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>, uri: Uri? = null): PendingIntent {
        val intent = Intent(context, activityClass).apply {
            data = uri
            action = Intent.ACTION_VIEW
        }
        return PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
