package com.dradavia.btprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BtProbeTest {
    BtProbe a;

    BtProbe launch(){a=Robolectric.buildActivity(BtProbe.class).setup().get(); idle(); return a;}
    void idle(){shadowOf(Looper.getMainLooper()).idle();}
    // The bar's buttons, in order: 扫描, 清屏, 存盘.
    TextView bar(int i){return (TextView)((ViewGroup)((ViewGroup)a.list.getParent()).getChildAt(0)).getChildAt(i);}
    String status(){return a.last.getText().toString();}
    String log(){return a.tv.getText().toString();}

    @Test public void launchShowsBarStatusAndHint(){
        launch();
        assertEquals("扫描",bar(0).getText().toString());
        assertEquals("清屏",bar(1).getText().toString());
        assertEquals("存盘",bar(2).getText().toString());
        assertEquals("点「扫描」，然后点列表里的遥控器",status());
        assertTrue(log().startsWith("提示：遥控器不按键时不广播"));
    }
}
