/*
 * Reads the URL list from the string-array resource, passes it to MainActivity as the "allUrls"
 * extra, and then finishes, so back never returns to this screen.
 */
package com.example.sekolahbaru

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val allUrls = ArrayList(resources.getStringArray(R.array.all_urls).asList())
        startActivity(Intent(this, MainActivity::class.java).putStringArrayListExtra("allUrls", allUrls))
        finish()
    }
}
