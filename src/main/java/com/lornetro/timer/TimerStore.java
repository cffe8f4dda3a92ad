/*
 * Keeps the app's timers and presets in memory and in one JSON file, loading once on a background
 * worker and running every mutation on that same worker. Each mutation runs a Change on copies of
 * the lists, validates them, writes the file atomically and only then swaps the copies in, so a
 * failed save leaves memory and disk as they were. Readers get deep copies under the object lock.
 * Callers wait for loading through ready and get results on the main thread through Callback.
 * After each commit the main thread resyncs alarms and widgets.
 */
package com.lornetro.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimerStore {
    /**
     * The single-thread worker runs load and every change one at a time. The constructor queues
     * load first, so no change can run before loading ends.
     */
    private static volatile TimerStore instance; private final Context context; private final AtomicFile file; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Once published, these lists are replaced as a whole under the lock and are not mutated in
     * place.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private ArrayList<TimerItem> instruments = new ArrayList<>(); private ArrayList<TimerItem> templates = new ArrayList<>();
    /**
     * boot holds the system boot count, or -1 when it can't be read. revision rises on each load,
     * commit and failed change, so observers can detect updates.
     */
    private final ArrayList<Runnable> waiting = new ArrayList<>(); private boolean initialized = false; private String loadError, saveError, recoveryWarning; private int boot; private long revision = 0;
    /**
     * Runs on the main thread. The error is null on success, and the identity is null when a
     * change made no difference.
     */
    public interface Callback { void complete(String identity, String error); }
    /**
     * Mutates the given copies and returns the affected id. Returning null skips validation and
     * saving, and throwing aborts the whole change.
     */
    private interface Change { String apply(ArrayList<TimerItem> instruments, ArrayList<TimerItem> templates) throws Exception; }

    private TimerStore(Context context){this.context=context;file=new AtomicFile(new File(context.getFilesDir(),"timers-v1.json"));boot=-1;try{boot=Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1);}catch(Exception ignored){}worker.execute(this::load);}
    public static TimerStore get(Context c){if(instance==null)synchronized(TimerStore.class){if(instance==null)instance=new TimerStore(c.getApplicationContext());}return instance;}
    public static SharedPreferences preferences(Context c){return c.getApplicationContext().getSharedPreferences("lornetro_settings",Context.MODE_PRIVATE);}
    /**
     * A first run, with neither the base file nor its .bak present, seeds 5 and 10 minute breaks,
     * a 25 minute "Focus" (1,500,000 ms) and a stopwatch, then writes them. If the boot differs,
     * the boot is unknown, or elapsed time is behind the anchor, a running timer adds the wall
     * time since anchorWall (never negative). A countdown is then capped at its duration: 100,000
     * ms accumulated plus 700,000 ms elapsed on a 600,000 ms timer gives 600,000. It also gets new
     * anchors and a new runId, so expire calls carrying the old runId are ignored. On failure the
     * lists stay empty and loadError blocks every later change.
     */
    private void load(){ArrayList<TimerItem>items=new ArrayList<>(),presets=new ArrayList<>();String error=null,warning=null;try{if(!file.getBaseFile().exists()&&!new File(file.getBaseFile().getPath()+".bak").exists()){for(int m:new int[]{5,10,25}){TimerItem p=new TimerItem();p.name=m==25?"Focus":"Break "+m+" minutes";p.durationMs=m*60_000L;presets.add(p);}TimerItem w=new TimerItem();w.name="Stopwatch";w.stopwatch=true;w.durationMs=0;w.face="stopwatch";presets.add(w);persist(items,presets);}else{if(file.getBaseFile().length()>4_194_304||new File(file.getBaseFile().getPath()+".bak").length()>4_194_304)throw new IOException("Saved data exceeds the safe size limit.");JSONObject root=new JSONObject(new String(file.readFully(),StandardCharsets.UTF_8));if(root.getInt("schema")!=1)throw new IllegalArgumentException("Unsupported saved-data version.");items=decode(root.getJSONArray("items"),false);presets=decode(root.getJSONArray("presets"),true);HashSet<String>ids=new HashSet<>();for(TimerItem t:items)if(!ids.add(t.id))throw new IllegalArgumentException("Duplicate timer identity.");for(TimerItem t:presets)if(!ids.add(t.id))throw new IllegalArgumentException("Duplicate preset identity.");long now=SystemClock.elapsedRealtime(),wall=System.currentTimeMillis();for(TimerItem t:items){if(!t.state.equals("running"))continue;boolean sameBoot=boot>=0&&t.bootCount==boot&&now>=t.anchorElapsed;if(!sameBoot){long delta=Math.max(0,wall-t.anchorWall);t.accumulatedMs=add(t.accumulatedMs,delta);if(!t.stopwatch)t.accumulatedMs=Math.min(t.durationMs,t.accumulatedMs);t.anchorElapsed=now;t.anchorWall=wall;t.bootCount=boot;t.runId=UUID.randomUUID().toString();warning="Running clocks were recovered using wall time after a reboot or unknown boot. Check time accuracy if the device clock changed.";}}}}catch(Exception e){error="Saved timers could not be loaded. Original data was preserved. "+message(e);}synchronized(this){if(error==null){instruments=items;templates=presets;}loadError=error;recoveryWarning=warning;initialized=true;revision++;}main.post(()->{ArrayList<Runnable>calls;synchronized(TimerStore.this){calls=new ArrayList<>(waiting);waiting.clear();}for(Runnable r:calls)r.run();if(loadError()==null){TimerAlarms.sync(context);TimerWidgetProvider.updateAll(context);}});}
    /**
     * Saturates at Long.MAX_VALUE instead of wrapping. The only caller passes a non-negative b.
     */
    private static long add(long a,long b){return a>Long.MAX_VALUE-b?Long.MAX_VALUE:a+b;}
    /**
     * Each array is capped at 500 entries. A preset must be "ready", with zero accumulated time
     * and no laps.
     */
    private static ArrayList<TimerItem> decode(JSONArray a,boolean preset)throws Exception{if(a.length()>500)throw new IllegalArgumentException("Saved library is too large.");ArrayList<TimerItem>out=new ArrayList<>();for(int i=0;i<a.length();i++){TimerItem t=TimerItem.from(a.getJSONObject(i));if(preset&&(!t.state.equals("ready")||t.accumulatedMs!=0||!t.laps.isEmpty()))throw new IllegalArgumentException("Preset contains running state.");out.add(t);}return out;}
    /**
     * Checking initialized and queuing under the same lock means a runnable can't slip in after
     * load has drained the queue.
     */
    public void ready(Runnable r){boolean done;synchronized(this){done=initialized;if(!done)waiting.add(r);}if(done)main.post(r);}
    public synchronized long revision(){return revision;}public synchronized String loadError(){return loadError;}public synchronized String saveError(){return saveError;}public synchronized String recoveryWarning(){return recoveryWarning;}
    /**
     * Deep copies keep callers and Change operations away from the published lists.
     */
    private static ArrayList<TimerItem> copies(List<TimerItem> a){ArrayList<TimerItem>out=new ArrayList<>();for(TimerItem t:a)out.add(t.copy());return out;}
    public synchronized List<TimerItem> items(){return copies(instruments);}public synchronized List<TimerItem> presets(){return copies(templates);}    public synchronized TimerItem find(String id){TimerItem t=lookup(instruments,id);return t==null?null:t.copy();}private static TimerItem lookup(List<TimerItem>a,String id){for(TimerItem t:a)if(t.id.equals(id))return t;return null;}
    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private void result(Callback c,String id,String e){if(c!=null)main.post(()->c.complete(id,e));}private static String message(Exception e){return e.getMessage()==null?e.getClass().getSimpleName():e.getMessage();}
    /**
     * The lock is held only while copying and swapping, so reads continue during apply and
     * persist. A countdown counts as audible when it isn't Silent, its volume is above zero, and
     * it is running or finished but unacknowledged; more than 16 aborts the change. A message of
     * exactly "ignored" leaves saveError alone but still reaches the callback.
     * TimerAlarms.completed fires only for timers that newly became finished, or that finished on
     * a new runId, compared with the before snapshot.
     */
    private void change(Change operation,Callback callback){worker.execute(()->{ArrayList<TimerItem>before,after,presets;String id=null;synchronized(this){if(loadError!=null){result(callback,null,loadError);return;}before=copies(instruments);after=copies(instruments);presets=copies(templates);}try{id=operation.apply(after,presets);if(id==null){result(callback,null,null);return;}int audible=0;for(TimerItem t:after){t.validate();if(!t.stopwatch&&!t.sound.equals("Silent")&&t.volume>0&&(t.state.equals("running")||(t.state.equals("finished")&&!t.acknowledged)))audible++;}if(audible>16)throw new IllegalArgumentException("Dismiss an alarm or pause a timer first. Up to 16 audible countdowns may be active; Silent clocks remain available.");for(TimerItem t:presets)t.validate();persist(after,presets);synchronized(this){instruments=after;templates=presets;saveError=null;revision++;}String affected=id;main.post(()->{TimerAlarms.sync(context);TimerWidgetProvider.updateAll(context);for(TimerItem t:after){TimerItem old=lookup(before,t.id);if(t.state.equals("finished")&&!t.acknowledged&&(old==null||!old.state.equals("finished")||!old.runId.equals(t.runId)))TimerAlarms.completed(context,t.copy());}if(callback!=null)callback.complete(affected,null);});}catch(Exception e){String m=message(e);synchronized(this){if(!m.equals("ignored"))saveError=m;revision++;}result(callback,id,m);}});}
    /**
     * If writing fails, failWrite keeps the previous file, and the wrapped IOException stops
     * change before the lists are swapped.
     */
    private void persist(List<TimerItem>a,List<TimerItem>p)throws Exception{JSONObject root=new JSONObject().put("schema",1);JSONArray i=new JSONArray(),pr=new JSONArray();for(TimerItem t:a)i.put(t.json());for(TimerItem t:p)pr.put(t.json());root.put("items",i).put("presets",pr);byte[]bytes=root.toString().getBytes(StandardCharsets.UTF_8);FileOutputStream out=null;try{out=file.startWrite();out.write(bytes);file.finishWrite(out);}catch(Exception e){if(out!=null)file.failWrite(out);throw new IOException("Save failed; the requested change was not applied. Previous saved data was preserved. "+message(e),e);}}
    /**
     * Gives the copy new identities and a cleared run state. acknowledged is true so a new
     * instance never counts as an unacknowledged alarm. A stopwatch is forced to duration 0 and
     * the "stopwatch" face.
     */
    private static TimerItem fresh(TimerItem plan){TimerItem t=plan.copy();t.id=UUID.randomUUID().toString();t.runId=UUID.randomUUID().toString();t.name=t.name.trim();t.durationMs=t.stopwatch?0:t.durationMs;t.face=t.stopwatch?"stopwatch":t.face;t.state="ready";t.accumulatedMs=0;t.anchorElapsed=0;t.anchorWall=0;t.acknowledged=true;t.laps.clear();t.validate();return t;}
    /**
     * The plan is copied at call time, so later caller edits don't affect the queued change. The
     * library holds at most 100 instruments.
     */
    public void create(TimerItem plan,Callback callback){TimerItem given=plan.copy();change((a,p)->{if(a.size()>=100)throw new IllegalArgumentException("The library limit is 100 instruments.");TimerItem t=fresh(given);a.add(t);return t.id;},callback);}
    /**
     * The timer resets only when its kind or effective duration changes. Going from 10 to 5
     * minutes resets it, while a rename or a new sound keeps it running.
     */
    public void edit(TimerItem plan,Callback callback){TimerItem given=plan.copy();change((a,p)->{TimerItem t=lookup(a,given.id);if(t==null)throw new IllegalArgumentException("Timer was removed.");boolean reset=t.stopwatch!=given.stopwatch||t.durationMs!=(given.stopwatch?0:given.durationMs);t.name=given.name.trim();t.face=given.stopwatch?"stopwatch":given.face;t.theme=given.theme;t.sound=given.sound;t.volume=given.volume;t.repeat=given.repeat;t.stopwatch=given.stopwatch;t.durationMs=t.stopwatch?0:given.durationMs;if(reset)TimerMath.action(t,"reset",SystemClock.elapsedRealtime(),System.currentTimeMillis(),boot);t.validate();return t.id;},callback);}
    /**
     * A stale expectedRunId throws "ignored", so the callback gets that text but saveError is
     * untouched. When TimerMath.action returns false the command returns null, and nothing is
     * saved.
     */
    public void control(String id,String command,Callback callback){control(id,null,command,callback);}public void control(String id,String expectedRunId,String command,Callback callback){change((a,p)->{TimerItem t=lookup(a,id);if(t==null)throw new IllegalArgumentException("Timer was removed.");if(expectedRunId!=null&&!expectedRunId.equals(t.runId))throw new IllegalArgumentException("ignored");if(command.equals("delete")){a.remove(t);return id;}return TimerMath.action(t,command,SystemClock.elapsedRealtime(),System.currentTimeMillis(),boot)?id:null;},callback);}
    /**
     * expire needs a matching runId and an actual state change, otherwise it ends quietly as
     * "ignored". reconcile expires every due timer and returns the marker "reconcile" instead of
     * one id. savePreset removes the old preset before checking the limit of 200, so replacing one
     * at the limit succeeds while adding a new one fails. The replacement keeps the old id.
     */
    public void expire(String id,String runId,Callback callback){change((a,p)->{TimerItem t=lookup(a,id);if(t==null||!t.runId.equals(runId)||!TimerMath.action(t,"expire",SystemClock.elapsedRealtime(),System.currentTimeMillis(),boot))throw new IllegalArgumentException("ignored");return id;},callback);}public void reconcile(Callback callback){change((a,p)->{boolean changed=false;long elapsed=SystemClock.elapsedRealtime();for(TimerItem t:a)changed |= TimerMath.action(t,"expire",elapsed,System.currentTimeMillis(),boot);return changed?"reconcile":null;},callback);}    public void savePreset(String presetId,TimerItem plan,Callback callback){TimerItem given=plan.copy();change((a,p)->{TimerItem t=fresh(given);if(presetId!=null){TimerItem old=lookup(p,presetId);if(old==null)throw new IllegalArgumentException("Preset was removed.");p.remove(old);t.id=presetId;}if(p.size()>=200)throw new IllegalArgumentException("Preset limit reached.");p.add(t);return t.id;},callback);}
    /**
     * Deleting a preset that is already gone returns null, so nothing is saved and the callback
     * gets two nulls.
     */
    public void deletePreset(String id,Callback callback){change((a,p)->{TimerItem t=lookup(p,id);if(t==null)return null;p.remove(t);return id;},callback);}
    /**
     * The new instrument is a fresh copy of the preset with its own id, and the preset itself
     * stays unchanged.
     */
    public void launchPreset(String id,Callback callback){change((a,p)->{TimerItem preset=lookup(p,id);if(preset==null)throw new IllegalArgumentException("Preset was removed.");if(a.size()>=100)throw new IllegalArgumentException("Library limit reached.");TimerItem t=fresh(preset);a.add(t);return t.id;},callback);}
}
