/*
 * Lets the user unlock with a drawn pattern, or set one up when no lock method is stored yet. Each
 * finished drawing is turned into a string that keys the KeyStoreManager ciphers. In setup mode
 * the first drawing is held in savedPattern and a second matching one is required; then the
 * password passed in the arguments is encrypted under that pattern and the method is switched to
 * PATTERN. Setup and normal unlock then share one path that decrypts the stored password and hands
 * it, with the email, to viewModel.login. Any exception on that path counts as a failed attempt
 * against retryCount.
 */
package cz.mitabex.innosvet.fragment.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import cz.mitabex.innosvet.R
import cz.mitabex.innosvet.fragment.base.BaseFragment
import cz.mitabex.innosvet.fragment.registration.RegistrationFragment
import cz.mitabex.innosvet.util.ParamKey
import app.helpers.setClickAction
import app.login.KeyStoreManager
import app.login.LoginCredentials
import cz.mitabex.innosvet.R.id as ViewIds

class PatternLoginFragment: BaseLoginFragment() {

    /**
     * Read from the arguments in onViewCreated; only the setup branch uses it, and its !! needs
     * the argument to be present.
     */
    private var password: String? = null
    /**
     * Calls requireView on each access, so it only works while the fragment's view exists.
     */
    private val root get() = requireView()
    /**
     * First drawing during setup; null means the next drawing is taken as the first one.
     */
    private var savedPattern: String? = null

    override val layoutResId = R.layout.fragment_login_pattern

    override fun initViews() {
        root.findViewById<PatternLockView>(ViewIds.patternLock).addPatternLockListener(object : PatternLockViewListener {
            override fun onProgress(pattern: MutableList<PatternLockView.Dot>?) { }

            override fun onComplete(pattern: MutableList<PatternLockView.Dot>?) {
                // The same dots in the same order give the same string, and this string is what
                // the encrypt and decrypt ciphers are built from.
                val patternStr = PatternLockUtils.patternToString(root.findViewById<PatternLockView>(ViewIds.patternLock), pattern)
                println("Pattern complete")

                try {
                    // No lock set yet: the new pattern has to be drawn twice before it is stored
                    if (authManager.getMethod() == LoginCredentials.LockMethod.NONE) {
                        // Example: the user draws a pattern, it is stored here and the grid is
                        // cleared; a second identical drawing skips both branches and goes on to
                        // store the password.
                        if (savedPattern == null) {
                            savedPattern = patternStr
                            root.findViewById<TextView>(ViewIds.txtInfo).setText(R.string.page_login_pattern_add_again)
                            root.findViewById<PatternLockView>(ViewIds.patternLock).clearPattern()
                            return
                        } else if (savedPattern != patternStr) {
                            root.findViewById<TextView>(ViewIds.txtInfo).setText(R.string.page_login_pattern_not_match)
                            savedPattern = null
                            root.findViewById<PatternLockView>(ViewIds.patternLock).setViewMode(PatternLockView.PatternViewMode.WRONG)
                            return
                        }
                        // The password is stored before the method changes, so if getting the
                        // cipher or storing throws, the method stays NONE and the catch handles
                        // it.
                        authManager.setPassword(password!!,
                            KeyStoreManager().getPasswordEncryptCipher(patternStr))
                        authManager.setMethod(LoginCredentials.LockMethod.PATTERN)
                    }

                    // After setup the flow falls through here, so the newly stored password is
                    // read straight back with the same pattern.
                    showProgress()
                    val pass = authManager.getPassword(KeyStoreManager().getPasswordDecryptCipher(patternStr))
                    viewModel.login(authManager.getEmail(), pass)
                }
                catch (e: Exception) {
                    hideProgress()
                    // Example: with retryCount 3, the first failure shows 2 attempts left, the
                    // second shows 1, and the third failure returns to the load screen without
                    // showing a message.
                    if (retryCount == 1) {
                        returnToLoadScreen()
                    }
                    else {
                        root.findViewById<TextView>(ViewIds.txtInfo).text =
                            getString(R.string.page_login_pattern_wrong) + getString(R.string.page_login_pin_attempts, (--retryCount).toString())
                        root.findViewById<PatternLockView>(ViewIds.patternLock).setViewMode(PatternLockView.PatternViewMode.WRONG)
                    }
                }
            }

            override fun onStarted() { }

            override fun onCleared() { }
        })

        root.findViewById<Button>(ViewIds.btnPassword).setClickAction {
            openFragment(PasswordLoginFragment())
        }
        root.findViewById<Button>(ViewIds.btnRegistration).setClickAction {
            openFragmentSharedElement(RegistrationFragment(), it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        password = arguments?.getString(ParamKey.PASSWORD.name)
        root.findViewById<TextView>(ViewIds.txtEmail).text = authManager.getEmail()

        // The password alternative is hidden while no lock method has been set.
        if (authManager.getMethod() == LoginCredentials.LockMethod.NONE) {
            root.findViewById<Button>(ViewIds.btnPassword).visibility = View.GONE
        }
        if (isChangeMode) {
            root.findViewById<TextView>(ViewIds.txtInfo).setText(R.string.page_login_pattern_confirm)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTitleResId() = BaseFragment.defaultTitleResId()
}
