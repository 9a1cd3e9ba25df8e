package com.example.ui

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor

/**
 * Runs Room's background work on the calling thread, so a screen coroutine that awaits a DAO call
 * resumes on the test's main thread (as it would on the app's main dispatcher) and its toasts can
 * show. Undo with `ArchTaskExecutor.getInstance().setDelegate(null)`.
 */
fun runDatabaseWorkInPlace() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
    override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
    override fun postToMainThread(runnable: Runnable) = runnable.run()
    override fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
})
