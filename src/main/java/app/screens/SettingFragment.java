/*
 * Settings screen: rows for rating, feedback, privacy policy, the full-screen fragment and
 * disconnecting, plus a seek bar for touch-pad sensitivity. The seek bar takes touches only while
 * a cast device is connected; otherwise the touch is consumed and the full-screen fragment opens
 * through a ClickThrottle. Releasing the bar saves the value under TOUCH_PAD_SENSITIVITY and
 * pushes it through ProgressHolder to InteractionFragment. Like that fragment, it wraps its layout
 * in a FrameLayout that is rebuilt on configuration change.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import app.chromecast.support.AppActions;
import app.chromecast.support.ClickThrottle;
import app.connect.AnalyticsEvents;
import app.connect.ProgressHolder;
import app.styleable.BaseFragment;

public class SettingFragment extends BaseFragment {

  private int getLayoutId() {
    return R.layout.fragment_setting;
  }

  /**
   * Touching the sensitivity bar while no cast device is connected goes through this guard, which
   * runs openStorePage.
   */
  ClickThrottle connectionGuard = new ClickThrottle(()->openStorePage());

  @SuppressLint("ClickableViewAccessibility")
  private void bindSensitivity(View view) {
    SeekBar sb = view.findViewById(R.id.sb_sens);
    sb.setOnTouchListener((v, event) -> handleTouchScroll(v, event));
    float sensitivity = getPreferences().getFloat("TOUCH_PAD_SENSITIVITY",4.0f);
    // Stored sensitivity times ten gives the bar position: the default 4.0 becomes progress 40.
    int progress= (int)(sensitivity*10f);

    sb.setProgress(progress);
    sb.setOnTouchListener((v, event) -> onSensitivityTouch(v, event)
    );

    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Converting back divides by ten, so progress 25 becomes 2.5 and sensitivity moves in
        // steps of 0.1.
        float sens=seekBar.getProgress()/10.0f;
        Log.d("SettingFragment", "onStopTrackingTouch: "+sens);
        getPreferences().putFloat("TOUCH_PAD_SENSITIVITY",sens);
        // Saved first, then broadcast, so the live listener and a later preference read see the
        // same value.
        ProgressHolder.getInstance().notifyProgress(sens);
      }
    });


  }

  private void bindButtons(View view) {

    View.OnClickListener onClickListener = v->{
      onButtonClick(v);
    };

      // All five rows share one listener that switches on the view id.
      view.findViewById(R.id.rate_container).setOnClickListener(onClickListener);
      view.findViewById(R.id.send_feedback_container).setOnClickListener(onClickListener);
      view.findViewById(R.id.privacy_policy_container).setOnClickListener(onClickListener);
      view.findViewById(R.id.store_container).setOnClickListener(onClickListener);
      view.findViewById(R.id.disconnectTV).setOnClickListener(onClickListener);

    bindSensitivity(view);



  }
  private static boolean handleTouchScroll(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        v.getParent().requestDisallowInterceptTouchEvent(true);
        break;
      case MotionEvent.ACTION_UP:
        //on ACTION_UP, return event-handling to the parent
        v.getParent().requestDisallowInterceptTouchEvent(false);
    }

    // Handle seekbar touch events.
    v.onTouchEvent(event);
    return true;
  }

  private boolean onSensitivityTouch(View v, MotionEvent event) {
    // Returning true consumes the touch so the bar does not move; returning false when connected
    // lets the SeekBar handle the touch itself.
    if (!getCastState().isConnected()) {
      connectionGuard.click();
      return true;
    }

    return false;

  }

  private void onButtonClick(View v) {


    switch (v.getId()){
      case R.id.rate_container:
        // Each of the first three rows logs its analytics event before starting its action.
        AnalyticsEvents.logRateAppPressed(getAnalytics());
        AppActions.rateApp(getContext());

        break;
      case R.id.send_feedback_container:
        AnalyticsEvents.logSendFeedbackPressed(getAnalytics());

        AppActions.sendFeedbackEmail(getContext());

        break;
      case R.id.privacy_policy_container:
        AnalyticsEvents.logPageViewStore(getAnalytics());

        AppActions.openPrivacyPolicy(getContext());

        break;
      case R.id.store_container:

        NavigationActivity navigationActivity=getNavigationActivity();
        if(navigationActivity!=null){
          navigationActivity.openFullScreenFragment();
        }

        break;
      case R.id.disconnectTV:
        if(getCurrentDevice()!=null){
          // Only with a current device are preferences cleared and the device then disconnected;
          // with none, the tap does nothing.
          getPreferences().clear();
          getCurrentDevice().disconnect();
        }
        break;

    }

  }

  private void openStorePage(){
    // Runs from connectionGuard and returns quietly when there is no navigation activity.
    if(getNavigationActivity()==null){
      return;
    }
    getNavigationActivity().openFullScreenFragment();

  }

  public static SettingFragment newInstance() {
    return  new SettingFragment();
  }

  private void refreshLayout(LayoutInflater standardLayoutInflater, ViewGroup vg) {
    vg.removeAllViewsInLayout();

    View mainView = standardLayoutInflater.inflate(getLayoutId(), vg);
    bindButtons(mainView);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // getView is the FrameLayout from onCreateView, refilled with the same layout and rebound.
    refreshLayout(LayoutInflater.from(getActivity()), (ViewGroup)getView());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout vg=new FrameLayout(getActivity());
    refreshLayout(inflater, vg);
    return vg;

  }

}
