/*
 * Holds one process-wide store of reports and media models, created lazily on first access.
 */
package com.lanvovan.model

class AppDataHandler {
    var reports = ArrayList<ReportModel>()
    val mediaList = ArrayList<LanvovanMediaModel>()
    val pageSize = 30

    companion object {
        @Volatile
        private var shared: AppDataHandler? = null
        val instance @JvmName("instanceOf") get() = getInstance()
        fun getInstance(): AppDataHandler? {
            // The unlocked check skips locking once the instance exists; the locked re-check stops
            // two threads from each creating one, and @Volatile makes the write visible to other
            // threads.
            if (shared == null) synchronized(AppDataHandler::class.java) {
                if (shared == null) shared = AppDataHandler()
            }
            return shared
        }
    }
}
