/*
 * Drives a Bluetooth LE printer connection on Android: it opens a GATT link, picks write and
 * notify characteristics, sends data in packet-sized chunks and collects replies from
 * notifications. open starts the connection, and the inner GattCallback reacts to connection,
 * service discovery, descriptor write and MTU events. After discovery, a worker thread either
 * reports the known language or probes ESC, CPCL, TSC and ZPL in turn before calling onConnected.
 * Replies are appended to receiveBuffer under lock and wake threads blocked in queryStatus or
 * readResponse. Listener calls are posted to the main thread, and close clears the write
 * characteristic and config, which stops a running send at its next check.
 */
package printer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import io.sentry.android.core.SentryLogcatAdapter;

import common.ByteUtil;
import common.DebugLog;
import common.HexFormatter;
import common.MainThread;
import common.PrintLanguage;
import common.PrinterCallback;
import common.ResponseParser;

import config.PrinterConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙打印端口实现
 * 负责管理蓝牙连接、数据传输、自动语言检测等功能
 */
public class BlePort extends PrinterBase
{
        public String logTag = BlePort.class.getSimpleName(); // 日志标签
        public Context context;                               // 应用上下文
        public int connectType;                              // 连接类型        
        public String address;                               // 蓝牙设备地址
        public BluetoothAdapter bluetoothAdapter = null;       // 蓝牙适配器
        public String serviceUuid = "";                       // 服务UUID
        public String writeUuid = "";                         // 写入特征值UUID
        /**
         * Used two ways: as the descriptor UUID written by enableNotification, and as the notify
         * characteristic UUID matched in selectCharacteristics.
         */
        public String charUuid = "";                          // 描述符UUID
        /**
         * onServicesDiscovered compares notify characteristics against this string; a match
         * enables notification through enableNotificationEmpty and requests an MTU directly.
         */
        public String notifyUuid = "";                        // 通知特征值UUID

        public BluetoothDevice device = null;                 // 蓝牙设备对象
        public BluetoothGatt gatt;                           // GATT连接对象
        public GattCallback gattCallback;                     // GATT回调
        /**
         * If this is null when services are discovered, the worker thread probes languages; if it
         * is non-null, it is reported to the listener as-is.
         */
        public PrintLanguage language;                         // 打印语言
        /**
         * Packet size used by writeBytes to split data. It starts at 20, may be replaced by the
         * config value, and is raised in onMtuChanged to the negotiated MTU minus 3.
         */
        public int mtuSize = 20;                              // MTU大小
        public PrinterCallback listener;                 // 打印机监听器
        /**
         * Set by onServicesDiscovered or lazily by selectCharacteristics. close sets it to null,
         * and writeBytes checks it before each packet, so a close ends a send in progress.
         */
        public BluetoothGattCharacteristic writeCharacteristic;    // 写入特征值
        public BluetoothGattCharacteristic notifyCharacteristic;   // 通知特征值
        /**
         * Holds bytes from notifications. It is written on the GATT callback thread and reset or
         * read by queryStatus and readResponse, always while holding lock.
         */
        public ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream(); // 接收数据缓冲区
        /**
         * Monitor for receiveBuffer; onCharacteristicChanged calls notifyAll on it to wake threads
         * waiting for a reply.
         */
        public final Object lock=new Object();                 // 线程同步锁
        /**
         * Cleared by close, so an onConnected delivered after close receives null.
         */
        public PrinterConfig config = null;         // 当前打印机信息

        /**
         * 构造函数
         * 初始化蓝牙端口管理器
         * 
         * @param config 配置信息对象
         */
        public BlePort(PrinterConfig config)
        {
            // With a null config every field keeps its default, so context and address stay null;
            // open needs a config to have been given here.
            if(config != null){
                this.config = config;
                context = this.config.getContext();
                connectType = this.config.getConnectType();
                address = this.config.getAddress();
                language = this.config.getLanguage();
                listener = this.config.getCallback();
                // The configured value replaces the default of 20 and also becomes the threshold
                // that onMtuChanged compares the negotiated MTU against.
                mtuSize = this.config.getMtuSize();
            }

        }

        /**
         * 自动检测打印语言
         * 依次尝试发送ESC、CPCL、TSC、ZPL指令来检测语言
         * 如果所有语言都无数据返回，则回调连接失败
         */
        private void autoDetectLanguage() {
            PrintLanguage lang;
            int status;

            // 尝试ESC语言
            lang = PrintLanguage.ESC;
            // Each probe can block about two seconds inside queryStatus, so a printer that never
            // answers costs about eight seconds over the four languages; this is why detection
            // runs on a worker thread.
            status = queryStatus(lang);
            // The first language whose queryStatus result is not -1 wins, so the order ESC, CPCL,
            // TSC, ZPL decides when a printer answers more than one.
            if (status != -1) {
                updateLanguage(lang);
                return;
            }
            // 尝试CPCL语言
            lang = PrintLanguage.CPCL;
            status = queryStatus(lang);
            if (status != -1) {
                updateLanguage(lang);
                return;
            }
            // 尝试TSC语言
            lang = PrintLanguage.TSC;
            status = queryStatus(lang);
            if (status != -1) {
                updateLanguage(lang);
                return;
            }
            // 尝试ZPL语言
            lang = PrintLanguage.ZPL;
            status = queryStatus(lang);
            if (status != -1) {
                updateLanguage(lang);
                return;
            }

            // 所有语言都无法检测，回调连接失败
            notifyConnectionFailed();
        }

        /**
         * 通知连接失败
         * 回调打印机监听器的连接失败方法
         */
        private void notifyConnectionFailed() {
            // With no listener configured, the failure is not reported at all.
            if (listener != null) {
                // Posting keeps listener calls on the main thread even though detection runs on a
                // worker thread.
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectFailed();
                    }
                });
            }
        }

        /**
         * 更新打印语言
         * 设置新的打印语言并回调监听器
         * 
         * @param lang 新的打印语言
         */
        private void updateLanguage(PrintLanguage lang) {
               // Writing the language into config as well as the field lets the caller read the
               // detected language from the object passed to onConnected.
               language = lang;
               if (config != null) {
                   config.setLanguage(language);
               }
              if (listener != null) {
            	  MainThread.post(new Runnable() {
                      @Override
                      public void run() {
                          // config is read when the runnable runs, not when it is posted, so a
                          // close in between delivers null.
                          listener.onConnected(config);
                      }
                  });
              }
        }

        /**
         * 启用/禁用通知（带描述符UUID版本）
         * 配置GATT通知特征值的通知状态
         * 
         * @param enable true启用通知，false禁用通知
         * @param gattCharacteristic 要配置的特征值
         * @return true配置成功，false配置失败
         */
        private boolean enableNotification(boolean enable, BluetoothGattCharacteristic gattCharacteristic) {
            if (gatt == null || gattCharacteristic == null)
                return false;
            // Local notification routing is switched first; if that fails, no descriptor write is
            // attempted.
            if (!gatt.setCharacteristicNotification(gattCharacteristic, enable))
                return false;

            // Looks up the descriptor by charUuid; a characteristic lacking that descriptor makes
            // the method return false without writing anything.
            BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString(charUuid));
            if (clientConfig == null)
                return false;

            if (enable) {
                // 启用通知
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // Returns whether the write was queued; its completion arrives in onDescriptorWrite,
            // which then requests a larger MTU.
            return gatt.writeDescriptor(clientConfig);
        }

        /**
         * 启用/禁用通知（空UUID版本）
         * 配置GATT通知特征值的通知状态
         * 
         * @param enable true启用通知，false禁用通知
         * @param gattCharacteristic 要配置的特征值
         * @return true配置成功，false配置失败
         */
        private boolean enableNotificationEmpty(boolean enable, BluetoothGattCharacteristic gattCharacteristic) {
            if (gatt == null || gattCharacteristic == null)
                return false;

            if (!gatt.setCharacteristicNotification(gattCharacteristic, enable))
                return false;

            // Same sequence as enableNotification, differing only in the UUID passed to
            // getDescriptor.
            BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString(""));
            if (clientConfig == null) {
                return false;
            }
            if (enable) {
                // 启用通知
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            }
            // A queued write here also leads to onDescriptorWrite and its MTU request.
            return gatt.writeDescriptor(clientConfig);
        }

        /**
         * 选择服务特征值
         * 从GATT服务中查找写入和通知特征值
         * 
         * @param gattService 要查找的GATT服务
         */
        private void selectCharacteristics(BluetoothGattService gattService) {

        	// Called by writeBytes once per service when discovery left no write characteristic.
        	List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
               int properties = gattCharacteristic.getProperties();
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    SentryLogcatAdapter.e(logTag, "" + gattCharacteristic.getUuid().toString());
                    // Here the notify characteristic is matched against charUuid, not against
                    // notifyUuid as in onServicesDiscovered.
                    if(gattCharacteristic.getUuid().toString().equals(this.charUuid)) {
                        notifyCharacteristic = gattCharacteristic;
                    }else {
                        SentryLogcatAdapter.e(logTag, "getFeasycomCharacteristic: 1");
                    	SentryLogcatAdapter.e(logTag, "getFeasycomCharacteristic: 2");
                    }
                }
               if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                   SentryLogcatAdapter.e(logTag, "发现Write Without Response特征值" + gattCharacteristic.getUuid().toString());
                   // Only the first characteristic with PROPERTY_WRITE is kept, also across
                   // services, because the field is not reset between calls.
                   if (writeCharacteristic == null) {
                       SentryLogcatAdapter.e(logTag,  "setCharacteristic: ");
                       writeCharacteristic = gattCharacteristic;
                     }
               }
            }
            // Fallback when no PROPERTY_WRITE characteristic was found: write-without-response
            // characteristics are used, and because the loop keeps overwriting, the last one found
            // is kept.
            if (writeCharacteristic == null) {
            	for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
                     SentryLogcatAdapter.e(logTag, "" + gattCharacteristic.getUuid().toString());
                     int properties = gattCharacteristic.getProperties();
                     if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            		   SentryLogcatAdapter.e(logTag, "setCharacteristic: ");
            	        writeCharacteristic = gattCharacteristic; 
                   }
            	}
            }
         
        }

        /**
         * 获取服务列表2
         * 
         * @return GATT服务列表，如果GATT为空则返回null
         */
        public List getServices2() {
        	// writeBytes iterates the returned list directly, so it depends on open having set
        	// gatt.
        	if (gatt == null) {
                return null;
            }
            return gatt.getServices();
        }

        /**
         * GATT回调类
         * 处理蓝牙GATT连接状态变化、数据接收等事件
         */
        public class GattCallback extends BluetoothGattCallback {
            /**
             * 连接状态变化回调
             * 处理连接和断开连接事件
             * 
             * @param gatt GATT对象
             * @param status 状态码
             * @param newState 新状态
             */
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                    // State handling and listener calls are moved to the main thread; status and
                    // newState are read there from the final parameters.
                    MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a successful status moves the flow forward. A disconnected
                            // state with a success status falls into the default branch and
                            // reports nothing.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                switch (newState) {
                                    case BluetoothProfile.STATE_CONNECTED:
                                        // Discovery results come back in onServicesDiscovered,
                                        // which selects characteristics and starts language
                                        // handling.
                                        BlePort.this.gatt.discoverServices();
                                        break;
                                    case BluetoothProfile.STATE_CONNECTING:
                                        if (listener != null) listener.onConnecting();
                                        break;
                                    default:
                                        break;
                                }
                            } else if (status == 8) {
                                close();
                                String msg = "Cannot connect device with error status: " + status;
                                SentryLogcatAdapter.e(logTag, msg);
                                if (listener != null) listener.onConnectTimeout();
                            } else {
                                close();
                                String msg = "Cannot connect device with error status: " + status;
                                SentryLogcatAdapter.e(logTag, msg);
                                if (listener != null) listener.onConnectFailed();
                            }
                        }
                    });

            }

            /**
             * 服务发现回调
             * 处理GATT服务发现完成事件
             * 
             * @param gatt GATT对象
             * @param status 状态码
             */
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Scans every characteristic of every service. Both the notify and the write
                // selections overwrite on each hit, so the last qualifying characteristic in
                // service order is the one kept.
                super.onServicesDiscovered(gatt, status);

                List<BluetoothGattService> gattServicesList = BlePort.this.gatt.getServices();
                for (int index = 0; index < gattServicesList.size(); index++) {
                    BluetoothGattService gattService = gattServicesList.get(index);
                    List<BluetoothGattCharacteristic> gattCharacteristicsList = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicsList) {
                        int charaPro = gattCharacteristic.getProperties();
                       if ((charaPro & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            SentryLogcatAdapter.e(logTag,  "" + gattCharacteristic.getUuid().toString());
                            // A match with notifyUuid goes through enableNotificationEmpty plus a
                            // direct MTU request; any other notify characteristic goes through
                            // enableNotification.
                            if (gattCharacteristic.getUuid().toString().equals(notifyUuid)) {
                                SentryLogcatAdapter.e(logTag,  "" + gattCharacteristic.getUuid().toString());
                                notifyCharacteristic = gattCharacteristic;
                                boolean isEnableNotification = enableNotificationEmpty(true, notifyCharacteristic);
                                SentryLogcatAdapter.e(logTag,  "" + isEnableNotification);
                                // requestMtu is also called from onDescriptorWrite, and
                                // onMtuChanged treats each result the same way.
                                BlePort.this.gatt.requestMtu(103);
                            } else {
                                SentryLogcatAdapter.e(logTag,  "设置其他NOTIFY特征值" + gattCharacteristic.getUuid().toString());
                                notifyCharacteristic = gattCharacteristic;
                                boolean isEnableNotification = enableNotification(true, notifyCharacteristic);
                                SentryLogcatAdapter.e(logTag,  "" + isEnableNotification);
                            }
                        }
                        if((charaPro & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                                SentryLogcatAdapter.e(logTag, "" + gattCharacteristic.getUuid().toString());
                                // Both branches assign writeCharacteristic, so a writeUuid match
                                // only changes what is logged.
                                if (gattCharacteristic.getUuid().toString().equals(writeUuid)) {
                                	SentryLogcatAdapter.e(logTag, "" + gattCharacteristic.getUuid().toString());
                                    writeCharacteristic = gattCharacteristic;
                                }else {
                                	SentryLogcatAdapter.e(logTag, "设置其他Write特征值：" + gattCharacteristic);
                                	writeCharacteristic = gattCharacteristic;
                                }

                       }

                    }
                }
                // Success is judged by the notify characteristic alone; if writeCharacteristic is
                // still null here, writeBytes looks it up later.
                if (notifyCharacteristic != null) {
                	SentryLogcatAdapter.e(logTag,  "获取writeCharacteristic成功");
                	// A separate thread is needed because queryStatus blocks in sleep and wait
                	// calls for up to two seconds per language.
                	Thread thread = new Thread(new Runnable() {
	                        @Override
	                        public void run() {
	                            // With no listener, neither detection nor onConnected happens.
	                            if (listener != null) {
	                                if (language == null) {
	                                	MainThread.post(new Runnable() {
	                                        @Override
	                                        public void run() {
	                                            listener.onLanguageDetecting();
	                                        }
	                                    });
	                                    // Runs on this worker thread and ends in either
	                                    // onConnected or onConnectFailed.
	                                    autoDetectLanguage();
	                                } else {
	                                    // 如果语言已经知道，直接更新语言
	                                    updateLanguage(language);
	                                }
	                            }
	                        }
	                    });
	                    thread.start();

                }else {
                	SentryLogcatAdapter.e(logTag, "获取writeCharacteristic失败");
                	// if notifyCharacteristic is null, connection failed
                    notifyConnectionFailed();
                    
                }
            }

            /**
             * 特征值改变回调
             * 处理特征值数据变化事件（主要用于接收打印机返回的数据）
             * 
             * @param gatt GATT对象
             * @param characteristic 改变的特征值
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // Holding lock keeps the append atomic with respect to the reset and read in
                // queryStatus and readResponse.
                synchronized (lock) {

                    final byte[] rxByte = characteristic.getValue();
                	// Decoded with the platform default charset, for logging only.
                	SentryLogcatAdapter.e(logTag, "" + new String(rxByte));


					// The listener receives every notification, including empty ones, while the
					// buffer takes only non-empty ones.
					MainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataReceived(rxByte);
                        }
                    });
                    if (rxByte.length > 0) {
                        try {
                            receiveBuffer.write(rxByte);
                        } catch (IOException e) {
                            // 处理异常，不向上抛出
                            e.printStackTrace();
                        }
                        // Wakes a thread blocked in lock.wait inside queryStatus or readResponse;
                        // an empty notification wakes nobody.
                        lock.notifyAll();
                    }
                }
            }

            /**
             * 特征值读取回调
             * 处理特征值读取完成事件
             * 
             * @param gatt GATT对象
             * @param characteristic 读取的特征值
             * @param status 状态码
             */
            @Override
            public void onCharacteristicRead(
                    BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic,
                    int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                byte[] data = characteristic.getValue();
                SentryLogcatAdapter.e(logTag, "" + new String(data));
            }

            /**
             * 特征值写入回调
             * 处理特征值写入完成事件
             * 
             * @param gatt GATT对象
             * @param characteristic 写入的特征值
             * @param status 状态码
             */
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Only logs. writeBytes does not wait for this callback and judges each packet by
                // the boolean returned from writeCharacteristic.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] writeData = characteristic.getValue();
                    SentryLogcatAdapter.e(logTag, "" + HexFormatter.format(writeData));
                } else {
                	SentryLogcatAdapter.e(logTag, "Send data failed!");
                }
            }

            /**
             * 描述符读取回调
             * 处理描述符读取完成事件
             * 
             * @param gatt GATT对象
             * @param descriptor 读取的描述符
             * @param status 状态码
             */
            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                SentryLogcatAdapter.e(logTag, "onDescriptorRead" + String.format("", descriptor.getValue()));
            }

            /**
             * 描述符写入回调
             * 处理描述符写入完成事件
             * 
             * @param gatt GATT对象
             * @param descriptor 写入的描述符
             * @param status 状态码
             */
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                // Every descriptor write, from either notification helper, triggers an MTU
                // request.
                gatt.requestMtu(103);
            }

            /**
             * MTU大小变化回调
             * 处理MTU协商完成事件
             * 
             * @param gatt GATT对象
             * @param mtu MTU大小
             * @param status 状态码
             */
            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                SentryLogcatAdapter.e(logTag, "" + mtu);
                // Example: with mtuSize 20 and a negotiated MTU of 103, mtuSize becomes 100. A
                // later callback with 103 keeps 100, and an MTU of 23 leaves 20 unchanged.
                // Subtracting 3 leaves room for the ATT write header in each packet.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mtu > mtuSize) {
                        mtuSize = mtu - 3;
                        SentryLogcatAdapter.e(logTag, "设置每包发送大小：" + mtuSize);
                    }
                }
            }
 
        }

        /**
         * 发送字节数组数据
         * 将数据分包发送到蓝牙打印机
         * 
         * @param bytes 要发送的字节数组
         * @return true发送成功，false发送失败
         */
        @Override
        public boolean writeBytes(byte[] bytes) {
        	// Lazy lookup for the case where discovery chose no write characteristic.
        	if (writeCharacteristic == null) {
        		SentryLogcatAdapter.e(logTag, "");
        		List services = getServices2();
                for (int i = 0; i < services.size(); i++) {
                  BluetoothGattService gattService = (BluetoothGattService) services.get(i);
                  selectCharacteristics(gattService);
                }
        	}
        	// 再次检查，如果仍然为空则返回失败
        	if (writeCharacteristic == null) {
        		return false;
        	}

        	int totalSent = 0;  // 记录已成功发送的字节数
        	// mtuSize is read once here, so an MTU change during a send only applies to the next
        	// call.
        	List<byte[]> dataPackets = ByteUtil.split(bytes, mtuSize);

        	// The index advances only on success, so a failed packet is retried every 15 ms until
        	// it is accepted or close clears writeCharacteristic.
        	for (int i = 0; i < dataPackets.size(); ) {
        		if (writeCharacteristic == null) {
        			SentryLogcatAdapter.e(logTag,"Interrupt transmission");
        			break;
        		}
        		writeCharacteristic.setValue(dataPackets.get(i));

        		// The boolean only says whether the request was queued; nothing waits for
        		// onCharacteristicWrite between packets.
        		boolean res = gatt.writeCharacteristic(writeCharacteristic);
        		SentryLogcatAdapter.e(logTag,  "send result" + res);
        		if (writeCharacteristic != null) {
        			// 如果写入成功，累加已发送字节数并继续下一包
        			if (res) {
        				totalSent += dataPackets.get(i).length;
        				i++;
        				continue;
        			}
        			// 写入失败，稍等后重发同一包
        			SentryLogcatAdapter.e(logTag, "send error");
        			try {
        				Thread.sleep(15);
        			} catch (InterruptedException e1) {
        				e1.printStackTrace();
        			}
        		} else {
        			SentryLogcatAdapter.e(logTag, "Interrupt transmission");
        			break;
        		}
        	}
        	dataPackets.clear();

        	// Returns true if all data is sent successfully, false if transmission is interrupted
        	boolean allSent = totalSent == bytes.length;
        	if (allSent) {
      		  SentryLogcatAdapter.e(logTag, "send success");
            }
        	return allSent;
        }

        /**
         * 发送查询指令并读取打印机返回数据
         *
         * @param language 打印语言
         * @return 返回数据字符串，语言为空时返回空字符串
         */
        @Override
        public String readResponse(PrintLanguage language) {
            if (language == null) {
                return "";
            }

            synchronized (lock) {
                // Earlier replies are dropped, so only data arriving after this query is returned.
                if (receiveBuffer.size() > 0) {
                    receiveBuffer.reset();
                }
            }
            byte[] remoteData = new byte[0];
            // ZPL has no case here, so for ZPL the method only listens.
            switch (language) {
                case ESC: {
                    byte[] queryCmd = new byte[]{};
                    writeBytes(queryCmd);
                    break;
                }
                case TSC: {
                    byte[] queryCmd = new byte[]{};
                    writeBytes(queryCmd);
                    break;
                }
                case CPCL: {
                    byte[] queryCmd = new byte[]{};
                    writeBytes(queryCmd);
                    break;
                }
                default:
                    break;
            }
            // Deadline on the monotonic elapsedRealtime clock, about two seconds from now.
            long timeoutMs = SystemClock.elapsedRealtime() + 2000;
            byte[] status = new byte[0];
            // Without a write characteristic nothing could have been sent, so the method sleeps
            // out the deadline and then returns null.
            if (writeCharacteristic == null) {
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                } while (timeoutMs > SystemClock.elapsedRealtime());
            } else {
                int size = 0;
                synchronized (lock) {
                    // The loop tests only the deadline, so it waits the full two seconds even
                    // after data arrives; notifyAll merely ends one 500 ms wait early.
                    while (timeoutMs > SystemClock.elapsedRealtime()) {
                        try {
                            lock.wait(500);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                    }
                    if (receiveBuffer != null &&  receiveBuffer.size() > 0) {
                        size = receiveBuffer.size();
                        status = receiveBuffer.toByteArray();
                    }
                }
                DebugLog.log("status" + size);
            }
            // Returns null when nothing arrived; the empty string is returned only for a null
            // language.
            if(status.length > 0){
                remoteData = status;
                // Bytes are decoded with the platform default charset.
                return new String(remoteData);
            }else {
                return null;
            }
        }
        
        


        /**
         * 打开蓝牙连接
         * 初始化蓝牙适配器并建立GATT连接
         * 
         * @return 始终返回false，连接结果通过回调通知
         */
        @Override
        public boolean open() {
        	// Reported before any checks, so a failing open delivers onConnecting followed by
        	// onConnectFailed.
        	MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onConnecting();
                    }
                }
            });
            // context comes from config in the constructor, so this call needs a non-null config.
            PackageManager packageManager = context.getPackageManager();
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            	MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnectFailed();
                        }
                    }
                });
                return false;
            }
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            	MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConnectFailed();
                        }
                    }
                });
            	
            	SentryLogcatAdapter.e(logTag,  "The device does not support Bluetooth|BlueTooth no open！");
            	return false;
            }
            // The address comes from config, and the device name is copied into config before
            // connecting.
            device = bluetoothAdapter.getRemoteDevice(address);
            config.setDeviceName(device.getName());
            if (device == null) {
            	MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                            if (listener != null) {
                                listener.onConnectFailed();
                            }
                    }
                });
            }
            gattCallback = new GattCallback();
            // autoConnect false requests a direct connection, and TRANSPORT_LE selects LE on
            // dual-mode devices. The outcome arrives only through gattCallback, so the method
            // returns false regardless and callers must wait for listener events.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            return false;
        }

        /**
         * 关闭连接
         * 清空写入特征值并断开GATT连接
         * 
         * @return true关闭成功，false关闭失败
         */
        @Override
        public synchronized boolean close() {
            SentryLogcatAdapter.e(logTag, "closePort BLE_BLUETooth");
            // Clearing writeCharacteristic makes a running writeBytes loop stop at its next check;
            // with config cleared, a later onConnected receives null.
            config = null;
            writeCharacteristic = null;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            return true;
        }

    @Override
    public PrintLanguage getLanguage() {
        return language;
    }

    @Override
    public PrinterConfig getConfig() {
        return config;
    }


        @Override
        public void setLanguage(PrintLanguage lang) {
            // Sets only the field: unlike updateLanguage, it neither writes config nor notifies
            // the listener. Called before discovery, it makes the worker skip detection.
            language = lang;
        }

        @Override
        public int queryStatus(PrintLanguage language) {
            // Returns -1 for a null language, for no reply before the deadline, or when no write
            // characteristic exists; otherwise ResponseParser decides.
            if (language == null) {
                return -1;
            }
            synchronized (lock) {
                // Stale replies are cleared so the parser sees only data from this query.
                if(receiveBuffer.size() > 0) {
                    receiveBuffer.reset();
                }
            }
            byte[] remoteData = new byte[0];
            switch (language) {
                case ESC: {
                    byte[] queryCmd = new byte[]{};
                    writeBytes(queryCmd);
                    break;
                }
                case TSC: {
                    byte[] queryCmd = new byte[]{};
                    writeBytes(queryCmd);
                    break;
                }
                case CPCL: {
                    byte[] queryCmd = new byte[]{};
                    writeBytes(queryCmd);
                    break;
                }
                case ZPL: {
                    byte[] queryCmd = "".getBytes();
                    writeBytes(queryCmd);
                    break;
                }
            default:
                break;
            }

            long timeoutMs = SystemClock.elapsedRealtime() + 2000;
            // This initial one-byte array is never parsed, because only a non-zero size, set
            // together with status, reaches the parser.
            byte[] status = new byte[1];
            int size = 0;
            if (writeCharacteristic == null) {
                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                } while (timeoutMs > SystemClock.elapsedRealtime());
            } else {
                synchronized (lock) {
                    // ZPL waits out the whole deadline and gathers every notification in that
                    // window. The other languages return on the first non-empty buffer, for
                    // example after a single 20-byte notification.
                    if (language == PrintLanguage.ZPL) {
                        while (timeoutMs > SystemClock.elapsedRealtime()) {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException e) {
                                //ignore
                            }
                        }
                    } else {
                        // Checking the size before waiting also covers a reply that arrived before
                        // this thread took the lock.
                        while (0 == receiveBuffer.size() && timeoutMs > SystemClock.elapsedRealtime()) {
                            try {
                                lock.wait(500);
                            } catch (InterruptedException e) {
                                //ignore
                            }
                        }
                    }
                    if (receiveBuffer != null && receiveBuffer.size() > 0) {
                        size = receiveBuffer.size();
                        status = receiveBuffer.toByteArray();
                    }
                }
            }
            // size stays 0 when no write characteristic exists, which gives -1 after the
            // two-second sleep.
            if(size > 0){
                remoteData = status;
                return ResponseParser.parse(remoteData, language);
            }else {
                return -1;
            }
        }


    }
