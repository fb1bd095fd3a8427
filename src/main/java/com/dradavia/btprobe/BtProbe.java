/*
 * Diagnostic screen for a Bluetooth LE remote: it scans for devices, bonds with the one the user
 * taps, connects over GATT and logs everything it receives. Pairing runs through the bondRx
 * receiver, which starts startGatt once bonding finishes. The connection callback then discovers
 * services, queues the notify characteristics and subscribes to them one at a time through
 * nextSub. Each key press also sends the next byte sequence from CMDS to an fd01 characteristic.
 * All log and status text goes to the main thread through the ui handler, because the Bluetooth
 * callbacks arrive on other threads.
 */
package com.dradavia.btprobe;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings({"deprecation"})
public class BtProbe extends Activity {

    // Every view update and every delayed step is posted here, so fields like gatt, queue and qi
    // are mostly touched in posted order rather than concurrently.
    Handler ui = new Handler(Looper.getMainLooper());
    // Holds the whole log since the last clear; the clear button empties it and save writes it to
    // disk.
    StringBuilder sb = new StringBuilder();
    TextView tv, last; LinearLayout list; ScrollView sv;
    BluetoothAdapter ad; ScanCallback cb; BluetoothGatt gatt;
    BluetoothDevice lastDev; boolean scanning=false, connected=false;
    // pk is one running counter shared by key events and incoming notifications, so numbers from
    // both sources interleave in the log.
    int pk=0, subOk=0, subFail=0, cmdIdx=0;
    // Addresses already listed during the current scan, so repeated advertisements add only one
    // button per device.
    ArrayList<String> seen = new ArrayList<>();
    // Sent in rotation, one entry per key press, through cmd.
    byte[][] CMDS = {{0x01},{0x55},{(byte)0xAA},{(byte)0xA1},{0x02,0x01},{0x01,0x00},{0x7E,0x01}};
    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    // Reacts to every bond-state change; only the transition to bonded continues the flow by
    // connecting.
    BroadcastReceiver bondRx = new BroadcastReceiver() {
        public void onReceive(Context c, Intent it) {
            BluetoothDevice d = it.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (d == null) return;
            int st = d.getBondState();
            log("配对状态="+st+(st==BluetoothDevice.BOND_BONDING?"（配对中，码 0000）":st==BluetoothDevice.BOND_BONDED?"（已配对）":"（已解除）"));
            if (st == BluetoothDevice.BOND_BONDED) {
                setLast("配对成功，正在连接…先别按键", 0xFF9AE6B4);
                log("配对成功(=12)，1 秒后连接");
                // The connection starts one second after bonding completes, not immediately.
                ui.postDelayed(new Runnable(){public void run(){startGatt(d);}}, 1000);
            }
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0E1116);
        LinearLayout bar = new LinearLayout(this); bar.setPadding(8,8,8,8);
        Button bs = new Button(this); bs.setText("扫描"); bs.setTextSize(14);
        bs.setOnClickListener(new View.OnClickListener(){public void onClick(View v){startScan();}});
        bar.addView(bs, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        Button bc = new Button(this); bc.setText("清屏"); bc.setTextSize(14);
        bc.setOnClickListener(new View.OnClickListener(){public void onClick(View v){sb.setLength(0); tv.setText("");}});
        bar.addView(bc, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        Button bv = new Button(this); bv.setText("存盘"); bv.setTextSize(14);
        bv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){save();}});
        bar.addView(bv, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        root.addView(bar);
        last = new TextView(this); last.setTextSize(28); last.setPadding(16,18,16,18);
        last.setText("点「扫描」，然后点列表里的遥控器"); last.setTextColor(0xFFFFD166); last.setBackgroundColor(0xFF1A1F27);
        root.addView(last);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list);
        sv = new ScrollView(this); tv = new TextView(this);
        tv.setTextColor(0xFF8B949E); tv.setTextSize(13); tv.setPadding(12,8,12,8); tv.setTextIsSelectable(true);
        sv.addView(tv); root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        // The request codes 7 and 8 are not checked anywhere, so a denial only shows up as an
        // empty scan.
        if (Build.VERSION.SDK_INT>=23) requestPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},7);
        BluetoothManager m = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        ad = m!=null?m.getAdapter():null;
        ui.postDelayed(new Runnable(){public void run(){
            // Registered 200 ms after startup; a failure here is swallowed, and then bonding never
            // leads to a connection.
            try{registerReceiver(bondRx,new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));}catch(Throwable t){}
        }}, 200);
        log("提示：遥控器不按键时不广播。点扫描前按住【菜单+返回】让红灯闪");
        autoConnectSaved();
    }
    // Releases what the screen started: pending steps, the bond receiver, a running scan and the
    // link.
    @Override protected void onDestroy(){
        if(scanning) stopScan();
        ui.removeCallbacksAndMessages(null);
        try{unregisterReceiver(bondRx);}catch(Throwable t){}
        if (gatt!=null){ try{gatt.close();}catch(Throwable t){} gatt=null; }
        super.onDestroy();
    }

    // 按 UUID 找到 fd01 特征，写入一组命令字节
    void cmd(byte[] seq) {
        // Scans every service and writes to the first characteristic whose UUID starts with
        // 0000fd01, then returns. It writes without response, so the logged true or false only
        // says whether the write was queued.
        try {
            if (gatt==null) { log("没链路，发不了命令"); return; }
            for (BluetoothGattService s : gatt.getServices())
                for (BluetoothGattCharacteristic c : s.getCharacteristics())
                    if (c.getUuid().toString().toLowerCase().startsWith("0000fd01")) {
                        c.setValue(seq); c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        boolean ok = gatt.writeCharacteristic(c);
                        log("发 fd01 "+hex(seq)+" -> "+ok); return;
                    }
            log("找不到 fd01");
        } catch(Throwable t){log("发命令异常 "+t);}
    }
    public boolean dispatchKeyEvent(final KeyEvent e) {
        if (e.getAction()==KeyEvent.ACTION_DOWN) {
            // Only the first down event of a press rotates the command, so a long press sends one
            // sequence. cmdIdx keeps growing, and the modulo wraps it: the eighth press sends
            // CMDS[0] again.
            if (e.getRepeatCount()==0) {   // 每次按下轮流试发一组命令（长按只算一次）
                final byte[] cmd = CMDS[cmdIdx % CMDS.length]; cmdIdx++;
                log("F5 按下 → 试发第 "+cmdIdx+" 组命令");
                // The write is deferred 60 ms through the handler instead of being issued inside
                // key dispatch.
                ui.postDelayed(new Runnable(){public void run(){cmd(cmd);}}, 60);
            }
            // Repeats from a held key still count and update the display, even though they send
            // nothing.
            pk++; setLast("#"+pk+"  按键\nkeyCode="+e.getKeyCode()+" ("+KeyEvent.keyCodeToString(e.getKeyCode())+")\nscanCode="+e.getScanCode(), 0xFF7CFC00);
            log("#"+pk+" 系统按键 keyCode="+e.getKeyCode()+" scanCode="+e.getScanCode());
        }
        // Only BACK reaches the default handling, so the activity can still be closed. Every other
        // key is consumed here.
        if (e.getKeyCode()==KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
        return true;
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent e){
        if (keyCode==KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode,e);
        pk++; setLast("#"+pk+"  onKeyDown\nkeyCode="+keyCode+" scanCode="+e.getScanCode(), 0xFF7CFC00);
        log("#"+pk+" onKeyDown keyCode="+keyCode);
        return true;
    }

    // Connection attempts since the last successful link; startGatt stops retrying after ten.
    int attempt=0;
    // Allows only one automatic rebond per tap after an authentication rejection. Only userTap
    // clears it.
    boolean rebonded=false;
    // Notify characteristics waiting for subscription, with qi as the index of the next one to
    // process.
    ArrayList<BluetoothGattCharacteristic> queue = new ArrayList<>();
    int qi=0;

    void userTap(final BluetoothDevice d) {
        // Clears all per-device progress so counters and the queue from a previous remote don't
        // leak into this one.
        lastDev=d; pk=0; subOk=0; subFail=0; attempt=0; rebonded=false; qi=0; queue.clear();
        int st = d.getBondState();
        log("点 "+d.getAddress()+" 配对状态="+st);
        if (st==BluetoothDevice.BOND_BONDED){
            // 已配对的设备先删配对再重配一次
            setLast("先删除手机里的旧配对，再重配一次…\n请按住【菜单+返回】保持红灯闪", 0xFFFFD166);
            // An existing bond is always removed and redone, never reused, so fresh keys are
            // exchanged.
            ui.postDelayed(new Runnable(){public void run(){rebond(d);}}, 400);
        } else {
            setLast("正在配对：按住【菜单+返回】红灯闪\n手机弹框点「配对」，码 0000", 0xFFFFD166);
            try{d.createBond();}catch(Throwable t){log("createBond 失败 "+t);}
        }
    }

    // 删掉旧配对 → 再 createBond
    void rebond(final BluetoothDevice d){
        // removeBond isn't a public method, so it is found by reflection. If that fails, the error
        // is logged and createBond is still attempted.
        try{ d.getClass().getMethod("removeBond").invoke(d); log("已删除手机里的旧配对，红灯闪时正在重新配对"); }
        catch(Throwable t){log("removeBond 失败 "+t);}
        // Drops the old link so a later startGatt does not reuse it with stale keys.
        if (gatt!=null){ try{gatt.close();}catch(Throwable t){} gatt=null; }
        ui.postDelayed(new Runnable(){public void run(){
            // The 1.2 s gap gives the unbond time to finish first. When the new bond completes,
            // bondRx starts the connection.
            try{ d.createBond(); }catch(Throwable t){log("createBond 失败 "+t);}
        }}, 1200);
    }

    // 逐个写 CCCD（onDescriptorWrite 回来再写下一个，不能并发）
    void nextSub() {
        // Keeps exactly one descriptor write in flight. Each step either ends the chain, skips
        // synchronously, or waits for onDescriptorWrite (or a 150 ms timer) before calling itself
        // again.
        try {
            if (gatt==null) return;
            if (qi >= queue.size()) {
                log("订阅全部完成：成功 "+subOk+"，失败 "+subFail);
                if (subOk>0) setLast("已订阅 "+subOk+" 个通道\n现在按绿色语音键", 0xFF7CFC00);
                else setLast("一个通道都没订上（见日志 status）", 0xFFFF6B6B);
                return;
            }
            // qi advances before the write, so a retry after a failed write moves on to the next
            // characteristic rather than repeating this one.
            BluetoothGattCharacteristic c = queue.get(qi++);
            boolean n=gatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor cd=c.getDescriptor(UUID.fromString(CCCD));
            // A characteristic without a CCCD is skipped by recursion, without counting a success
            // or a failure.
            if (cd==null){ log("  跳过 "+c.getUuid().toString().substring(4,8)+"（无 CCCD）"); nextSub(); return; }
            cd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean w=gatt.writeDescriptor(cd);
            log("  写订阅 "+c.getUuid().toString().substring(4,8)+" notify="+n+" write="+w);
            // When the write is refused outright, no callback will arrive, so the chain is
            // restarted by timer. That item counts in neither subOk nor subFail.
            if(!w){ ui.postDelayed(new Runnable(){public void run(){nextSub();}},150); }
        } catch(Throwable t){log("nextSub 异常 "+t);}
    }

    // Each call closes any previous link and schedules its own 2 s check. If still unconnected, it
    // tries again, up to attempt 10. A successful connection resets attempt to 0, which ends the
    // retries.
    void startGatt(final BluetoothDevice d) {
        attempt++;
        try{ if(gatt!=null){gatt.close();} }catch(Throwable t){}
        gatt=null;
        log("开始直连 GATT（autoConnect=false）第 "+attempt+" 次");
        setLast("正在连接（第 "+attempt+" 次）…\n同时按一下遥控器任意键", 0xFFFFD166);
        // Passing false asks for a direct connection instead of waiting in the background.
        try { gatt=d.connectGatt(BtProbe.this, false, gcb); }
        catch(Throwable t){log("connectGatt 失败 "+t); return;}
        ui.postDelayed(new Runnable(){public void run(){
            if(!connected && attempt<10){ log("第 "+attempt+" 次没连上，再试"); startGatt(d); }
        }}, 2000);
    }

    BluetoothGattCallback gcb = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt g, int status, int ns) {
            log("GATT "+(ns==BluetoothProfile.STATE_CONNECTED?"已连接":"断开")+" status="+status);
            // Any state other than connected is handled as a disconnect.
            if (ns==BluetoothProfile.STATE_CONNECTED) {
                connected=true; attempt=0;
                setLast("链路通了，正在读服务…", 0xFFFFD166);
                try{g.discoverServices();}catch(Throwable t){log("discover 失败 "+t);}
            } else {
                // The next connection restarts subscription from the beginning of a rebuilt queue.
                connected=false; qi=0;
                // The first authentication rejection triggers an automatic rebond; a second one
                // only shows advice, because rebonded is already set.
                if (status==BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION && !rebonded){
                    rebonded=true;
                    setLast("被拒：密钥和遥控器对不上\n正在自动换密钥，按住【菜单+返回】红灯闪", 0xFFFF6B6B);
                    log("status=5 密钥不匹配 → 自动删配对重配");
                    ui.postDelayed(new Runnable(){public void run(){rebond(g.getDevice());}}, 600);
                } else if (status==BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                    setLast("还是被拒（密钥冲突）\n这遥控器多半还记着电视的密钥：\n请在电视/盒子蓝牙里删掉它，再按住【菜单+返回】重配", 0xFFFF6B6B);
                }
            }
        }
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            try {
                if (status!=BluetoothGatt.GATT_SUCCESS){ setLast("读服务失败 status="+status, 0xFFFF6B6B); return; }
                // Rebuilt on every discovery. Only characteristics that can notify or indicate are
                // queued, and only those with UUID prefix fd02 or 2a4d inside services with prefix
                // 1812 or fd00.
                queue.clear();
                for (BluetoothGattService s : g.getServices()) {
                    String su=s.getUuid().toString().toLowerCase();
                    boolean wantSvc = su.startsWith("00001812")||su.startsWith("0000fd00");
                    if (!wantSvc) continue;
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        boolean cap=(c.getProperties()&(BluetoothGattCharacteristic.PROPERTY_NOTIFY|BluetoothGattCharacteristic.PROPERTY_INDICATE))!=0;
                        String cu=c.getUuid().toString().toLowerCase();
                        boolean wantChr = cu.startsWith("0000fd02")||cu.startsWith("00002a4d");
                        if (cap && wantChr) queue.add(c);
                    }
                }
                log("待订阅特征 "+queue.size()+" 个，逐个排队写");
                setLast("服务读到了，正在逐个订阅（"+queue.size()+" 个）", 0xFFFFD166);
                // Starts the serial subscription chain; later steps are driven by
                // onDescriptorWrite.
                nextSub();
            } catch(Throwable t){log("onServicesDiscovered 异常 "+t);}
        }
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status){
            // Characters 4 to 8 of the UUID string are the short form: "0000fd02-..." gives
            // "fd02".
            String cu = d.getCharacteristic().getUuid().toString().substring(4,8);
            if (status==BluetoothGatt.GATT_SUCCESS){ subOk++; log("订阅成功 "+cu+"（"+subOk+"/"+(subOk+subFail)+"）"); }
            else { subFail++; log("订阅失败 "+cu+" status="+status+(status==BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION?" (密钥仍不对)":"")); }
            // The next subscription waits 150 ms after each result, whether it succeeded or
            // failed.
            ui.postDelayed(new Runnable(){public void run(){nextSub();}}, 150);
        }
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            // A null value falls back to the characteristic's cached value. If both are null, the
            // event is ignored.
            if (v==null) v=c.getValue(); if (v==null) return;
            pk++; setLast("#"+pk+"  "+hex(v), 0xFF7CFC00);
            log("#"+pk+" 通道 "+c.getUuid().toString().substring(4,8)+" ("+v.length+"B) "+hex(v));
        }
        // Android 12 and older call only this form, with the value in the characteristic.
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c){ onCharacteristicChanged(g, c, c.getValue()); }
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status){
            String cu=c.getUuid().toString().substring(4,8);
            if (status!=BluetoothGatt.GATT_SUCCESS){ log("读 "+cu+" 失败 status="+status); return; }
            byte[] v=c.getValue();
            String h=hex(v);
            // Values over 20 bytes are cut to at most 120 hex characters, followed by an ellipsis.
            log("读 "+cu+" ("+(v==null?0:v.length)+"B) "+(v!=null&&v.length>20?h.substring(0,Math.min(120,h.length()))+"…":h));
        }
    };

    // Posts to the main thread, so it can be called from Bluetooth callbacks and the receiver.
    void setLast(final String t, final int color){
        ui.post(new Runnable(){public void run(){last.setText(t);last.setTextColor(color);}});
    }

    // 启动时自动直连上次那把遥控器
    void autoConnectSaved(){
        try{
            // The address stored under "mac" comes from tapping a scan result.
            SharedPreferences sp = getSharedPreferences("bt", MODE_PRIVATE);
            final String mac = sp.getString("mac", null);
            if (mac==null || ad==null) return;
            final BluetoothDevice d = ad.getRemoteDevice(mac);
            // Reconnects only if that device is still bonded; otherwise the user has to scan and
            // tap again.
            if (d.getBondState()!=BluetoothDevice.BOND_BONDED) return;
            log("上次连过 "+mac+"，自动连接中…");
            ui.postDelayed(new Runnable(){public void run(){ lastDev=d; startGatt(d); }}, 1500);
        }catch(Throwable t){log("自动连接失败 "+t);}
    }

    @SuppressWarnings("deprecation")
    void startScan() {
        if (ad==null || !ad.isEnabled()){setLast("蓝牙没开", 0xFFFF6B6B);return;}
        // Permission is requested, but the scan starts anyway in the same call.
        if (Build.VERSION.SDK_INT>=23&&checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},8);
        BluetoothLeScanner s=ad.getBluetoothLeScanner();
        if(s==null){setLast("不支持 LE 扫描", 0xFFFF0000);return;}
        // Each scan starts from an empty list and dedupe set.
        seen.clear(); list.removeAllViews();
        // A scan still running is stopped first, so its callback isn't lost when cb is replaced.
        if(scanning) s.stopScan(cb);
        setLast("扫描中…请按住遥控器【菜单+返回】", 0xFFFFD166); scanning=true;
        s.startScan(cb=new ScanCallback(){
            public void onScanResult(int t,ScanResult r){add(r.getDevice(),r.getScanRecord(),r.getRssi());}
            public void onBatchScanResults(List<ScanResult> rs){
                for(ScanResult r:rs) add(r.getDevice(),r.getScanRecord(),r.getRssi());}
        });
        // The scan stops itself after 12 s, unless stopScan has already cleared scanning.
        ui.postDelayed(new Runnable(){public void run(){if(scanning)stopScan();}},12000);
    }
    @SuppressWarnings("deprecation")
    void stopScan(){
        scanning=false;
        // The scanner is fetched again here, and errors are ignored, so stopping always clears the
        // flag even if Bluetooth went away.
        try{if(cb!=null)ad.getBluetoothLeScanner().stopScan(cb);}catch(Throwable t){}
        // Skipped when connected, so the connection status stays visible.
        if(!connected) setLast("扫描结束，点列表里的遥控器", 0xFFFFD166);
    }
    @SuppressWarnings("deprecation")
    void add(final BluetoothDevice d, ScanRecord rec, int rssi){
        // The cached device name is used first, then the name from the advertisement, then an
        // empty string. With an empty name, the button shows just the address.
        String n=d.getName(); if(n==null) n=rec!=null&&rec.getDeviceName()!=null?rec.getDeviceName():"";
        // The dedupe runs on the scan callback thread, before posting, so duplicates never reach
        // the UI.
        final String addr=d.getAddress(); if(seen.contains(addr))return; seen.add(addr);
        log("发现 "+addr+" rssi="+rssi+" "+n);
        final String shown=n;
        ui.post(new Runnable(){public void run(){
            Button b=new Button(BtProbe.this);
            b.setText(shown.length()>0?shown+"  "+d.getAddress():d.getAddress()); b.setTextSize(14); b.setAllCaps(false);
            b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                // 记下这把遥控器，下次启动自动连
                getSharedPreferences("bt",MODE_PRIVATE).edit().putString("mac", d.getAddress()).commit();
                // The address is committed synchronously before pairing starts, so a later launch
                // can auto-connect.
                userTap(d);
            }});
            list.addView(b);
        }});
    }
    // Enables notification and writes the CCCD immediately, without going through queue or the
    // pacing in nextSub.
    void sub(BluetoothGatt g, BluetoothGattCharacteristic c){
        g.setCharacteristicNotification(c,true);
        BluetoothGattDescriptor cd=c.getDescriptor(UUID.fromString(CCCD));
        if(cd!=null){cd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);g.writeDescriptor(cd);}
    }
    // Overwrites probe.txt in the app's private files directory with the full log, encoded as
    // UTF-8.
    void save(){try{try(FileOutputStream f=openFileOutput("probe.txt",MODE_PRIVATE)){f.write(sb.toString().getBytes("UTF-8"));}
        setLast("已存到 /data/data/"+getPackageName()+"/files/probe.txt", 0xFF9AE6B4);}
        catch(Throwable t){setLast("存盘失败 "+t, 0xFFFF0000);}}
    // Appends on the main thread and re-renders the whole buffer. The scroll is posted again so it
    // runs after the text is laid out.
    void log(final String s){ui.post(new Runnable(){public void run(){sb.append(s).append('\n');tv.setText(sb.toString());sv.post(new Runnable(){public void run(){sv.fullScroll(ScrollView.FOCUS_DOWN);}});}});}
    // Lowercase two-digit bytes separated by spaces: {0x0A,(byte)0xFF} gives "0a ff". Null or
    // empty input gives "".
    static String hex(byte[] b){if(b==null)return"";StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format("%02x ",x));return s.toString().trim();}
}
