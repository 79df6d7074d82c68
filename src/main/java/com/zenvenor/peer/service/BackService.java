/*
 * Keeps a persistent TCP connection to the server for the app and turns the server's messages into
 * broadcasts and local database updates. Connecting runs on its own thread; once connected, a read
 * thread takes over incoming data and a HandlerThread sends a heartbeat every 20 seconds. Every
 * message in both directions is framed as a 4-byte little-endian length header followed by the
 * payload bytes. The socket is shared through the weak reference mSocket, and any send failure,
 * disconnect or reconnect closes it. A failed heartbeat or a reconnect request starts a fresh
 * connect, which posts the heartbeat again.
 */
package com.zenvenor.peer.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zenvenor.peer.bean.DriverLocationBean;
import com.zenvenor.peer.bean.LatLonBean;
import com.zenvenor.peer.bean.ResultData;
import com.zenvenor.peer.bean.SearchCarBean;
import com.zenvenor.peer.bean.UserInfo;
import com.zenvenor.peer.bean.passengers;
import com.zenvenor.peer.db.PeerDBHelper;
import com.zenvenor.peer.util.Contant;
import com.zenvenor.peer.util.SocketUtils;
import com.zenvenor.peer.util.Tool;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackService extends Service{
	private static final String TAG = "BackService";
	//心跳握手
	private static final long HEART_BEAT_RATE = 20 * 1000;
	//握手广播
	public static final String HEART_BEAT_ACTION = "org.feng.heart_beat_ACTION";
	//定义消息广播
	public static final String MESSAGE_ACTION = "org.feng.message_ACTION";
	//读取数据线程
	private ReadThread mReadThread;
	/**
	 * Carries only the heartbeat-reply broadcast; all other events go out through the context's
	 * global sendBroadcast with action "com.zenvenor.peer".
	 */
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Only weakly held, so get() may return null; sendMsg and isConnectSocket treat that the same
	 * as no connection.
	 */
	private WeakReference<Socket> mSocket;

	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			Intent intent = new Intent();
			intent.setAction("com.zenvenor.peer");
			intent.putExtra("receiverString", "socketFailed");
			sendBroadcast(intent);
			releaseLastSocket(mSocket);
			new InitSocketThread().start();
		}
	};
	//心跳要写Socket，放在后台线程上发，不在主线程
	private HandlerThread mHeartBeatThread = new HandlerThread(TAG);
	private Handler mHandler;
	/**
	 * Runs on mHeartBeatThread, never on the main thread. With no stored user, or when building
	 * the JSON throws, it only reschedules itself.
	 */
	private Runnable heartBeatRunnable = new Runnable() {

		@Override
		public void run() {
			UserInfo user = PeerDBHelper.getInstance(getApplicationContext()).selectUserInfo();
			if(user != null)
			{
				try {
					JSONObject ob = new JSONObject();
					ob.put("userId", user.getId());
					ob.put("method", "5");
					boolean isSuccess = sendMsg(ob.toString());
					// A failed send tears down the reader and socket and reconnects. The early
					// return skips the reschedule below, because initSocket posts the heartbeat
					// again after a successful connect; rescheduling here as well would run two
					// heartbeat loops.
					if (!isSuccess){
						mHandler.removeCallbacks(heartBeatRunnable);
						mReadThread.release();
						releaseLastSocket(mSocket);
						new InitSocketThread().start(); 
						return; //重连成功后initSocket再发起心跳
					}else {
						Log.d(TAG, "send heard success");
					}
				} catch (Exception e) {
					Log.d(TAG, "send heard fail");
				}

			}
			mHandler.postDelayed(this, HEART_BEAT_RATE);
		}
	};

	private long sendTime = 0L;

	/**
	 * Binder interface handed to bound clients; each call runs on a binder thread and goes
	 * straight to the service methods below.
	 */
	private IBackService.Stub iBackService = new IBackService.Stub() {

		@Override
		public boolean sendMessage(String message) throws RemoteException {
			return sendMsg(message);
		}

		@Override
		public void disConnectSocket() throws RemoteException {
			disConnect();
		}

		@Override
		public boolean isConnect() throws RemoteException {
			return isConnectSocket();
		}

		@Override
		public void reConnectSocket() throws RemoteException {
			reInitSocket();
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return iBackService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHeartBeatThread.start();
		mHandler = new Handler(mHeartBeatThread.getLooper());
		new InitSocketThread().start();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Removes pending heartbeats while the looper is still alive, then quits the thread.
		disConnect();
		mHeartBeatThread.quit();
		super.onDestroy();
	}

	/**
	 * Stops the reader and closes the socket without reconnecting; only reConnectSocket or the
	 * heartbeat path starts a new connection.
	 */
	public void disConnect(){
		mHandler.removeCallbacks(heartBeatRunnable);
		if (mReadThread != null) {
			mReadThread.release();
		}
		releaseLastSocket(mSocket);
	}

	/**
	 * True only when a socket is still referenced, has connected and has not been closed; this
	 * checks local state and sends nothing to the server.
	 */
	public boolean isConnectSocket(){
		boolean isConnect = false;
		if(mSocket != null && mSocket.get() != null){
			isConnect = mSocket.get().isConnected() && !mSocket.get().isClosed();
		}
		return isConnect;
	}

	public void initSuccess(){
		
	}
	/**
	 * 发送消息
	 * @param msg
	 */
	public boolean sendMsg(String msg)
	{
		// Sends one framed message and returns whether the write finished. A closed or
		// output-shutdown socket, or an IOException, closes the socket and returns false, leaving
		// any reconnect to the caller.
		boolean isSendSuccess = false;
		if (null == mSocket || null == mSocket.get()) {
			return false;
		}
		Log.d(TAG,"send_msg" + msg);
		// getBytes uses the platform default charset, which is UTF-8 on Android and matches the
		// UTF-8 decoding in parseString.
		byte[] b = msg.getBytes();
		Socket soc = mSocket.get();
		try {
			if (!soc.isClosed() && !soc.isOutputShutdown()) {
				OutputStream os = soc.getOutputStream();

				// Example: "ok" is 2 bytes, so the frame is 6 bytes: header {2,0,0,0} followed by
				// 'o','k'.
				byte[] frame = new byte[b.length+4]; //申请空间

				byte[] header = int2bytes(b.length); //小端长度头

				System.arraycopy(header,0,frame,0,header.length); //复制头数据

				System.arraycopy(b,0,frame,header.length,b.length); //复制数据

				os.write(frame);
				os.flush();
				sendTime = System.currentTimeMillis();
				Log.d(TAG, "send heard success");
				isSendSuccess = true;
			}else {
				releaseLastSocket(mSocket);
			}
		}catch (IOException e) {
			e.printStackTrace();
			releaseLastSocket(mSocket);
		}
		return isSendSuccess;
	}

	/**
	 * Same teardown as disConnect, followed by a new connect thread. The catch also absorbs a null
	 * mHandler when this is called before onCreate.
	 */
	private void reInitSocket() {
		try {
			mHandler.removeCallbacks(heartBeatRunnable);
			if (mReadThread != null) {
				mReadThread.release();
			}
			releaseLastSocket(mSocket);
			new InitSocketThread().start();
		} catch (Exception e) {
		}
	}
	/**
	 * 初始化Socket
	 */
	private void initSocket() {
		// Runs only on InitSocketThread, because connect blocks, and Android rejects network I/O
		// on the main thread.
		try {
			// 初始化Socket
			Socket socket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(Contant.serverIp, Contant.port);
			// Waits at most 5000 ms. On failure the exception is only printed and no heartbeat is
			// posted, so nothing retries until reConnectSocket is called again.
			socket.connect(socAddress, 5000);
			mSocket = new WeakReference<Socket>(socket);
			// Each connection gets its own reader bound to that socket; the old reader must
			// already have been released by the caller.
			mReadThread = new ReadThread(socket);
			mReadThread.start();
			mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);// 初始化成功后，就准备发送心跳包
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter hides the field, so the ReadThread can pass its own reference. Null
	 * references, cleared references and already-closed sockets are all skipped.
	 */
	private void releaseLastSocket(WeakReference<Socket> mSocket){
		if(null != mSocket){
			try {
				Socket sk = mSocket.get();
				if (sk != null && !sk.isClosed()) {
					sk.close();
				}
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取返回数据线程
	 *
	 */
	class ReadThread extends Thread {
		/**
		 * The run loop keeps a strong local reference while reading, so the socket cannot be
		 * collected in the middle of a read.
		 */
		private WeakReference<Socket> mWeakSocket;
		private boolean isStart = true;
		public ReadThread(Socket socket) {
			mWeakSocket = new WeakReference<Socket>(socket);
		}
		/**
		 * Clears the loop flag and closes the socket. Closing also makes a blocked readFully
		 * throw, which ends the thread through the IOException catch.
		 */
		public void release() {
			isStart = false;
			releaseLastSocket(mWeakSocket);
		}
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void run() {
			super.run();
			Socket socket = mWeakSocket.get();
			try {
				if (null != socket) {
					DataInputStream is = new DataInputStream(socket.getInputStream());
					byte[] buffer = new byte[4];
					int length = 0;
					// Reads one frame per pass. readFully throws EOFException, an IOException,
					// when the server closes the stream, which ends the loop.
					while (!socket.isClosed() && !socket.isInputShutdown() && isStart) {
						is.readFully(buffer, 0, 4); //长度头
						// Arrays.copyOf keeps the 4 header bytes and resizes to header plus
						// payload. Example: header {0x2C,0x01,0,0} gives 300, so the buffer
						// becomes 304 bytes and 300 more are read. The next pass reuses the first
						// 4 bytes of whatever size is left and resizes again.
						buffer = Arrays.copyOf(buffer, 4 + toInteger(buffer)); //按长度读完整的一帧
						is.readFully(buffer, 4, buffer.length - 4);
						if ((length = buffer.length) != -1) {
						    // The shared list holds only the messages of the current frame;
						    // parseString fills it right after this.
						    list.clear();
							if (length > 0) {
								String  message = new String(Arrays.copyOfRange(buffer, 0, length)).trim();
								parseString(Arrays.copyOfRange(buffer, 0, length));
								Log.d(TAG, "reciver::" + message);
								for(int i=0;i<list.size();i++)
								{
									String msg = list.get(i);
									
									// parseString appends "\n" to every message, so the trim is
									// needed for the heartbeat reply to match "ok".
									if(msg.trim().equals("ok"))
									{
										Intent intent = new Intent(HEART_BEAT_ACTION);
										mLocalBroadcastManager.sendBroadcast(intent);
									}else
									{
										// Each message has its own try, so a malformed or
										// unexpected message is logged and the next one in the
										// list is still handled.
										try {
											
											JSONObject res = Tool.parseFromJson(msg);
											if(res.has("result"))
											{
												// A result of 1 carries an error text in errmsg; the
												// method decides whether it goes out as rock_result,
												// loginFail or a plain showToast.
												if(res.getInt("result") ==1 )
												{ 
													if(res.getString("method").equals("17"))
													{
														Intent intent = new Intent();
														intent.setAction("com.zenvenor.peer");
														intent.putExtra("receiverString", "rock_result");
														intent.putExtra("msg", res.getString("errmsg"));
														sendBroadcast(intent);
													}else if(res.getString("method").equals("2")||res.getString("method").equals("1"))
													{
														Intent intent = new Intent();
														intent.setAction("com.zenvenor.peer");
														intent.putExtra("receiverString", "loginFail");
														intent.putExtra("msg", res.getString("errmsg"));
														sendBroadcast(intent);
													}else
													{
														Intent intent = new Intent();
														intent.setAction("com.zenvenor.peer");
														intent.putExtra("receiverString", "showToast");
														intent.putExtra("msg", res.getString("errmsg"));
														sendBroadcast(intent);
													}
													
												}
	
												
											}
											if(res.has("result"))
											{
												if(res.getInt("result") == 0)
												{
													if(res.has("method"))
													{
														// On method "-1" the service logs in again by
														// sending method "2" with the stored user id and the
														// JPush registration id through SocketUtils, not
														// through sendMsg.
														if(res.getString("method").equals("-1"))
														{
															UserInfo user = PeerDBHelper.getInstance(getApplicationContext()).selectUserInfo();
															JSONObject ob = new JSONObject();
															ob.put("userId", user.getId());
															ob.put("clientId", JPushInterface.getRegistrationID(getApplicationContext()));
															ob.put("method", "2");
															SocketUtils.getInstance(getApplicationContext()).sendMessage(ob.toString());
														}
														
														if(res.getString("method").equals("1"))
														{	
															//登录成功
															JSONObject data = res.getJSONObject("data");
															UserInfo user = new UserInfo();
															UserInfo loginUser = user.parseFromJson(data);
	
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "login");
															intent.putExtra("obj", loginUser);
															sendBroadcast(intent);
														}
														 // The reply to method "2" saves the user first, then
														 // reads the saved row back for the follow-up
														 // request. Status 1 or 2 sends method 15 with the
														 // role, status 3 sends method 19, and any other
														 // status resets both stored statuses to 0 and sends
														 // backMain. idLogin is broadcast in every case.
														 if(res.getString("method").equals("2"))
														{
															JSONObject data = res.getJSONObject("data");
															UserInfo user = new UserInfo();
															user = user.parseFromJson(data);
															PeerDBHelper.getInstance(getApplicationContext()).insertUserInfo(user);
	
															UserInfo savedUser = PeerDBHelper.getInstance(getApplicationContext()).selectUserInfo();
															if(user.getStatus()>0&&user.getStatus()<3)
															{
																JSONObject ob = new JSONObject();
																ob.put("method", "15");
																ob.put("userId", savedUser.getId());
																ob.put("role", savedUser.getType());
																SocketUtils.getInstance(getApplicationContext()).sendMessage(ob.toString());
															}else if(user.getStatus() == 3)
															{
																JSONObject ob = new JSONObject();
																ob.put("method", "19");
																ob.put("userId", savedUser.getId());
																SocketUtils.getInstance(getApplicationContext()).sendMessage(ob.toString());
															}else {
																PeerDBHelper.getInstance(getApplicationContext()).updateStatus2(0);
																PeerDBHelper.getInstance(getApplicationContext()).updateStatus3(0);
																Intent intent = new Intent();
																intent.setAction("com.zenvenor.peer");
																intent.putExtra("receiverString", "backMain");
																sendBroadcast(intent);
															}
			
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "idLogin");
															sendBroadcast(intent);
														}
														else if(res.getString("method").equals("3"))
														{
															JSONArray data = res.getJSONArray("data");
															LatLonBean llBean = new LatLonBean();
															// This local list hides the shared message list
															// field, so the loop over the current frame's
															// messages is not changed.
															ArrayList<LatLonBean> list = new ArrayList<LatLonBean>();
															for(int a=0;a<data.length();a++)
															{
																JSONObject json = data.getJSONObject(a);
																Gson gson = new Gson();  
																LatLonBean latLon = gson.fromJson(json.toString(),LatLonBean.class);
																list.add(latLon); 
															}
															// An empty data array sends no updateMainMap
															// broadcast.
															if(list.size() > 0)
															{
																llBean.setList(list); 				
										
																Intent intent = new Intent();
																intent.setAction("com.zenvenor.peer");
																intent.putExtra("receiverString", "updateMainMap");
																intent.putExtra("obj", llBean);
																sendBroadcast(intent);
															}
														}else if(res.getString("method").equals("6"))
														{
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "changeUser");
															sendBroadcast(intent);
														}else if(res.getString("method").equals("7")||res.getString("method").equals("19")||res.getString("method").equals("20") )
														{
															JSONObject data = res.getJSONObject("data");
															Gson gson = new Gson();  
															SearchCarBean searchCar = gson.fromJson(data.toString(),SearchCarBean.class);
															
															UserInfo user = PeerDBHelper.getInstance(getApplicationContext()).selectUserInfo();
															// Only a passenger with a non-null waitTime on the
															// first passenger updates the stored trip id and
															// status. For a passenger with an empty passengers
															// list, get(0) throws, the catch takes it, and no
															// searchDriverResult is sent.
															if(user.getType().equals("passenger") && searchCar.getPassengers().get(0).getWaitTime() != null)
															{
																PeerDBHelper.getInstance(getApplicationContext()).updateTripId(searchCar.getPassengers().get(0).getTripId());
																PeerDBHelper.getInstance(getApplicationContext()).updateStatus2(searchCar.getPassengers().get(0).getWaitTime());
			
															}
					
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "searchDriverResult");
															intent.putExtra("obj", searchCar);
															sendBroadcast(intent);
															Log.d("broadcast", "SEARCH_DRIVER_RESULT");
														}else if(res.getString("method").equals("13"))
														{
															Gson gson = new Gson();
															// Methods 9, 12, 13 and 14 pass the whole response,
															// not only data, to Gson as a ResultData.
															ResultData rt = gson.fromJson(res.toString(),ResultData.class);
	
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "cancelPeer");
															intent.putExtra("result", rt);
															sendBroadcast(intent);
														}else if(res.getString("method").equals("10"))
														{
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "driverAgree");
															sendBroadcast(intent);
														}else if(res.getString("method").equals("9"))
														{
															Gson gson = new Gson();
															ResultData rt = gson.fromJson(res.toString(),ResultData.class);
	
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "delectPerson");
															intent.putExtra("result", rt);
															sendBroadcast(intent);
	
														}else if(res.getString("method").equals("12"))
														{
															Gson gson = new Gson();
															ResultData rt = gson.fromJson(res.toString(),ResultData.class);
	
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "finishPeer");
															intent.putExtra("result", rt);
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("15"))
														{
															JSONObject data = res.getJSONObject("data");
															Gson gson = new Gson();  
															SearchCarBean searchCar = gson.fromJson(data.toString(),SearchCarBean.class);
					  
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "updateDate");
															intent.putExtra("obj", searchCar);
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("14"))
														{
															Gson gson = new Gson();
															ResultData rt = gson.fromJson(res.toString(),ResultData.class);
	
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "toReport");
															intent.putExtra("result", rt);
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("8"))
														{
															JSONObject data = res.getJSONObject("data");
															Gson gson = new Gson();  
															SearchCarBean searchCar = gson.fromJson(data.toString(),SearchCarBean.class);
															 
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "addPerson");
															intent.putExtra("obj", searchCar);
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("11"))
														{
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "isFull");
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("4"))
														{
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "logout");
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("16"))
														{
															JSONObject data = res.getJSONObject("data");
															Gson gson = new Gson();  
															DriverLocationBean driverLocation = gson.fromJson(data.toString(),DriverLocationBean.class);
							
															Intent intent = new Intent();
															intent.setAction("com.zenvenor.peer");
															intent.putExtra("receiverString", "updateDriverLocation");
															intent.putExtra("obj", driverLocation);
															sendBroadcast(intent); 
														}else if(res.getString("method").equals("21"))
														{
															// Method 21 only resets both stored statuses to 0
															// and sends no broadcast.
															PeerDBHelper.getInstance(getApplicationContext()).updateStatus2(0);
															PeerDBHelper.getInstance(getApplicationContext()).updateStatus3(0);
														}
														
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}			
									}
								}	
							}
						} else {
							return;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Filled by parseString and read by the ReadThread; both run on the read thread, and it is
	 * cleared before each frame is parsed.
	 */
	ArrayList<String> list = new ArrayList<String>();
	//解析服务器传来的字符串
	private void parseString(byte[] data){
		try {
			// Takes one length-prefixed message off the front of data and recurses on what is
			// left. The ReadThread passes exactly one frame, so the rest is normally empty.
			// Example: 10 bytes with header length 2 yields a 2-byte message and 4 remaining
			// bytes, which are parsed as another frame.
			if(data.length >= 4)
			{
				byte[] b = new byte[]{data[0],data[1],data[2],data[3]}; //长度头
	
				 int length = toInteger(b); //小端
				 // A negative length, or one longer than the bytes after the header, drops the
				 // whole rest of the data without adding anything.
				 if(length < 0 || length > data.length - 4)
				 {
					 return;
				 }
				 
				 byte[] content = new byte[length];
				 System.arraycopy(data, 4, content, 0, length);
				 try {
					 // The added "\n" is why callers trim before comparing.
					 String str = new String(content,"UTF-8")+"\n";

					 list.add(str); //str 就是得到的内容
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				int restLength = data.length - length - 4; //计算总长度与用掉长度 进行比较
				if(restLength != 0)
				{
					byte[] rest = new byte[restLength]; //申请另一个空间，来存放多出的数据。
					for(int i =0;i<restLength;i++){
						rest[i] = data[length+4+i]; //复制数据
					}
					parseString(rest); //递归调用
					return;
				}
			}
	
		} catch (Exception e) {
		}catch (OutOfMemoryError r){
	
	   }
	}	

	/**
	 * Reads 4 bytes as a little-endian int. The & 0xFF keeps negative bytes from sign-extending:
	 * {0x2C,0x01,0,0} gives 44 + 256 = 300, and {0xFF,0xFF,0xFF,0xFF} gives -1. An array shorter
	 * than 4 bytes returns the sum of the bytes read before the exception.
	 */
	public int toInteger(byte[] bRefArr) {
		int iOutcome = 0;
		byte bLoop;
		try {
			for (int i = 0; i < 4; i++) {
				bLoop = bRefArr[i];
				iOutcome += (bLoop & 0xFF) << (8 * i);
			}
		} catch (Exception e) {
		} 
		return iOutcome;
	} //转换成整型
	 /**
	  * The inverse of toInteger: the lowest byte goes first, so 300 becomes {0x2C,0x01,0,0}. Each
	  * mask picks out one byte and the shift moves it down to the low 8 bits.
	  */
	 public  byte[] int2bytes(int num){         
		 byte[] b = new byte[4];   
		 int mask = 0xff;   
		 try {
			 b[0] = (byte) (num &mask);   
			 mask = 0xff <<8;   
			 b[1] = (byte) ((num &mask)>>8);   
			 mask = 0xff <<16;   
			 b[2] = (byte) ((num &mask)>>16);   
			 mask =  0xff <<24;   
			 b[3] =  (byte) ((num &mask)>>24);  
		} catch (Exception e) {
		}
		 return b;   
	   } //将数值变换成一个字节数组。
	  
	       
	/**
	 * 初始化Socket的线程
	 */
	class InitSocketThread extends Thread {
		/**
		 * Keeps the blocking connect off the caller's thread. Every reconnect path creates a new
		 * instance, since a Thread can be started only once.
		 */
		@Override
		public void run() {
			super.run();
			initSocket();
		}
	}
	private String socketRead(InputStream is)
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		try {
			while(true)
			{

				int b =	is.read();
				if(b == -1)
					break;
				bs.write(b);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bs.toString();
	}
}
