/*
 * Two activities publish their lifecycle through companion state that the service reads.
 * CAlwaysclockFullscreen creates an empty FrameLayout, stores it as the shared container and marks
 * itself showing, so the service can add the clock layout into it. Its onDestroy clears the flag,
 * then empties and drops the container. CAlwaysclockFullscreenDummy only records its live
 * instance. Until onCreate has run, the container and the instance are null, so readers must
 * handle null.
 */
package com.zenteria

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

// Fullscreen host: the service adds the clock layout to its container
class CAlwaysclockFullscreen : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        container = root
        showing = true
    }

    override fun onDestroy() {
        showing = false
        // The views are removed before the reference is dropped, so the clock layout has no parent
        // and can be added to a new container later.
        container?.removeAllViews()
        container = null
        super.onDestroy()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var container: ViewGroup? = null
        private var showing = false

        // Two names of the one container
        var fullscreenLayout: ViewGroup?
            get() = container
            set(v) {
                container = v
            }
        var layout: ViewGroup?
            get() = container
            set(v) {
                container = v
            }

        fun isShowing() = showing
    }
}

// Empty activity whose presence tells the service the fullscreen lock is up
class CAlwaysclockFullscreenDummy : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        // The identity check stops a newer instance, created before this one is destroyed, from
        // being cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: CAlwaysclockFullscreenDummy? = null
        fun getInstance() = instance
    }
}
