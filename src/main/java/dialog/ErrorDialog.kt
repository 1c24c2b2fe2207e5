package dialog

import android.content.Context
import cz.mitabex.innosvet.R

/** Tells the user that the e-mail or password was not accepted. */
class ErrorDialog(context: Context) : MessageDialog(
    context, context.getString(R.string.page_login_password_invalid), context.getString(R.string.common_error)
)
