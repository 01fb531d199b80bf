package com.pridedor.donote.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import com.pridedor.donote.R

// Notes stack widget: the rows come from DoNoteNotesStackService.
class DoNoteNotesStackWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            update(context, appWidgetManager, appWidgetId)
        }
    }

    private fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val adapter = Intent(context, DoNoteNotesStackService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // The data makes each widget's intent distinct, so each gets its own factory.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        val views = RemoteViews(context.packageName, R.layout.widget_notes_stack)
        views.setRemoteAdapter(R.id.widget_stack, adapter)
        views.setEmptyView(R.id.widget_stack, R.id.widget_empty)
        appWidgetManager.updateAppWidget(appWidgetId, views)
        // Reloads the rows, so a wipe or a new stack shows at once.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_stack)
    }
}
