/*
 * Drives a login/logout screen for the account that the hosting activity's AccountController
 * manages. Text typed into the user and password fields is checked through the controller to
 * enable the log button, and a tap on that button hands both values to logAction. While the
 * fragment is resumed it is registered as a log listener, and every state change is mirrored into
 * the views by changeState. When the state turns to logged, the host is asked to show the remote
 * account. The calls must run in the order onAttach, onCreateView, onResume, because each step
 * uses a field the previous one sets.
 */
package com.lorriro.smartpad.fragments.account;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.account.Account;
import com.lorriro.smartpad.account.AccountController;

public class AccountFragment extends Fragment implements AccountController.LogListener, TextWatcher {

    private AccountScreenListener mAccountScreenListener;
    private AccountController mAccountController;
    private Button mHomeLorriRo;
    private Button mLogButton;
    private EditText mPasswordEdit;
    private EditText mUserEdit;
    /**
     * State most recently applied by changeState; showRemoteAccountIfNeeded compares it with
     * STATE_LOGED so the remote account is not opened twice in a row.
     */
    private int mLastState = -100;


    public interface AccountScreenListener {
        AccountController getAccountController();

        void onShowRemoteAccount();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement AccountScreenListener, otherwise this cast throws
        // ClassCastException; onCreateView depends on this reference.
        mAccountScreenListener = (AccountScreenListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_fragment, container, false);
        initViews(view);
        // The controller is fetched here and nowhere else, so onResume, onPause and both click
        // handlers assume onCreateView has already run.
        mAccountController = mAccountScreenListener.getAccountController();
        mLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single button serves for both login and logout; logAction always receives the
                // current field text and decides from its own state.
                mAccountController.logAction(mUserEdit.getText().toString(), mPasswordEdit.getText().toString());
            }
        });
        mHomeLorriRo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a logged state opens the remote account; any other state makes the tap do
                // nothing.
                showRemoteAccount(mAccountController.getState());
            }
        });
        mUserEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(this);
        return view;
    }

    private void checkIfButtonsAble() {
        // Stays enabled while logged in, so logout remains possible even though the fields are
        // disabled; otherwise it needs credentials the controller accepts.
        mLogButton.setEnabled(mAccountController.isLogin() || mAccountController.isLogInDataValidate(mUserEdit.getEditableText().toString(), mPasswordEdit.getEditableText().toString()));
    }

    private void initViews(View view) {
        mHomeLorriRo = (Button) view.findViewById(R.id.account_fragment_home_lorriro_button);
        mLogButton = (Button) view.findViewById(R.id.account_fragment_log_button);
        mPasswordEdit = (EditText) view.findViewById(R.id.account_fragment_password_edit_text);
        mUserEdit = (EditText) view.findViewById(R.id.account_fragment_username_edit_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAccountController.addLogListener(this);
        // Resyncs the views, because state changes made while paused reached no listener.
        changeState(mAccountController.getState());
    }

    @Override
    public void onPause() {
        super.onPause();
        mAccountController.removeLogListener(this);
    }

    @Override
    public void userChangedState(int state) {
        // This must run before changeState, which overwrites mLastState; in the other order a
        // switch to logged would find mLastState already STATE_LOGED and never open the remote
        // account.
        showRemoteAccountIfNeeded(state);
        changeState(state);
        if (state == AccountController.STATE_LOG_WRONG_PASSWORD_OR_LOGIN)
            Toast.makeText(getActivity(), R.string.web_account_activity_login_failure, Toast.LENGTH_SHORT).show();
    }

    private void showRemoteAccount(int state) {
        if (state == AccountController.STATE_LOGED)
            mAccountScreenListener.onShowRemoteAccount();
    }

    private void showRemoteAccountIfNeeded(int state) {
        //disable double showing
        if (mLastState != AccountController.STATE_LOGED)
            showRemoteAccount(state);
    }

    private void changeState(int state) {
        boolean isLogin = state == AccountController.STATE_LOGED;
        Account account = mAccountController.getAccount();
        if (account != null) {
            // setText fires onTextChanged, which re-evaluates the log button's enabled state.
            mPasswordEdit.setText(account.getPassword());
            mUserEdit.setText(account.getUsername());
        }
        mLogButton.setText(isLogin ? R.string.account_fragment_log_out : R.string.account_fragment_login);
        mLogButton.setBackgroundResource(isLogin ? R.drawable.negative_button : R.drawable.positive_button);
        // The credentials can be edited only while logged out.
        mPasswordEdit.setEnabled(!isLogin);
        mUserEdit.setEnabled(!isLogin);
        mHomeLorriRo.setEnabled(isLogin);
        mLastState = state;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit to either field, because both fields share this watcher.
        checkIfButtonsAble();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
