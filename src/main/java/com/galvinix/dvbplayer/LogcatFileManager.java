package com.galvinix.dvbplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatFileManager {
	private static LogcatFileManager INSTANCE = null;

	private static String PATH_LOGCAT;
	private LogDumper mLogDumper = null;
	private SimpleDateFormat fileDateFormat;
	private SimpleDateFormat logDateFormat;
	private int mPId;

	private LogcatFileManager() {
		
		fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mPId = android.os.Process.myPid();
	}
	/**
	 * 获取LogCatFileManager类的 一个实例
	 */
	public static LogcatFileManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LogcatFileManager();
		}
		return INSTANCE;
	}
	
	public void start(String saveDirectoy)
	{
		if (mLogDumper == null)
		{
			mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
		}
		try
		{
			mLogDumper.start();
		}
		catch (Exception e)
		{
			Log.e("DVBApp", e.toString());
		}
		
	}
	
	public void stop()
	{
		if (mLogDumper != null)
		{
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
	}
	
	private class LogDumper extends Thread {
		
		private Process logcatProc;
		private BufferedReader mReader = null;
		private boolean mRunning = true;
		String cmds = null;
		private String mPID;
		
		public LogDumper(String pid, String dir) {
			mPID = pid;
			cmds = "logcat";
		}
		
		public void stopLogs() {
			mRunning = false;
		}
		
		@Override
		public void run() {
			try {
				logcatProc = Runtime.getRuntime().exec(cmds);
				mReader = new BufferedReader(new InputStreamReader(logcatProc
						.getInputStream()), 1024);
				// 将logcat的信息逐行变成字符串输出.
				String line = null;
				
				byte[] data = new byte[1400];
				int cnt = 0;
				DatagramSocket s = new DatagramSocket();
				InetAddress address = InetAddress.getByName("api.streamlog.example"); 
				if (address == null) {
					s.close();
					return;
				}
				s.setSoTimeout(2);
				
				// lines are batched into datagrams of at most 1400 bytes
				while (mRunning && (line = mReader.readLine()) != null) {
					if (!mRunning) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					
					byte[] a = (logDateFormat.format(new Date()) + "  " + line + '\n').getBytes("utf-8");
					if (a.length > 1400) {
						continue;
					}
					if (a.length + cnt <= 1400) {
						System.arraycopy(a,0,data,cnt,a.length);
						cnt = cnt + a.length; 
					} else {
						s.send(new DatagramPacket(data,cnt,address,56789));
						System.arraycopy(a,0,data,0,a.length);
						cnt = a.length;
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (logcatProc != null) {
					logcatProc.destroy();
					logcatProc = null;
				}
				if (mReader != null) {
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		} // run()
	}// LogDumper
	
}
