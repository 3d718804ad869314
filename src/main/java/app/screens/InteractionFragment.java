/*
 * Touch-pad remote screen: swipes on the touch area send up, down, left and right, a single tap
 * sends ok, and two buttons send BACK and HOME through getKeyControl. Every input first checks
 * NavigationActivity.isAdShowing; when that is false, the input opens the full-screen fragment
 * instead of sending a key. The view is a FrameLayout that refreshLayout refills on creation and
 * on each configuration change, with bindViews rewiring listeners each time. Swipe sensitivity
 * comes from preferences and is updated live through ProgressHolder.
 */
package app.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.R;
import com.zallevex.chromecast.ui.NavigationActivity;

import app.chromecast.support.ClickThrottle;
import app.chromecast.support.ScreenMetrics;
import app.chromecast.support.SwipeDetector;
import app.connect.AnalyticsEvents;
import app.connect.ProgressHolder;
import app.styleable.BaseFragment;

import capability.KeyCode;
import capability.KeyControl;

public class InteractionFragment extends BaseFragment implements GestureDetector.OnGestureListener, View.OnClickListener {

  private SwipeDetector touchPadHandler;
  private GestureDetector gestureDetector;
  private View touchArea;

  private int getLayoutId() {
    // Tablet metrics take the small layout; otherwise, with sw600dp or a navigation bar,
    // orientation picks portrait or land. Example: a phone with a navigation bar in landscape gets
    // fragment_interaction_land, while a phone with neither gets portrait in any orientation.
    if(ScreenMetrics.isSw600dp(getActivity())||ScreenMetrics.hasNavigationBar(getActivity())){
      return ScreenMetrics.isTablet(getActivity())?
        R.layout.fragment_interaction_small:
        ScreenMetrics.isPortrait(getActivity())?
          R.layout.fragment_interaction_portrait:
            R.layout.fragment_interaction_land;
    }else{
      return R.layout.fragment_interaction_portrait;
    }


  }

  private void bindViews(View view) {

    touchArea=view.findViewById(R.id.touch_area);

    gestureDetector=new GestureDetector(getActivity(),this);
    // Falls back to 4.0 when nothing is stored, the same default SettingFragment uses.
    float sens=getPreferences().getFloat("TOUCH_PAD_SENSITIVITY",4.0f);
    // Posted to the UI thread, so touchPadHandler stays null until the posted task runs;
    // setSensitivity checks for that.
    touchArea.post(()->createMotionHandler(sens));


    // SettingFragment calls ProgressHolder.notifyProgress when its sensitivity bar is released,
    // and the value arrives here.
    ProgressHolder.getInstance().setListener(sensitivity->setSensitivity(sensitivity));

    // A touch while isAdShowing is false runs goBack through this ClickThrottle rather than
    // calling it directly.
    ClickThrottle goBackGuard = new ClickThrottle(()->goBack());
    view.findViewById(R.id.touch_area).setOnTouchListener((v, event) -> onTouchAreaTouch(goBackGuard, v, event)
    );

    view.findViewById(R.id.btn_remote_back).setOnClickListener(this);
    view.findViewById(R.id.btn_remote_home).setOnClickListener(this);


  }

  private void createMotionHandler(float sens) {
    touchPadHandler=new SwipeDetector(touchArea, sens, new SwipeDetector.SwipeListener() {
      @Override
      public void onSwipeUp() { sendDirection(Direction.UP); }

      @Override
      public void onSwipeLeft() { sendDirection(Direction.LEFT); }

      @Override
      public void onSwipeDown() { sendDirection(Direction.DOWN);}

      @Override
      public void onSwipeRight() { sendDirection(Direction.RIGHT);}
    });

  }

  private void setSensitivity(float sensitivity) {
    if(touchPadHandler!=null){
      touchPadHandler.setSensitivity(sensitivity);
    }


  }

  private void goBack(){
    if(getActivity()==null){
      return;
    }
      getNavigationActivity().openFullScreenFragment();

  }

  private boolean onTouchAreaTouch(ClickThrottle goBackGuard, View v, MotionEvent event) {
    // Every event returns true, so the touch area consumes all of them; when isAdShowing is true
    // the event feeds both detectors, the GestureDetector for single taps and the SwipeDetector
    // for direction swipes.
    NavigationActivity navigationActivity=getNavigationActivity();

    // Handle touch event only for a premium user.
    if (!navigationActivity.isAdShowing()) {
      goBackGuard.click();
      return true;
    }

    // performClick lets accessibility services see the touch as a click.
    v.performClick();


    // Keep the parent from intercepting touches on the touch area.
    v.getParent().requestDisallowInterceptTouchEvent(true);

    gestureDetector.onTouchEvent(event);

    touchPadHandler.onTouchEvent(event);

    return true;

  }


  private enum Direction{
    UP, DOWN, LEFT, RIGHT
  }
  public static InteractionFragment newInstance() {
    return  new InteractionFragment();
  }

  private void refreshLayout(LayoutInflater standardLayoutInflater, ViewGroup vg, Configuration configuration) {
    vg.removeAllViewsInLayout();

    // inflate with a non-null root attaches to and returns that root, so bindViews gets the
    // FrameLayout and finds the inflated children inside it.
    View mainView = standardLayoutInflater.inflate(getLayoutId(), vg);
    bindViews(mainView);
  }

  /**
   * Drops the swipe silently when there is no navigation activity or no KeyControl.
   */
  private void sendDirection(Direction dir) {
    if(getNavigationActivity()==null){
      return;
    }

    KeyControl keyControl=getKeyControl();
    if(keyControl==null){
      return;
    }

    switch (dir) {
      case DOWN:
        keyControl.down(null);
        break;
      case UP:
        keyControl.up(null);
        break;
      case LEFT:
        keyControl.left(null);
        break;
      case RIGHT:
        keyControl.right(null);
        break;
    }
  }


  @Override
  public void onClick(View v) {

    // Same gate as the touch area: no activity returns, isAdShowing false opens the full-screen
    // fragment, and only past both is an analytics event logged and the key code sent.
    FirebaseAnalytics analytics=getAnalytics();
    NavigationActivity navActivity=(NavigationActivity)getActivity();
     if(navActivity==null){
      return;
    }else if(!navActivity.isAdShowing()){
       navActivity.openFullScreenFragment();
       return;
     }



    if(getKeyControl()==null){
      return;
    }

    switch (v.getId()) {
      case R.id.btn_remote_back: {
        AnalyticsEvents.logRemoteSignalSend(analytics,"Back");
        getKeyControl().sendKeyCode(KeyCode.BACK, null);

      }
      break;
      case R.id.btn_remote_home: {
        AnalyticsEvents.logRemoteSignalSend(analytics,"Home");
        getKeyControl().sendKeyCode(KeyCode.HOME, null);
      }
      break;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    setMenuVisibility(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    setMenuVisibility(true);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebuilds inside the same container so the layout matches the new orientation; fresh
    // listeners and detectors replace the old ones.
    refreshLayout(LayoutInflater.from(getActivity()), (ViewGroup)getView(), newConfig);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout vg=new FrameLayout(getActivity());
    refreshLayout(inflater, vg,null);
    return vg;

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bindViews(view);
  }

  /**
   * These return values are not used, since onTouchAreaTouch returns true on its own.
   */
  @Override
  public boolean onDown(MotionEvent e) { return false; }

  @Override
  public void onShowPress(MotionEvent e) { }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    NavigationActivity navActivity=(NavigationActivity)getActivity();
    if(navActivity==null){
      return false;
    }else if(!navActivity.isAdShowing()){
      navActivity.openFullScreenFragment();
      return false;
    }
    // Returns false on every path; the tap acts only through this side effect.
    if(getKeyControl()!=null){
      getKeyControl().ok(null);
    }
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

  @Override
  public void onLongPress(MotionEvent e) {

  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
}
