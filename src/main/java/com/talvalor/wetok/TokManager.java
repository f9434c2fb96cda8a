/*
 * Runs one anonymous chat session on the device. It asks a server over HTTP to pair this device
 * with a guest, then exchanges messages, pictures and disconnect notices with that guest through
 * GCM pushes, adding each visible event to the TokAdapter as a Tok. Incoming events arrive as
 * local broadcasts with action "serverIntent", and onReceive dispatches them by their "key" extra.
 * The status field moves between WAITING, BINDING and TALKING; bind, unbind, onReceive and
 * BindAsyncTask's background thread all read and change it. The constructor registers the receiver
 * and starts binding at once, and exit() removes the registration.
 */
package com.talvalor.wetok;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/** 
 * TokManager
 * 1. Guest binding
 * 2. Guest unbinding
 */
public class TokManager extends BroadcastReceiver {
	
	private final static int WAITING		= 0;
	private final static int BINDING		= 1;
	/**
	 * Package-visible, unlike the other two states, so code outside this class can compare it with
	 * getStatus().
	 */
	final static int TALKING			= 2;
	
	/**
	 * Passed as the retries argument of every Sender.send call in this class.
	 */
	private static final int GCM_RETRY		= 3;			// GCM 재전송 횟수
	
	private Context context;
	/**
	 * Every user-visible outcome, including errors, is shown by adding a Tok here.
	 */
	private TokAdapter tokAdapter;
	
	private SharedPreferences sharedPreferences;
	
	/**
	 * Received pictures are decoded at a third of this width; outgoing pictures are encoded using
	 * heightPixels.
	 */
	private int widthPixels;
	private int heightPixels;
	
	/**
	 * Read once in the constructor; bind() refuses to start while it is empty.
	 */
	private String gcmId;								// My gcm Id
	private String guestGcmId;							// Guest gcm Id
	/**
	 * Incremented after each notification, so each one gets its own id and does not replace the
	 * previous one.
	 */
	private int notiId = 0;								// notification id 
	/**
	 * Counts one-second polling rounds of the running search; at 1200 the search gives up, and
	 * bind() resets it to 0 to extend the search.
	 */
	private volatile int bindLoop = 0; 					// also read and written by BindAsyncTask's thread
	
	/**
	 * Both vibration counters are capped at 3 and reset when a new guest is accepted.
	 */
	private int vibSendCount = 0;						// 진동 보낸 횟수
	private int vibReceiveCount = 0;					// 진동 받은 횟수
	
	private volatile int status = WAITING;				// Guest Status, also read and written by BindAsyncTask's thread
	/**
	 * True while the app is in the foreground; notify() posts system notifications only when this
	 * is false.
	 */
	private boolean isOnRunning = true;
	
	private Vibrator vibrator;
	private Sender sender;
	private NotificationManager notificationManager;
	
	/**
	 * Constructor
	 */
	public TokManager(Context _context, TokAdapter _tokAdapter, int _widthPixels, int _heightPixels) {
		
		this.context = _context;
		this.tokAdapter = _tokAdapter;
		
		this.widthPixels = _widthPixels;
		this.heightPixels = _heightPixels;
		
		// The registration id can be empty if the device is not registered with GCM; bind() checks
		// for that.
		this.gcmId = GCMRegistrar.getRegistrationId(_context);		// Get GCM id
		this.sender = new Sender(CommonUtils.API_KEY_FOR_BROWSER);
		this.vibrator = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
		
		// From here on, local broadcasts with action "serverIntent" reach onReceive; exit()
		// removes this registration.
		LocalBroadcastManager.getInstance(_context).registerReceiver(this, new IntentFilter("serverIntent"));
		
		// Start binding
		this.bind();
	}
	
	/**
	 * For Test
	 */
	public void test() {
		// Pairs the device with itself: messages sent in this state go to its own GCM id and come
		// back as guest messages.
		this.guestGcmId = this.gcmId;
		this.status = TALKING;		
		this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Guest came.\n- gender : Male\n- ages : 30~39\n- distance : 42.195km"));
		this.tokAdapter.add(new Tok("notice", "message", "", "Tip : If there is no answer... Write 'vib!'\n\u3000 \u3000 (Can be used three times)"));
	}
	
	/**
	 * bind 
	 * == != != != != != != != != != != != != != != != != != != != != != 
	 * 성공조건 :: 사용자간에 조건이 일치하면 양쪽 모두에게 전송하고, Local Broadcast Receiver 에서 수신한다. 
	 * == != != != != != != != != != != != != != != != != != != != != != 
	 */
	public void bind() {
		// Without a GCM id no push can reach this device, so the method stops here and leaves
		// status unchanged.
		if(CommonUtils.isEmpty(this.gcmId)) {
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Connection has been lost,\nPlease restart WeTok."));
			return;
		}
		
		if(this.status == WAITING) {
			// Status must be BINDING before the task starts, because BindAsyncTask polls only
			// while status stays BINDING.
			this.status = BINDING;
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Please wait,\nLooking for guest...\n(Notify when found)"));
			// 톡에 입장하거나, 다른 조건으로 변경할 경우 
			HashMap<String, Object> param = new HashMap<String, Object>();
			// Matching criteria come from preferences; the location fields default to empty
			// strings when no position has been stored.
			param.put("gcmId", this.gcmId);
			param.put("ages", this.sharedPreferences.getString("ages", "2"));
			param.put("agesWish", this.sharedPreferences.getString("agesWish", "1|2|3|4"));
			param.put("gender", this.sharedPreferences.getString("gender", "F"));
			param.put("genderWish", this.sharedPreferences.getString("genderWish", "F|M"));
			param.put("latitude", this.sharedPreferences.getString("latitude", ""));
			param.put("longitude", this.sharedPreferences.getString("longitude", ""));
			param.put("distance", this.sharedPreferences.getString("distance", "A"));
			new BindAsyncTask(CommonUtils.BIND_WETOK, param).execute();
		} else if(this.status == BINDING ) {
			// A search is already running, so no second task is started. Resetting bindLoop
			// restarts its limit: at round 900 it drops to 0, which allows another 1200 rounds.
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Please wait,\nLooking for guest..\n(Notify when found)"));
			this.bindLoop = 0;
		} else if(this.status == TALKING) {
			HashMap<String, Object> param = new HashMap<String, Object>();
			// 1. 이전 대화를 종료하고, 그 사실을 상대방에게 전달한다.
			if(CommonUtils.isNotEmpty(this.guestGcmId)) {
				// The guest id is read before unbind() clears it, and this same map is later
				// posted with the new bind request.
				param.put("guestGcmId", this.guestGcmId);
			}
			// unbind() sets WAITING, sends the unbind notice to the guest and clears guestGcmId.
			this.unbind();
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Tok has been stopped."));
			
			// 2. 새로운 대화상대 찾기
			this.status = BINDING;
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Please wait,\nLooking for guest.\n(Notify when found)"));
			// 톡에 입장하거나, 다른 조건으로 변경할 경우 
			param.put("gcmId", this.gcmId);
			param.put("ages", this.sharedPreferences.getString("ages", "2"));
			param.put("agesWish", this.sharedPreferences.getString("agesWish", "1|2|3|4"));
			param.put("gender", this.sharedPreferences.getString("gender", "F"));
			param.put("genderWish", this.sharedPreferences.getString("genderWish", "F|M"));
			param.put("latitude", this.sharedPreferences.getString("latitude", ""));
			param.put("longitude", this.sharedPreferences.getString("longitude", ""));
			param.put("distance", this.sharedPreferences.getString("distance", "A"));
			new BindAsyncTask(CommonUtils.BIND_WETOK, param).execute();
		}
	}
	
	/**
	 * unbind
	 */
	public void unbind() {
		// Each state has its own cleanup. WAITING has nothing to undo.
		if(this.status == WAITING) {
			// nothing to do
		} else if(this.status == BINDING) {
			// WAITING is set before the delete request, so a running BindAsyncTask loop stops at
			// its next check.
			this.status = WAITING;
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("gcmId", this.gcmId);
			// 서버에서 gcmId에 해당하는 bind 정보 삭제
			new HttpAsyncTask(CommonUtils.DELETE_WETOK, param).execute();		// async
		} else if(this.status == TALKING) {
			this.status = WAITING;
			if(CommonUtils.isNotEmpty(this.guestGcmId)) {
				// The id is passed as an argument, so clearing the field on the next line does not
				// affect the send thread.
				this.sendUnbindInfo(this.guestGcmId);	// async
				this.guestGcmId = null;
			}
		}
	}
	
	/**
	 * application 종료시 수행
	 */
	public void exit() {
		// Only unregisters the receiver; it does not unbind or notify the guest.
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String time = CommonUtils.getHHmm();
		// key selects the event type and value carries its payload: text, a picture URL, a
		// bindInfo record or a GCM id.
		String key = intent.getStringExtra("key");
		String value = intent.getStringExtra("value");
		
		// 1. 메시지 수신
		if("message".equals(key)) {
			// Messages that arrive outside TALKING are dropped without being shown.
			if(this.status == TALKING) {
				// "vib!" vibrates the phone for 1200 ms at most three times per guest. The text is
				// still shown either way.
				if(this.vibReceiveCount < 3 && "vib!".equals(value)) {
					this.vibrator.vibrate(1200);
					this.vibReceiveCount++;
				}
				this.tokAdapter.add(new Tok("guest", "message", time, value));
				this.notify(value);
			}
		} 
		
		// 2. 사진 수신
		else if("picture".equals(key)) {
			if(this.status == TALKING) {
				// URL 수신, 사진 수신에 시간이 걸림으로 background 에서 수행
				new PictureAsyncTask(value, time).execute();
				this.notify("Guest sent a picture.");
			}
		} 
		
		// 3. 상대방 접속 확인
		else if("bindInfo".equals(key)) {
			// 1) value :: gcmId | 성별 | 연령 | 위도 | 경도
			if(value == null) {
				return;
			}
			// The split limit of 5 keeps any extra '|' inside the last field. For example,
			// "id|M|30|37.5|127.0" gives id, gender, ages, latitude and longitude. A record with
			// fewer than 5 fields is ignored.
			String[] infoArr = value.split("\\|", 5);
			if(infoArr.length < 5) {
				return;
			}
			if(this.status == WAITING) {
				// This device is not searching, so the matched device is told right away that this
				// side has left.
				this.sendUnbindInfo(infoArr[0]);
			} else if(this.status == BINDING || CommonUtils.isEmpty(this.guestGcmId)) {	// or TALKING since the server's "B", with no guest yet
				this.status = TALKING;	// talking
				this.vibSendCount = 0;		// 'vib!' can be used three times with each guest
				this.vibReceiveCount = 0;
				// From here on, messages, pictures and unbind notices are addressed to this id.
				this.guestGcmId = infoArr[0];		// 상대방 gcmId 설정
				// 2) 연결 되었다는 메시지 전송
				this.tokAdapter.add(new Tok("server", "message", time, 
						"Guest came.\n- gender : " + infoArr[1] + "\n- ages : " + infoArr[2] 
								+ "\n- distance : " 
								+ CommonUtils.getDistance(
										this.sharedPreferences.getString("latitude", ""), 
										this.sharedPreferences.getString("longitude", ""), 
										infoArr[3], 
										infoArr[4])
						));
				this.tokAdapter.add(new Tok("notice", "message", "", "Tip : If there is no answer... Write 'vib!'\n\u3000 \u3000 (Can be used three times)")); // 팁 출력
				this.notify("Guest has come.");
			} else if(this.status == TALKING) {
				// A guest is already connected, so the second match is refused by sending it an
				// unbind notice.
				this.sendUnbindInfo(infoArr[0]);
			}
		}
		
		// 4. 상대방 연결 종료 알림
		else if("unbindInfo".equals(key)) {
			if(this.status == TALKING) {
				// Only a notice from the current guest ends the talk. A late notice from an
				// earlier guest carries a different id and is ignored.
				if(CommonUtils.isNotEmpty(this.guestGcmId) && this.guestGcmId.equals(value)) {
					this.status = WAITING;
					this.guestGcmId = null;
					this.tokAdapter.add(new Tok("server", "message", time, "Guest quit this tok..."));
					this.notify("Guest quit this tok...");
				}
			}
		}
		
		// 5. 서버 정보 수신
		else if("serverInfo".equals(key)) {
			// Server information is shown in every state.
			this.tokAdapter.add(new Tok("server", "message", time, value));
			this.notify(value);
		}
	}
	
	/**
	 * 정리
	 */
	public void clean() {
		// Clears only the visible list; status and the current guest are kept.
		this.tokAdapter.clear();
	}
	
	/**
	 * message 전송
	 * @param value
	 */
	public void sendMessage(final String value) {
		if(this.status == TALKING) {
			if(CommonUtils.isNotEmpty(this.guestGcmId)) {
				// The message is shown locally before sending. Send failures are only logged, so a
				// shown message may never reach the guest.
				this.tokAdapter.add(new Tok("myself", "message", CommonUtils.getHHmm(), value));
				
				// 진동 전송 기능 사용
				if(this.vibSendCount < 3 && "vib!".equals(value)) {
					this.vibrator.vibrate(1200);
					this.vibSendCount++;
				}
				
				// 메시지 전송, to the guest of this moment
				final String messageGuestGcmId = this.guestGcmId;
				new Thread(new Runnable() {
					public void run() {
						try {
							// Sender.send blocks on the network, which is why it runs on its own
							// thread.
							TokManager.this.sender.send(new Message.Builder()
							.addData("key", "message")
							.addData("value", value)
							.build(), messageGuestGcmId, GCM_RETRY);
						} catch(Exception e) {
							Log.e("## sendMessage", "Exception occured.", e);
						}
					}
				}).start();
			}
		} else if(this.status == BINDING) {
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "There is no guest,\nLooking for a guest..."));
		} else if(this.status == WAITING) {
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "There is no guest,\nPlease find a new guest."));
		}
	}
	
	/**
	 * 이미지 전송
	 * @param pictureUri
	 */
	public void sendPicture(final Uri pictureUri) {
		if(this.status == TALKING) {
			if(CommonUtils.isNotEmpty(this.guestGcmId)) {
				// A null result covers both a null Uri and a failed encoding, and both produce the
				// failure message below.
				String pictureString = pictureUri == null ? null : CommonUtils.bitmapToString(this.context, pictureUri, this.heightPixels);
				if(pictureString == null) {
					this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Sending picture fail."));
				} else {
					// 보내는 사용자는 ImageView에 바로 보여준다.
					this.tokAdapter.add(
							new Tok("myself", "picture", 
									CommonUtils.getHHmm(), pictureUri));
					// The server receives both ids and the encoded picture. Upload failures show
					// up only as connection messages from HttpAsyncTask.
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("gcmId", this.gcmId);
					param.put("guestGcmId", this.guestGcmId);
					param.put("pictureString", pictureString);
					new HttpAsyncTask(CommonUtils.PICTURE_WETOK, param).execute();
				}
			}
		} else if(this.status == BINDING) {
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "There is no guest,\nLooking for a guest..."));
		} else if(this.status == WAITING) {
			this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "There is no guest,\nPlease find a new guest."));
		}
	}
	
	/**
	 * 끊었다는 사실을 guestGcmId에 해당하는 사용자에게 전달
	 * @param unbindGuestGcmId
	 */
	public void sendUnbindInfo(final String unbindGuestGcmId) {
		// An empty id is ignored. The notice carries this device's own gcmId, which the receiver
		// compares with its guestGcmId in the unbindInfo branch.
		if(CommonUtils.isNotEmpty(unbindGuestGcmId)) {
			new Thread(new Runnable() {
				public void run() {
					try {
						TokManager.this.sender.send(new Message.Builder()
						.addData("key", "unbindInfo")
						.addData("value", gcmId)
						.build(), unbindGuestGcmId, GCM_RETRY);
					} catch(Exception e) {
						Log.e("## sendUnbindInfo", "Exception occured.", e);
					}
				}
			}).start();
		}
	}	
	
	/**
	 * 알림 표시
	 * @param message
	 */
	private void notify(String message) {
		// Only reached in the background. Messages longer than 36 characters are cut, so a
		// 50-character message shows its first 36 characters followed by "...".
		if(!this.isOnRunning) {			// isOnRunning 가 false, 즉 WeTok 프로그램이 백그라운드일 경우
			if(message.length() > 36) {
				message = message.substring(0, 36) + "...";
			}
			this.notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.icon_line, "WeTok :: " + message, System.currentTimeMillis());
			Intent i = new Intent(this.context, MainActivity.class);
			// SINGLE_TOP brings back an existing MainActivity at the top of the stack instead of
			// stacking a new copy.
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
			// PendingIntent, and each simply opens MainActivity.
			PendingIntent pi = PendingIntent.getActivity(this.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			n.setLatestEventInfo(this.context, "WeTok", message, pi);
			n.defaults = Notification.DEFAULT_ALL;
			// Auto-cancel removes the notification once it is tapped.
			n.flags = Notification.FLAG_AUTO_CANCEL;
			this.notificationManager.notify(this.notiId, n);
			this.notiId++;
		}
	}

	public void setIsOnRunning(boolean isOnRunning) {
		this.isOnRunning = isOnRunning;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	/**
	 * 
	 * BindAsyncTask
	 *
	 */
	private class BindAsyncTask extends AsyncTask<Void, Void, String> { 
		private HashMap<String, Object> param = null;
		private HttpClient httpClient = null;
		private HttpPost httpPost = null;
		private String httpUrl = null;

		/*
		 * S :: Server Error
		 * G :: Already Connected
		 * N :: Not Found
		 * B :: Binding Success
		 * L :: Looping
		 * I :: HttpConnectionParams Error
		 * T :: SocketTimeout Error
		 * E :: Other Error
		 */
		public BindAsyncTask(String httpUrl, HashMap<String, Object> param) { 
			this.httpUrl = httpUrl;
			this.param = param;
		} 
		
		@Override
		protected String doInBackground(Void... voids) {
			// Stays empty if status left BINDING before the first round; onPostExecute then shows
			// nothing.
			String result = "";
			
			try {
				// 0. HttpClient 생성
				this.httpClient = new DefaultHttpClient();
				HttpParams httpParams = this.httpClient.getParams(); 
				// Connect and read timeouts are 12 seconds each; a read timeout throws
				// SocketTimeoutException and becomes "T".
				HttpConnectionParams.setConnectionTimeout(httpParams, 12 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 12 * 1000);
				this.httpPost = new HttpPost(this.httpUrl);
				// The entity is set once and the same HttpPost is executed again each round; a
				// URL-encoded form entity can be re-sent.
				this.setParameter(this.param);
				
				// 1. 루프에 빠질경우 수행
				while(TokManager.this.status == BINDING) {
					// 1200회 루프를 도는 동안 매칭 실패하면 BindAsyncTask를 중단하고, DB에서 Bind 정보를 삭제한다.
					if(TokManager.this.bindLoop == 1200) {
						TokManager.this.status = WAITING;
						this.httpPost = new HttpPost(CommonUtils.DELETE_WETOK);
						this.setParameter(this.param);
						this.httpClient.execute(this.httpPost);
						result = "N";
						break;
					}

					// 1. 수행 
					HttpResponse httpResponse = this.httpClient.execute(this.httpPost);
					HttpEntity entity = httpResponse.getEntity();
					String resultText = EntityUtils.toString(entity);
					
					// 2. 응답 결과
					if("L".equals(resultText)) {		// L :: Looping
						// Waits one second between polls.
						Thread.sleep(1000);
						TokManager.this.bindLoop++;
					} else if("B".equals(resultText)) {	// B :: 연결 성공
						// Only status changes here; the guest's id comes separately through a
						// "bindInfo" broadcast.
						TokManager.this.status = TALKING;
						result = "B";
						break;
					} else if("G".equals(resultText)) {	// G :: 상태가 이미 무언가와 연결된 상태라면 연결종료
						TokManager.this.status = WAITING;
						result = "G";
						break;
					} else {							// E :: 서버 오류, or any other answer (an error page)
						TokManager.this.status = WAITING;
						result = "S";
						break;
					}
				}
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				result = "I";
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				result = "T";
			} catch (Exception e) {
				e.printStackTrace();
				result = "E";
			} finally {
				// 0. bindLoop 초기화
				TokManager.this.bindLoop = 0;
				this.httpClient.getConnectionManager().shutdown();
			}
			return result;
		} 
		
		@Override
		protected void onPostExecute(String result) {
			// 1. 네트워크 불안정, 오류 발생시: the search has ended, so bind() can start a new one
			if(TokManager.this.status == BINDING && ("I".equals(result) || "T".equals(result) || "E".equals(result))) {
				TokManager.this.status = WAITING;
			}
			// Each failure code gets its own message; "N" also raises a notification. "B" and an
			// empty result show nothing.
			if("N".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "No guest that meets the conditions,\nPlease try again later."));
				TokManager.this.notify("No guest that meets the conditions.");
			} else if("I".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Problem with the internet connection."));
			} else if("T".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Problem with the internet connection.."));
			} else if("E".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Problem with the internet connection..."));
			} else if("G".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Connection has been lost,\nPlease restart WeTok."));
			} else if("S".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Temporary server error,\nPlease try again later."));
			}
			
			// 2. 정상 상태. (그 외 B :: Binding, L :: Looping)
		}
		
		/**
		 * set httpPost Parameter
		 * @throws UnsupportedEncodingException 
		 */
		public void setParameter(HashMap<String, Object> param) throws UnsupportedEncodingException {
			// Each value is sent as its toString() and form-encoded in UTF-8; a null map leaves
			// the request without a body.
			if(param != null) {
				List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
				for (String hashKey : param.keySet()) { 
					nameValuePairList.add(new BasicNameValuePair(hashKey, param.get(hashKey).toString()));
				} 
				this.httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));
			}
		}
	}
	
	/**
	 * 
	 * HttpAsyncTask
	 *
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, String> { 
		private HashMap<String, Object> param = null;
		private HttpClient httpClient = null;
		private HttpPost httpPost = null;
		private String httpUrl = null;

		/*
		 * 수신 리턴값 종류
		 * S :: Success
		 * I :: HttpConnectionParams Error
		 * T :: SocketTimeout Error
		 * E :: Other Error
		 */
		public HttpAsyncTask(String httpUrl, HashMap<String, Object> param) { 
			this.httpUrl = httpUrl;
			this.param = param;
		} 
		
		@Override
		protected String doInBackground(Void... voids) {
			String result = "";
			
			try {
				// 0. HttpClient 생성
				this.httpClient = new DefaultHttpClient();
				HttpParams httpParams = this.httpClient.getParams(); 
				HttpConnectionParams.setConnectionTimeout(httpParams, 12 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 12 * 1000);
				this.httpPost = new HttpPost(this.httpUrl);
				this.setParameter(this.param);
				
				// 1. 수행
				this.httpClient.execute(this.httpPost);
				// "S" is set whenever execute returns, whatever HTTP status the server sent.
				result = "S";
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				result = "I";
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				result = "T";
			} catch (Exception e) {
				e.printStackTrace();
				result = "E";
			} finally {
				this.httpClient.getConnectionManager().shutdown();
			}
			return result;
		} 
		
		@Override
		protected void onPostExecute(String result) {
			// 1. 결과 값이 에러라면 사용자에게 네트워크 문제를 알린다.
			if("I".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Problem with the internet connection."));
			} else if("T".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Problem with the internet connection.."));
			} else if("E".equals(result)) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", CommonUtils.getHHmm(), "Problem with the internet connection..."));
			}
			
			// 2. 정상 상태 (그 외 S :: Success)
		}
		
		/**
		 * set httpPost Parameter
		 * @throws UnsupportedEncodingException 
		 */
		public void setParameter(HashMap<String, Object> param) throws UnsupportedEncodingException {
			if(param != null) {
				List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
				for (String hashKey : param.keySet()) { 
					nameValuePairList.add(new BasicNameValuePair(hashKey, param.get(hashKey).toString()));
				} 
				this.httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));
			}
		}
	}
	
	/**
	 * 
	 * PictureAsyncTask
	 *
	 */
	private class PictureAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		private String pictureUrl = null;
		private String time = null;
		
		public PictureAsyncTask(String pictureUrl, String time) {
			this.pictureUrl = pictureUrl;
			this.time = time;
		}
		@Override
		protected Bitmap doInBackground(Void... voids) {
			// The target width is a third of the screen; for example, 1080 pixels gives 360.
			return CommonUtils.generateBitmap(this.pictureUrl, TokManager.this.widthPixels / 3);
		}
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// 1. 에러 처리
			if(bitmap == null) {
				TokManager.this.tokAdapter.add(new Tok("server", "message", this.time, "Sorry.. Guest sent a picture,\nBut did not receive."));
			} else {
				// 2. Tok 추가
				TokManager.this.tokAdapter.add(new Tok("guest", "picture", this.time, this.pictureUrl, bitmap));
			}
		}
	}
}
