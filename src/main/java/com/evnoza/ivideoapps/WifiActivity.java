/*
 * Collects a new Wi-Fi name and a password change, checks them, and hands them to MainActivity for
 * sending. On OK, the name must be 4 to 25 characters. The old, new and repeated passwords must
 * each be exactly 5, and the new and repeated ones must match. Valid values are stored on
 * MainActivity.m_this and MSG_UPDATE_SSID is posted to its handler. While open, the screen is
 * MainActivity's error listener: a reply with param 0 closes it, and any other param shows a
 * wrong-password dialog through m_handle.
 */
package com.evnoza.ivideoapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dradalor.frame.dat.NetCommand;

public class WifiActivity extends Activity implements View.OnClickListener,
		OnErrorEventListener {

	private static final String TAG = "WifiActivity";
	private static final boolean DEBUG = false;

	private Button mButtonOk = null;
	private Button mButtonCancel = null;
	private EditText mEditSsidName = null;
	private EditText mEditOldPassword = null;
	private EditText mEditNewPassword = null;
	private EditText mEditRepeatPassword = null;

	@SuppressLint("HandlerLeak")
	public Handler m_handle = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000: {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						WifiActivity.this);
				builder.setMessage(getString(R.string.msg_password_wrong));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
			}
				break;
			default :
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ssid);
		mButtonOk = (Button) findViewById(R.id.button_ok);
		mButtonOk.setOnClickListener(this);
		mButtonCancel = (Button) findViewById(R.id.button_cancel);
		mButtonCancel.setOnClickListener(this);
		mEditSsidName = (EditText) findViewById(R.id.edit_ssid_name);

		mEditNewPassword = (EditText) findViewById(R.id.edit_new_pwd);
		mEditOldPassword = (EditText) findViewById(R.id.edit_old_pwd);
		mEditRepeatPassword = (EditText) findViewById(R.id.edit_rep_pwd);

		// 错误监听器
		MainActivity.m_this.m_error_evn = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_ok: {
			String ssidName = mEditSsidName.getText().toString();
			String newPassword = mEditNewPassword.getText().toString();
			String rePassword = mEditRepeatPassword.getText().toString();
			String oldPassword = mEditOldPassword.getText().toString();

			// Each failed check shows its own dialog and breaks out of the switch, so only the
			// first problem is reported and nothing is sent. For example, a 3-character name fails
			// here and a 26-character name fails at the next check.
			if ((ssidName.length() < 4)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_wrong));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}

			if ((ssidName.length() > 25) ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_wrong));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
			// 密码长度必须为5位
			if (oldPassword.length() != 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_5));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
			// Lengths count the chars of the Java string, so "12345" passes while "1234" or
			// "123456" fails.
			if (rePassword.length() != 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_5));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
			if (newPassword.length() != 5) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_text_lenght_5));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}
			// This is only reached when both are 5 characters long. equals is case-sensitive, so
			// "abcde" and "ABCDE" count as different.
			if (!rePassword.equals(newPassword)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.msg_password_diffrent));
				builder.setTitle(getString(R.string.msg_title));
				builder.setPositiveButton(getString(R.string.ok), null);
				AlertDialog dlg = builder.create();
				dlg.show();
				break;
			}

			// The values are stored on MainActivity before MSG_UPDATE_SSID is sent, so its handler
			// reads the new settings.
			MainActivity.m_this.m_wifiSSID = ssidName;
			MainActivity.m_this.m_wifiNewPass = newPassword;
			MainActivity.m_this.m_wifiOldPass = oldPassword;
			// The screen stays open after sending. It closes only when OnErrorEvent later reports
			// param 0.
			MainActivity.m_this.m_handle.sendEmptyMessage(MainActivity.MSG_UPDATE_SSID);
		}
			break;

		// Cancel closes without sending anything, and onDestroy then drops the listener.
		case R.id.button_cancel:
			finish();
			break;

		default :
			break;
		}
	}

	public void UpdateCheck(boolean pwdPass, int error) {
	}

	/**
	 * The identity check leaves a listener in place if another screen registered after this one.
	 */
	@Override
	protected void onDestroy() {
		// a closed screen no longer takes the device's answers
		if (MainActivity.m_this.m_error_evn == this) {
			MainActivity.m_this.m_error_evn = null;
		}
		super.onDestroy();
	}

	@Override
	public void OnErrorEvent(int cmd, int param, byte[] array) {
		Log.i(TAG, "cmd:" + cmd + ",param:" + param);
		if (array != null)
			NetCommand.dump(array);
		// cmd is only logged, and the outcome depends on param alone. A value of 0 finishes the
		// screen. Any other value, for example 1, posts message 1000 so m_handle shows the
		// wrong-password dialog.
		if (param == 0) {
			finish();
		} else {
			m_handle.sendEmptyMessage(1000);
		}
	}

}
