/*
 * Receives GATT events for one BleClient and keeps its shared state in step. A connection sets
 * state 1. A disconnect closes and clears the client's GATT, device, adapter and manager and sets
 * state 0. After service discovery it subscribes to notifications on the 0000ff02 characteristic,
 * and only once that descriptor write completes does it subscribe to 0000ff03, so the two
 * descriptor writes are chained rather than issued together. Notifications on 0000ff03 drive the
 * busy flag, and payloads on 0000ff02 become the read buffer. The remaining callbacks only log.
 */
package printer.link;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BleGattCallback extends BluetoothGattCallback {
	
	public final BleClient bleClient;
	
	public BleGattCallback(BleClient bleClient){
		this.bleClient = bleClient;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Starts service discovery through the gatt stored on the client and logs whether it
		// began. Setting state 1 releases ConnectionStateWaiter in connect2.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			Log.i(BleClient.getTag(bleClient), "Connected to GATT server."
					+ "Attempting to start service discovery:"
			+ BleClient.getGatt(bleClient).discoverServices());
			BleClient.setConnectionState(1);

		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			Log.i(BleClient.getTag(bleClient), "Disconnected from GATT server.");

			// Clearing these fields makes the next connect2 fetch the manager, adapter and device
			// again. State 0 also ends any writeChunks loop in progress.
			if (BleClient.getGatt(bleClient) != null) {
				BleClient.getGatt(bleClient).close();
				BleClient.setGatt(bleClient, null);
			}
			if (BleClient.getDevice(bleClient) != null) {
				BleClient.setDevice(bleClient, null);
			}
			if (BleClient.getAdapter(bleClient) != null) {
				BleClient.setAdapter(bleClient, null);
			}
			if (BleClient.getBluetoothManager(bleClient) != null) {
				BleClient.setBluetoothManager(bleClient, null);
			}
			BleClient.setConnectionState(0);
		}

	}
	   @Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Subscription setup runs only when discovery succeeded; any other status is just
			// logged.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.v(BleClient.getTag(bleClient), "====onServicesDiscovered success====");
			/*==============================
			 * 从这里开始是 使能发现的 descriptor
			*/
				BluetoothGattService gattService;
	            if ( BleClient.getGatt(bleClient) != null){
	            	gattService = BleClient.getGatt(bleClient).getService(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"));
	            } else {
	            	gattService = null;
	            }
	            if (gattService == null) {
	                Log.e("BLE", "service is not found");
	                return;
	            }
	            BluetoothGattCharacteristic gatt_read_char = gattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
	            if (gatt_read_char == null) {
	                Log.e(BleClient.getTag(bleClient), "BluetoothGattCharacteristic not found.");
	                return;
	            }
	            int rxProps = gatt_read_char.getProperties();
	            
	            if ( (rxProps | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ){
	            	// Notification is first enabled locally. Then the first descriptor in the list
	            	// is written with the enable value, and its completion arrives in
	            	// onDescriptorWrite, which continues the chain.
	            	BleClient.getGatt(bleClient).setCharacteristicNotification(gatt_read_char, true);
	            	List<BluetoothGattDescriptor> descriptors = gatt_read_char.getDescriptors();
	            	BluetoothGattDescriptor descriptor = descriptors.get(0);
	            	if (descriptor != null ) {
	            		Log.v(BleClient.getTag(bleClient),"write descriptor");
	            		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	            		BleClient.getGatt(bleClient).writeDescriptor(descriptor);
	            	}
	            	else{
	            		Log.e(BleClient.getTag(bleClient), "02 no descriptor write" );
	            	}
	            }
	            else{
	            	Log.e(BleClient.getTag(bleClient), "02 Properties:"+rxProps);
	            }
	        } else {
	        	Log.e(BleClient.getTag(bleClient), "onServicesDiscovered received: " + status);
	        }
	   }

	   @Override
	   public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                        int status) {
	        Log.v(BleClient.getTag(bleClient), "======onCharacteristicRead=====");
	    }
	   
	   @Override
	       public void onCharacteristicChanged(BluetoothGatt gatt, 
                                               BluetoothGattCharacteristic characteristic) {
	        Log.v(BleClient.getTag(bleClient),"--------onCharacteristicChanged-----");
	        byte[] byteData ;
	        byteData = characteristic.getValue();
	        String temp = characteristic.getUuid().toString()+":";

	        // Builds a hex dump of the payload for the verbose log; for example, bytes 0x01 and
	        // 0x1b log as "1, 1b, ".
	        for(int i=0; i<byteData.length; i++){
	            temp += String.format("%x, ", byteData[i]);
	        }

	        Log.v(BleClient.getTag(bleClient),temp);

			if (characteristic.getUuid().toString().equals("0000ff03-0000-1000-8000-00805f9b34fb")){
				// a single 0x13 byte marks the device as busy
				if(byteData.length == 1){
					if (byteData[0] == 0x13)
						BleClient.setBusy(true);
					else
						BleClient.setBusy(false);
				}
	        }
			else if(characteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb")){
	        	// Each payload replaces the previous array, so an earlier payload that
	        	// readFromBuffer has not yet picked up is lost.
	        	BleClient.setReadBuffer(new byte[byteData.length]);
	            System.arraycopy(byteData, 0, BleClient.getReadBuffer(), 0, byteData.length);
	        }
	    }

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// A failed write is only logged; writeChunks counts bytes by whether writeCharacteristic
		// accepted the request.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.e(BleClient.getTag(bleClient), "--------write error----- status:" + status);
		}
	}

	   @Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.v(BleClient.getTag(bleClient), "rssi = "+rssi);
		}
	   
	   @Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			 Log.v(BleClient.getTag(bleClient),"onDescriptorWrite = " + status + ", descriptor =" + descriptor.getUuid().toString());
             
             // Runs only when the completed write belongs to the 0000ff02 characteristic, which
             // makes it the second step of the chain. Its own descriptor write on 0000ff03 then
             // falls through this check.
             if(descriptor.getCharacteristic().getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb")){
                 BluetoothGattService gattService;
                 if(BleClient.getGatt(bleClient) != null){
                     gattService = BleClient.getGatt(bleClient).getService(UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb"));
                 } else {
                     gattService = null;
                 }
                 if (gattService == null ){
                     Log.e("BLE", "service is not found") ;
                     return;
                 }
                 BluetoothGattCharacteristic gatt_notify_char = gattService.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
                 if(gatt_notify_char == null){
                     Log.e(BleClient.getTag(bleClient), "BluetoothGattCharacteristic not found.");
                     return;
                 }                  
                 int notProps = gatt_notify_char.getProperties();
                 if ( (notProps |  BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 ){
                     BleClient.getGatt(bleClient).setCharacteristicNotification(gatt_notify_char, true);
                     // Unlike the first step, this descriptor is looked up by UUID rather than by
                     // its position in the list.
                     BluetoothGattDescriptor des = gatt_notify_char.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                     if( des != null ){

                         boolean isok = des.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                         boolean isok3 = BleClient.getGatt(bleClient).writeDescriptor(des);
                         Log.v(BleClient.getTag(bleClient), "write 03 descriptor:"+isok+","+isok3);
                     }
                     else{
                         Log.e(BleClient.getTag(bleClient), "03 no descriptor write" );
                     }
                 }
                 else{
                     Log.e(BleClient.getTag(bleClient), "03 Properties:"+notProps);
                 }
             }
		}

}
