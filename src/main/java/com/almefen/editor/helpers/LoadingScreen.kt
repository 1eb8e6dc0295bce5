/*
 * Overlays a loading layout on an activity's content view and counts down a configured wait,
 * updating a percent label every 100 ms. When the countdown ends, the overlay is removed right
 * away, or after the app-open ad is dismissed if the ad manager reports one available.
 * initStartInterstitial must run before onStop, which uses the views it sets.
 */
package com.almefen.editor.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solmerel.voice.nw.R
import com.almefen.editor.VCApplication
import com.almefen.editor.helpers.admob.AppOpenManager

class LoadingScreen {
    /**
     * Read from a resource on each init; it is both the countdown length and the divisor for
     * progress.
     */
    var maxTime: Long = 0
    private var isPaused = false
    private lateinit var activity: Activity
    private lateinit var rootView: ViewGroup
    private lateinit var loadingScreen: View
    private lateinit var progressTv: TextView

    private lateinit var timer: CountDownTimer

    @SuppressLint("InflateParams")
    fun initStartInterstitial(newActivity: Activity) {
        activity = newActivity
        loadingScreen = View.inflate(newActivity, R.layout.loading, null)
        isPaused = false

        // Adding to android.R.id.content lets the overlay cover the layout, so the later lookup
        // finds the label inside it.
        rootView = activity.window.decorView.findViewById(android.R.id.content)
        rootView.addView(loadingScreen)
        progressTv = activity.findViewById(R.id.progres)
        maxTime = activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis).toLong()

        timer = object : CountDownTimer(maxTime, 100) {
            override fun onTick(millisUntilFinished: Long) {
                val progress =
                    ((maxTime - millisUntilFinished).toFloat() / maxTime * 100f).toInt()
                // Under 500 ms remaining the label shows 100, so the final ticks read complete.
                progressTv.text = "${if (millisUntilFinished < 500) 100 else progress}" + "/100%"
            }

            override fun onFinish() {
                if (VCApplication.appOpenManager.isAdAvailable) {
                    VCApplication.appOpenManager.showAdIfAvailable(object : AppOpenManager.AppOpenInterface {
                        // Removal waits for dismissal, so the overlay stays behind the ad while it
                        // shows.
                        override fun appOpenDismissed() {
                            rootView.removeView(loadingScreen)
                        }
                    })
                } else {
                    rootView.removeView(loadingScreen)
                }

            }
        }
        timer.start()


    }

    fun onStop() {
        rootView.removeView(loadingScreen)
    }
}
