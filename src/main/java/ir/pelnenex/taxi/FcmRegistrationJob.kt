/*
 * Runs FcmTokenSync.sendPending on an IO coroutine as a scheduled job, passing its Boolean result
 * to jobFinished as the reschedule flag; the coroutine is kept in task so stop and destroy can
 * cancel it.
 */
package ir.pelnenex.taxi

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * [JobService] که کار [FcmTokenSync.sendPending] را در پس‌زمینه اجرا می‌کند.
 */
class FcmRegistrationJob : JobService() {

    private var task: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        task = CoroutineScope(Dispatchers.IO).launch {
            val reschedule = FcmTokenSync.sendPending(applicationContext)
            jobFinished(params, reschedule)
        }
        // True keeps the job running until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel()
        task = null
        // True asks the system to reschedule the job after a stop.
        return true
    }

    override fun onDestroy() {
        task?.cancel()
        super.onDestroy()
    }
}
