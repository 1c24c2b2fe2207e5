/*
 * isNotification judges a Bundle only by its "type" string, so a null Bundle or one without that
 * entry is no notification.
 */
package app.consumption

import android.os.Bundle
import java.io.Serializable

/**
 * A push notification's payload from the launch intent's extras: its type ("supply-point" or
 * "message") and, for a message, the id of that message.
 */
class Notification(extras: Bundle) : Serializable {
    val type: String? = extras.getString("type")
    val messageId: String? = extras.getString("messageId")

    companion object {
        fun isNotification(extras: Bundle?) = extras?.getString("type") != null
    }
}
