/*
 * Robolectric tests that drive the BtProbe activity through its bar buttons, device list, key
 * events and GATT callback, with a Remote in range that advertises, pairs and serves a GATT table.
 * Before each test, Bluetooth is switched on and the Remote is created. Each test then launches
 * the activity and moves the main looper's virtual clock with run or idle, so timed steps happen
 * at exact moments without any real waiting. The assertions read the status line, the log, the
 * bond state and how many connectGatt calls reached the device. The helpers build on each other:
 * tapRemote launches, scans and taps the Remote, and connect adds time for pairing and connecting.
 */
package com.dradavia.btprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtProbeTest {
    /**
     * State shared by the helpers: ac is kept so that a test can destroy the activity, and the
     * tests read fields of a directly, such as list, last, tv, gatt, gcb, pk and sb.
     */
    BluetoothAdapter ad; Remote remote; ActivityController<BtProbe> ac; BtProbe a;

    /**
     * The adapter is enabled before the Remote is built, because the Remote's constructor needs
     * the adapter to be on.
     */
    @Before public void remoteInRange(){ad=BluetoothAdapter.getDefaultAdapter(); shadowOf(ad).setEnabled(true); remote=new Remote(ad);}

    /**
     * setup() takes the activity through create, start and resume, and idle() then runs whatever
     * was posted for time zero.
     */
    void launch(){ac=Robolectric.buildActivity(BtProbe.class).setup(); a=ac.get(); idle();}
    /**
     * idle runs only tasks that are already due, while run advances the clock by ms and runs every
     * task that falls due on the way, such as the 12 s scan stop.
     */
    void idle(){shadowOf(Looper.getMainLooper()).idle();}
    void run(long ms){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));}
    // The bar's buttons, in order: 扫描, 清屏, 存盘.
    TextView bar(int i){return (TextView)((ViewGroup)((ViewGroup)a.list.getParent()).getChildAt(0)).getChildAt(i);}
    void tap(TextView b){b.performClick(); idle();}
    static String text(View v){return ((TextView)v).getText().toString();}
    String status(){return text(a.last);}
    String log(){return text(a.tv);}
    /**
     * The limit -1 keeps trailing empty strings, so a match at the very end still counts: "a发b发"
     * splits into "a", "b" and "" for a count of 2. s is used as a regex, and the strings passed
     * to it contain no metacharacters.
     */
    int count(String s){return log().split(s,-1).length-1;}
    // Launches, waits as a user would, scans and taps the remote.
    void tapRemote(){launch(); run(200); tap(bar(0)); tap((TextView)a.list.getChildAt(0));}
    /**
     * 3 s covers the steps timed in the tests below: bonding finishes 500 ms after the tap, the
     * connect starts 1 s after that, and the Remote's connection callback follows 300 ms later.
     */
    void connect(){tapRemote(); run(3000);}
    /**
     * A repeat of 0 marks a fresh press and a value above 0 an auto-repeat; the 100 ms run lets
     * the delayed command send happen, which the test below times at under 60 ms.
     */
    void key(int code, int repeat){a.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN,code,repeat)); a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,code)); run(100);}
    byte[] written(){return shadowOf(a.gatt).getLatestWrittenBytes();}
    /**
     * Each connectGatt on the remote device adds one gatt, so this number counts connection
     * attempts.
     */
    int gatts(){return shadowOf(remote.dev).getBluetoothGatts().size();}
    int bond(){return remote.dev.getBondState();}

    @Test public void launchShowsBarStatusHintAndRegistersBondReceiverLater(){
        launch();
        assertEquals(Arrays.asList("扫描","清屏","存盘"),Arrays.asList(text(bar(0)),text(bar(1)),text(bar(2))));
        assertEquals("点「扫描」，然后点列表里的遥控器",status());
        assertEquals(0,a.list.getChildCount());
        assertTrue(log().startsWith("提示：遥控器不按键时不广播"));
        // On launch the app requests fine and coarse location, in that order.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION),
            Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Intent bond=new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The bond receiver is registered after launch, between 100 and 200 ms, and not straight
        // away.
        run(100); assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bond));
        run(100); assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(bond));
    }

    @Test public void scanListsTheRemoteOnceAndStopsAfter12s(){
        launch(); tap(bar(0));
        assertEquals("扫描中…请按住遥控器【菜单+返回】",status());
        assertEquals(1,a.list.getChildCount());
        assertEquals(Remote.NAME+"  "+Remote.ADDR,text(a.list.getChildAt(0)));
        assertTrue(log().contains("发现 "+Remote.ADDR+" rssi=-50 "+Remote.NAME));
        // The scan stops 12 s after the tap: it is still running at 11.9 s and has ended by 12.1
        // s.
        run(11900); assertTrue(status().startsWith("扫描中"));
        run(200); assertEquals("扫描结束，点列表里的遥控器",status());
    }

    @Test public void scanBranches(){
        launch();
        // With the adapter off, the scan stops before it starts.
        shadowOf(ad).setEnabled(false); tap(bar(0)); assertEquals("蓝牙没开",status());
        shadowOf(ad).setEnabled(true);
        // While airplane mode is on, a scan reports that LE scanning is unsupported.
        Settings.Global.putInt(a.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON,1);
        tap(bar(0)); assertEquals("不支持 LE 扫描",status());
        Settings.Global.putInt(a.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON,0);
        BluetoothDevice other=ad.getRemoteDevice("11:22:33:44:55:66"); shadowOf(other).setName("Other");
        ShadowBluetoothLeScanner sc=shadowOf(ad.getBluetoothLeScanner());
        // Two results from the same device with different RSSI must give one list entry, so the
        // list holds 2 entries: Other and the Remote.
        sc.addScanResult(new ScanResult(other,null,-60,1)); sc.addScanResult(new ScanResult(other,null,-70,2));
        tap(bar(0));
        List<String> shown=new ArrayList<>();
        for(int i=0;i<a.list.getChildCount();i++) shown.add(text(a.list.getChildAt(i)));
        assertEquals(2,shown.size());
        assertTrue(shown.contains("Other  11:22:33:44:55:66"));
        // Connected before the 12 s are up: the stop leaves the connection's status alone.
        tap((TextView)a.list.getChildAt(shown.indexOf(Remote.NAME+"  "+Remote.ADDR))); run(12000);
        assertTrue(a.connected); assertTrue(status().startsWith("已订阅"));
    }

    @Test public void tapSavesAddressAndBondsAnUnbondedRemote(){
        tapRemote();
        // Tapping stores the address under "mac" in the "bt" preferences, which the auto-connect
        // test relies on.
        assertEquals(Remote.ADDR,a.getSharedPreferences("bt",0).getString("mac",null));
        assertEquals(BluetoothDevice.BOND_BONDING,bond());
        assertTrue(status().startsWith("正在配对"));
    }

    @Test public void tapOnABondedRemoteRemovesTheBondThenBondsAgain(){
        shadowOf(remote.dev).setBondState(BluetoothDevice.BOND_BONDED);
        // With the tap at 200 ms, the old bond is gone by 600 ms and the new bond starts between
        // 1.6 s and 1.9 s.
        tapRemote(); run(400);
        assertEquals(BluetoothDevice.BOND_NONE,bond());
        assertTrue(log().contains("已删除手机里的旧配对"));
        run(1000); assertEquals(BluetoothDevice.BOND_NONE,bond());
        run(300); assertEquals(BluetoothDevice.BOND_BONDING,bond());
    }

    @Test public void bondingLogsEachStateAndConnectsOneSecondAfterBonded(){
        tapRemote();
        // 11 and 12 are Android's BOND_BONDING and BOND_BONDED values.
        assertTrue(log().contains("配对状态=11（配对中"));
        run(500);
        assertTrue(log().contains("配对状态=12（已配对）"));
        assertTrue(status().startsWith("配对成功"));
        // Bonded at 500 ms, so the connect falls between 1.4 s and 1.6 s, one second later.
        run(900); assertEquals(0,gatts());
        run(200); assertEquals(1,gatts());
    }

    @Test public void unansweredConnectRetriesEvery2sUpToAttempt10(){
        // An interceptor that does nothing means no connection callback ever arrives, so every
        // retry timer fires.
        shadowOf(remote.dev).setGattConnectionInterceptor(g->{});
        tapRemote(); run(1500);
        assertEquals(1,gatts());
        run(2000); assertEquals(2,gatts());
        // Attempts come 2 s apart but stop at 10, even though 60 s would allow far more.
        run(60000); assertEquals(10,gatts());
    }

    @Test public void closingTheScreenReleasesScanReceiverAndLinkAndStopsRetries(){
        shadowOf(remote.dev).setGattConnectionInterceptor(g->{});
        tapRemote(); run(1500); BluetoothGatt g=a.gatt; ac.destroy();
        assertTrue(shadowOf(g).isClosed());
        assertTrue(shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
        // After destroy, no retry reaches the device.
        run(10000); assertEquals(1,gatts());
    }

    @Test public void connectionSubscribesBothChannelsAndEndsRetries(){
        connect();
        assertTrue(a.connected);
        assertTrue(log().contains("订阅成功 2a4d") && log().contains("订阅成功 fd02"));
        assertTrue(status().startsWith("已订阅 2 个通道"));
        // Once connected, no further connectGatt follows.
        run(10000); assertEquals(1,gatts());
    }

    /**
     * Permissions are 0 and the CCCD is optional, so a test can build characteristics that lack
     * it.
     */
    static BluetoothGattCharacteristic chr(BluetoothGattService s, String u, int p, boolean cccd){
        BluetoothGattCharacteristic c=new BluetoothGattCharacteristic(Remote.uuid(u),p,0);
        if(cccd) c.addDescriptor(new BluetoothGattDescriptor(Remote.CCCD,0));
        s.addCharacteristic(c); return c;
    }
    static BluetoothGattService svc(String u){return new BluetoothGattService(Remote.uuid(u),0);}
    // The remote serves this GATT table instead of its own, answering as Robolectric's gatt does.
    void table(BluetoothGattService... t){
        shadowOf(remote.dev).setGattConnectionInterceptor(g->{
            for(BluetoothGattService s:t){shadowOf(g).addDiscoverableService(s);
                for(BluetoothGattCharacteristic c:s.getCharacteristics()) shadowOf(g).allowCharacteristicNotification(c);}
            // The connection is posted at once instead of after the Remote's 300 ms.
            new Handler(Looper.getMainLooper()).post(()->shadowOf(g).notifyConnection(Remote.ADDR));
        });
    }

    @Test public void subscriptionQueuesOnlyMatchingChannelsAndMovesOnPastRefusals() throws Exception {
        // Only hid's 2a4d and fd02 are expected to queue: 2a4e has another UUID, own's fd02 can
        // only be read, and battery's 2a4d sits in service 180f.
        BluetoothGattService hid=svc("1812"), own=svc("fd00"), battery=svc("180f");
        BluetoothGattCharacteristic refused=chr(hid,"2a4d",BluetoothGattCharacteristic.PROPERTY_NOTIFY,true);
        chr(hid,"fd02",BluetoothGattCharacteristic.PROPERTY_INDICATE,false);
        chr(hid,"2a4e",BluetoothGattCharacteristic.PROPERTY_NOTIFY,true);
        chr(own,"fd02",BluetoothGattCharacteristic.PROPERTY_READ,true);
        chr(battery,"2a4d",BluetoothGattCharacteristic.PROPERTY_NOTIFY,true);
        // A characteristic without its service is one that Robolectric's gatt refuses to write to.
        java.lang.reflect.Method m=BluetoothGattCharacteristic.class.getDeclaredMethod("setService",BluetoothGattService.class);
        // The 2a4d write gets no answer, so the run ends with 0 successes and 0 failures.
        m.setAccessible(true); m.invoke(refused,(Object)null);
        table(hid,own,battery); connect();
        assertTrue(log().contains("待订阅特征 2 个"));
        assertTrue(log().contains("写订阅 2a4d notify=true write=false"));
        assertTrue(log().contains("跳过 fd02（无 CCCD）"));
        assertTrue(log().contains("订阅全部完成：成功 0，失败 0"));
        assertEquals("一个通道都没订上（见日志 status）",status());
        // A late callback with status 5 is then injected; it is logged as a failure and the totals
        // are reported again.
        a.gcb.onDescriptorWrite(a.gatt,refused.getDescriptor(Remote.CCCD),5); run(150);
        assertTrue(log().contains("订阅失败 2a4d status=5"));
        assertTrue(log().contains("订阅全部完成：成功 0，失败 1"));
    }

    @Test public void notificationShowsAndLogsTheBytes(){
        connect(); int n=a.pk;
        // Both subscribed channels, 2a4d and fd02, carry the press, so pk grows by two: the 2a4d
        // log line is n+1, and the status shows the fd02 one as n+2.
        remote.press(new byte[]{0x01,0x02}); idle();
        assertTrue(log().contains("#"+(n+1)+" 通道 2a4d (2B) 01 02"));
        assertEquals("#"+(n+2)+"  01 02",status());
        // Android 12 and older hand it on in the two-argument form, the value in the characteristic.
        BluetoothGattCharacteristic c=remote.notify.get(0); c.setValue(new byte[]{0x03});
        a.gcb.onCharacteristicChanged(a.gatt,c); idle();
        assertEquals("#"+(n+3)+"  03",status());
    }

    @Test public void keyPressShowsCodesAndSendsTheFirstCommand(){
        connect();
        // The key event carries scanCode 115. Its codes show at once, but the command goes out
        // only after a short delay.
        a.dispatchKeyEvent(new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_VOLUME_UP,0,0,0,115)); idle();
        assertTrue(status().contains("keyCode=24") && status().contains("scanCode=115"));
        assertFalse(log().contains("发 fd01"));
        run(60);
        assertTrue(log().contains("发 fd01 01 -> true"));
        assertArrayEquals(new byte[]{0x01},written());
    }

    @Test public void commandsRotateWrapOnTheEighthPressAndRepeatsSendNothing(){
        connect();
        // The second press sends 0x55, the seventh sends 7E 01, and the eighth wraps back to 0x01.
        key(KeyEvent.KEYCODE_VOLUME_UP,0); key(KeyEvent.KEYCODE_VOLUME_UP,0);
        assertArrayEquals(new byte[]{0x55},written());
        for(int i=0;i<5;i++) key(KeyEvent.KEYCODE_VOLUME_UP,0);
        assertArrayEquals(new byte[]{0x7E,0x01},written());
        // An auto-repeat counts in pk but sends nothing, which leaves the send count at 7.
        int pk=a.pk; key(KeyEvent.KEYCODE_VOLUME_UP,1);
        assertEquals(pk+1,a.pk); assertEquals(7,count("发 fd01"));
        key(KeyEvent.KEYCODE_VOLUME_UP,0);
        assertArrayEquals(new byte[]{0x01},written());
    }

    @Test public void keysWithoutLinkOrFd01AndBack(){
        BluetoothGattService own=svc("fd00"); chr(own,"fd02",BluetoothGattCharacteristic.PROPERTY_NOTIFY,true);
        table(own); tapRemote();
        // Before the connection there is no link; after it, the table has no fd01 to write to.
        key(KeyEvent.KEYCODE_VOLUME_UP,0); assertTrue(log().contains("没链路，发不了命令"));
        run(3000); key(KeyEvent.KEYCODE_VOLUME_UP,0); assertTrue(log().contains("找不到 fd01"));
        key(KeyEvent.KEYCODE_BACK,0); assertTrue(a.isFinishing());
    }

    @Test public void rejectionRebondsOnceThenOnlyAdvises(){
        // Each rejection comes once the 2 s retry check of the connection before it has passed.
        connect(); run(2000);
        // Status 5 with state 0 is the rejection that triggers the single automatic re-pairing.
        a.gcb.onConnectionStateChange(a.gatt,5,0); idle();
        assertTrue(status().startsWith("被拒：密钥和遥控器对不上"));
        // The bond is still there at 500 ms and removed by 700 ms, and the link is back within 5
        // s.
        run(500); assertEquals(BluetoothDevice.BOND_BONDED,bond());
        run(200); assertEquals(BluetoothDevice.BOND_NONE,bond());
        run(5000); assertTrue(a.connected);
        a.gcb.onConnectionStateChange(a.gatt,5,0); idle();
        assertTrue(status().startsWith("还是被拒（密钥冲突）"));
        // A second rejection only gives advice: the bond stays, and the re-pair line appears once.
        run(2000); assertEquals(BluetoothDevice.BOND_BONDED,bond());
        assertEquals(1,count("自动删配对重配"));
    }

    @Test public void launchAutoConnectsOnlyASavedRemoteThatIsStillBonded(){
        RuntimeEnvironment.getApplication().getSharedPreferences("bt",0).edit().putString("mac",Remote.ADDR).commit();
        // The saved address alone is not enough: an unbonded device gets no connect.
        launch(); run(3000);
        assertEquals(0,gatts());
        shadowOf(remote.dev).setBondState(BluetoothDevice.BOND_BONDED);
        // Once the device is bonded, a new launch connects between 1.4 s and 1.6 s.
        launch(); run(1400);
        assertEquals(0,gatts());
        run(200); assertEquals(1,gatts());
        run(1000); assertTrue(a.connected);
    }

    @Test public void clearEmptiesTheLog(){
        launch(); tap(bar(1));
        // Clearing empties both the text view and the buffer sb.
        assertEquals("",log()); assertEquals(0,a.sb.length());
    }

    @Test public void saveWritesTheLogAsUtf8OrShowsTheFailure() throws Exception {
        launch(); tap(bar(2));
        File f=new File(a.getFilesDir(),"probe.txt");
        // The file must hold exactly the buffer's text, encoded as UTF-8.
        assertEquals(a.sb.toString(),new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8));
        assertTrue(status().endsWith("/files/probe.txt"));
        // A directory with the file's name makes the write fail.
        f.delete(); f.mkdir(); tap(bar(2));
        assertTrue(status().startsWith("存盘失败"));
    }
}
