/*
 * Shows a live picture stream that arrives as UDP packets from a device and sends control commands
 * back to that device. Packets reach OnRecive, which parses each one into a FramePackage, records
 * which of our command IDs the device has echoed, and feeds FrameList. When FrameList completes a
 * frame, the bytes are flipped through ImageTools and posted to m_handle for display, and a copy
 * is kept in m_frameBytes for the recorder. UI actions go through setState, which turns each state
 * into a four-character command sent by commandBegin or commandParamBegin, and every one of these
 * increments m_sendID. A timer resends the last packet until the device echoes its ID, using
 * static fields guarded by synchronized methods on this instance. netConnect must create m_client
 * in onCreate before any setState call, because every send dereferences it.
 */
package com.evnoza.ivideoapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalor.frame.api.AviFramePort;
import com.dradalor.frame.api.RecordFrames;
import com.dradalor.frame.dat.FrameList;
import com.dradalor.frame.dat.FramePackage;
import com.dradalor.frame.dat.ImageTools;
import com.dradalor.frame.dat.NetCommand;

import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the network listener on m_client and as the click and long-click listener on
 * its buttons and on the frame view.
 */
public class MainActivity extends Activity implements OnNetEventListener,
		View.OnClickListener, View.OnLongClickListener {

	/** 调试 */
	private static final String TAG = "MainActivity";
	private static final boolean DEBUG = false;
	/**
	 * It is public and static, so other classes can reach the current instance without being
	 * handed a reference.
	 */
	public static MainActivity m_this = null;

	/**
	 * These are message codes for m_handle. For MSG_FRAME_UPDATE, msg.obj carries a private copy
	 * of the frame bytes that will be decoded.
	 */
	public static final int MSG_FRAME_UPDATE = 1000;
	public static final int MSG_UPDATE_SSID = 1001;
	public static final int MSG_FRAME_PHOTO = 1002;
	/** 按键消息 */
	public static final int MSG_KEY_RECORD = MSG_FRAME_PHOTO + 1;
	/**
	 * The chain gives MSG_KEY_RECORD = 1003, MSG_KEY_STOP = 1004 and MSG_KEY_PHOTO = 1005, which
	 * stay clear of 1010 and 1011 below.
	 */
	public static final int MSG_KEY_STOP = MSG_KEY_RECORD + 1;
	public static final int MSG_KEY_PHOTO = MSG_KEY_STOP + 1;

	//更新录像时间
	public static final int MSG_UPDATE_TIME = 1010;
	//更新帧
	public static final int MSG_UPDATE_FRAME = 1011;
	
	/** 设备相关 */
	private static final String PF_NAME = "iVideoApp";
	/**
	 * These keys live in the PF_NAME preferences file. setupRead reads them in onCreate and
	 * setupWrite writes them in onDestroy.
	 */
	private static final String PF_ADDR = "ip_addr";
	private static final String PF_PORT = "ip_port";
	/**
	 * These start from HalGlobal defaults and are replaced by any stored values in setupRead.
	 */
	public String m_ip_addr = HalGlobal.NET_DEFAULT_SERVER_ADDR;
	public int m_ip_port = HalGlobal.NET_DATA_DEFAULT_PORT;

	/**
	 * There are two slots so the bitmap on screen is never recycled. The incoming frame goes into
	 * the other slot, and only that slot's old bitmap is recycled.
	 */
	private Bitmap[] m_frame = new Bitmap[2];
	/**
	 * Always 0 or 1, because it is taken modulo m_frame.length after each frame.
	 */
	private int m_index = 0;

	private int m_iframe = 0;
	/**
	 * m_timeBegin is reset by netConnect. Each displayed frame recomputes the elapsed whole
	 * seconds, with a floor of 1.
	 */
	private long m_timeSecond = 0;
	private long m_timeBegin = 0;

	/** Wifi名称，WIFI密码 */
	public String m_wifiSSID = null;
	/**
	 * These are read by MSG_UPDATE_SSID and must be non-null by then, because sendSSIDCommand
	 * calls length() on each one.
	 */
	public String m_wifiNewPass = null;
	public String m_wifiOldPass = null;

	/** 拍照 */
	private boolean m_takePhoto = false;
	/** 命令ID */
	private int m_command = 0;
	/**
	 * This holds the ID of the last command the device sent us. OnRecive acts only on a packet
	 * whose commandId differs from it, so a repeated ID is handled once.
	 */
	private int m_commandId = 0;
	
	/** 定时任务 */
	private Timer m_time_task = new Timer();


	/** 帧 */
	private byte[] m_frameBytes = null;
	/**
	 * OnRecive adds every packet here. When add returns true, the bytes of m_frameId are taken
	 * with mix.
	 */
	private FrameList m_frameList = new FrameList();

	/** 视频录像 */
	private RecordFrames m_recorder = new RecordFrames();

	/** 翻转 */
	private int m_flip_value = 0;
	/** 放大 */
	private int m_zoom_value = 0;

	/** 是否激活 */
	private boolean m_device_active = false;

	/** 按键 */
	private View m_pannel_osd = null;
	private ImageView m_image_osd = null;
	private TextView m_text_osd = null;
	private View m_pannel_title = null;
	private View m_pannel_tools = null;
	/**
	 * setState swaps this icon between stop (device opened) and play (device closed).
	 */
	private ImageButton m_button_open = null;
	private ImageButton m_button_file = null;
	private ImageButton m_button_photo = null;
	private ImageButton m_button_record = null;
	private ImageButton m_button_light = null;
	private ImageButton m_button_zoom = null;
	private ImageButton m_button_flip = null;
	private ImageButton m_button_setup = null;
	

	/** 客户端 */
	private UDPClientApi m_client = null;
	
	private TextView m_text = null;
	private ImageView m_image = null;
	
	/**
	 * This is the phone's Wi-Fi IPv4 address as WifiInfo gives it, with the first octet in the low
	 * byte. It is read once in onCreate and sent to the device by the SYNC state.
	 */
	private int m_ip_address = 0;
	

	/**
	 * Counts timer ticks between retries of the pending command.
	 */
	private int m_delay = 0;
	/**
	 * Counts timer ticks while recording. Dividing by VIDEO_FRAME_PERSEC gives seconds.
	 */
	private long m_record_time = 0;
	private TimerTask m_handle_task = null;

	/**
	 * setState loads this again on every call, so each state change gets a new animation with its
	 * own listener.
	 */
	private Animation m_ani_osd_enter = null;
	
	// ***************************************
	// / <summary>
	// / 加载事件
	// / </summary>
	// ***************************************
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView, otherwise the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// 初始化
		AviFramePort.init();
		m_this = this;
		// 读取配置
		setupRead();

		// 默认打开Wifi
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on if it is off. The IP address below is read right away, and nothing
		// in this class reads it again later.
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}

		WifiInfo wi=wm.getConnectionInfo();
		m_ip_address=wi.getIpAddress();
		// 控件
		m_text = (TextView) findViewById(R.id.text_title);
		m_image = (ImageView) findViewById(R.id.image_frames);
		// image_bg is declared near the end of the class. It is a splash image hidden two seconds
		// after start.
		image_bg=(ImageView) findViewById(R.id.image_bg);
		
		m_image.setOnClickListener(this);
		m_image.setOnLongClickListener(this);
		
		m_pannel_title = findViewById(R.id.panel_title);
		// Both tool panels start visible. Clicking the frame view toggles them.
		m_pannel_title.setVisibility(View.VISIBLE);
		m_pannel_tools = findViewById(R.id.panel_tools);
		m_pannel_tools.setVisibility(View.VISIBLE);
		
		m_button_open = (ImageButton) findViewById(R.id.button_open);
		m_button_open.setOnClickListener(this);
		
		m_button_file = (ImageButton) findViewById(R.id.button_file);
		m_button_file.setOnClickListener(this);
		
		m_button_photo = (ImageButton) findViewById(R.id.button_photo);
		m_button_photo.setOnClickListener(this);
		
		m_button_record = (ImageButton) findViewById(R.id.button_record);
		m_button_record.setOnClickListener(this);
		
		m_button_light = (ImageButton) findViewById(R.id.button_light);
		m_button_light.setOnClickListener(this);
		
		m_button_zoom = (ImageButton) findViewById(R.id.button_zoom);
		m_button_zoom.setOnClickListener(this);
		
		m_button_flip = (ImageButton) findViewById(R.id.button_flip);
		m_button_flip.setOnClickListener(this);
		
		m_button_setup = (ImageButton) findViewById(R.id.button_setup);
		m_button_setup.setOnClickListener(this);
		
		m_pannel_osd = findViewById(R.id.osd_display);
		m_image_osd = (ImageView) findViewById(R.id.osd_image);
		m_text_osd = (TextView) findViewById(R.id.osd_text);
		
		// The OSD panel stays hidden until a state change or the recording clock shows it.
		m_pannel_osd.setVisibility(View.GONE);
		
		// This runs on the Timer thread, so UI and recorder work is posted to m_handle. The first
		// run is after 1000 ms, then every 1000 / VIDEO_FRAME_PERSEC ms in integer division. With
		// a value of 10, that is one tick every 100 ms.
		m_handle_task = new TimerTask() {
			@Override
			public void run() {
				
				if (m_recorder.mIsRecording) {

					m_record_time++;
					m_handle.sendEmptyMessage(MSG_UPDATE_FRAME);

					// A second has passed every VIDEO_FRAME_PERSEC ticks, so the clock text
					// refreshes once per second of recording.
					if (m_record_time % RecordFrames.VIDEO_FRAME_PERSEC == 0) {
						m_handle.sendEmptyMessage(MSG_UPDATE_TIME);
					}
				} else {
					m_record_time = 0;
				}
				
				// 重试
				if (m_delay++ > RecordFrames.VIDEO_FRAME_PERSEC / 2) {
					// m_delay++ compares the old value. With VIDEO_FRAME_PERSEC = 10, the test is
					// old value > 5, which is first true when the old value is 6. That is the 7th
					// tick, so a resend happens about every 700 ms.
					commandRepeat(); // 命令重复
					m_delay = 0; // 延时清零
				}
			}
		};	
		
		// 启动定时器
		m_time_task.schedule(m_handle_task, 1000, 1000 / RecordFrames.VIDEO_FRAME_PERSEC);
		
		// This runs on the main thread after 2 s and hides the splash image.
		m_handle.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				image_bg.setVisibility(View.GONE);
			}
		}, 2000);
		// The client must exist before the setState calls below, because commandBegin and
		// sendIpCommand use m_client without a null check.
		netConnect();


		// Starting at -1 makes the first ZOOM step go -1 → 0, which is then raised to 1. The
		// device is first told zoom 1, and the view scale is reset to 1.0.
		m_zoom_value = -1;

		// With 0, the first FLIP step picks 1, the default branch.
		m_flip_value = 0;
		// 没数据
		m_recivedID = -1;
		// The received ID is set to -1 so that no send ID counts as acknowledged before the device
		// replies.
		m_sendID = 0;
		
		// 绑定就显示连接状态
		m_device_active = true;
		// 默认关闭录像
		m_recorder.mIsOpened = false;
		// 关闭录像
		setState(MainActivity.VA_STATE_STOP);	
		
		// 激活水平翻转
		m_device_active = true;
		// m_device_active is set true again before each call because FLIP and ZOOM refuse to act
		// without it. STOP does not check it.
		setState(MainActivity.VA_STATE_FLIP);

		// 激活缩放
		m_device_active = true;
		setState(MainActivity.VA_STATE_ZOOM);
		
		// 同步设备
		m_device_active = true;
		// SYNC goes last. It increments m_sendID, sends CLEN with the phone's address, and clears
		// m_device_active until a packet arrives. Each earlier command overwrote m_arraySend, so
		// only this last packet is retried by the timer. PAUS, INVE and ZOOM were each sent once.
		setState(MainActivity.VA_STATE_SYNC);

		// 激活录像
		m_recorder.mIsOpened = true;		
		// After the startup commands, the recorder is marked open and its cache files are deleted.
		m_recorder.deleteCachFiles();
	}

	/** 菜单 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings menu item opens SetupActivity. Any other item goes to the default handling.
		if (item.getItemId() == R.id.action_settings) {
			Intent i = new Intent();
			i.setClass(MainActivity.this, SetupActivity.class);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 退出资源回收 */
	protected void finalize() throws Throwable
	{
		super.finalize();
		// only the newest screen clears it; an older one can be collected after a newer has started
		if (m_this == this)
			m_this = null;
	}

	/**
	 * <pre>
	 * 设备IP，PORT
	 * </pre>
	 */
	// 读取配置
	private void setupRead() {
		// When a key is missing, the current field value is kept, which is the HalGlobal default
		// at startup.
		SharedPreferences sp = this.getSharedPreferences(PF_NAME,
				Context.MODE_PRIVATE);
		m_ip_addr = sp.getString(PF_ADDR, m_ip_addr);
		m_ip_port = sp.getInt(PF_PORT, m_ip_port);
	}

	// 写入配置
	private void setupWrite() {
		SharedPreferences sp = this.getSharedPreferences(PF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PF_ADDR, m_ip_addr);
		edit.putInt(PF_PORT, m_ip_port);
		// commit writes synchronously on the calling thread, here the main thread during
		// onDestroy.
		edit.commit();
	}

	/** 命令队列 */
	private static int m_sendCmd = 0; 					// 当前发送命令
	/**
	 * These fields are static and shared by every instance. Every packet carries m_sendID, and the
	 * device echoes the last ID it got in recivedId. Resending stops once the two are equal.
	 */
	private static int m_sendID = 0; 					// 发送的ID
	/**
	 * This field is written in OnRecive under synchronized (this). The send methods read it while
	 * synchronized on the same object.
	 */
	private static int m_recivedID = 0;					// 接收到的ID
	/**
	 * This is the last built packet. commandRepeat resends these exact bytes, including the same
	 * ID.
	 */
	private static byte[] m_arraySend = null; 			// 数据包
	/**
	 * <pre>
	 * 函数功能：启动命令
	 * 参数：命令代码（4个字符）
	 * </pre>
	 */
	public synchronized void commandBegin(String cmd) {

		// 条件检测
		if (cmd.length() != 4)
			return;

		// 获取IP与PORT
		m_client.m_addr = m_ip_addr;
		// The address and port are copied into the client on every command, so a change to
		// m_ip_addr or m_ip_port applies to the next send.
		m_client.m_port = m_ip_port;

		// 创建命令ID
		m_sendCmd = NetCommand.stringToCommand(cmd);
		// 命令ID递增
		m_sendID++;

		// m_sendID was just incremented, so it differs from the last echo, for example 4 becoming
		// 5 against a received 4. sendCommand therefore builds and sends the packet.
		sendCommand(m_sendCmd);
	}

	/**
	 * <pre>
	 * 函数功能：启动命令
	 * 参数：命令代码（4个字符），参数
	 * </pre>
	 */
	public synchronized void commandParamBegin(String cmd, int param) {
		// 条件检测
		if (cmd.length() != 4)
			return;
		// 获取IP与PORT
		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;

		// 创建命令ID
		m_sendCmd = NetCommand.stringToCommand(cmd);
		// 递增
		m_sendID++;
		// A code that is not four characters returns before the ID is incremented, so nothing is
		// sent and no retry starts.
		sendParamCommand(m_sendCmd, param);
	}

	/**
	 * <pre>
	 * 函数功能：重复发送最后的数据包，直到设备返回相同的ID。
	 * </pre>
	 */
	public synchronized void commandRepeat() {

		// 有命令
		if (m_sendCmd != 0)
			if (m_sendID != m_recivedID)
				if (m_arraySend != null)
					m_client.Send(m_arraySend);
	}
	
	/**
	 * <pre>
	 * 函数功能：发送命令
	 * </pre>
	 */	
	public synchronized void sendCommand(int cmd) {
		
		// The else branch clears m_sendCmd, which stops commandRepeat as well.
		if((m_sendID != m_recivedID) && (m_sendCmd != 0)){//ID不一样，并且命令不能为0
			//封包打包
			m_arraySend =  NetCommand.makeCommandPackage(cmd, m_sendID, null);
			if (m_arraySend != null) {//如果不为空
				
				m_client.Send(m_arraySend);//发送
			}
		}else{			
			m_sendCmd = 0;
		}
	}
	/**
	 * Same as sendCommand, with a 4-byte parameter added to the packet.
	 */
	public synchronized void sendParamCommand(int cmd, int param) {
		
		if((m_sendID != m_recivedID) && (m_sendCmd != 0)){//ID不一样，并且命令不能为0
			//参数打包（低字节在前），封包打包
			byte[] arrayParam = new byte[4];
			// The low byte goes first. param 3 becomes {3,0,0,0}, and 0x01020304 becomes
			// {4,3,2,1}.
			arrayParam[0] = ((byte)(param >> 0 & 0xFF));
			arrayParam[1] = ((byte)(param >> 8 & 0xFF));
			arrayParam[2] = ((byte)(param >> 16 & 0xFF));
			arrayParam[3] = ((byte)(param >> 24 & 0xFF));
			m_arraySend =  NetCommand.makeCommandPackage(cmd, m_sendID, arrayParam);
			//发送
			if (m_arraySend != null) {//如果不为空
				m_client.Send(m_arraySend);
			}
		}else{			
			m_sendCmd = 0;
		}
	}	

	/**
	 * <pre>
	 * 函数功能：发送IP
	 * </pre>
	 */
	public synchronized void sendIpCommand(int addr) {
		//IP地址打包
		byte[] arrayIP = new byte[4];
		arrayIP[0] = ((byte)(addr >> 0 & 0xFF));
		arrayIP[1] = ((byte)(addr >> 8 & 0xFF));
		arrayIP[2] = ((byte)(addr >> 16 & 0xFF));
		arrayIP[3] = ((byte)(addr >> 24 & 0xFF));
		
		int dataCmd = NetCommand.stringToCommand("CLEN");
		// Unlike the other send methods, this one neither checks nor increments the ID. The caller
		// (SYNC) increments m_sendID first, and setting m_sendCmd keeps commandRepeat resending.
		m_sendCmd = dataCmd; // 重复发送，直到设备返回相同的ID
		//命令ID，封包打包
		m_arraySend =  NetCommand.makeCommandPackage(dataCmd, m_sendID, arrayIP);
		
		//发送数据
		if (m_arraySend != null) {
			m_client.Send(m_arraySend);
		}
	}	

	/**
	 * <pre>
	 * 函数功能：WIFI的SSID与Pass发送
	 * </pre>
	 */
	public synchronized void sendSSIDCommand(String ssid, String newPwd , String oldPwd) {
		
		//命令打包，地址变更
		int dataCmd = NetCommand.stringToCommand("WIFI");
		// The ID is not incremented here. The MSG_UPDATE_SSID handler increments m_sendID before
		// calling.
		m_sendCmd = dataCmd; // 重复发送，直到设备返回相同的ID
		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;
			
		//计算长度
		int lenArray = (ssid.length() + 1) + (1 + newPwd.length()) + (1 + oldPwd.length());
		// Each string is written as a length byte followed by its characters, and zero bytes pad
		// the total to a multiple of 4. With ssid "abc", new "12345678" and old "", the sizes are
		// 4 + 9 + 1 = 14, which rounds up to 16 with two zero bytes.
		lenArray = ((lenArray + 3) / 4) * 4;//保证是4的倍数
		//补齐数组
		byte[] arrayWifi = new byte[lenArray];
		int index = 0;
		int i = 0;
		// Lengths take a single byte, and each char is cut to its low 8 bits, so only characters
		// below 256 keep their value.
		arrayWifi[(index++)] = ((byte)(ssid.length() & 0xFF));//名称长度
		for (i = 0; i < ssid.length(); i++) {
			arrayWifi[(index++)] = ((byte)(ssid.charAt(i) & 0xFF));//名称内容
		}
		arrayWifi[(index++)] = ((byte)(newPwd.length() & 0xFF));//密码长度
		for (i = 0; i < newPwd.length(); i++) {
			arrayWifi[(index++)] = ((byte)(newPwd.charAt(i) & 0xFF));//密码内容
		}
		arrayWifi[(index++)] = ((byte)(oldPwd.length() & 0xFF));//密码长度
		for (i = 0; i < oldPwd.length(); i++) {
			arrayWifi[(index++)] = ((byte)(oldPwd.charAt(i) & 0xFF));//密码内容
		}
		
		//封包打包
		m_arraySend =  NetCommand.makeCommandPackage(dataCmd, m_sendID, arrayWifi);
		
		//发送
		if (m_arraySend != null) {
			m_client.Send(m_arraySend);
		} else 
			Log.e(TAG, "m_arraySend is (null)");
	}
	
	/** 网络连接 */
	public void netConnect() {
		// 如果已经存在，先关闭
		if (m_client != null) {
			// The old client is closed and dropped, so at most one client is open at a time.
			m_client.Close();
			m_client = null;
		}

		// 配置
		m_client = new UDPClientApi();
		// 获取IP与PORT
		m_client.m_addr = m_ip_addr;
		m_client.m_port = m_ip_port;

		// 绑定事件
		m_client.setOnNetEventListener(this);
		// The listener is attached before Open, so events produced while opening reach this
		// activity.
		m_client.Open();

		// 开始时间
		m_timeBegin = System.currentTimeMillis();
	}

	/** 断开网络 */
	public void netDisconnect() {
		// The client is closed but its reference is kept.
		if (m_client != null) {
			m_client.Close();
		}
	}
	
	/** 关闭 */
	protected void onDestroy() {
		// 写入参数
		setupWrite();

		// 关闭连接
		netDisconnect();
		// 停止定时器
		m_time_task.cancel();
		// The timer is cancelled after the client is closed, which stops further retries and
		// recorder ticks.
		super.onDestroy();
	}

	/** 解析图片 */
	private static Bitmap getFrame(byte[] array) {
		//格式转换
		if (array == null)
			return null;
		// BitmapFactory returns null for bytes it cannot decode. setImageBitmap(null) then clears
		// the view.
		return BitmapFactory.decodeByteArray(array, 0, array.length);
	}

	/** 命令处理 */
	private void onRecivedCommand(int cmd, int param, byte[] array) {
		// Codes sent by the device are compared against the values built from the four-character
		// strings. Actions go through m_handle so the UI changes run on the main looper.
		int command = 0;

		command = NetCommand.stringToCommand("PLAY");
		if (cmd == command) {
			Log.d(TAG, "录像");
			m_handle.sendEmptyMessage(MSG_KEY_RECORD);
			return;
		}

		command = NetCommand.stringToCommand("PAUS");
		if (cmd == command) {
			Log.d(TAG, "停止");
			m_handle.sendEmptyMessage(MSG_KEY_STOP);
			return;
		}

		command = NetCommand.stringToCommand("PHOT");
		if (cmd == command) {
			Log.d(TAG, "照相");
			m_handle.sendEmptyMessage(MSG_KEY_PHOTO);
			return;
		}

		command = NetCommand.stringToCommand("ERRO");
		if (cmd == command) {
			Log.d(TAG, "错误");
			
			// ERRO is passed to the error listener with its parameter and data, if one is set.
			if (m_error_evn != null) {
				Log.e(TAG, "OnErrorEvent()");
				
				//调用回调函数
				m_error_evn.OnErrorEvent(cmd, param, array);
			} else 
				Log.e(TAG, "m_error_evn is null");
			
		} else {
			//debug输出命令
			Log.d(TAG, "其他");
			// Any other code is only logged.
			Log.d(TAG, "cmd:<" + cmd + ">");
		}
		
	}

	@SuppressLint("HandlerLeak")
	public Handler m_handle = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// PLAY from the device toggles recording in the same way as the record button.
			case MSG_KEY_RECORD: {
				//开启录像
				if (!m_recorder.mIsRecording) {
					setState(VA_STATE_RECORD);
				} else {
					setState(VA_STATE_STOP);
				}
				break;
			}
			case MSG_KEY_STOP: {
				//开启停止
				setState(VA_STATE_STOP);
				break;
			}
			// The state is set first, then the flag. The next complete frame in OnRecive is saved
			// as the photo, and the flag is cleared.
			case MSG_KEY_PHOTO: {
				//开启拍照
				setState(VA_STATE_PHOTO);
				m_takePhoto = true;
				break;
			}
			case MSG_UPDATE_TIME: {
				
				// A tick count worth 3725 seconds gives second = 3725, minit = 62 and hour = 1,
				// then 5 and 2 after the modulo. The text shows 1:02:05.
				int second = (int) (m_record_time / RecordFrames.VIDEO_FRAME_PERSEC);
				int minit = second / 60;
				int hour = minit / 60;
				second = second % 60;
				minit = minit % 60;

				if (m_recorder.mIsRecording) {
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.ic_action_record);
					m_text_osd.setText(String.format("%d:%02d:%02d", hour, minit, second));
				}
				
				break;
			}
			case MSG_UPDATE_FRAME: {
				
				// The newest frame is given to the recorder once per timer tick, whatever rate
				// packets arrive at.
				m_recorder.fillFrameData(m_frameBytes);
				
				break;
			}
			case MSG_FRAME_UPDATE: {

				m_iframe++;
				m_timeSecond = (System.currentTimeMillis() - m_timeBegin) / 1000;
				
				//除数不能为0
				if (m_timeSecond == 0) 
					m_timeSecond = 1;
				
				//回收资源
				if (m_frame[m_index] != null) {
					m_frame[m_index].recycle();
					m_frame[m_index] = null;
				}
				
				byte[] array = (byte[]) msg.obj;
				//图片初始化
				m_frame[m_index] = getFrame(array);
				//显示图片
				m_image.setImageBitmap(m_frame[m_index]);
				//计数
				m_index++;
				// The slots alternate 0, 1, 0, …
				m_index = m_index % m_frame.length;

				break;
			}
			case MSG_UPDATE_SSID: 
				// The ID is incremented here because sendSSIDCommand does not do it. m_wifiSSID
				// and both passwords must be set before this message is sent.
				m_sendID++;//命令id++
				sendSSIDCommand(m_wifiSSID, m_wifiNewPass, m_wifiOldPass);
				break;
			}
		}
	};

	/** 连接结果 */
	@Override
	public void OnConnect(Object obj, boolean success) 
	{
		// Only logged. m_device_active becomes true on the first received packet instead.
		Log.i(TAG, "OnConnect()=" + success);
	}

	/** 断开连接 */
	@Override
	public void OnDisconnect(Object obj) 
	{
		Log.e(TAG, "OnDisconnect()");
		// Clearing m_sendCmd stops retries. With m_device_active false, photo, record, light, zoom
		// and flip show the not-connected alert.
		m_sendCmd = 0; //没有命令
		m_device_active = false; //没有绑定
	}

	/** 接收数据 */
	//判断命令ID是否相同，相同的话就没有必要重复一次
	@Override
	public void OnRecive(Object obj, InetAddress addr, byte[] array) {
			
		// 获取网络包
		FramePackage fp = new FramePackage();
		
		//初始化网络包
		fp.init(array);
		
		// 收到ID
		if ((fp.command != 0) && (fp.commandId != m_commandId)) {
			
			//替换
			m_commandId = fp.commandId;
			// A commandId equal to the previous one is skipped, so a resent device command is not
			// handled twice.
			m_command = fp.command;//命令ID
			//函数逻辑命令处理函数
			onRecivedCommand(fp.command, fp.parament, fp.data);
		}
		
		// This synchronizes on the same object as the send methods, so the echo check and the
		// reset of m_sendCmd cannot interleave with a new command.
		synchronized (this) {
			// 接收ID
			m_recivedID = fp.recivedId;

			// 如果一样，就停止发送
			if (m_sendID == m_recivedID)
				m_sendCmd = 0; // 0 = 停止发送
		}
		
		// 绑定
		m_device_active = true;

		// 填充
		if (m_frameList.add(fp)) {
			
			// 混合
			byte[] dat = m_frameList.mix(m_frameList.m_frameId);
			// Nothing more is done until mix returns a complete frame.
			if (dat != null) {
				// 转向
				dat = ImageTools.resizeBitmapData(dat, m_flip_value);
				if (dat == null)
					return;

				// 拍照
				if (m_takePhoto) {
					// The photo is taken from the flipped bytes, the same image the user sees.
					m_recorder.takePhoto(dat);
					m_takePhoto = false;
				}

				// 录像
				m_frameBytes = null;
				// The recorder and the UI each get their own copy, so neither shares the array
				// that is posted for decoding.
				m_frameBytes = dat.clone();

				// 显示
				Message msg = new Message();	//创建消息
				msg.what = MSG_FRAME_UPDATE;
				msg.obj = dat.clone();
				m_handle.sendMessage(msg); 
			}
		}
	}

	/** 错误接口 */
	public OnErrorEventListener m_error_evn = null;
	/**
	 * This is the splash view set in onCreate and hidden two seconds later.
	 */
	private ImageView image_bg;
	
	/**
	 * The tools and title panels are always shown or hidden together.
	 */
	private void showTools(boolean OnOff)
	{
		//工具条、控制面板显示
		if (OnOff)
		{
			m_pannel_tools.setVisibility(View.VISIBLE);
			m_pannel_title.setVisibility(View.VISIBLE);
		}
		//隐藏工具条、控制面板
		else
		{
			m_pannel_tools.setVisibility(View.GONE);
			m_pannel_title.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		//开始
		switch (v.getId()) 
		{
			// A click on the frame view toggles both panels, based on the tools panel's
			// visibility.
			case R.id.image_frames: 
			{
				
				//工具条、控制面板显示
				if (m_pannel_tools.getVisibility() == View.VISIBLE)
				{
					showTools(false);
				}
				//隐藏工具条、控制面板
				else {
					showTools(true);
				}
				break;
			}
			case R.id.button_open: 
			{
				//关闭状态
				if (!m_recorder.mIsOpened) {
					m_recorder.mIsOpened = true;
					// 启动设备
					setState(VA_STATE_SYNC);
				} else {
					// 关闭设备
					m_recorder.mIsOpened = false;
					setState(VA_STATE_CLOSE);
				}

				break;
			}
			case R.id.button_file: 
			{
				
				//打开file布局
				Intent iv = new Intent();
				iv.setClass(MainActivity.this, VideoActivity.class);
				startActivity(iv);

				break;
			}
			case R.id.button_photo: 
			{
				//已激活
				if (m_device_active) {
					setState(VA_STATE_PHOTO);
					m_takePhoto = true;
				} else {
					//弹出提示
					showUnconnectAlr();
				}
				break;
			}
			case R.id.button_record: 
			{
				
				//已激活
				if (m_device_active) {
					
					//录像状态判断
					if (!m_recorder.mIsRecording) {
						setState(VA_STATE_RECORD);
					} else {
						setState(VA_STATE_STOP);
					}
				} else {
					
					showUnconnectAlr();
				}
				break;
			}
			case R.id.button_light: 
			{
				
				// The active check for light, zoom and flip happens inside setState.
				setState(VA_STATE_LIGHT);
				break;
			}
			case R.id.button_zoom: 
			{
				
				setState(VA_STATE_ZOOM);
				break;
			}
			case R.id.button_flip: 
			{
				
				setState(VA_STATE_FLIP);
				break;
			}
			case R.id.button_setup: 
			{
				
				Intent i = new Intent();
				i.setClass(MainActivity.this, WifiActivity.class);
				startActivity(i);
				break;
			}
			default:
			{
				Log.d(TAG, "Other");
				break;
			}
		}
	}
	
	/**
	 * Returning true consumes the long click, so Android does not also deliver a click. The panels
	 * therefore toggle once, not twice.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		boolean res = false;
		switch (v.getId()) {
		case R.id.image_frames: {
			
			if (m_pannel_tools.getVisibility() == View.VISIBLE){
				showTools(false);
			} else {
				showTools(true);
			}
			
			res = true;
			break;
		}
		default:
			break;
		}
		
		return res;
	}

	// ***************************************
	// / <summary>
	// / 状态切换
	// / </summary>
	// ***************************************
	private static final int VA_STATE_CLOSE = 1;	// 关闭设备
	private static final int VA_STATE_PHOTO = 2;	// 拍照
	private static final int VA_STATE_RECORD = 3;	// 摄影
	private static final int VA_STATE_STOP = 4;		// 停止
	private static final int VA_STATE_LIGHT = 5;	// 灯光
	private static final int VA_STATE_ZOOM = 6;		// 放大
	private static final int VA_STATE_FLIP = 7;		// 翻转
	private static final int VA_STATE_SYNC = 8;		// 同步
	private static final int VA_STATE_FILE = 9;		// 播放
	/**
	 * Each case sends its command, updates the OSD panel and button icons, and for device actions
	 * requires m_device_active.
	 */
	void setState(int state)
	{
		// 提示框动画：开始时显示，结束时隐藏
		m_ani_osd_enter = AnimationUtils.loadAnimation(this, R.anim.osd_enter);
		m_ani_osd_enter.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				m_pannel_osd.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_pannel_osd.setVisibility(View.INVISIBLE);
			}
		});
		
		switch (state)
		{
			// 打开
			case VA_STATE_SYNC:
				// m_sendID is incremented before sendIpCommand, which does not do it itself.
				// m_device_active is cleared here and set again only when OnRecive gets a packet.
				m_sendID++;
				sendIpCommand(m_ip_address);
				
				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.ic_action_play);
				m_text_osd.setText(getString(R.string.device_open));
				m_pannel_osd.setAnimation(m_ani_osd_enter);
				
				m_button_open.setImageResource(R.drawable.ic_action_stop);
				m_device_active = false;
				
				showTools(true);
				break;
			// 关闭
			case VA_STATE_CLOSE:
				
				// CLOSE sends STOP without checking m_device_active, then marks the device
				// inactive.
				commandBegin("STOP");
				
				m_pannel_osd.setVisibility(View.VISIBLE);
				m_image_osd.setImageResource(R.drawable.ic_action_pause);
				m_text_osd.setText(getString(R.string.device_close));
				m_pannel_osd.setAnimation(m_ani_osd_enter);
				
				m_button_open.setImageResource(R.drawable.ic_action_play);
				
				m_device_active = false;
				break;
			// 照相
			case VA_STATE_PHOTO:
				if (m_device_active) {
					
					commandBegin("PHOT");
					
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.ic_action_photo);
					m_text_osd.setText(getString(R.string.device_photo));
					m_pannel_osd.setAnimation(m_ani_osd_enter);
				} else {
					//弹出提示
					showUnconnectAlr();
				}
				
				break;
			// 录像
			case VA_STATE_RECORD:
				if (m_device_active) {
					// PLAY is sent, and the recorder is primed with the current frame before
					// record_start. Timer ticks feed the later frames.
					commandBegin("PLAY");
					m_recorder.fillFrameData(m_frameBytes);
					
					m_recorder.record_start();
					
					m_button_record.setImageResource(R.drawable.stop);
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.ic_action_record);
					m_text_osd.setText(getString(R.string.device_record));
					
				} else {
					//弹出提示
					showUnconnectAlr();
				}
				break;
			// 停止
			case VA_STATE_STOP:

				// STOP has no active check, so PAUS is sent and recording stops even when
				// disconnected.
				commandBegin("PAUS");

				m_recorder.record_stop();
				
				m_button_record.setImageResource(R.drawable.record);
				m_pannel_osd.setVisibility(View.GONE);

				break;
			// 灯光，开
			case VA_STATE_LIGHT:
				
				if (m_device_active) {
					
					commandBegin("LED+");
					
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.ic_action_light);
					m_text_osd.setText(getString(R.string.device_light));
					// While recording, the panel stays visible with no fade-out, so the recording
					// clock written by MSG_UPDATE_TIME stays on screen.
					if (!m_recorder.mIsRecording)
						m_pannel_osd.setAnimation(m_ani_osd_enter);
					else 	
						m_pannel_osd.setVisibility(View.VISIBLE);
					
				} else {
					
					showUnconnectAlr();
				}
				
				break;
			// 缩放
			case VA_STATE_ZOOM:
				if (m_device_active) {
					
					// The zoom cycles 1 → 2 → 3 → 1. Any value below 1 becomes 1, and the chosen
					// value is sent as the ZOOM parameter.
					if (m_zoom_value < 3) {
						m_zoom_value++;
					}
					else {
						m_zoom_value = 1;
					}

					if (m_zoom_value < 1) {
						m_zoom_value = 1;
					}

					commandParamBegin("ZOOM", m_zoom_value);
					
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.ic_action_zoom);
					m_text_osd.setText(getString(R.string.device_zoom));

					m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);

					// The view scales 1.0, 1.5 and 2.0 match zoom values 1, 2 and 3. Any other
					// value resets to 1.0 and sets zoom to 1.
					switch (m_zoom_value) {
					// 无放大
						case 1:
							m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
							
							m_image.setScaleX(1.0f);
							m_image.setScaleY(1.0f);
							break;
						case 2:
							m_image.setScaleX(1.5f);
							m_image.setScaleY(1.5f);
							break;
						case 3:
							m_image.setScaleX(2.0f);
							m_image.setScaleY(2.0f);
							break;
						default:
							
							m_image.setScaleType(ImageView.ScaleType.FIT_CENTER);

							m_image.setScaleX(1.0f);
							m_image.setScaleY(1.0f);
							m_zoom_value = 1;
							break;
					}

					if (!m_recorder.mIsRecording)
						m_pannel_osd.setAnimation(m_ani_osd_enter);
					else 	
						m_pannel_osd.setVisibility(View.VISIBLE);
					
				} else {
					//弹出提示
					showUnconnectAlr();
				}
				
				break;
			// 翻转
			case VA_STATE_FLIP:
				// 激活
				if (m_device_active) {
					
					// The flip toggles 1 ↔ 2, and any other value becomes 1. The same value is
					// sent with INVE and passed to ImageTools for every received frame.
					switch (m_flip_value) {
						case 1:
							m_flip_value = 2;
							break;
						case 2:
							m_flip_value = 1;
							break;
						default:
							m_flip_value = 1;
							break;
					}

					commandParamBegin("INVE", m_flip_value);
					
					m_pannel_osd.setVisibility(View.VISIBLE);
					m_image_osd.setImageResource(R.drawable.ic_action_invert);
					m_text_osd.setText(getString(R.string.device_flip));
					if (!m_recorder.mIsRecording)
						m_pannel_osd.setAnimation(m_ani_osd_enter);
					else 	
						m_pannel_osd.setVisibility(View.VISIBLE);
					
				} else {
					//提示警告
					showUnconnectAlr();
				}
				break;
			// Opens VideoActivity, the same screen as the file button.
			case VA_STATE_FILE: 
			{
				Intent iv = new Intent();
				iv.setClass(MainActivity.this, VideoActivity.class);
				startActivity(iv);

				break;
			}
			// 其他
			default:
				Log.e(TAG, "其他状态");
				
				break;
		}		
	}	

	/**
	 * A dialog with only an OK button that does nothing else. It is shown whenever a device action
	 * is tried while m_device_active is false.
	 */
	private void showUnconnectAlr() {
		
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.msg_title))
		.setMessage(getString(R.string.AKV_alt_erro_noconnect))
		.setPositiveButton(getString(R.string.ok), null)
		.show();
	}
}
