/*
 * Builds each widget as a stack whose rows come from DoNoteNotesStackService, plus one mutable
 * PendingIntent template that opens MainActivity with ACTION_VIEW for the tapped row. It then asks
 * AppWidgetManager to reload the rows.
 */
package com.pridedor.donote.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import com.pridedor.donote.MainActivity
import com.pridedor.donote.R

// Notes stack widget: the rows come from DoNoteNotesStackService.
class DoNoteNotesStackWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            update(context, appWidgetManager, appWidgetId)
        }
    }

    private fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // The widget id must be put before toUri runs, because the URI encodes the extras, and the
        // URI is what tells one widget's intent from another's.
        val adapter = Intent(context, DoNoteNotesStackService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The data makes each widget's intent distinct, so each gets its own factory.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        val views = RemoteViews(context.packageName, R.layout.widget_notes_stack)
        views.setRemoteAdapter(R.id.widget_stack, adapter)
        // widget_empty shows while the service returns no rows.
        views.setEmptyView(R.id.widget_stack, R.id.widget_empty)
        // Rows are collection items: each tap fills its note's URI into this mutable template.
        val template = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )
        // Request code 0 makes every widget share one PendingIntent, which FLAG_UPDATE_CURRENT
        // refreshes on each update; before S no mutability flag is needed.
        views.setPendingIntentTemplate(R.id.widget_stack, template)
        appWidgetManager.updateAppWidget(appWidgetId, views)
        // Reloads the rows, so a wipe or a new stack shows at once.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_stack)
    }
}
