/*
 * Shows the notification's title in a short toast when called as a no-argument function; the
 * repository is not touched.
 */
package com.example.ui.notifications

import android.content.Context
import android.widget.Toast

import com.example.data.model.AppNotification

class ShowNotificationTitleAction(private val context: Context, private val notif: AppNotification) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "Notification: ${notif.title}", Toast.LENGTH_SHORT).show()
    }
}
