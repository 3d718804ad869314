package app.rating;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;

/**
 * Two asynchronous steps: fetch a ReviewInfo, then launch the flow with it. Results are only
 * logged; callers get no outcome.
 */
public class InAppReviewHelper {


    private static void requestReviewInfo(Activity activity, v4.b_2 reviewManager) {


        reviewManager.a().a(new y4.a_2<ReviewInfo>() {
            @Override
            public void a(y4.e_2<ReviewInfo> task) {
                // On success the ReviewInfo goes straight to startReviewFlow. On failure the
                // exception is printed when present, and no flow starts.
                if (task.h()) {
                    ReviewInfo reviewInfo = task.f();
                    Log.v("InAppReviewHelper", "requestReviewInfo success");
                    startReviewFlow(activity, reviewManager, reviewInfo);
                } else {
                    Log.v("InAppReviewHelper", "requestReviewInfo failed: " + task.e());
                    if (task.e() != null) {
                        task.e().printStackTrace();
                    }
                }
            }
        });
    }

    public static void startInAppReviewFlow(Activity activity) {
        Log.v("InAppReviewHelper", "startInAppReviewFlow step 1");

        // A fresh review manager is created on each call.
        v4.b_2 reviewManager = com.google.android.play.core.review.a_2.a(activity);

        requestReviewInfo(activity, reviewManager);


    }

    /**
     * Needs the ReviewInfo from requestReviewInfo. The failure and completion listeners only write
     * to the log.
     */
    private static void startReviewFlow(Activity activity, v4.b_2 reviewManager, ReviewInfo reviewInfo) {
        y4.e_2<Void> flow = reviewManager.b(activity, reviewInfo);

        flow.c(new y4.b_2() {
            @Override
            public void onFailure(Exception e) {
                Log.v("InAppReviewHelper", "startReviewFlow failed: " + e.getLocalizedMessage());
            }
        });

        flow.a(new y4.a_2<Void>() {
            @Override
            public void a(y4.e_2<Void> task) {
                // The flow has finished.
                Log.v("InAppReviewHelper", "startReviewFlow success!");
            }
        });
    }
}
