/*
 * Runs the login screen: it reads the entered email and password and hands them to
 * RegistrationViewModel, which reports back through isLoading and errorMsg (shown as a progress
 * dialog and a snackbar) and through a completion callback that only decides whether to close.
 * Other screens start it through the companion open function.
 */
package com.obvizo.torahboxmusic.features.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.constants.Constants
import com.obvizo.torahboxmusic.application.extensions.openURL
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.application.utils.ProgressBarDialog
import com.obvizo.torahboxmusic.application.utils.Resolving
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity
import com.obvizo.torahboxmusic.views.textview.PrimaryTextView
import com.google.android.material.snackbar.Snackbar

class RegistrationActivity : BaseActivity() {

    private val viewModel: RegistrationViewModel by Resolving(RegistrationViewModel::class.java)
    /**
     * Built lazily on first use, which comes when the isLoading observer first fires with its
     * initial false once the activity has started.
     */
    private val progressBarDialog by lazy { ProgressBarDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration)

        val toolbar = findViewById<Toolbar>(R.id.mainToolbar)
        setActionBar(toolbar, true, false)

        setup()
    }

    private fun setup() {
        setObservers()
        setUI()
        setListeners()
    }

    private fun setUI() {
        title = getString(R.string.welcomeToTorahBox)
    }

    private fun setListeners() {
        //Account creation btn
        findViewById<Button>(R.id.createAccountBtn).setOnClickListener {
            openURL(Constants.Networking.inscriptionURL)
        }

        //Password forget btm
        findViewById<PrimaryTextView>(R.id.forgetPasswordBtn).setOnClickListener {
            openURL(Constants.Networking.forgetPasswordURL)
        }

        //Connect btn
        findViewById<Button>(R.id.connectBtn).setOnClickListener {
            checkFieldsAndConnect()
        }
    }

    private fun checkFieldsAndConnect() {
        // An empty field stops the request here, with its error already set by isValidFields.
        if (!isValidFields())
            return
        val email = findViewById<EditText>(R.id.emailEdt).text.toString()
        val password = findViewById<EditText>(R.id.passwordEdt).text.toString()

        // Only a successful login closes the screen; on failure it stays open and the message
        // arrives through errorMsg instead.
        viewModel.loginWith(email, password) { success ->
            if (success)
                finish()
        }
    }

    private fun isValidFields(): Boolean {
        val email = findViewById<EditText>(R.id.emailEdt).text.toString()
        val password = findViewById<EditText>(R.id.passwordEdt).text.toString()

        // Both checks run before returning, so two empty fields get their errors at once; for
        // example an empty email with password "abc" marks only the email field and returns false.
        if (email.isEmpty())
            findViewById<EditText>(R.id.emailEdt).error = getString(R.string.enterEmail)
        if (password.isEmpty())
            findViewById<EditText>(R.id.passwordEdt).error = getString(R.string.enterPassword)
        return email.isNotEmpty() && password.isNotEmpty()
    }

    private fun setObservers() {
        observeLoadingState()
        observerError()
    }

    private fun observerError() {
        viewModel.errorMsg.observe(this, Observer { errorMsg ->
            errorMsg?.let {
                val snackBar = Snackbar.make(window.decorView.rootView, it, Snackbar.LENGTH_SHORT)
                snackBar.show()
            }
        })
    }

    private fun observeLoadingState() {
        viewModel.isLoading.observe(this, Observer { isLoading ->
            if (isLoading)
                progressBarDialog.showDialog()
            else
                progressBarDialog.hideDialog()
        })
    }

    companion object {
        fun open(context: Context) {
            // The cast throws ClassCastException for a non-Activity context.
            context as Activity
            val intent = Intent(context, RegistrationActivity::class.java)
            // An instance already in the task is reused and the activities above it are closed,
            // instead of stacking a second login screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A negative request code makes this behave like a plain start, so no result comes
            // back to the caller.
            context.startActivityForResult(intent, -1, null)
        }
    }


}
