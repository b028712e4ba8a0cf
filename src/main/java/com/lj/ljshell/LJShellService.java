/*
 * Runs a background service that keeps one TCP connection to a push server, logs in with
 * credentials read from shared JSON files, and turns pushed packets into broadcasts or a single
 * status bar notification with a badge count. onCreate sets up storage paths and the notification
 * builder, registers a permission-guarded receiver for UI commands, and then starts the worker
 * thread. That thread loops: it connects, logs in, reads length-prefixed packets, sends heartbeats
 * and refreshes the notification. The receiver and the worker share plain fields such as the login
 * flags, user ID, foreground state and the socket, so a UI command takes effect when the worker
 * next checks that field. Per-app counters live in NoticeInfo entries in listNotice, and the list
 * itself is locked by synchronizing on it.
 */
package com.lj.ljshell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Path, server and credential fields are declared at the end of the class; ReadUserInfo fills them
 * and the worker thread reads them.
 */
public class LJShellService extends Service {
	private boolean bKickout = false; // 被踢下线
	private boolean bLogout = false; // 正常注销
	private boolean bCloseSocket = false; // 临时关闭Socket
	private boolean bShowKickoutNotice = true; // 下线后是否已清除过通知
	/**
	 * While set, the worker only polls ReadUserInfo every 2 s, and logs in again once
	 * lastlogintime changes.
	 */
	private boolean bWaitNextLogin = false; // 因为其他设备登录而导致断开
	private int nljshelllastLoginTime = 0;
	/**
	 * Snapshot of nljshelllastLoginTime taken on disconnect; a different value read later means a
	 * new login has happened.
	 */
	private int nOldljshelllastLoginTime = 0;

	private Context context;

	// 通知栏新消息显示代码
	private boolean bNoticeUpdated = false; // 是否有更新的 Notice 需要刷新显示
	/**
	 * Set by NoticeInfo.OnNotification; ShowAllNotice shows it once and then clears it.
	 */
	private NoticeInfo lastUpdatedNotice = null; // 刚刚更新了的 Notice
	private boolean bNoticeRing = false; // 是否需要响铃
	private boolean bNoticeVoice = true; // 响铃时是否放出提示音
	private boolean bNoticeVibrator = true; // 响铃时是否要震动
	private String strTickerTextOld = null; // 上一次滚动文本
	/**
	 * Keeps ringing or vibrating for ordinary notices to at most once every 3 seconds.
	 */
	private long timeLastShowNotice = 0; // 上一次更新Notice显示的时间
	private long timeLastRepeatImportNotice = 0; // 上一次重复提示重要通知的时间

	private JSONObject jsonUserSettings = null; // Root 级的 user settings

	/**
	 * One entry per (app ID, sub ID) pair. Unregistering only clears an entry's action; entries
	 * are not removed.
	 */
	private final ArrayList<NoticeInfo> listNotice = new ArrayList<NoticeInfo>();

	private JSONObject jsonNickNameList = null; // 缓存的 昵称列表
	private long timeLoadNickNameList = 0; // 上一次更新昵称列表的时间

	/**
	 * When set, any NoticeInfo without its own intent broadcasts through this one, and nothing is
	 * counted.
	 */
	private Intent intentLobby = null; // 消息中心大厅的 Intent。如果设置了这个，所有消息都会通过这个
	// 重复提示重要通知，最多重复 5 次，每次间隔 10 分钟。
	private int cnImportNoticeRing = 0; // 重复响铃的剩余次数
	/**
	 * Tracks whether a lobby intent is registered; RegisterNotice sets it and UnregisterNotice
	 * clears it.
	 */
	private boolean bAlive = false;
	private boolean bNoticeSent = false;

	/**
	 * Chooses the worker loop's idle sleep: 100 ms in the foreground, 3000 ms otherwise.
	 */
	private boolean bForeGround = false;
	/**
	 * Time the app went to the background, or 0 while it is in the foreground; ForeGround compares
	 * it against 60 s.
	 */
	private long timeBackground = 0;
	/**
	 * Written by the worker thread; the receiver may also close it on ForeGround.
	 */
	private Socket socket = null;

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;

	public class LocalBinder extends Binder {
	}

	/**
	 * LocalBinder has no methods, so a binding client gets only the connection.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Used when going offline or logging in again; it just clears every notice.
	 */
	private void ShowOnOffNotice() {
		ClearAllNotice();
	}

	/**
	 * Zeroes each entry's total, cancels all notifications, stops repeated important reminders and
	 * sets the launcher badge to 0; pending new counts are left as they are.
	 */
	private void ClearAllNotice() {
		synchronized (listNotice) {
			for (int i = 0; i < listNotice.size(); i++) {
				listNotice.get(i).m_cnNotice = 0;
			}
		}
		mNotificationManager.cancelAll();
		cnImportNoticeRing = 0;
		ShortcutBadger.applyCount(getApplicationContext(), 0);
	}
	
	/**
	 * Tries to put the count on the built notification through reflection; if that fails it sets
	 * the launcher badge instead, and either way it posts the notification.
	 */
	private void updateNotification(int nDefaults, int cnNotice, boolean voice){
		boolean success = true;
		try {
			Notification notification = mNotificationBuilder.build();
		    // Any missing field or method, or a failed call, raises an exception, which selects
		    // the ShortcutBadger fallback below.
		    Object noActual = notification.getClass().getDeclaredField("extraNotification").get(notification);
		    Method setMessageCount = noActual.getClass().getDeclaredMethod("setMessageCount", int.class);
		    setMessageCount.invoke(noActual, cnNotice);
		}catch (Exception e){
			success = false;
		}
		
		
		showSystemNotice(nDefaults, voice);
		
		if (!success){
			ShortcutBadger.applyCount(getApplicationContext(), cnNotice);
		}
	}

	/**
	 * Called after each pass of the worker loop. With no new notice it may repeat an important
	 * reminder; otherwise it totals all counts and shows the most recently updated entry.
	 */
	private void ShowAllNotice() {
		if (!bNoticeUpdated) {
			if (intentLobby != null) {
				// 如果是消息中心大厅方式，除了刚开始发的通知栏通知，后面的通知都已经自动由消息中心大厅语音通知了，到这两时，就是静默的了。
				cnImportNoticeRing = 0;
			} else if (cnImportNoticeRing > 0) {
				// 现在是一些重要的通知，要重复提示
				long timeNew = System.currentTimeMillis();
				// 600000 ms is 10 minutes; within that window nothing repeats.
				if (timeNew - timeLastRepeatImportNotice < 600000) { // 10分钟才提示一次
					return;
				}

				// The repeat vibrates only if the user allows vibration, and always asks for
				// sound.
				showSystemNotice(
						bNoticeVibrator ? Notification.DEFAULT_VIBRATE : 0,
						true);
				--cnImportNoticeRing;
				timeLastRepeatImportNotice = timeNew; // 上一次更新Notice显示的时间
			}
			return;
		}

		// The total counts every unread notice since the last clear, not only new ones; for
		// example, entries with 2 and 3 give "5".
		int cnTotalNotice = 0;
		synchronized (listNotice) {
			for (int i = 0; i < listNotice.size(); i++) {
				NoticeInfo noticeInfo = listNotice.get(i);
				if (noticeInfo.m_cnNotice > 0) {
					cnTotalNotice += noticeInfo.m_cnNotice;
				}
			}
		}

		String strContent = String.format("您有%d条新消息", cnTotalNotice);
		mNotificationBuilder.setContentText(strContent);
		mNotificationBuilder.setWhen(System.currentTimeMillis());

		// Cleared before showing, so the recheck below can detect notices that arrived during the
		// show.
		bNoticeUpdated = false;

		if (lastUpdatedNotice != null) {
			lastUpdatedNotice.ShowNotice(cnTotalNotice);
			lastUpdatedNotice = null;

			synchronized (listNotice) {
				// If another entry still has new notices, the flag stays set; the next pass then
				// finds lastUpdatedNotice null and refreshes the count silently.
				bNoticeUpdated = false; // 现在的 lastUpdatedNotice 已经是 null 了，但有可能在 show
										// 的时候出现了新的 updated
				for (int i = 0; i < listNotice.size(); i++) {
					if (listNotice.get(i).m_cnNewNotice != 0) {
						bNoticeUpdated = true;
						break;
					}
				}
			}
		} else {
			// 明明更新 Notice 数量发现要刷新全部状态，但 lastUpdatedNotice 却是 null，
			// 肯定是出问题了，现在直接来更新吧
			updateNotification(0, cnTotalNotice, false);
		}
	}

	/**
	 * Always posts under ID 1, so each call replaces the one notification.
	 */
	private void showSystemNotice(int nDefaults, boolean bVoice) {
		mNotificationBuilder.setDefaults(nDefaults); // 设置默认的声音、震动、闪光
		// The custom newmsg.wav from the share folder is used only below Android O, where the
		// channel does not control the sound.
		if (bVoice&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Uri soundUri = Uri.parse("file://" + strSharePath
					+ "/newmsg.wav"); // 使用自定义声音
			mNotificationBuilder.setSound(soundUri);
		}else{
			mNotificationBuilder.setSound(null);
		}
		// 更新显示
		mNotificationManager.notify(1, mNotificationBuilder.build());
	}

	/**
	 * Finds or creates the entry for the (app, sub) pair and lets it route or count the notice.
	 * Important notices reset the repeat budget to 5 and restart its 10-minute timer.
	 */
	private boolean OnNotification(int nAppID, int nSubID, long timeNotice,
			int nNoticeUserID, int nClassID, int nNotice, String strMessage) {
		// 如果是重要通知，设置重复提示次数为5
		if (IsImportNotice(nAppID, nSubID)) {
			cnImportNoticeRing = 5;
			timeLastRepeatImportNotice = System.currentTimeMillis();
		}

		synchronized (listNotice) {
			for (int i = 0; i < listNotice.size(); i++) {
				NoticeInfo noticeInfo = listNotice.get(i);
				if (noticeInfo.m_nAppID == nAppID
						&& noticeInfo.m_nSubID == nSubID) {
					return noticeInfo.OnNotification(timeNotice, nNoticeUserID,
							nClassID, nNotice, strMessage);
				}
			}

			// 现有列表中不存在，新创建
			NoticeInfo noticeInfoNew = new NoticeInfo(nAppID, nSubID);
			listNotice.add(noticeInfoNew);
			return noticeInfoNew.OnNotification(timeNotice, nNoticeUserID,
					nClassID, nNotice, strMessage);
		}
	}

	/**
	 * Only when external storage is mounted; otherwise every path stays an empty string.
	 */
	private void initAppPath() {
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			strDataPath = Environment.getExternalStorageDirectory().toString()
					+ "/" + ljshell.getAppDocRootName();
			strSharePath = strDataPath + "/share";

			File filePath = new File(strSharePath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
		}
	}

	/**
	 * Reads the whole file as UTF-8. A missing, empty or unreadable file yields "".
	 */
	private String ReadTextFile(String strFilePath) {
		String strData = "";
		try {
			File myTextFile = new File(strFilePath);
			FileInputStream fos = new FileInputStream(myTextFile);
			// available() is taken as the file length and a single read fills the buffer.
			int nFileLen = fos.available();
			if (nFileLen > 0) {
				byte[] buf = new byte[nFileLen];
				fos.read(buf);
				strData = EncodingUtils.getString(buf,
						"UTF-8");
				fos.close();
			}
		} catch (Exception e) {
		}
		return strData;
	}

	/**
	 * Overwrites the file with UTF-8 bytes and returns false on any exception.
	 */
	private boolean WriteTextFile(String strFilePath, String strData) {
		boolean bRetVal = true;
		try {
			File myTextFile = new File(strFilePath);
			FileOutputStream fos = new FileOutputStream(myTextFile);
			fos.write(strData.getBytes("UTF-8"));
			fos.close();

		} catch (Exception e) {
			bRetVal = false;
		}

		return bRetVal;
	}

	/**
	 * Returns null when the text fails to parse as JSON.
	 */
	private JSONObject JsonFromString(String strData) {
		JSONObject jsonRet = null;
		try {
			jsonRet = (JSONObject) new JSONTokener(strData).nextValue();

		} catch (JSONException e) {
		}
		return jsonRet;
	}

	/**
	 * An empty or missing file gives null without any parse attempt.
	 */
	private JSONObject ReadJsonFile(String strFilePath) {
		String strData = ReadTextFile(strFilePath);
		if (strData.isEmpty()) {
			return null;
		}

		return JsonFromString(strData);
	}

	private boolean SaveJsonFile(JSONObject jsonData, String strFilePath) {
		return WriteTextFile(strFilePath, jsonData.toString());
	}

	// 根据ID获得用户的昵称
	public String GetNickName(int nUserID) {
		// Returns null for ID 0, for a missing or unparsable NickName.json, and for an ID that has
		// no entry.
		if (nUserID == 0)
			return null;

		long timeNow = System.currentTimeMillis();
		// The cache is reloaded after 10 minutes; a failed reload leaves it null, so the next call
		// tries again.
		if (jsonNickNameList == null || timeNow - timeLoadNickNameList > 600000) {
			jsonNickNameList = ReadJsonFile(strSharePath + "/NickName.json");
			if (jsonNickNameList == null) {
				return null;
			}

			timeLoadNickNameList = System.currentTimeMillis();
		}

		try {
			// For example, ID 42 looks up key "N42".
			String strUserName = String.format("N%d", nUserID);
			return jsonNickNameList.getString(strUserName);

		} catch (JSONException e) {
		}

		return null;
	}

	/**
	 * Always returns true. Voice and vibration go back to on first, so a missing file or key means
	 * both are enabled; a value of 0 turns one off.
	 */
	private boolean ReadUserPrivateSettings() {
		jsonUserSettings = ReadJsonFile(strUserPath + "/UserSettings.json");
		bNoticeVoice = bNoticeVibrator = true;

		if (jsonUserSettings == null) {
			return true;
		}

		if (jsonUserSettings.has("NewMsgVoice")) {
			bNoticeVoice = (jsonUserSettings.optInt("NewMsgVoice", 1) != 0);
		}
		if (jsonUserSettings.has("NewMsgVibrator")) {
			bNoticeVibrator = (jsonUserSettings
					.optInt("NewMsgVibrator", 1) != 0);
		}
		return true;
	}

	/**
	 * Loads login and connection settings from ShareSettings.json. It returns true only with a
	 * user ID above zero, after creating that user's folder and loading private settings.
	 */
	private boolean ReadUserInfo() {
		String strFilePath = strSharePath + "/ShareSettings.json";
		// Stays true unless new_device is present and is not 1; the worker uses it to decide
		// whether to clear notices after a failed login.
		bNewDevice = true;
		JSONObject jsonLoginedUser = ReadJsonFile(strFilePath);
		if (jsonLoginedUser == null) {
			return false;
		}

		try {
			int nNewDevice = jsonLoginedUser.optInt("new_device", 1);
			if (nNewDevice != 1) {
				bNewDevice = false;
			}
			JSONObject jsonLoginUserInfo = jsonLoginedUser
					.getJSONObject("LoginUserInfo");
			nUserID = jsonLoginUserInfo.getInt("uid");
			strToken = jsonLoginUserInfo.getString("logintoken");

			// nljshelllastLoginTime changes only when a real user ID was read, so the
			// wait-for-next-login comparison ignores logged-out files.
			if (nUserID > 0) {
				nljshelllastLoginTime = jsonLoginUserInfo
						.optInt("lastlogintime", 0);
			}

			// This default is used unless setting.NoticeServer overrides it; it is parsed into
			// host and port below.
			String serverAddr = "notice.example : 8084";
			if (jsonLoginedUser.has("setting")) {
				JSONObject jsonSettings = jsonLoginedUser
						.getJSONObject("setting");
				if (jsonSettings.has("NoticeServer")) {
					serverAddr = jsonSettings.getString("NoticeServer");
				}
				if (jsonSettings.has("SocketTimeout")) {
					nSocketTimeout = jsonSettings.getInt("SocketTimeout");
				}
				// Out-of-range values are replaced: for example, a SocketTimeout of 3 becomes 30.
				if (nSocketTimeout < 5 || nSocketTimeout > 600) {
					nSocketTimeout = 30;
				}

				if (jsonSettings.has("HeartBeatSecond")) {
					cnHeartBeatSecond = jsonSettings.getInt("HeartBeatSecond");
				}
				// A HeartBeatSecond of 3 or of 900 becomes 60.
				if (cnHeartBeatSecond < 5 || cnHeartBeatSecond > 600) {
					cnHeartBeatSecond = 60;
				}
			}

			strDeviceName = jsonLoginedUser
					.optString("device_name");
			// Without a device name the credentials are dropped and the calling thread waits 10 s
			// before reporting failure.
			if (strDeviceName.isEmpty()) {
				// 没有设备名，暂不登录，稍后再试
				nUserID = 0;
				strToken = null;
				Thread.sleep(10000);
				return false;
			}

			nDeviceType = jsonLoginedUser
					.optInt("device_type", 4);

			nLJShellVersion = jsonLoginedUser
					.optInt("version", 0);

			// 解析 serverAddr
			int index = serverAddr.indexOf(":");
			// Splits at the first colon; "host : 0" gives host "host" and port 80. With no colon,
			// or a colon first, the previous server stays, and a bad port throws into the catch
			// below.
			if (index > 0) {
				strNoticeServer = serverAddr.substring(0, index).trim();
				nNoticeServerPort = Integer.parseInt(
						serverAddr.substring(index + 1).trim());
				if (nNoticeServerPort == 0) {
					nNoticeServerPort = 80;
				}
			}

		} catch (Exception e) {
			// Any missing key or parse error leaves the service logged out.
			nUserID = 0;
			strToken = null;
		}

		if (nUserID == 0) {
			return false; // 没有登录，返回
		}

		// For user 42 this is strDataPath + "/share/user/42"; UserSettings.json, Notice.json and
		// applist.json are read from here.
		strUserPath = String.format("%s/share/user/%d", strDataPath, nUserID);
		File filePath = new File(strUserPath);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}

		ReadUserPrivateSettings();
		return true;
	}

	@Override
	public void onCreate() {
		// Paths and the notification builder must exist before the worker thread starts, because
		// the thread reads files and posts notices.
		super.onCreate();
		// initContext
		this.context = getApplicationContext();
		// initAppPath
		initAppPath();
		// initNotification
		initNotification(context);
		// 初始化receiver接收器
		mServiceReceiver = new ServiceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Only senders holding the package's ".internal.receiver" permission can deliver these
		// commands.
		intentFilter.addAction("com.lj.ljshell.SERVICERECEIVER");
		// 注册广播
		registerReceiver(mServiceReceiver, intentFilter,
				context.getPackageName() + ".internal.receiver", null);

		// startService
		try {
			// Any earlier worker is flagged to stop and given up to 1 s; the finally block starts
			// a new worker even if that wait fails.
			if (sServiceThread != null) {
				sServiceThread.setStopFlag();
				sServiceThread.join(1000);
				sServiceThread = null;
			}
		} catch (Exception e1) {
		} finally {
			sServiceThread = new LJShellServiceThread();
			sServiceThread.start();
		}
	}

	@Override
	public void onDestroy() {
		// The worker is only flagged; it leaves its loop at the next check and then closes the
		// socket.
		super.onDestroy();
		if (mServiceReceiver != null)
			unregisterReceiver(mServiceReceiver);
		if (sServiceThread != null)
			sServiceThread.setStopFlag();
	}

	/**
	 * Builds the one reusable notification builder; tapping the notification opens ljshell in a
	 * new task.
	 */
	private void initNotification(Context context){
		mNotificationManager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// 定义通知栏展现的内容信息
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later need a channel; its lights, vibration and Do Not Disturb bypass
			// replace per-notification defaults.
			String CHANNEL_ID = "NEWMESSAGE";
			String CHANNEL_NAME = "新消息通知";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
					CHANNEL_NAME, importance);
			mChannel.enableLights(true);// 开启指示灯
			mChannel.setLightColor(Color.BLUE);// 指示灯颜色
			mChannel
					.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);// 锁屏界面隐藏通知内容
			mChannel.canShowBadge();// 查询是否允许显示角标
			mChannel.enableVibration(true);// 开启震动
			mChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500,
					600 });// 震动的模式，震3次
			mChannel.canBypassDnd();// 检测是否绕过请勿打扰模式
			mChannel.setBypassDnd(true);// 将提示音和振动设置绕过请勿打扰模式
			mNotificationManager.createNotificationChannel(mChannel);
			mNotificationBuilder = new NotificationCompat.Builder(context,
					CHANNEL_ID);
		} else {
			mNotificationBuilder = new NotificationCompat.Builder(context, null);
		}
		Intent appIntend = new Intent(context, ljshell.class);
		appIntend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				appIntend, 0);

		Resources res = context.getResources();
		// The large icon is looked up by the resource name "icon"; the small icon uses the same
		// drawable directly.
		int icon = res
				.getIdentifier("icon", "drawable", context.getPackageName());
		String strAppName = res.getString(com.lj.ljshell.R.string.notice_title);
		mNotificationBuilder
				.setContentIntent(pendingIntent)
				.setSmallIcon(com.lj.ljshell.R.drawable.icon)
				.setLargeIcon(BitmapFactory.decodeResource(res, icon))
				.setAutoCancel(true).setContentTitle(strAppName);

	}

	/**
	 * Appends the raw push data to Notice.json under "list"; accumulate stores the first item as a
	 * plain object and turns it into an array from the second item on.
	 */
	private void UpdateNoticeFile(JSONObject data) {
		String strPath = strUserPath + "/Notice.json";
		JSONObject jsonNotice = ReadJsonFile(strPath);
		if (jsonNotice == null) {
			jsonNotice = new JSONObject();
		}

		try {
			jsonNotice.accumulate("list", data);
			SaveJsonFile(jsonNotice, strPath);

		} catch (JSONException e) {
		}
	}

	/**
	 * The worker owns the connection streams and the receive framing; the outer class's flags
	 * steer it between iterations.
	 */
	public class LJShellServiceThread extends Thread {
		private OutputStream out = null;
		private InputStream in = null;
		/**
		 * Updated by each successful SendMsg; the heartbeat is sent only after cnHeartBeatSecond
		 * seconds without sending.
		 */
		private long timeLastSend = System.currentTimeMillis();
		/**
		 * Reconnect backoff, reset to 1 s whenever data arrives.
		 */
		private int cnSleepMSForConnect = 1000;
		private boolean mIsStopped = false;
		private boolean bLogined;

		private void setStopFlag() {
			mIsStopped = true;
		}

		/**
		 * Drops the connection and sleeps with backoff: 1, 2, 4, 8, 16, 32 s, then 60 s each time.
		 * The loop reconnects on its next pass.
		 */
		private void DynaSleep() {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
					out = null;
					in = null;
				}

				sleep(cnSleepMSForConnect);

				cnSleepMSForConnect *= 2;
				if (cnSleepMSForConnect > 60000) {
					cnSleepMSForConnect = 60000;
				}

			} catch (Exception e1) {
			}
		}

		/**
		 * Frame: 4-byte length of the rest, command bytes, a 0 byte, then optional data bytes with
		 * their own 0 byte. "Ping" with no data is 9 bytes with length 5; "Ping" with "{}" is 12
		 * bytes with length 8.
		 */
		private boolean SendMsg(String strCmd, String strData) {
			try {
				byte[] cmdBytes = strCmd.getBytes("UTF-8");
				int cbCmd = cmdBytes.length;

				int cbData = -1;
				byte[] buf;

				if (strData != null) {
					byte[] dataBytes = strData.getBytes("UTF-8");
					cbData = dataBytes.length;
					buf = new byte[4 + cbCmd + 1 + cbData + 1];

					System.arraycopy(dataBytes, 0, buf,
							4 + cbCmd + 1, cbData);
					buf[4 + cbCmd + 1 + cbData] = 0;

				} else {
					buf = new byte[4 + cbCmd + 1];
				}

				// 设置 header
				CommonFunc.intToBytes(buf.length - 4, buf, 0);
				// 设置 cmd
				System.arraycopy(cmdBytes, 0, buf, 4, cbCmd);

				// Terminates the command; with data present this byte separates it from the data.
				buf[4 + cbCmd] = 0;
				out.write(buf, 0, buf.length);
				timeLastSend = System.currentTimeMillis();
				return true;

			} catch (IOException e3) {
				return false;
			}
		}

		@Override
		public void run() {
			Log.w("LJService", " thread starting ...");
			super.run();

			// Count of bytes buffered in RecvBuf that are not yet consumed; packets may arrive
			// split or several at once.
			int nPackageReaded = 0;
			// 131072 bytes, so a packet body can be at most 131068 bytes after the 4-byte header.
			byte[] RecvBuf = new byte[131072];
			try {
				sleep(3000);

				// Baseline registration ID; a later change forces a reconnect so the login carries
				// the new device_token.
				String strPushRegID = _getPushRegId();
				while (!mIsStopped) {
					String strPusRegIDNow = _getPushRegId();
					// 推送注册ID有变化时，需要断开重连
					boolean bRegIDChanged = !strPushRegID
							.equals(strPusRegIDNow);
					strPushRegID = strPusRegIDNow;

					try {
						// Any of these flags keeps the socket closed; the loop idles here until a
						// Logined command clears them.
						if (bKickout || bLogout || bCloseSocket
								|| bRegIDChanged) {
							// 需要释放Socket
							_closeSocket();
							// Notices are cleared once per offline episode; bShowKickoutNotice
							// blocks repeats and is reset when the loop runs normally again.
							if ((bKickout || bLogout) && !bShowKickoutNotice) {
								ShowOnOffNotice();
								bShowKickoutNotice = true;
							}
							sleep(100);
						} else {
							bShowKickoutNotice = false;
							// After another device logged in, the loop waits for lastlogintime to
							// change. Resetting nUserID makes the next pass read the credentials
							// again and log in.
							if (bWaitNextLogin) {
								// “其他地方登录”一般的应该是用户在手机上切换账号登录了，所以尝试调用 ReadUserInfo
								// 去重新读取。。。。
								// 这样不等用户按其他任何忙键，就能直接恢复了。
								if (ReadUserInfo()
										&& nOldljshelllastLoginTime != nljshelllastLoginTime) {
									nOldljshelllastLoginTime = nljshelllastLoginTime;// 接着接其它地方登录，只有这里成功了以后才要复位这个等待标志
									bWaitNextLogin = false;
									nUserID = 0; // 下面要重新读取，所以先把 nUserID 复位
								} else {
									// 其他地方登陆了这里只干一种事，就是在这里不停监控是否另一款设备也离线了，如果离线了，这里就接着登录
									// 除了这个返回，不干任何操作
									sleep(2000);
								}
								continue;
							}

							// 如果还没有登录，尝试模式登录一次
							if (nUserID == 0) {
								// A failed read counts as being kicked out. If a different account
								// logged in through the UI, the old socket is dropped first.
								if (!ReadUserInfo()) {
									// 如果不成功，那么，登录失败了，很有可能就是被踢了
									bKickout = true;
									if (bNewDevice) {
										bShowKickoutNotice = true;
									}
									continue;

								} else if (nUserID != nOldUserID) {
									// 这里重新登录成功了。但是如果此时还有老的 socket，要关掉，准备进入下一轮，重新建立 socket
									_closeSocket();
									continue;
								}
							}

							// A socket closed by the receiver on ForeGround is caught here and
							// replaced.
							if (_isSocketAbnormal()) {
								_closeSocket();
								continue;
							}

							// A new connection sends User.Login at once; incoming commands other
							// than the two handled before login are rejected until User.LoginAckS
							// succeeds.
							if (socket == null) {
								// 建立连接并发送登录消息，新连接从头开始接收数据
								if (_createSocket() && _sendLoginMsg()) {
									bLogined = false;
								}
								// A new connection must start with an empty buffer, or leftover
								// bytes would be read as a header.
								nPackageReaded = 0;
								continue;
							}

							// available() does not block, so the loop keeps running for heartbeats
							// and notices when there is no data.
							int count = in.available();
							// Clamped so a read never writes past RecvBuf.
							if ((nPackageReaded + count) > RecvBuf.length) {
								count = RecvBuf.length - nPackageReaded; // 不要让他越界
							}

							if (count > 0) {
								nPackageReaded += in.read(RecvBuf,
										nPackageReaded, count);
								cnSleepMSForConnect = 1000; // 读取到数据后才复位它
							}

							// With a full header, the packet length is checked; a length above the
							// buffer capacity drops the connection.
							if (nPackageReaded >= 4) {
								int cbPackage = CommonFunc.bytesToInt(
										RecvBuf);
								if (cbPackage > 131068) {
									Log.w("LJService", "invalid msg");
									DynaSleep();
									continue;
								}

								cbPackage += 4;
								// Only a complete packet is parsed; otherwise the loop returns to
								// read more.
								if (nPackageReaded >= cbPackage) {
									// 读到一个完整的包，进行解析并处理
									int cbCmdIndex = 4;
									// Scans to the first 0 byte; cbCmdEndIndex ends one past it,
									// where the data starts.
									int cbCmdEndIndex = cbCmdIndex;
									int cbCmd = 0;

									while (cbCmdEndIndex < cbPackage) {
										if (RecvBuf[cbCmdEndIndex] != 0) {
											cbCmd++;
											cbCmdEndIndex++;
											continue;

										} else {
											cbCmdEndIndex++;
											break;
										}
									}

									// Scans the data to its 0 terminator without consuming it, so
									// the length check below counts it.
									int cbDataEndIndex = cbCmdEndIndex;
									int cbData = 0;

									while (cbDataEndIndex < cbPackage) {
										if (RecvBuf[cbDataEndIndex] != 0) {
											cbData++;
											cbDataEndIndex++;
											continue;

										} else {
											break; // 注意这里不用 cbDataEndIndex++;
										}
									}

									String strCmd = new String(RecvBuf,
											cbCmdIndex, cbCmd, "UTF-8");
									String strData = null;
									if (cbData > 0) {
										strData = new String(RecvBuf,
												cbCmdEndIndex, cbData,
												"UTF-8");
									}

									// 校验命令和数据的长度是否与包头一致
									if (cbCmdEndIndex + cbData + 1 != cbPackage) {
										// For length 8 with "Ping", 0, "{}", 0, the end of the
										// command is at 9, data is 2 bytes, and 9 + 2 + 1 = 12 =
										// cbPackage; any other layout drops the connection.
										DynaSleep();
										continue;
									}

									// 把剩余的数据移到缓冲区开头
									nPackageReaded -= cbPackage;
									// Moves bytes of the next packet to the front of the buffer,
									// ready for the next pass.
									if (nPackageReaded > 0) {
										System.arraycopy(RecvBuf, cbPackage,
												RecvBuf, 0, nPackageReaded);
									}

									JSONObject data = JsonFromString(
											strData);

									// A body that does not parse as a JSON object drops the
									// connection.
									if (data == null) {
										// 通常都不应该发生，发生了就认为是服务器故障
										DynaSleep();
										continue;
									}
									// The server redirects to another host and port; DynaSleep
									// drops the connection so the next pass connects there.
									if (strCmd
											.equals("Discovery.QueryServerAckS")) {
										strNoticeServer = data
												.getString("host");
										nNoticeServerPort = data
												.getInt("port");
										DynaSleep();

									} else if (bLogined) {
										// Notice fields: app_id 0 is skipped without an ack; badge
										// is the count the server reports.
										if (strCmd
												.equals("Push.Notification")) {
											int nAppID = data
													.optInt("app_id");
											if (nAppID == 0) {
												continue;
											}
											int nSubID = data
													.optInt("sub_id");
											// ts is read as an int and widened to long.
											long timeNotice = data
													.optInt("ts");
											int nFromUserID = data
													.optInt("from");
											int nClassID = data
													.optInt("zone_id");
											int nNotice = data
													.optInt("badge");// 消息数量
											String strMessage = data
													.optString("msg");

											String strContext = data
													.optString("context");
											Log.i("LJShellService","message:"+strMessage);
											Log.i("context","context:"+strContext);
											// This app/sub pair shows no notice but still gets its
											// callback ack below.
											if (nAppID == 11 && nSubID==100){
											}else {
												boolean showNotice = true;
												// A context whose type is "videoChat" is passed to
												// the video phone broadcast instead of counting as a
												// notice.
												if(!strContext.isEmpty()&&getContextType(strContext).equals("videoChat")){
													broadcastVideophone(strContext);
													showNotice = false;
												}
												if (showNotice){
													bNoticeSent = false;
													if (!OnNotification(nAppID, nSubID,
															timeNotice, nFromUserID,
															nClassID, nNotice, strMessage)) {
														DynaSleep();
														continue;
													}
													// The raw push is saved to Notice.json only when no
													// lobby intent takes over.
													if (intentLobby == null) {
														UpdateNoticeFile(data);
													}
												}
											}


											// A non-empty cb_id is acknowledged with
											// Push.NotificationAckC {"cb_id": ...}; a failed send
											// drops the connection.
											String strCallBackID = data
													.optString("cb_id");
											if (!strCallBackID.isEmpty()) {
												JSONStringer jsonstringer = new JSONStringer();
												jsonstringer.object();
												jsonstringer.key("cb_id");
												jsonstringer
														.value(strCallBackID);
												jsonstringer.endObject();
												if (!SendMsg(
														"Push.NotificationAckC",
														jsonstringer
																.toString())) {
													DynaSleep();
													continue;
												}
											}
										} else if (strCmd
												.equals("Net.Close")) {
											// The server closed this session, so the loop switches
											// to waiting for a new login time.
											Log.w("LJService", "onNetClose");
											bWaitNextLogin = true;
											nOldljshelllastLoginTime = nljshelllastLoginTime;
											_closeSocket();
											DynaSleep();
										}
									} else if (strCmd
											.equals("User.LoginAckS")) {
										// A non-zero result drops the connection; these three
										// codes also start waiting for a new login instead of
										// retrying at once.
										try {
											int nResult = data
													.getInt("result");
											if (nResult == 10101
													|| nResult == 10105
													|| nResult == 10106) {
												Log.w("LJService",
														"*********** onAnotherDeviceLogined");
												bWaitNextLogin = true;
												nOldljshelllastLoginTime = nljshelllastLoginTime;
												_closeSocket();
											}

											if (nResult != 0) {
												DynaSleep();
												continue;
											}

										} catch (JSONException e) {
											DynaSleep();
											continue;
										}

										// Only a successful login ack sets this; other packets are
										// ignored for it.
										bLogined = true; // 注意：必须根据 User.LoginAck，
															// 而不是根据 PingAck 来设置 bLogined
															// 标志
									} else {
										// Any other command received before login drops the
										// connection.
										DynaSleep();
									}

									// The loop continues right away so further buffered packets
									// are parsed before sleeping.
									continue; // 处理完一个包后接着读取

								} else {
									// 没读到一个完整的包，下次直接接着读，
									// nPackageReaded 已经加了，不用操作
									continue;
								}
							}

							// cnHeartBeatSecond * 1000 compares in milliseconds; a failed ping
							// drops the connection.
							if (System.currentTimeMillis() - timeLastSend > cnHeartBeatSecond * 1000) {
								if (!SendMsg("Ping", null)) {
									DynaSleep();
									continue;
								}
							}

							// The notification is refreshed only on passes with no complete
							// packet, because each packet ends with continue.
							ShowAllNotice(); // 在处理完一次收发后，更新通知

							if (bForeGround) {
								sleep(100);
							} else {
								sleep(3000);
							}
						}
					} catch (Exception e1) {
						// Any error in a pass, including stream reads on a closed socket, drops
						// the connection and retries with backoff.
						Log.w("LJService e1", e1.toString());
						DynaSleep();
						continue;
					}
				}
				// Reached only after setStopFlag; the connection is closed before the thread ends.
				_closeSocket();
				return;
			} catch (Exception e2) {
			}

			Log.w("LJService e2", "exception, service thread terminated");
		}

		/**
		 * Reads "pushRegId" from the "ljShellNoticeSettings" store and gives "" when the key is
		 * absent.
		 */
		private String _getPushRegId() {
			SPUtils sp = new SPUtils(LJShellService.this.context, "ljShellNoticeSettings");
			if (sp.contains("pushRegId")) {
				return sp.getString("pushRegId");
			}
			return "";
		}

		/**
		 * The connect timeout is nSocketTimeout seconds; on failure the socket field is reset to
		 * null.
		 */
		private boolean _createSocket() {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(strNoticeServer,
						nNoticeServerPort), nSocketTimeout * 1000);
				socket.setSoTimeout(30000);
				out = socket.getOutputStream();
				in = socket.getInputStream();
				return true;

			} catch (Exception e) {
				_closeSocket();
				return false;
			}
		}

		/**
		 * True only for an existing socket that is no longer connected or has been closed.
		 */
		private boolean _isSocketAbnormal() {
			return socket != null
					&& (!socket.isConnected() || socket.isClosed());
		}

		/**
		 * Unlike DynaSleep, this leaves the stream fields as they are and does not sleep.
		 */
		private void _closeSocket() {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (Exception e1) {
			}
		}

		/**
		 * Sends User.Login with the token, device fields and version; the push registration ID is
		 * added only when one exists.
		 */
		private boolean _sendLoginMsg() {
			if (socket == null || !socket.isConnected() || socket.isClosed()) {
				return false;
			}

			try {
				String strDeviceToken = _getPushRegId();

				JSONStringer jsonstringer = new JSONStringer();
				jsonstringer.object();
				jsonstringer.key("token");
				jsonstringer.value(strToken);
				jsonstringer.key("device_id");
				jsonstringer.value(nDeviceType);
				jsonstringer.key("device_name");
				jsonstringer.value(strDeviceName);
				jsonstringer.key("version");
				jsonstringer.value(nLJShellVersion);
				if (!strDeviceToken.isEmpty()) {
					jsonstringer.key("device_token");
					jsonstringer.value(strDeviceToken);
				}
				jsonstringer.endObject();

				if (!SendMsg("User.Login", jsonstringer.toString())) {
					DynaSleep();
					return false;
				}
				return true;

			} catch (JSONException e) {
				return false;
			}
		}

	}

	// -----------------
	// broadcast receiver to get command from UI
	// -----------------

	public class ServiceReceiver extends BroadcastReceiver {
		private final String TAG = "ServiceReceiver";

		/**
		 * Each command only changes shared fields or notice entries; the worker acts on them in
		 * its next pass.
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			String cmd = intent.getStringExtra("cmd");
			int nParam1 = intent.getIntExtra("param1", 0);
			int nParam2 = intent.getIntExtra("param2", 0);

			Log.i(TAG, "onReceive - " + cmd);

			// Coming to the foreground clears notices. After more than 60 s in the background the
			// socket is closed so the worker reconnects.
			if (cmd.equals("ForeGround")) {
				Log.w("LJService", "onForeGround");
				ClearAllNotice();
				bForeGround = true;
				if (socket != null && timeBackground != 0) {
					long timeNow = System.currentTimeMillis();
					if (timeNow - timeBackground > 60000) {
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (Exception ex) {
						}
					}
				}

				timeBackground = 0;

			} else if (cmd.equals("BackGround")) {
				// Records when the app left the foreground; the worker now idles 3 s per pass.
				Log.w("LJService", "onBackGround");
				bForeGround = false;
				timeBackground = System.currentTimeMillis();

			} else if (cmd.equals("Logined")) {
				// Remembers the previous account, forces the worker to read credentials again, and
				// clears every offline flag.
				Log.w("LJService", "onLogined");
				nOldUserID = nUserID; // 通过登录页登录后，需要记住当前账号
				nUserID = 0; // 设定 USERID 为 0。这样会强制去登录
				strToken = null; // 手动登陆，要更新 token
				bKickout = false;
				bLogout = false;
				bCloseSocket = false;
				ShowOnOffNotice();

			} else if (cmd.equals("Logout")) {
				Log.w("LJService", "onLogout");
				// bCloseSocket is cleared so that only the logout flag keeps the worker offline.
				bLogout = true;
				bCloseSocket = false;

			} else if (cmd.equals("Kickout")) {
				Log.w("LJService", "Kickout");
				bKickout = true;
				bCloseSocket = false;

			} else if (cmd.equals("CloseSocket")) {
				Log.w("LJService", "onCloseSocket");
				bCloseSocket = true;

			} else if (cmd.equals("UserSettingsChanged")) {
				Log.w("LJService", "UserSettingsChanged");
				// The file is read on the receiver's thread; the new voice and vibration choices
				// apply to later notices.
				ReadUserPrivateSettings();

			} else if (cmd.equals("AppListChanged")) {
				// Cached app names are dropped so GetName reads applist.json again.
				Log.w("LJService", "AppListChanged");
				synchronized (listNotice) {
					for (int i = 0; i < listNotice.size(); i++) {
						NoticeInfo noticeInfo = listNotice.get(i);
						noticeInfo.m_strName = null;
					}
				}
			} else if (cmd.equals("RegisterNotice")) {
				Log.w("LJService", "RegisterNotice");
				String strAction = intent.getStringExtra("str");

				// param1 0 registers the lobby action from "str"; otherwise the action is set on
				// the (param1, param2) entry, which is created if missing.
				if (nParam1 == 0) {
					intentLobby = new Intent(strAction);
					bAlive = true;
				} else {
					synchronized (listNotice) {
						for (int i = 0; i < listNotice.size(); i++) {
							NoticeInfo noticeInfo = listNotice.get(i);
							if (noticeInfo.m_nAppID == nParam1
									&& noticeInfo.m_nSubID == nParam2) {
								noticeInfo.SetAction(strAction);
								return;
							}
						}

						NoticeInfo noticeInfoNew = new NoticeInfo(nParam1,
								nParam2);
						noticeInfoNew.SetAction(strAction);
						listNotice.add(noticeInfoNew);
					}
				}

			} else if (cmd.equals("UnregisterNotice")) {
				// Both params 0 remove the lobby; otherwise only that entry's action is cleared.
				if (nParam1 == 0 && nParam2 == 0) {
					intentLobby = null;
					bAlive = false;
				} else {
					synchronized (listNotice) {
						for (int i = 0; i < listNotice.size(); i++) {
							NoticeInfo noticeInfo = listNotice.get(i);
							if (noticeInfo.m_nAppID == nParam1
									&& noticeInfo.m_nSubID == nParam2) {

								listNotice.get(i).SetAction(null);
								return;
							}
						}
					}
				}


			}
		}

	}

	/**
	 * Per (app ID, sub ID) state: an optional broadcast action, a running total since the last
	 * clear, new notices not yet shown, and recent senders.
	 */
	private class NoticeInfo {
		public int m_nAppID;
		public int m_nSubID;
		public Intent m_intent;
		public String m_strName; // 缓存的 App 名称
		/**
		 * Total since the last ClearAllNotice; ShowAllNotice sums it across entries for the badge.
		 */
		public int m_cnNotice;
		int m_cnNewNotice;
		/**
		 * Distinct senders since the last show, with the most recent last.
		 */
		private ArrayList<Integer> m_listFrom = new ArrayList<Integer>();

		NoticeInfo(int nAppID, int nSubID) {
			m_nAppID = nAppID;
			m_nSubID = nSubID;
			m_cnNotice = 0;
			m_cnNewNotice = 0;
		}

		/**
		 * Setting or clearing an action resets both counts. When one is set and unread notices
		 * existed, the notification is refreshed first.
		 */
		public void SetAction(String strAction) {
			int cnNotice = m_cnNotice;
			m_cnNotice = 0;
			m_cnNewNotice = 0;

			if (strAction == null) {
				m_intent = null;
			} else {
				if (cnNotice > 0) {
					ShowAllNotice();
				}

				m_intent = new Intent(strAction);
			}
		}

		/**
		 * Either broadcasts the notice to this entry's intent or the lobby's, or counts it for the
		 * status bar. It returns true in both cases.
		 */
		boolean OnNotification(long timeNotice, int nNoticeUserID,
				int nClassID, int nNotice, String strMessage) {

			Intent intent = m_intent;
			if (intent == null)
				intent = intentLobby;

			// 如果是单独跳转方式，没必要进行这么复杂的统计和通知条提示
			if (intent != null) {
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "notice");
				bundle.putInt("appid", m_nAppID);
				bundle.putInt("subid", m_nSubID);
				bundle.putInt("from", nNoticeUserID);
				bundle.putLong("time", timeNotice);
				bundle.putInt("zoneid", nClassID);
				bundle.putInt("badge", nNotice);
				bundle.putString("msg", strMessage);

				intent.putExtras(bundle);
				// Limits the broadcast to the app's own package.
				intent.setPackage(ljshell.getAppBundleID()); // 设置指定的应用Package
				sendBroadcast(intent);

				bNoticeSent = true;

			} else {
				// 否则在统计和通知条中尝试显示
				m_cnNewNotice++;
				// Counted notices mark this entry as the one to show on the worker's next
				// ShowAllNotice.
				m_cnNotice++;

				if (nNoticeUserID > 0) {
					// 发现一条有 from 的通知，记录自此后，这个账号就需要响铃
					for (int i = 0; i < m_listFrom.size(); i++) {
						// Moves a repeat sender to the end, so list order follows the latest
						// message.
						if (m_listFrom.get(i) == nNoticeUserID) {
							m_listFrom.remove(i);
							break;
						}
					}

					m_listFrom.add(nNoticeUserID);

					// Only the first sender since the last ring is checked. The key is "Ring" plus
					// the zone ID, or plus the sender ID when the zone is 0; a value of 0 mutes
					// it, for example "Ring42": 0.
					if (!bNoticeRing) {
						// 是否需要响铃
						bNoticeRing = true;

						if (jsonUserSettings != null) {
							int nShareID = nClassID;
							if (nShareID == 0) {
								nShareID = nNoticeUserID;
							}

							String strEntryName = String.format("Ring%d",
									nShareID);
							if (jsonUserSettings
									.optInt(strEntryName, 1) == 0) {

								bNoticeRing = false;
							}
						}
					}
				}

				lastUpdatedNotice = this;
				bNoticeUpdated = true;
			}

			return true;
		}

		/**
		 * Uses fixed names for two app IDs; otherwise the name comes from applist.json, falling
		 * back to a default. The result is cached until AppListChanged.
		 */
		public String GetName() {
			if (m_strName == null || m_strName.isEmpty()) {
				if (m_nAppID == 201) {
					m_strName = "乐信";
				} else if (m_nAppID == 102) {
					m_strName = "朋友圈";
				} else {
					try {
						String strFilePath = strUserPath + "/applist.json";
						JSONObject jsonAppList = ReadJsonFile(strFilePath);
						JSONArray jsonArray = jsonAppList.getJSONArray("app");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dataItem = jsonArray.getJSONObject(i);
							if (dataItem.optInt("app_id") == m_nAppID) {
								m_strName = dataItem.optString("app_name");
								break;
							}
						}

					} catch (Exception e) {
						m_strName = null;
					}

					if (m_strName == null || m_strName.isEmpty()) {
						m_strName = "乐教推送";
					}
				}
			}

			return m_strName;
		}

		/**
		 * Builds ticker text from sender nicknames and counts, picks vibration and sound, posts
		 * the notification, then resets the new count and sender list.
		 */
		public void ShowNotice(int cnTotalNotice) {
			if (m_cnNewNotice == 0) {
				return;
			}

			int nFromCount = m_listFrom.size();

			String strTickerText = new String();
			int nRealAdded = 0;

			// Walks senders newest first and skips those without a nickname, so the ticker names
			// at most four.
			for (int i = nFromCount - 1; i >= 0; i--) {
				int nUserID = m_listFrom.get(i);
				String strNickName = GetNickName(nUserID);
				if (strNickName == null) {
					continue;
				}

				if (!strTickerText.isEmpty()) {
					strTickerText += ", ";
				}
				strTickerText += strNickName;

				nRealAdded++;
				if (nRealAdded > 3) {
					// 最多只显示四个人的名称
					break;
				}
			}

			String strName = String.format("%s", GetName());
			// With no known names, the text gives only the app name and count; with names, the
			// format depends on one sender or several.
			if (nRealAdded == 0) {
				if (m_cnNewNotice == 1) {
					strTickerText = String
							.format(context.getResources().getString(
									R.string.new_msg), strName);
				} else {
					strTickerText = String.format(context.getResources()
							.getString(R.string.new_msgs), m_cnNewNotice,
							strName);
				}
			} else {
				if (nFromCount == 1) {
					if (m_cnNewNotice == 1) {
						strTickerText = String.format(context.getResources()
								.getString(R.string.new_msg_with_from),
								strTickerText, strName);
					} else {
						strTickerText = String.format(context.getResources()
								.getString(R.string.new_msgs_with_from),
								strTickerText, m_cnNewNotice, strName);
					}

				} else {
					strTickerText = String.format(context.getResources()
							.getString(R.string.new_msgs_with_froms),
							strTickerText, nFromCount, m_cnNewNotice, strName);
				}
			}

			// 同一个滚动通知不能显示两次，这里增加一个点，让它不同
			if (strTickerTextOld != null
					&& strTickerText.equals(strTickerTextOld)) {
				// A repeated ticker gets a trailing dot so the text differs from the previous one.
				strTickerText += ".";
			}
			strTickerTextOld = strTickerText;
			mNotificationBuilder.setTicker(strTickerText);

			int nDefaults = 0;
			long timeNow = System.currentTimeMillis();
			boolean bSound = true;

			// Important notices always vibrate. Others vibrate only when a ring is pending, at
			// least 3 s have passed since the last alert, and vibration is enabled.
			if (IsImportNotice(m_nAppID, m_nSubID)) {
				// 重要通知强制震动
				nDefaults = Notification.DEFAULT_VIBRATE;

				timeLastShowNotice = timeNow;
				bNoticeRing = false;

			} else if (bNoticeRing
					&& timeNow - timeLastShowNotice > 3000) {
				// 如果有 bNoticeRing
				// 标志，就需要声音和震动通知，否则就要降低为不需要响铃、震动的消息，防止太吵了
				if (bNoticeVibrator) {
					nDefaults = Notification.DEFAULT_VIBRATE;
				}

				// 这些需要作 Notice 提示的要不能太密
				timeLastShowNotice = timeNow; // 上一次更新Notice显示的时间
				bNoticeRing = false;
			}
			
			// Sound follows the user's voice setting, but important notices always request it.
			bSound = bNoticeVoice || IsImportNotice(m_nAppID, m_nSubID);

			updateNotification(nDefaults, cnTotalNotice, bSound);

			m_cnNewNotice = 0;
			m_listFrom.clear();
		}
	}
	
	/**
	 * Returns the "type" field of the context JSON, or "" when it is missing or fails to parse.
	 */
	private String getContextType(String strContext){
		String contextType="";
		try {
			JSONObject contextJson = (JSONObject) new JSONTokener(strContext).nextValue();
			if (contextJson.has("type")){
				contextType = contextJson.getString("type");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contextType;
	}

	/**
	 * Passes the raw context string to the app's own package under the video phone action.
	 */
	private void broadcastVideophone(String context){
		try {
			Intent intent = new Intent();
			intent.setAction("com.lj.ljshell.push.videophone");
			intent.putExtra("context",context);
			intent.setPackage(ljshell.getAppBundleID());
			sendBroadcast(intent);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Only sub ID 1 of these two app IDs counts as important.
	 */
	private boolean IsImportNotice(int nAppID, int nSubID) {
		return (nSubID == 1) && (nAppID == 1005 || nAppID == 1044);
	}

	/**
	 * Set by initAppPath and ReadUserInfo; they stay empty when external storage is not mounted.
	 */
	private String strDataPath = "";
	private String strSharePath = "";
	private String strUserPath = "";

	/**
	 * Host and port to connect to; ReadUserInfo or a discovery reply sets them.
	 */
	private String strNoticeServer = "";
	private int nNoticeServerPort = 0;
	private int nSocketTimeout = 30;
	private int cnHeartBeatSecond = 60;

	private boolean bNewDevice = true;
	private int nUserID = 0;
	/**
	 * Set on a Logined command, so the worker can detect that a different account has logged in.
	 */
	private int nOldUserID = 0;
	private String strToken = "";
	private String strDeviceName = "";
	private int nDeviceType = 0;
	private int nLJShellVersion = 0;

	private final IBinder binder = new LocalBinder();
	private ServiceReceiver mServiceReceiver = null;
	private LJShellServiceThread sServiceThread = null;
}
