/*
 * Stand-in for the phone that hosts BtProbe, to try the app by hand: it launches the activity under
 * Robolectric with Bluetooth on and the stand-in Remote in range, then acts as the screen and keys.
 * It reads one action a line from standard input, runs the main looper in step with the wall clock
 * and prints each new status, log line and device-list entry as it appears.
 */
package com.dradavia.btprobe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String USAGE="actions: scan | clear | save | tap N | key CODE | press HEX...", INPUT="btprobe.input";
    BtProbe app; String status=""; int logged, listed;

    // Standard input is read from the start, each line with its arrival time, so that lines given
    // while Robolectric starts keep their spacing. The queue reaches run, whose class Robolectric
    // loads anew, through the system properties; a null line marks the end of input.
    public static void main(String[] a){
        LinkedBlockingQueue<Object[]> in=new LinkedBlockingQueue<>(); System.getProperties().put(INPUT,in);
        Thread reader=new Thread(()->{
            try{BufferedReader r=new BufferedReader(new InputStreamReader(System.in)); for(String l;(l=r.readLine())!=null;) in.add(new Object[]{System.currentTimeMillis(),l});}
            catch(Exception e){}
            in.add(new Object[]{System.currentTimeMillis(),null});
        });
        reader.setDaemon(true); reader.start();
        Result r=JUnitCore.runClasses(Phone.class);
        for(Failure f:r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful()?0:1);
    }

    @SuppressWarnings("unchecked")
    @Test public void run() throws Exception {
        BluetoothAdapter ad=BluetoothAdapter.getDefaultAdapter(); shadowOf(ad).setEnabled(true);
        Remote remote=new Remote(ad);
        app=Robolectric.buildActivity(BtProbe.class).setup().get();
        ViewGroup bar=(ViewGroup)((ViewGroup)app.list.getParent()).getChildAt(0);
        LinkedBlockingQueue<Object[]> in=(LinkedBlockingQueue<Object[]>)System.getProperties().get(INPUT);
        long now=System.currentTimeMillis(), shift=-1, end=Long.MAX_VALUE;
        show();
        while(now<end && !app.isFinishing()){
            for(Object[] e;(e=in.peek())!=null;show()){
                long at=(Long)e[0]; if(shift<0) shift=Math.max(0,now-at);
                if(at+shift>now) break;
                in.remove();
                if(e[1]==null) end=now+3000; else act(bar,remote,((String)e[1]).trim().split("\\s+"));
            }
            Thread.sleep(10);
            long t=System.currentTimeMillis(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t-now)); now=t;
            show();
        }
    }

    // Runs what is due on the main looper now, then prints what changed on the screen: new log
    // lines, then the status line, then new list entries.
    void show(){
        shadowOf(Looper.getMainLooper()).idle();
        String log=app.sb.toString(); if(log.length()<logged) logged=0;
        System.out.print(log.substring(logged)); logged=log.length();
        String s=app.last.getText().toString();
        if(!s.equals(status)) System.out.println("» "+(status=s).replace('\n',' '));
        if(app.list.getChildCount()<listed) listed=0;
        for(;listed<app.list.getChildCount();listed++) System.out.println("["+(listed+1)+"] "+((Button)app.list.getChildAt(listed)).getText());
    }

    void act(ViewGroup bar, Remote remote, String[] w){
        try{
            int b=List.of("scan","clear","save").indexOf(w[0]);
            if(b>=0 && w.length==1){bar.getChildAt(b).performClick(); return;}
            if(w[0].equals("tap") && w.length==2){app.list.getChildAt(Integer.parseInt(w[1])-1).performClick(); return;}
            if(w[0].equals("key") && w.length==2){
                int k=Integer.parseInt(w[1]);
                app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,k)); app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,k)); return;
            }
            if(w[0].equals("press") && w.length>1){
                byte[] v=new byte[w.length-1]; for(int i=1;i<w.length;i++) v[i-1]=(byte)Integer.parseInt(w[i],16);
                remote.press(v); return;
            }
        }catch(RuntimeException e){}
        System.out.println(USAGE);
    }
}
