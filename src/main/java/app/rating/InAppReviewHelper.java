/*
 * Runs the Play in-app review in two asynchronous steps: startInAppReviewFlow creates a
 * ReviewManager, requestReviewInfo asks for a ReviewInfo, and only on success does startReviewFlow
 * launch the review over the activity. Failures are only logged and nothing is reported back, so a
 * caller cannot tell whether a review was shown.
 */
package app.rating;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewHelper {


    private static void requestReviewInfo(Activity activity, ReviewManager reviewManager) {


        // The same ReviewManager and activity are captured for the second step; a failed request
        // ends the flow with a log line and, when present, the exception's stack trace.
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Log.v("InAppReviewHelper", "requestReviewInfo success");
                    startReviewFlow(activity, reviewManager, reviewInfo);
                } else {
                    Log.v("InAppReviewHelper", "requestReviewInfo failed: " + task.getException());
                    if (task.getException() != null) {
                        task.getException().printStackTrace();
                    }
                }
            }
        });
    }

    public static void startInAppReviewFlow(Activity activity) {
        Log.v("InAppReviewHelper", "startInAppReviewFlow step 1");

        ReviewManager reviewManager = ReviewManagerFactory.create(activity);

        requestReviewInfo(activity, reviewManager);


    }

    private static void startReviewFlow(Activity activity, ReviewManager reviewManager, ReviewInfo reviewInfo) {
        // launchReviewFlow needs the ReviewInfo from the first step; the complete listener below
        // runs whenever the task ends, whether it failed or not.
        Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);

        flow.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.v("InAppReviewHelper", "startReviewFlow failed: " + e.getLocalizedMessage());
            }
        });

        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The flow has finished.
                Log.v("InAppReviewHelper", "startReviewFlow success!");
            }
        });
    }
}
