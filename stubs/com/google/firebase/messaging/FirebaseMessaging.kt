// Stand-in for Firebase Cloud Messaging: the real token comes from Google's push servers through
// Google Play services, and neither runs here. It makes one token per process and hands it out as
// a completed Task of the real play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseMessaging()

        // This stub needs no FirebaseApp, unlike the real getInstance, which throws when Firebase
        // has not been initialized.
        @JvmStatic
        fun getInstance() = instance
    }
}
