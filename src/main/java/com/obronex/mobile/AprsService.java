/*
 * Runs a bound foreground service that keeps one APRS-IS connection, records stations heard with a
 * position, and keeps a persisted message history with delivery status, unread state and
 * notifications. Callbacks from AprsClient are posted to the main thread and dropped unless their
 * session token still equals the current generation, so every field here is read and written on
 * the main looper. Activities bind, call observe, and get a coalesced callback after changes.
 * connect must come first; beacon, SOS and APRS Thursday need a verified session, and
 * disconnectInternal ends them all.
 */
package com.obronex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AprsService extends Service {
 /**
  * Caps both the in-memory message list, trimmed oldest-first, and the number of rows written to
  * or read from messages.json.
  */
 private static final int MAX_MESSAGES = 500;
 /**
  * Byte limit that the saved JSON may not exceed, and at which loadMessages gives up reading.
  */
 private static final int MAX_HISTORY_BYTES = 2_000_000;
 public static final String STOP = "com.obronex.mobile.STOP";
 private final LocalBinder binder = new LocalBinder();
 private final Handler main = new Handler(Looper.getMainLooper());
 private SharedPreferences prefs; private AprsClient client; private AprsLogin login;
 private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
 /**
  * Maps each open message view, by object identity, to the conversation it shows; an empty call
  * means the view shows every conversation.
  */
 private final IdentityHashMap<Object,String> messageReaders = new IdentityHashMap<>();
 /**
  * Session counter: each connect and each disconnectInternal raises it, which makes callbacks from
  * any earlier client stale.
  */
 private long generation;
 public final LinkedHashMap<String,Station> stations = new LinkedHashMap<>();
 public final List<Entry> messages = new ArrayList<>(); public final ArrayDeque<String> log = new ArrayDeque<>();
 /**
  * Monotonic clock shared with the flow tracker and station ageing, so changes to wall-clock time
  * do not expire anything.
  */
 private LongSupplier elapsed = () -> SystemClock.elapsedRealtime();
 private final AprsFlow<Entry> flow = new AprsFlow<>(() -> elapsed.getAsLong());
 /**
  * Monotonic time each station was last heard; the tick uses it in place of the wall-clock seen
  * time whenever an entry exists.
  */
 private final HashMap<String,Long> stationElapsed = new HashMap<>();
 /**
  * Raised on every change to messages so observers can tell if their copy of the list is outdated.
  */
 public long messageRevision; private boolean scheduled;
 public int packets; public String state = "Bağlantı kapalı"; public String ownCall = "";
 public boolean active; public boolean verified; public boolean sos; public boolean thursdayEnabled; public boolean beaconEnabled;
 /**
  * positionQueued stays true from beacon until a sent position line or a disconnect settles
  * positionState.
  */
 private boolean positionQueued; public long positionSentAt; public String positionState = "";

 // Once a second: time out pending ACKs and drop stations not heard for two hours (monotonic clock when known).
 private final Runnable tick=new Runnable(){@Override public void run(){long now=System.currentTimeMillis();long monotonic=elapsed.getAsLong();List<Entry> expired=flow.expire();for(Entry message:expired)message.status="ACK henüz alınmadı";boolean stationChanged=false;for(Iterator<Station> it=stations.values().iterator();it.hasNext();){Station station=it.next();Long seen=stationElapsed.get(station.call());if(seen!=null?monotonic-seen>=7_200_000L:now-station.seen()>7_200_000L){it.remove();stationElapsed.remove(station.call());stationChanged=true;}}if(!expired.isEmpty()){messageRevision++;saveMessages();}if(active||!expired.isEmpty()||stationChanged)changed();main.postDelayed(this,1000);}};

 /**
  * Loads the saved history before the tick starts, so the first expiry and station pass already
  * see the stored messages.
  */
 @Override public void onCreate(){super.onCreate(); prefs=getSharedPreferences("settings",MODE_PRIVATE); login=AprsLogin.shared(this); loadMessages(); NotificationChannel channel=new NotificationChannel("aprs","APRS bağlantısı",NotificationManager.IMPORTANCE_LOW); getSystemService(NotificationManager.class).createNotificationChannel(channel); getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("messages","APRS gelen mesajlar",NotificationManager.IMPORTANCE_DEFAULT)); main.post(tick);}
 @Override public IBinder onBind(Intent intent){return binder;}
 /**
  * A null intent (system restart) or the STOP action from the notification closes the session; a
  * start with no client just stops the service again.
  */
 @Override public int onStartCommand(Intent intent,int flags,int id){if(intent==null||STOP.equals(intent.getAction())) disconnect(); else if(client==null) stopSelf(); return START_NOT_STICKY;}
 public void observe(Runnable listener){listeners.add(listener);} public void removeObserver(Runnable listener){listeners.remove(listener);}
 /**
  * Opening a conversation marks it read at once; a null call unregisters the owner.
  */
 public void messageView(Object owner,String call){if(call==null)messageReaders.remove(owner);else{messageReaders.put(owner,call);markRead(call);}}
 private boolean displayed(String call){for(String open:messageReaders.values())if(open.isEmpty()||open.equals(call))return true;return false;}
 /**
  * An empty call counts unread incoming messages across all conversations.
  */
 public int unreadCount(String call){int c=0;for(Entry e:messages)if(!e.outgoing&&e.unread&&(call.isEmpty()||call.equals(e.call)))c++;return c;}
 /**
  * Per-sender notifications are posted with the sender as tag and id 75, so each is cancelled by
  * tag; the untagged id 75 is cleared only once nothing is unread anywhere.
  */
 public void markRead(String call){boolean changed=false;Set<String> senders=new HashSet<>();for(Entry e:messages)if(!e.outgoing&&e.unread&&(call.isEmpty()||call.equals(e.call))){e.unread=false;senders.add(e.call);changed=true;}if(changed){messageRevision++;saveMessages();NotificationManager notices=getSystemService(NotificationManager.class);for(String sender:senders)notices.cancel(sender,75);if(unreadCount("")==0)notices.cancel(75);changed();}}
 /**
  * Walks from newest to oldest and LinkedHashSet keeps first insertion, so each call appears once,
  * most recent conversation first.
  */
 public List<String> conversations(){LinkedHashSet<String> calls=new LinkedHashSet<>();for(int i=messages.size()-1;i>=0;i--)calls.add(messages.get(i).call);return new ArrayList<>(calls);}
 /**
  * The previous comment, reply and auto-reply are backed up only when no preset is active, so
  * applying a second preset does not overwrite the pre-event settings.
  */
 public void applyEventPreset(String target,String text){if(sos)throw new IllegalStateException("SOS açıkken etkinlik ayarları değiştirilemez."); EventPreset preset=EventPreset.create(target,text); SharedPreferences.Editor editor=prefs.edit(); boolean wasActive=prefs.getBoolean("eventPresetActive",false); if(!wasActive)editor.putString("eventPreviousComment",prefs.getString("comment","ObroNex Android")).putString("eventPreviousReply",prefs.getString("reply","AA: QSL, MSG RCVD. TNX! 73 de {mycall}")).putBoolean("eventPreviousAuto",prefs.getBoolean("autoReply",false)); editor.putString("comment",preset.comment()).putString("reply",preset.reply()).putBoolean("autoReply",true).putString("eventTarget",preset.target()).putString("eventText",preset.comment()).putBoolean("eventPresetActive",true).apply(); addLog("Etkinlik ayarları uygulandı: "+preset.target()); changed();}
 /**
  * Puts the backed-up values back and deletes the backup keys, so a later preset makes a fresh
  * backup.
  */
 public void restoreEventPreset(){if(sos)throw new IllegalStateException("SOS açıkken etkinlik ayarları değiştirilemez."); if(!prefs.getBoolean("eventPresetActive",false))return; prefs.edit().putString("comment",prefs.getString("eventPreviousComment","ObroNex Android")).putString("reply",prefs.getString("eventPreviousReply","AA: QSL, MSG RCVD. TNX! 73 de {mycall}")).putBoolean("autoReply",prefs.getBoolean("eventPreviousAuto",false)).putBoolean("eventPresetActive",false).remove("eventPreviousComment").remove("eventPreviousReply").remove("eventPreviousAuto").apply(); addLog("Etkinlik öncesi açıklama ve yanıt ayarları geri yüklendi."); changed();}
 /**
  * Coalesces bursts: any changed() calls within 180 ms produce one listener pass, e.g. three
  * packets arriving 50 ms apart trigger listeners once.
  */
 private void changed(){if(scheduled)return;scheduled=true;main.postDelayed(()->{scheduled=false;for(Runnable listener:listeners)listener.run();},180);}
 /**
  * Newest line first; the log is cut back to 150 lines.
  */
 private void addLog(String text){log.addFirst(new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date())+"  "+text);while(log.size()>150)log.removeLast();}

 private Notification notification(){
  PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  // Request code 1 and the STOP action keep this PendingIntent separate from the open-app one;
  // onStartCommand handles it.
  PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,AprsService.class).setAction(STOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
  return new Notification.Builder(this,"aprs").setSmallIcon(R.drawable.ic_launcher).setContentTitle("ObroNex · "+ownCall).setContentText(state).setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,"Bağlantıyı kes",stop).build()).build();
 }

 /**
  * Replaces any existing session with a new client whose callbacks carry token, the generation
  * this session will own.
  */
 public void connect(String host,int port,String rawCall,String passcode,String filter){
  // Both protocol calls run before any state is touched, so if either throws, the current
  // connection stays as it was.
  String call=AprsProtocol.call(rawCall); AprsProtocol.login(call,passcode,filter); long token=generation+1;
  AprsClient next=new AprsClient(host,port,call,passcode,filter,new AprsClient.Listener(){
   // A status starting with Passcode ends the session; state is set again afterwards because
   // disconnectInternal raises generation and would otherwise leave the rejection text behind.
   @Override public void state(String text,boolean live){main.post(()->{if(token!=generation)return;state=text;verified=live;addLog(text);if(!live&&positionQueued){positionQueued=false;positionState="Konum gönderilemedi · bağlantı kesildi. Yeniden deneyin.";}if(live)login.verified(call,passcode);boolean rejected=text.startsWith("Passcode");if(rejected){login.rejected(call,passcode);disconnectInternal();state=text;}else if(active)getSystemService(NotificationManager.class).notify(73,notification());changed();});}
   @Override public void packet(String line){main.post(()->{if(token==generation)process(line);});}
   // Queued outgoing messages are matched by the trailing {id of the sent line, and then wait for
   // an ACK.
   @Override public void sent(String line){main.post(()->{if(token==generation){addLog("TX  "+line);if(AprsProtocol.parsePosition(line)!=null){positionQueued=false;positionSentAt=System.currentTimeMillis();positionState="Konum APRS-IS bağlantısına yazıldı · "+new SimpleDateFormat("HH:mm:ss",Locale.ROOT).format(new Date(positionSentAt));}for(Entry message:messages)if(message.outgoing&&message.status.equals("Kuyrukta")&&line.endsWith("{"+message.id)){message.status="Gönderildi · ACK bekleniyor";}messageRevision++;saveMessages();changed();}});}});
  // disconnectInternal raises generation past the old client's token, then generation=token; e.g.
  // generation 4 gives token 5, the old client's 4-token callbacks are ignored, and the new
  // client's match 5. Our own call is removed from the station list.
  disconnectInternal(); generation=token; ownCall=call; stations.remove(call); stationElapsed.remove(call); state= "Bağlanıyor…"; active=true; verified=false; client=next;
  // On failure the half-started session is torn down before the exception reaches the caller.
  try{ startForegroundService(new Intent(this,AprsService.class).setAction("START")); startForeground(73,notification()); next.start(); }
  catch(RuntimeException x){disconnect();throw x;}
  changed();
 }
 /**
  * Any message still queued or waiting for an ACK gets a final status here, because the flow's
  * session ends and no acknowledgement from this connection can arrive later.
  */
 private void disconnectInternal(){if(positionQueued){positionQueued=false;positionState="Konum gönderilemedi · bağlantı kapandı.";}sos=false;thursdayEnabled=false;beaconEnabled=false;main.removeCallbacks(beaconTick);main.removeCallbacks(thursdayTick);for(Entry message:flow.endSession())message.status=message.status.equals("Kuyrukta")?"Gönderilemedi · bağlantı kapandı":"ACK bekleme bitti · bağlantı kapandı";generation++; if(client!=null){client.close();client=null;} verified=false;active=false;for(Entry m:messages)if(m.status.equals("Kuyrukta"))m.status="Gönderilemedi · bağlantı kapandı";messageRevision++;saveMessages();stopForeground(true);stopSelf();}
 /**
  * disconnectInternal leaves state unchanged, so callers that want a different message set it
  * afterwards.
  */
 public void disconnect(){disconnectInternal();state="Bağlantı kapalı";addLog(state);changed();}

 public void sendMessage(String target,String message){
  if(client==null)throw new IllegalStateException("Önce APRS bağlantısını açın.");
  // Five hex characters from a random UUID, drawn again while any stored message already uses that
  // id.
  String id;do{id=UUID.randomUUID().toString().replace("-","").substring(0,5);}while(hasMessageId(id));
  String packet=AprsProtocol.message(ownCall,target,message,id);
  // Checked before sending, so a full ACK queue refuses the message without anything reaching the
  // server.
  if(!flow.hasCapacity())throw new IllegalStateException("Çok sayıda onay bekleyen mesaj var.");
  // The stored call is trimmed and upper-cased so replies and ACKs from that station fall into the
  // same conversation.
  client.send(packet); Entry entry=new Entry(target.trim().toUpperCase(Locale.ROOT),AprsProtocol.radioText(message).trim(),id,"Kuyrukta",true,System.currentTimeMillis()); messages.add(entry);flow.queued(id,entry.call,entry);trimMessages();messageRevision++;saveMessages();changed();
 }
 private boolean hasMessageId(String id){for(Entry message:messages)if(id.equals(message.id))return true;return false;}
 /**
  * Requires a verified session.
  */
 public void beacon(double lat,double lon,String comment){requireVerified();client.send(AprsProtocol.beacon(ownCall,lat,lon,comment,prefs.getString("symbol",">")));positionQueued=true;positionState="Konum gönderim kuyruğunda…";addLog("Konum paketi gönderim kuyruğuna eklendi.");changed();}
 /**
  * Remove-then-put moves a re-heard station to the end of the LinkedHashMap, so the first key is
  * always the least recently heard and is evicted above 1000 stations. Our own position and
  * latitudes beyond ±85.0511 are ignored.
  */
 private void process(String line){packets++;addLog("RX  "+line);AprsProtocol.Position pos=AprsProtocol.parsePosition(line);if(pos!=null&&!pos.call().equals(ownCall)&&Math.abs(pos.lat())<=85.0511){stations.remove(pos.call());stations.put(pos.call(),new Station(pos.call(),pos.lat(),pos.lon(),System.currentTimeMillis()));stationElapsed.put(pos.call(),elapsed.getAsLong());while(stations.size()>1000){String oldest=stations.keySet().iterator().next();stations.remove(oldest);stationElapsed.remove(oldest);}}
  // ACK and reject packets update the matching outgoing entry. Incoming messages with an id are
  // acknowledged even if they are duplicates; only unseen ones are stored. Auto-reply skips the
  // listed service calls and AA:-prefixed texts, and flow.canReply limits how often one sender is
  // answered. The SOS text replaces the configured reply while SOS is on.
  AprsProtocol.Message msg=AprsProtocol.parseMessage(line,ownCall);if(msg!=null){if(!msg.kind().equals("message")){Entry delivery=flow.acknowledge(msg.sender(),msg.id());if(delivery!=null)delivery.status= msg.kind().equals("ack")?"Teslim onayı alındı":"Alıcı reddetti";}else{if(msg.id()!=null&&verified&&client!=null)try{client.send(AprsProtocol.acknowledgement(ownCall,msg.sender(),msg.id()));}catch(RuntimeException ignored){}long time=System.currentTimeMillis(); if(flow.unseen(msg.sender(),msg.id(),msg.text())){Entry entry=new Entry(msg.sender(),msg.text(),msg.id(),"Alındı",false,time);entry.unread=!displayed(msg.sender());messages.add(entry);trimMessages();if(entry.unread)notifyMessage(msg.sender(),msg.text());if(verified&&(sos||prefs.getBoolean("autoReply",false))&&!Arrays.asList("ANSRVR","BLN","SERVER").contains(msg.sender())&&!msg.text().startsWith("AA:")&&flow.canReply(msg.sender())){String answer=sos?"AA: S.O.S! Lutfen acil durum frekansini dinleyin.":prefs.getString("reply","AA: QSL, MSG RCVD. TNX! 73 de {mycall}").replace("{mycall}",ownCall).replace("{sender}",msg.sender());try{sendMessage(msg.sender(),answer);flow.replied(msg.sender());}catch(RuntimeException ex){addLog("Otomatik yanıt: "+ex.getMessage());}}}}messageRevision++;saveMessages();}
  changed(); }
 /**
  * Does nothing when the sound setting is off. A missing notification permission surfaces as
  * SecurityException and is ignored; the message stays stored as unread.
  */
 private void notifyMessage(String sender,String text){if(!prefs.getBoolean("sound",true))return;Intent intent=new Intent(this,MainActivity.class).putExtra("page","Mesajlar").putExtra("target",sender).putExtra("conversation",sender).setData(Uri.parse("obronex://chat/"+sender)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);PendingIntent open=PendingIntent.getActivity(this,12,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);try{getSystemService(NotificationManager.class).notify(sender,75,new Notification.Builder(this,"messages").setSmallIcon(R.drawable.ic_launcher).setContentTitle("APRS · "+sender).setContentText(text).setNumber(unreadCount(sender)).setContentIntent(open).setAutoCancel(true).build());}catch(SecurityException ignored){}}

 /**
  * Coordinates are checked by AprsProtocol before the range check; e.g. 41.0, 29.0, 50 km gives
  * the filter r/41.0000/29.0000/50.
  */
 public void setRadar(double lat,double lon,int km){AprsProtocol.coordinates(lat,lon);if(km<1||km>1500)throw new IllegalArgumentException("Radar 1–1500 km olmalı.");if(client!=null)client.setFilter(String.format(Locale.ROOT,"r/%.4f/%.4f/%d",lat,lon,km));}
 /**
  * A second call stops the beacon. Starting needs a verified session, a stored latitude and an
  * interval of 10–86400 s (default 30), then sends one beacon immediately.
  */
 public void toggleBeacon(){if(beaconEnabled){beaconEnabled=false;main.removeCallbacks(beaconTick);changed();return;}requireVerified();if(!prefs.contains("lat"))throw new IllegalArgumentException("Önce istasyon konumunu girin.");int interval=prefs.getInt("beaconInterval",30);if(interval<10||interval>86400)throw new IllegalArgumentException("Beacon 10–86400 saniye olmalı.");beaconEnabled=true;beaconTick.run();changed();}
 /**
  * While unverified the tick skips sending but still reschedules itself; any exception stops the
  * beacon and logs why.
  */
 private final Runnable beaconTick=new Runnable(){@Override public void run(){if(!beaconEnabled)return;try{if(verified)beacon(prefs.getFloat("lat",0),prefs.getFloat("lon",0),sos?"S.O.S - ACIL DURUM / LUTFEN YARDIM EDIN!":prefs.getString("comment","ObroNex Android"));main.postDelayed(this,prefs.getInt("beaconInterval",30)*1000L);}catch(RuntimeException x){beaconEnabled=false;addLog("Beacon durdu: "+x.getMessage());changed();}}};
 private void requireVerified(){if(!verified||client==null)throw new IllegalStateException("Önce doğrulanmış APRS bağlantısı kurun.");}
 /**
  * Starting requires a verified session; stopping does not.
  */
 public void toggleThursday(){if(thursdayEnabled){thursdayEnabled=false;main.removeCallbacks(thursdayTick);}else{requireVerified();thursdayEnabled=true;thursdayTick.run();}changed();}
 /**
  * Sends the CQ text to ANSRVR every 900,000 ms (15 minutes) while verified; any exception stops
  * the cycle and logs why.
  */
 private final Runnable thursdayTick=new Runnable(){@Override public void run(){if(!thursdayEnabled)return;try{if(verified)sendMessage("ANSRVR","CQ HOTG TURKIYE 73!");main.postDelayed(this,900_000);}catch(RuntimeException x){thursdayEnabled=false;addLog("APRS Thursday durdu: "+x.getMessage());changed();}}};
 /**
  * Turning SOS on sends the broadcast first, so if sending throws, sos stays false. Turning it off
  * needs no connection.
  */
 public void toggleSos(){String text;if(sos){sos=false;text="SOS kapatıldı.";}else{requireVerified();sendMessage("ALL","S.O.S DEPREM/ACIL DURUM! LUTFEN YARDIM EDIN!");sos=true;text="SOS etkin. Konum açıklaması ve otomatik yanıt acil durum metnini kullanıyor.";}addLog(text);changed();}
 /**
  * Dropped outgoing entries are also removed from the flow so it does not hold a reference to a
  * message no longer in the list.
  */
 private void trimMessages(){while(messages.size()>MAX_MESSAGES){Entry removed=messages.remove(0);if(removed.outgoing)flow.forget(removed.id);}}
 /**
  * Encodes newest first, skipping any row that alone could not fit and stopping at the first that
  * would overflow; total starts at 2 for the brackets and adds a comma for each extra row. Rows of
  * 100 and 50 bytes give 2+100=102, then 102+51=153. addFirst restores oldest-to-newest order.
  */
 private static byte[] messageSnapshot(List<Entry> values)throws JSONException{int count=Math.min(MAX_MESSAGES,values.size());ArrayDeque<byte[]> encoded=new ArrayDeque<>();int total=2;for(int i=values.size()-1;i>=values.size()-count;i--){byte[] row=values.get(i).json().toString().getBytes(StandardCharsets.UTF_8);if(row.length>MAX_HISTORY_BYTES-2)continue;int need=row.length+(encoded.isEmpty()?0:1);if(total+need>MAX_HISTORY_BYTES)break;encoded.addFirst(row);total+=need;}
  ByteArrayOutputStream stream=new ByteArrayOutputStream(total);stream.write('[');boolean first=true;for(byte[] row:encoded){if(!first)stream.write(',');stream.write(row,0,row.length);first=false;}stream.write(']');return stream.toByteArray();}
 /**
  * AtomicFile writes a new file and swaps it in, so a failed write leaves the previous history
  * intact.
  */
 private void saveMessages(){try{byte[] bytes=messageSnapshot(messages);AtomicFile destination=new AtomicFile(new File(getFilesDir(),"messages.json"));FileOutputStream out=null;try{out=destination.startWrite();out.write(bytes);destination.finishWrite(out);}catch(IOException ignored){if(out!=null)destination.failWrite(out);} }catch(JSONException ignored){}}
 /**
  * Any read or parse failure leaves the history empty; a bad single row is skipped. Pending
  * statuses are rewritten because the session they belonged to no longer exists, and only incoming
  * entries can be unread.
  */
 private void loadMessages(){try(FileInputStream in=new AtomicFile(new File(getFilesDir(),"messages.json")).openRead()){ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int read;while((read=in.read(buffer))!=-1){bytes.write(buffer,0,read);if(bytes.size()>MAX_HISTORY_BYTES)throw new IOException("Geçmiş sınırı aşıldı");}JSONArray array=new JSONArray(new String(bytes.toByteArray(),StandardCharsets.UTF_8));for(int i=Math.max(0,array.length()-MAX_MESSAGES);i<array.length();i++){JSONObject item=array.optJSONObject(i);if(item==null)continue;try{String status=item.optString("status");if(status.equals("Kuyrukta")||status.equals("Gönderildi · ACK bekleniyor"))status="Gönderim tamamlanmadı";Entry entry=new Entry(item.getString("call"),item.getString("text"),item.isNull("id")?null:item.optString("id",null),status,item.getBoolean("outgoing"),item.getLong("time"));entry.unread=!entry.outgoing&&item.optBoolean("unread",false);messages.add(entry);}catch(JSONException ignored){}}}catch(Exception ignored){}}
 /**
  * The state set by disconnect is replaced with the timeout text.
  */
 @Override public void onTimeout(int startId,int type){disconnect();state="Android arka plan süresi doldu. Yeniden bağlanabilirsiniz.";changed();}
 /**
  * Clearing listeners and readers after the callbacks are removed means no observer runs once the
  * service is gone.
  */
 @Override public void onDestroy(){disconnectInternal();main.removeCallbacksAndMessages(null);listeners.clear();messageReaders.clear();super.onDestroy();}
 public final class LocalBinder extends Binder{public AprsService service(){return AprsService.this;}}
 /**
  * Equality and hash cover all four fields, so a station re-heard at a new time or place counts as
  * a different value.
  */
 public static final class Station{private final String call;private final double lat;private final double lon;private final long seen;public Station(String call,double lat,double lon,long seen){this.call=call;this.lat=lat;this.lon=lon;this.seen=seen;}public String call(){return call;}public double lat(){return lat;}public double lon(){return lon;}public long seen(){return seen;}@Override public boolean equals(Object other){return other instanceof Station s&&seen==s.seen&&lat==s.lat&&lon==s.lon&&Objects.equals(call,s.call);}@Override public int hashCode(){return StationHash.hash(seen,lat,lon,call);}@Override public String toString(){return "Station[call="+call+", lat="+lat+", lon="+lon+", seen="+seen+"]";}}
 public static final class Entry { public String call,text,id,status; public boolean outgoing,unread; public long time;
  /**
   * json() writes the keys loadMessages reads back; a null id is stored as JSON null.
   */
  Entry(String call,String text,String id,String status,boolean outgoing,long time){this.call=call;this.text=text;this.id=id;this.status=status;this.outgoing=outgoing;this.time=time;} JSONObject json()throws JSONException{return new JSONObject().put("call",call).put("text",text).put("id",id).put("status",status).put("outgoing",outgoing).put("unread",unread).put("time",time);}}
}
