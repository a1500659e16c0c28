/*
 * Static pass-throughs to two platform calls: finishing a scheduled job on a PlatformScheduler
 * service, and setting a DefaultTimeBar's gesture-exclusion rectangles.
 */
package app.download;

import android.app.job.JobParameters;
import android.graphics.Rect;

import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.util.List;

public final class ApiHelper {

	public static void finishJob(PlatformScheduler.PlatformSchedulerService service, JobParameters jobParameters, boolean needsReschedule) {
		// needsReschedule tells the job scheduler whether to run the job again.
		service.jobFinished(jobParameters, needsReschedule);
	}

	public static void setExclusionRects(DefaultTimeBar timeBar, List<Rect> exclusionRects) {
		// View.setSystemGestureExclusionRects exists only from Android API 29, so callers must
		// check the SDK level.
		timeBar.setSystemGestureExclusionRects(exclusionRects);
	}

}
