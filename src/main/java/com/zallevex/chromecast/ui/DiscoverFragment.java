/*
 * Shows a dialog that lists cast devices supplied by a DiscoverListener and takes the user through
 * connecting to one. Tapping a row asks the listener to connect, and callers of setState then
 * switch the dialog between the list, a PIN prompt and an error panel for a chosen device. A PIN
 * can be typed, and is upper-cased as it is entered, or it can be read by ScanCodeActivity, whose
 * result fills the same input. The state field records which panel is active, so dismissing the
 * dialog while the PIN prompt is still open cancels pairing with the selected device.
 */
package com.zallevex.chromecast.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.chromecast.R;

import app.connect.AnalyticsEvents;

import app.chromecast.support.DebugLog;
import app.chromecast.support.AppActions;

import core.ResponseUtil;

import device.ChromecastDevice;

import adapters.DeviceAdapter;

public class DiscoverFragment extends DialogFragment {
    public static String TAG = "DiscoverFragment";
    /**
     * Passed to ObjectAnimator.setDuration through slideIn, so it is in milliseconds.
     */
    public static int ANIMATION_DURATION = 350;
    /**
     * Tracks which panel is active; onDismiss only acts on PIN_CODE.
     */
    enum DiscoverState {
        LIST_OF_DEVICES,
        PIN_CODE,
        ERROR
    }

    private RecyclerView devicesList;
    private DeviceAdapter adapter;
    /**
     * Only newInstance sets this, so an instance created any other way has it null; onDismiss
     * checks for that.
     */
    private DiscoverListener listener;
    private View emptyPlaceholder;
    private View deviceListView;
    private ConstraintLayout pinView;
    private View progressContainer;
    private View pinOkButton;
    private View pinCancelButton;
    private EditText pinInput;
    private TextView pinTitle;
    private ConstraintLayout errorView;
    private TextView errorTitle;
    private TextView errorDescription;
    private TextView errorOkButton;
    private TextView errorCancelButton;
    /**
     * The device shown in the PIN or error panel. showPinPrompt and showError set it;
     * showDeviceList and onErrorCancelClick clear it.
     */
    private ChromecastDevice selectedDevice;
    /**
     * True from startScan until onScanResult runs, whatever the scan's outcome.
     */
    public boolean scanning = false;
    private DiscoverState state = DiscoverState.LIST_OF_DEVICES;

    private void onScanClick(View view) {
        startScan();
    }

    /**
     * Registered in a field initializer because the launcher has to be registered before the
     * fragment is created.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onScanResult);

    private void launchScanner(Intent intent) {
        this.scanLauncher.launch(intent);
        if (getActivity() != null) {
            AnalyticsEvents.logScanPinOpen(FirebaseAnalytics.getInstance(getActivity()));
        }
    }

    /**
     * The scanned PIN is only placed in the field, where the text watcher upper-cases it; it is
     * not submitted until the user confirms.
     */
    private void onScanResult(androidx.activity.result.ActivityResult result) {
        scanning = false;
        if (result.getResultCode() != android.app.Activity.RESULT_OK) return;

        Intent data = result.getData();
        if (data == null) return;

        String pinCode = data.getStringExtra("PIN_CODE");
        pinInput.setText(pinCode);
    }

    // Simulate a tap on the PIN field
    private void tapPinInput() {
        // A synthetic down/up pair at (0,0), both timestamped now, so the field handles it like a
        // real tap.
        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void slideIn(ViewGroup target, long duration) {
        // The panel starts 310 dp to the right and moves to offset 0, so it slides in from the
        // right.
        ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, AppActions.dpToPx(310), 0.0f);
        translateAnimator.setDuration(duration);
        translateAnimator.start();
        target.setAlpha(1);
        target.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the list or the empty placeholder from the listener's current list, then re-attaches
     * the adapter with a fresh layout manager on every call.
     */
    private void refreshList() {
        if (listener.getDevices().isEmpty()) {
            devicesList.setVisibility(View.GONE);
            emptyPlaceholder.setVisibility(View.VISIBLE);

        } else  {
            devicesList.setVisibility(View.VISIBLE);
            emptyPlaceholder.setVisibility(View.GONE);
        }

        // getAdapter has to run first, because it creates the adapter field that
        // notifyDataSetChanged uses below.
        devicesList.setAdapter(getAdapter());
        devicesList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.notifyDataSetChanged();
    }

    public static DiscoverFragment newInstance(DiscoverListener listener) {
        DiscoverFragment fragment = new DiscoverFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Requires selectedDevice, which showPinPrompt sets. An empty PIN is still sent.
     */
    private void submitPin() {
        String pin = pinInput.getText().toString();
        progressContainer.setVisibility(View.VISIBLE);
        AppActions.hideKeyboard(pinInput);
        // Leaving PIN_CODE before sending means a dismiss during the wait does not cancel the
        // pairing that was just started.
        state = DiscoverState.LIST_OF_DEVICES;
        selectedDevice.sendPin(pin);
    }

    private DeviceAdapter getAdapter() {
        if (adapter == null) {
            // Created once; later refreshes reuse this adapter and only notify it.
            adapter = new DeviceAdapter(listener.getDevices(), this::onDeviceClick);
        }
        return adapter;
    }

    private void setupErrorButtons() {
        errorOkButton.setOnClickListener(this::onErrorOkClick);
        errorCancelButton.setOnClickListener(this::onErrorCancelClick);
    }

    private void setupPinInput() {
        // With no input field, the PIN buttons also get no listeners.
        if (pinInput == null) {return;}
        pinInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the watcher stops the setText below from re-entering onTextChanged
                // without end; the cursor then moves to the end, so "ab" becomes "AB" with the
                // cursor at 2.
                pinInput.removeTextChangedListener(this);
                pinInput.setText(s.toString().toUpperCase());
                pinInput.setSelection(s.toString().length());
                pinInput.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });
        pinInput.setOnKeyListener(this::onPinKey);
        pinOkButton.setOnClickListener(this::onPinOkClick);
        pinCancelButton.setOnClickListener(this::onPinCancelClick);
    }

    private void bindViews(View view) {
        devicesList = view.findViewById(R.id.rv_discover);
        emptyPlaceholder = view.findViewById(R.id.iv_empty_placeholder);
        deviceListView = view.findViewById(R.id.dialog_list_view);
        pinView = view.findViewById(R.id.dialog_pin_view);
        progressContainer = view.findViewById(R.id.progress_container);
        pinOkButton = view.findViewById(R.id.btn_pin_ok);
        pinCancelButton = view.findViewById(R.id.btn_pin_cancel);
        pinTitle = view.findViewById(R.id.tv_pin_title);
        pinInput = view.findViewById(R.id.pin_input);
        View scanButton = view.findViewById(R.id.iv_scan_code);
        progressContainer = view.findViewById(R.id.progress_container);
        errorView = view.findViewById(R.id.dialog_error_view);
        errorTitle = view.findViewById(R.id.tv_error_title);
        errorDescription = view.findViewById(R.id.tv_error_description);
        errorOkButton = view.findViewById(R.id.btn_error_ok);
        errorCancelButton = view.findViewById(R.id.btn_error_cancel);
        view.findViewById(R.id.btn_list_cancel).setOnClickListener(this::onListCancelClick);
        scanButton.setOnClickListener(this::onScanClick);
    }

    /**
     * Ignores positions past the end (with 3 devices, position 3 returns). selectedDevice is not
     * set here; that happens when setState later shows a PIN or error panel.
     */
    private void onDeviceClick(int position) {
        if (position > listener.getDevices().size() - 1) {
            return;
        }
        ChromecastDevice device = listener.getDevices().get(position);
        listener.connect(device);
    }

    /**
     * Retries the same device: it clears the PIN, hides every overlay and connects again. The
     * state stays as it was, and nothing happens without a device.
     */
    private void onErrorOkClick(View view) {
        if (selectedDevice != null) {
            clearPin();
            pinView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            listener.connect(selectedDevice);
        }
    }

    private void onErrorCancelClick(View view) {
        selectedDevice = null;
        setState(DiscoverFragment.DiscoverState.LIST_OF_DEVICES, null, null);
    }

    /**
     * Reacting only to the key's release makes one Enter press submit once; returning true
     * consumes it.
     */
    private boolean onPinKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            submitPin();
            return true;
        }
        return false;
    }

    private void onPinOkClick(View view) {
        submitPin();
    }

    private void onPinCancelClick(View view) {
        if (selectedDevice != null) {
            selectedDevice.cancelPairing();
        }
        // Pairing is cancelled already, so onDismiss must not cancel it again.
        state = DiscoverState.LIST_OF_DEVICES;
        clearPin();
        // Fades the PIN panel out and the device list back in.
        AppActions.fadeView(pinView, false);
        AppActions.fadeView(deviceListView, true);
        AppActions.hideKeyboard(pinInput);
    }

    private void onListCancelClick(View view) {
        dismiss();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this has to be called on a thread
     * that has one, such as the main thread.
     */
    public void startScan() {
        AppActions.hideKeyboard(pinInput);
        scanning = true;
        final Intent intent = new Intent(getContext(), ScanCodeActivity.class);
        // ScanCodeActivity reads this flag to expect six characters when it is true and four when
        // it is false.
        intent.putExtra("SIX_SYMBOLS_PIN_TYPE", AppActions.isGoogleTvConnected(selectedDevice));
        new Handler().postDelayed(() -> {
            launchScanner(intent);
        }, 300);
    }

    /**
     * Hides the PIN and error overlays and wipes their text. The list view's own visibility is
     * left unchanged.
     */
    public void showDeviceList() {
        selectedDevice = null;
        errorView.setVisibility(View.GONE);
        pinView.setVisibility(View.GONE);
        AppActions.hideKeyboard(pinInput);
        pinInput.setText("");
        pinTitle.setText("");
        errorTitle.setText("");
        errorDescription.setText("");
    }

    /**
     * device must not be null because its name is read. The panel slides in about 100 ms later.
     */
    public void showError(ChromecastDevice device, String errorMessage) {
        selectedDevice = device;
        animateInLater(errorView, ANIMATION_DURATION);
        AppActions.hideKeyboard(pinInput);
        errorTitle.setText(device.getName());
        errorDescription.setText(errorMessage);
    }

    /**
     * Focuses the field now and taps it 500 ms later, after the panel has started sliding in.
     */
    public void showPinPrompt(ChromecastDevice device) {
        selectedDevice = device;
        animateInLater(pinView, ANIMATION_DURATION);
        progressContainer.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        pinTitle.setText(device.getName());
        pinInput.requestFocus();
        new Handler().postDelayed(() -> tapPinInput(), 500);
    }

    /**
     * Stores the new state before showing the panel. PIN_CODE uses only the device, ERROR uses
     * both, and LIST_OF_DEVICES ignores both and clears selectedDevice.
     */
    public void setState(DiscoverState state, ChromecastDevice device, String errorMessage) {
        DebugLog.trace("setState " + state);
        this.state = state;
        switch (this.state) {
            case PIN_CODE:
                showPinPrompt(device);
                break;
            case LIST_OF_DEVICES:
                showDeviceList();
                break;
            case ERROR:
                showError(device, errorMessage);
                break;
        }
    }

    public void animateInLater(final ViewGroup target, final long duration) {
        // Posting to the view's own queue delays the slide by 100 ms.
        target.postDelayed(() -> slideIn(target, duration), 100);
    }

    public void scheduleRefresh() {
        // refreshList changes views, so it is passed through ResponseUtil.runOnUiThread.
        ResponseUtil.runOnUiThread(this::refreshList);
    }

    public void clearPin() {
        // The null check lets this run before bindViews has filled the field.
        if (pinInput != null) {
            pinInput.setText("");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar and a transparent window background, so only the inflated layout is
        // visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        DebugLog.trace("DiscoverFragment onDismiss discoverState " + state);
        if (listener != null) {
            listener.onDismissed();
        }
        // Still PIN_CODE only if the prompt was shown and neither submitted nor cancelled.
        if (state == DiscoverState.PIN_CODE) {
            selectedDevice.cancelPairing();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before the setup calls use them; the list is refreshed last.
        bindViews(view);
        setupPinInput();
        setupErrorButtons();
        scheduleRefresh();
    }

}
