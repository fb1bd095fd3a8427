/*
 * Stand-in for the Bluetooth LE remote that BtProbe scans for, pairs with and listens to: these
 * machines have no such device. It advertises through Robolectric's LE scanner, pairs through the
 * Pairing shadow below and serves its GATT table through Robolectric's ShadowBluetoothGatt, which
 * runs discovery, CCCD writes and characteristic writes through the app's callback.
 */
package com.dradavia.btprobe;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Remote {
    static final String NAME="BLE Remote", ADDR="A4:C1:38:5A:10:01";
    static final UUID CCCD=UUID.fromString(BtProbe.CCCD);
    final BluetoothDevice dev; BluetoothGatt gatt;
    // Its notify characteristics on the current connection.
    final ArrayList<BluetoothGattCharacteristic> notify=new ArrayList<>();

    // Comes into range of the phone's adapter, which must be on: from now on every scan finds it,
    // named in its advertisement only, as a remote that was never bonded is.
    Remote(BluetoothAdapter ad){
        dev=ad.getRemoteDevice(ADDR);
        byte[] n=NAME.getBytes(), adv=new byte[n.length+2];
        adv[0]=(byte)(n.length+1); adv[1]=0x09; System.arraycopy(n,0,adv,2,n.length);
        shadowOf(ad.getBluetoothLeScanner()).addScanResult(new ScanResult(dev,ScanRecord.parseFromBytes(adv),-50,0));
        shadowOf(dev).setGattConnectionInterceptor(this::connect);
    }

    // Each connectGatt gets the remote's GATT table, and STATE_CONNECTED with status 0 shortly after.
    void connect(BluetoothGatt g){
        gatt=g; notify.clear();
        BluetoothGattService hid=service(g,"1812"), own=service(g,"fd00");
        characteristic(g,hid,"2a4d",BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(g,own,"fd01",BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        characteristic(g,own,"fd02",BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        new Handler(Looper.getMainLooper()).postDelayed(()->shadowOf(g).notifyConnection(ADDR),300);
    }
    static UUID uuid(String s){return UUID.fromString("0000"+s+"-0000-1000-8000-00805f9b34fb");}
    static BluetoothGattService service(BluetoothGatt g, String s){
        BluetoothGattService v=new BluetoothGattService(uuid(s),BluetoothGattService.SERVICE_TYPE_PRIMARY);
        shadowOf(g).addDiscoverableService(v); return v;
    }
    void characteristic(BluetoothGatt g, BluetoothGattService s, String u, int p){
        BluetoothGattCharacteristic c=new BluetoothGattCharacteristic(uuid(u),p,
            p==BluetoothGattCharacteristic.PROPERTY_NOTIFY?BluetoothGattCharacteristic.PERMISSION_READ:BluetoothGattCharacteristic.PERMISSION_WRITE);
        if(p==BluetoothGattCharacteristic.PROPERTY_NOTIFY){
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,BluetoothGattDescriptor.PERMISSION_WRITE));
            shadowOf(g).allowCharacteristicNotification(c); notify.add(c);
        }
        s.addCharacteristic(c);
    }

    // A button press: the pressed bytes go out on every characteristic whose CCCD the app enabled.
    void press(byte[] v){
        if(gatt==null||!shadowOf(gatt).isConnected()) return;
        for(BluetoothGattCharacteristic c:notify)
            if(Arrays.equals(c.getDescriptor(CCCD).getValue(),BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,c,v);
    }

    // Pairing as Android does it for the phone: createBond goes to BONDING and, a moment later,
    // BONDED; removeBond to NONE. Each change is broadcast with the device.
    @Implements(BluetoothDevice.class)
    public static class Pairing extends ShadowBluetoothDevice {
        @RealObject BluetoothDevice dev;
        @Implementation protected boolean createBond(){
            bond(BluetoothDevice.BOND_BONDING);
            new Handler(Looper.getMainLooper()).postDelayed(()->bond(BluetoothDevice.BOND_BONDED),500);
            return true;
        }
        @Implementation protected boolean removeBond(){bond(BluetoothDevice.BOND_NONE); return true;}
        void bond(int st){
            int was=getBondState(); setBondState(st);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE,dev).putExtra(BluetoothDevice.EXTRA_BOND_STATE,st)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,was));
        }
    }
}
