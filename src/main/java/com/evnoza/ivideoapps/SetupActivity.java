/*
 * Lets the user edit the server address and port kept on MainActivity.m_this, and reconnect or
 * disconnect through it. onCreate fills both fields from those shared values. Either button acts
 * on the link and then closes the screen.
 */
package com.evnoza.ivideoapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetupActivity extends Activity implements View.OnClickListener {

	private TextView m_text_statu = null;
	private EditText m_edit_addr = null;
	private EditText m_edit_port = null;
	private Button m_btn_connect = null;
	private Button m_btn_disconnect = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		m_text_statu = (TextView)findViewById(R.id.text_net_statu);
		m_edit_addr = (EditText)findViewById(R.id.edit_ip_addr);
		m_edit_port = (EditText)findViewById(R.id.edit_ip_port);
		m_btn_connect = (Button)findViewById(R.id.button_connect);
		m_btn_connect.setOnClickListener(this);
		m_btn_disconnect = (Button)findViewById(R.id.button_disconnect);
		m_btn_disconnect.setOnClickListener(this);
		
		// MainActivity.m_this must already be set when this screen opens. The int port becomes
		// text by string concatenation.
		m_edit_addr.setText(MainActivity.m_this.m_ip_addr);
		m_edit_port.setText(MainActivity.m_this.m_ip_port + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_connect:
			try {
				MainActivity.m_this.m_ip_addr = m_edit_addr.getText().toString();
				// An empty port field keeps the previous port. Text that is not a number throws
				// NumberFormatException after the address is stored but before the reconnect, so
				// the link is untouched and the screen stays open.
				if (m_edit_port.getText().toString().length() > 0) {
					MainActivity.m_this.m_ip_port = Integer.parseInt(m_edit_port.getText().toString());
				}
				// Closing the old link first makes netConnect start fresh with the address and
				// port just stored.
				MainActivity.m_this.netDisconnect();
				MainActivity.m_this.netConnect();
				
				finish();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.button_disconnect:
			MainActivity.m_this.netDisconnect();
			finish();
			break;
		}
	}

}
