/*
 * Shows a contact screen with a toolbar and two buttons, each opening a mail link with a preset
 * subject to a different address through openURL. onCreate sets the layout before setup runs,
 * because setUI and setListeners look their views up by id. Other screens start it through the
 * companion open.
 */
package com.obvizo.torahboxmusic.features.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.obvizo.torahboxmusic.R
import com.obvizo.torahboxmusic.application.extensions.openURL
import com.obvizo.torahboxmusic.application.extensions.setActionBar
import com.obvizo.torahboxmusic.features.mainactivity.BaseActivity

class ContactActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        setActionBar(findViewById<Toolbar>(R.id.mainToolbar), true, false)
        setup()
    }

    private fun setup() {
        setUI()
        setListeners()
    }

    private fun setUI() {
        this.title = getString(R.string.contactUs)
    }

    private fun setListeners() {
        findViewById<Button>(R.id.managerBtn).setOnClickListener {
            openURL("mailto:manager@contact.example?subject=Torah-box%20Music")
        }

        findViewById<Button>(R.id.techniqueBtn).setOnClickListener {
            openURL("mailto:support@contact.example?subject=Torah-box%20Music")
        }
    }


    companion object {

        fun open(context: Context) {
            // The cast throws ClassCastException when the caller passes a non-Activity context
            // such as the application context.
            val intent = Intent(context as Activity, ContactActivity::class.java)
            // If an instance is already in the task, the activities above it are cleared and that
            // instance is reused instead of a second one being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A negative request code means no result is delivered back to the caller.
            context.startActivityForResult(intent, -1, null)
        }
    }
}
