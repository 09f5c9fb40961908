/*
 * Drives an Itron Bluetooth keypad through one shared instance that wraps a BLEF2FCmdTest command
 * object. searchDevices collects discovered devices whose names start with AC into paired name and
 * MAC lists and shows them in a BottomPopMenu; a list click stops the search and opens the chosen
 * MAC on a worker thread. Once connected, getDeviceInfo, updateWorkKey, startTransaction,
 * setReturn55 and getCardNo each run one device command on a new thread, guarded by the shared
 * thrun flag so that a second command is refused while one is marked running, and store results in
 * the SwipeCardParams and SwipeCardResult singletons. Outcomes reach the screen as integer
 * what-codes on the updateUI Handler and as state ids through DeviceStateChanged; sendMess and
 * sendDeviceStateChanged forward them only while the device type tag is 17. closeSingle drops the
 * instance so the next getInstance builds a fresh one.
 */
package com.selrelia.android.supay.device.itron;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.selrelia.android.supay.activity.BaseActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.DeviceStateChanged;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.device.SwipeCardResult;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.Utils;
import com.selrelia.android.supay.view.BottomPopMenu;
import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.android.ftf.Util;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommunicationListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * key盘蓝牙会调 没有排队的循环(非盲插)
 *
 */
public class KeyBoardBlueTool implements DeviceSearchListener {

    int time;
    int testtime;
    int oktime;
    int boktime;


    /**
     * Command object for the keypad, created once in initDate and nulled by closeSingle; every
     * device operation in this class goes through it.
     */
    private BLEF2FCmdTest commandtest;


    /**
     * Id of the Activity view the device picker is anchored to in showPop; stays 0 when the
     * one-argument getInstance passes -10000.
     */
    public int popLocId;
    private BottomPopMenu popMenu;
    private Context mContext;
    private DeviceStateChanged _bluetoothStateInterface;// 蓝牙连接状态
    /**
     * True while the getCardNo worker is waiting on the device; stopReadCardNo only sends a stop
     * while it is set.
     */
    private boolean getCardNoThread;
    /**
     * Set by a list click before connecting and cleared by each new search.
     */
    private boolean linkFlag;// 连接蓝牙的标记 用于判断搜索停止后的回调是否弹出选择框
    /**
     * Passed to BLEF2FCmdTest in initDate; its callbacks post directly to updateUI.
     */
    ITCommunicationCallBack listener = new ITCommunicationCallBack(); // 连接蓝牙的回调
    /**
     * Shared instance; the listener callbacks check it for null, so after closeSingle they stop
     * posting to updateUI.
     */
    private static KeyBoardBlueTool keyboardTool;
    /**
     * 蓝牙mac的集合
     */
    public ArrayList<String> buleToohList = new ArrayList<String>();

    /**
     * Handle to the latest getDeviceInfo worker; a new worker starts only once this is null or
     * terminated.
     */
    public Thread getInfothread;

    /**
     * Set when a command thread is started and cleared when it finishes; getDeviceInfo,
     * updateWorkKey, startTransaction, setReturn55 and getCardNo refuse to start while it is true,
     * and both stop methods clear it.
     */
    boolean thrun = false;
    boolean intest = false;
    /**
     * True while a stop thread is calling stopCSwiper; it blocks another stop and new getCardNo
     * calls.
     */
    boolean instopthread = false;
    /**
     * True while the startTransaction worker runs; stopWaitOper only acts while it is set.
     */
    public boolean tranThread = false;
    /**
     * Set through setOnceOut; while true, updateWorkKey, startTransaction and getCardNo refuse to
     * start, and getDeviceInfo resets it to false.
     */
    private boolean onceOut = false;
    /**
     * Receives every result code; replaced on each call of the four-argument getInstance.
     */
    Handler updateUI;
    /**
     * Request code for the enable-Bluetooth intent sent by searchDevices and linkDevice.
     */
    int REQUEST_ENABLE = 0;
    /**
     * Default adapter read when the instance is built; checked before every search and connect.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // 没有重写adapter 蓝牙的集合

    private List<String> mylist = new ArrayList<String>();
    /**
     * Counts consecutive failed reads; after more than ten it reports 801 and resets.
     */
    private int getDeviceInfoTryTime = 0;// 连接蓝牙后读取设备信息的次数

    // 这里处理key盘外插情况
    private KeyBoardBlueTool(Context context) {
        // Used by getInstance(Context); the Handler and state listener stay null.
        this.mContext = context;

    }

    // 蓝牙
    private KeyBoardBlueTool(Context context, Handler handleUi, DeviceStateChanged myBluetoothStateInterface) {
        // Used only when the instance is first built by the four-argument getInstance; later calls
        // replace context and Handler through inintTool but keep the first state listener.
        this.mContext = context;
        this.updateUI = handleUi;
        this._bluetoothStateInterface = myBluetoothStateInterface;

    }

    /**
     * Rebinds the existing instance to a new screen's context and Handler; popLocId and the state
     * listener are left unchanged.
     */
    private void inintTool(Context context, Handler handleUi) {
        this.mContext = context;
        this.updateUI = handleUi;
    }


    /**
     * Builds the instance on the first call, taking viewId as the picker anchor; on later calls
     * viewId and the state listener are ignored and only context and Handler are replaced.
     */
    public static KeyBoardBlueTool getInstance(Context context, Handler handleUi, int viewId, DeviceStateChanged myBluetoothStateInterface) {
        if (keyboardTool == null) {
            keyboardTool = new KeyBoardBlueTool(context, handleUi, myBluetoothStateInterface);
            keyboardTool.initDate(viewId);
        } else {
            keyboardTool.inintTool(context, handleUi);
        }
        return keyboardTool;
    }


    /**
     * 单实例
     */
    public static KeyBoardBlueTool getInstance(Context context) {
        // Creates the instance if absent, passing -10000 so initDate keeps popLocId at 0; an
        // existing instance comes back unchanged, with its earlier context.
        if (keyboardTool == null) {
            keyboardTool = new KeyBoardBlueTool(context);
            keyboardTool.initDate(-10000);
        }
        return keyboardTool;
    }

    // 初始化
    private void initDate(int viewId) {
        // -10000 marks the call without a view id.
        if (viewId != -10000) {
            this.popLocId = viewId;
        }
        // commandtest is built once per instance, wired to listener and the context current at
        // that time.
        if (commandtest == null) {
            commandtest = new BLEF2FCmdTest(mContext, listener, false);
        }

    }

    /**
     * 搜索到一个设备的回调 判断是否已经被搜索，和设备类型（AC） 发送信息 ：扫描到的的蓝牙的名字 和 收集蓝牙的mac 地址
     */
    @Override
    public void discoverOneDevice(DeviceInfo devInfo) {
        // A discovery while the device type tag is not 17 closes the device and ignores the
        // result.
        if (SwipeCardParams.getInstance().getDeviceTypeTag() != 17) {
            disConnect();
            return;
        }
        String s = devInfo.name + "\n" + devInfo.identifier;
        // Skips MACs already listed (compared after trimming) and names not starting with AC or
        // ac; MAC and name are appended together so their positions stay paired.
        if ((!buleToohList.contains(devInfo.identifier.trim())) // mac地址没有在集合中
                && (devInfo.name.startsWith("AC") || devInfo.name.startsWith("ac"))) { // 而且 设备名字是 AC（ASCII蓝牙密钥盘）开头的
            buleToohList.add(devInfo.identifier.trim()); // 蓝牙的mac地址 装入集合
            // 判断设备的解憾标记是17（蓝牙串口） 搜索蓝牙后再弹出选择
            mylist.add(devInfo.name);// 向集合中添加蓝牙名字
            // showPop opens the picker on the first match and, once it exists, only refreshes its
            // list.
            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) { // 搜索结果显示 底层回调
                showPop();
            }
            LogUtils.print(Thread.currentThread().getName() + " tag == 17 蓝牙名称集合", mylist.toString() + "--" + devInfo.identifier.trim());
        }
    }

    @Override
    public void discoverComplete() {
        // When the search ends with no device picked (linkFlag false) and the activity has not
        // cancelled, the picker is shown, with only the header row if nothing was found; mContext
        // must be a BaseActivity here.
        AppApplication.getInstance().logger.debug(Thread.currentThread().getName() + " tag == 17 蓝牙搜索完成");
        // 如果点击取消就不弹框了
        if (!((BaseActivity) mContext).getIsCancel() && !linkFlag) { // 不是主动退出，连接标记为假 因为没连上 一直在搜索
            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) { // 搜索结果显示 底层回调
                showPop();
            }
        }
    }

    @Override
    public void disConnected() {
        // Marks the shared connection state as down; the listener also calls this on error code
        // -2.
        SwipeCardParams.getInstance().isDeviceConnect = false;
        AppApplication.getInstance().logger.debug("断开蓝牙连接-----ming");
    }


    /**
     * 搜索设备
     */
    public void searchDevices() {
        // 第一步判断蓝牙是否打开
        if (bluetoothAdapter.isEnabled()) {

            // 发送蓝牙搜索的状态
            sendDeviceStateChanged(DeviceStateChanged.SEARCHBLUETOOTH);
            // Each search starts from empty lists, so devices from the previous search are
            // dropped.
            mylist.clear();
            buleToohList.clear();
            // Row 0 of the picker is this header, so picker position p maps to buleToohList index
            // p-1; e.g. clicking the first device (p=1) connects buleToohList.get(0).
            mylist.add("选择连接设备:");
            // A fresh search has no selection yet, which lets discoverComplete show the picker.
            linkFlag = false;
            // Results arrive through discoverOneDevice and discoverComplete on this object.
            commandtest.searchDevices(this);//开始搜索  搜索到设备后回调
        } else {
            // 获取打开蓝牙的intent
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enabler, this.REQUEST_ENABLE);

        }
    }

    /**
     * 停止搜索设备
     */
    public void stopSearchDevices() {
        // The picker is dismissed and nulled first, so the next showPop inflates a new one.
        clearPopMenu();
        commandtest.stopSearchDevices();
    }

    // 连接蓝牙
    public void linkDevice(final String deviceMac) {
        // With Bluetooth off it only asks the user to enable it; the connect is not retried
        // afterwards.
        if (bluetoothAdapter.isEnabled()) {
            // 发送蓝牙连接
            sendDeviceStateChanged(DeviceStateChanged.INITBLUETOOTH);
            // openDevice runs on a worker thread; result code 0 counts as connected and any other
            // value as a failure.
            Thread t = new Thread() {
                public void run() {
                    AppApplication.getInstance().logger.error("open address:" + deviceMac);
                    if (commandtest != null) {
                        int i = commandtest.openDevice(deviceMac);
                        AppApplication.getInstance().logger.debug( "打开完成 " + i);
                        // Without a Handler nothing is posted, and the connection flags are also
                        // left untouched.
                        if (updateUI != null) {
                            if (i == 0) {
                                AppApplication.getInstance().logger.debug("linkFlag" + i + "----设备连接成功");
                                SwipeCardParams.getInstance().isDeviceConnect = true;
                                // getDeviceInfo clears this MAC again when the device serial does
                                // not match the user's bound id.
                                SwipeCardParams.getInstance().setDeviceToConnect(deviceMac); // 打开成功设置 此设备连接成功
                                // 发送设备连接成功
                                sendMess(800);
                            } else {
                                AppApplication.getInstance().logger.debug("linkFlag" + i + "----设备连接失败");
                                sendMess(801);
                            }
                        }
                    }
                }

            };
            t.setName("连接蓝牙子线程");
            t.start();

        } else {
            // 获取打开蓝牙的intent
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enabler, this.REQUEST_ENABLE);

        }
    }

    // 断开连接
    public void disConnect() {
        // Closes the link but keeps commandtest, so linkDevice can reopen it.
        if (commandtest != null) {
            commandtest.closeDevice();
        }
    }

    //获取设备信息 ： 得到设备类型 公钥信息等
    public void getDeviceInfo() {
        AppApplication.getInstance().logger.debug("获取设备类型线程1");
        // A previous worker that is still alive blocks a new read; one that has terminated, or was
        // nulled after a failure, lets a new one start.
        if (getInfothread != null && getInfothread.getState() != Thread.State.TERMINATED) { // 这个线程存在将不执行
            AppApplication.getInstance().logger.debug("获取设备类型线程没有执行" + getInfothread.toString() + " " + getInfothread.getState());
        } else if (!thrun) {
            thrun = true;
            getInfothread = new Thread() {
                @Override
                public void run() {
                    if (thrun) {
                        try {
                            // Waits half a second before talking to the device, as the key update,
                            // transaction and write-back workers also do.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A device read re-enables the commands that setOnceOut(true) had blocked.
                        onceOut = false;
                        intest = true;
                        if (commandtest != null) {
                            // 获取交易类型 和设备序列号
                            CommandReturn cmd = null;
                            int MessageFlagNum;
                            try {
                                cmd = commandtest.getTerminalTypeNew();
                            } catch (Exception e) {
                                cmd = null; // 按读取失败处理: 清标志并发800/801
                            }

                            // Success needs a zero result and a terminal number; the number bytes
                            // become the serial with the platform default charset.
                            if (cmd != null && cmd.Return_Result == 0 && cmd.terminalNum != null) {
                                String nowDeviceKsn = new String(cmd.terminalNum); //获取设备序列号
                                // 判断设备是否匹配;如果用户没有绑定，跟设备匹配;用户绑定通过判断用户选择设备(deviceToConnect)和绑定设备是否是同一个设备
                                if (TextUtils.isEmpty(UserInfo.getInstance().getDevsId())) {
                                    //没有绑定设备，去获取sn号
                                    MessageFlagNum = 802;
                                    // With no bound device id, any keypad is accepted and its
                                    // serial stored as the one to bind.
                                    SwipeCardParams.getInstance().setBundDeviceSN(nowDeviceKsn);
                                } else if (nowDeviceKsn.equals(UserInfo.getInstance().getDevsId())) {
                                    //设备sn 和 绑定sn匹配
                                    MessageFlagNum = 802;
                                    // The serial equals the bound id, so it is stored and 802 is
                                    // posted.
                                    SwipeCardParams.getInstance().setBundDeviceSN(nowDeviceKsn);
                                } else {
                                    // 不匹配
                                    disConnect();//断开蓝牙连接
                                    // A different serial closes the link and clears the chosen MAC
                                    // before 997 is posted.
                                    MessageFlagNum = 997;
                                    SwipeCardParams.getInstance().setDeviceToConnect("");
                                }

                            } else {
                                // E.g. the 11th consecutive failure makes the count 11 > 10,
                                // posting 801 and resetting it to 0; failures 1 to 10 post 800
                                // instead.
                                getDeviceInfoTryTime++;
                                AppApplication.getInstance().logger.error("获取设备信息999");
                                // Nulling the handle lets the next getDeviceInfo start a new
                                // worker even before this one has ended.
                                getInfothread = null;

                                if (getDeviceInfoTryTime > 10) {
                                    MessageFlagNum = 801;
                                    getDeviceInfoTryTime = 0;
                                } else {
                                    //请求不成功且连接次数不足10次在次请求
                                    MessageFlagNum = 800;
                                }
                            }
                            // Flags are cleared before the message is posted, so a Handler
                            // reacting to the code can start the next command at once.
                            intest = false;
                            thrun = false;
                            sendMess(MessageFlagNum);
                        }
                    }
                }
            };
            getInfothread.setName("获取设备信息子线程");
            getInfothread.start();
        } else {
            AppApplication.getInstance().logger.error("获取设备信息线程: thrun = " + thrun);
        }
    }

    public void updateWorkKey() {
        // Refused while another command runs or after setOnceOut(true).
        if (!thrun && !onceOut) {
            thrun = true;
            Thread thread = new Thread() {
                public void run() {
                    if (thrun) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        intest = true;
                        String pinStr = SwipeCardParams.getInstance().getWorkingkeyDataPin()
                                + SwipeCardParams.getInstance().getPinkvc().substring(0, 8); // 取验证值的前八位
                        String desStr = SwipeCardParams.getInstance().getWorkingkeyDataTrack()
                                + SwipeCardParams.getInstance().getWorkkvc().substring(0, 8);
                        if (commandtest != null) {
                            // The PIN key string goes in as the first two arguments and the track
                            // key as the third; result 0 posts 803, any other result or null posts
                            // 804.
                            CommandReturn cmdret = commandtest.RenewKey(pinStr, pinStr, desStr);
                            int messageFlagNum;
                            if (cmdret != null && cmdret.Return_Result == 0)
                                messageFlagNum = 803;
                            else
                                messageFlagNum = 804;

                            // Flags are cleared before posting, as in getDeviceInfo.
                            thrun = false;
                            intest = false;

                            sendMess(messageFlagNum);
                        }
                    }
                }
            };
            thread.setName("更新工作秘钥子线程");
            thread.start();
        } else {
            AppApplication.getInstance().logger.error("更新秘钥线程: thrun = " + thrun);

        }

    }

    public void startTransaction(final String tranType, final String tranMoney) {
        // 汇付逻辑
        AppApplication.getInstance().logger.debug("IC卡交易");
        // 如果没有退出
        if (!thrun && !onceOut) {
            thrun = true;
            new Thread() {
                public void run() {
                    if (thrun) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        intest = true;
                        // tranThread marks the window in which stopWaitOper may cancel the wait
                        // for card or PIN.
                        tranThread = true;

                        LogUtils.print("金额", (formateMoney(tranMoney)));
                        // The amount goes to the device in whole hundredths from formateMoney,
                        // e.g. "12.34" as "1234"; tranType is passed through unchanged.
                        CommandReturn cmdret = commandtest.statEmvSwiper(tranType, formateMoney(tranMoney));
                        if (cmdret != null && cmdret.Return_Result == 0) {
                            AppApplication.getInstance().logger.debug( "刷卡结果取值");
                            // Each optional field is stored only when the device returned it;
                            // absent fields leave their setters uncalled.
                            if (cmdret.Return_TerSerialNo != null) { // sn信息
                                SwipeCardParams.getInstance().setBundDeviceSN((new String(cmdret.Return_TerSerialNo)));
                            }
                            if (cmdret.Return_ENCCardNo != null) { // 卡号
                                SwipeCardResult.getInstance().setPayCardId(new String(cmdret.Return_ENCCardNo));
                            }
                            // The amount is stored as the caller's original string, not the
                            // formatted hundredths.
                            SwipeCardParams.getInstance().setTradeAmount(tranMoney);
                            if (cmdret.cardexpiryDate != null) {
                                SwipeCardResult.getInstance().setCardExpiration((new String(cmdret.cardexpiryDate)));
                            }
                            SwipeCardParams.getInstance().setCardType(cmdret.CardType); // setCardType为卡类型()

                            if (cmdret.CardSerial != null) { // 卡序列
                                // CardSerial bytes are hex-encoded and then parsed as a decimal
                                // integer, which drops leading zeros; e.g. bytes {0x00, 0x01} give
                                // "0001" and then "1".
                                String cardSeq = Integer.valueOf(
                                        (Util.BinToHex(cmdret.CardSerial, 0, cmdret.CardSerial.length))).toString();
                                SwipeCardResult.getInstance().setCardSequenceNo(cardSeq);
                            }
                            if (cmdret.Return_PSAMTrack != null) {
                                AppApplication.getInstance().logger.debug("汇付磁道数据处理");
                                // Track data is split using the original lengths at indices 1 and
                                // 2 of orignalTrackLenghts.
                                setTrack(cmdret.Return_PSAMTrack, cmdret.orignalTrackLenghts[1],
                                        cmdret.orignalTrackLenghts[2]);
                            }
                            if (cmdret.emvDataInfo != null) {
                                // The EMV data is stored as hex text in the ICC data field.
                                SwipeCardResult.getInstance().setIccData(
                                        Util.BinToHex(cmdret.emvDataInfo, 0, cmdret.emvDataInfo.length));
                                AppApplication.getInstance().logger.debug( "--55--"
                                        + cmdret.emvDataInfo.length);
                            }
                            if (cmdret.Return_PAN != null) {
                                SwipeCardParams.getInstance().setPan(
                                        Util.BinToHex(cmdret.Return_PAN, 0, cmdret.Return_PAN.length));

                            }
                            if (cmdret.Return_PSAMPIN != null) {
                                // The PIN block is stored as hex text passed through
                                // Utils.addSpace.
                                SwipeCardResult.getInstance().setCarPwd(
                                        Utils.addSpace((Util.BinToHex(cmdret.Return_PSAMPIN, 0, cmdret.Return_PSAMPIN.length))));

                            }

                            // 805 is posted only after every returned field has been stored.
                            sendMess(805);
                        } else {
                            // Non-zero results are compared as two-digit hex text: 0x0E and 0x0A
                            // both post 996, and any other failure or a null return posts 806.
                            if (cmdret != null && "0E".equalsIgnoreCase(Util.toHex(cmdret.Return_Result))) {
                                sendMess(996);
                            } else if (cmdret !=null && "0A".equalsIgnoreCase(Util.toHex(cmdret.Return_Result))) { // 如果是取消
                                // key盘 发返回的是取消 ->整形就是0a
                                sendMess(996);
                            } else {
                                sendMess(806);
                            }

                        }
                        thrun = false;
                        tranThread = false;
                        intest = false;
                    }
                }
            }.start();
        } else {

            AppApplication.getInstance().logger.error("交易线程: thrun = " + thrun);

        }

    }

    // 55域回写
    public void setReturn55(final byte[] data) {
        // Unlike the other commands it ignores onceOut and posts no result message.
        AppApplication.getInstance().logger.debug("IC卡数据回写");
        if (!thrun) {
            thrun = true;
            new Thread() {
                public void run() {
                    if (thrun) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        intest = true;
                        if (commandtest != null) {
                            // Sends data to the device through secondIssuance and ignores its
                            // return; thrun stays set until the call comes back.
                            commandtest.secondIssuance(data);
                            intest = false;
                            thrun = false;
                        }
                    }
                }
            }.start();
        }

    }

    // 读取卡号
    public void getCardNo() {
        if (!thrun && !instopthread && !onceOut) {

            // Like the other commands it is refused while thrun is set, and also while a stop is
            // in progress or after setOnceOut(true).
            thrun = true;
            new Thread() {
                @Override
                public void run() {

                    AppApplication.getInstance().logger.error("获取卡号");

                    getCardNoThread = true;
                    // Waits for a card with 30 passed as the wait value; on result 0 the card
                    // number bytes become a string with the default charset and 811 is posted,
                    // otherwise 812.
                    CommandReturn cmdret = commandtest.get_CardNo(30);
                    if (cmdret.Return_Result == 0) {
                        SwipeCardResult.getInstance().setPayCardId(new String(cmdret.Return_CardNo));
                        sendMess(811);
                    } else {
                        sendMess(812);
                    }
                    // Both flags are cleared after posting, so once this point is reached
                    // stopReadCardNo no longer acts.
                    getCardNoThread = false;
                    thrun = false;
                }
            }.start();
        }

    }


    // 停止读取卡号
    public void stopReadCardNo() {
        // Only acts while getCardNo is waiting and no stop is running; thrun is cleared at once,
        // so a new command may start while the stop is still being sent.
        if (!instopthread && getCardNoThread) {

            thrun = false;

            new Thread() {
                public void run() {
                    AppApplication.getInstance().logger.error("取消获取卡号命令");
                    instopthread = true;
                    if (commandtest != null) {
                        // Same stop command that stopWaitOper sends for a transaction.
                        commandtest.stopCSwiper();
                        instopthread = false;
                    }

                }
            }.start();
        }
    }

    // 停止等待人工操作(刷卡，密码，刷IC等等)
    public void stopWaitOper() {

        // Cancels a running transaction's wait for the user; the getCardNo wait is cancelled
        // through stopReadCardNo instead.
        if (!instopthread && tranThread) {
            thrun = false;
            new Thread() {
                public void run() {
                    AppApplication.getInstance().logger.error("in stop thread");
                    instopthread = true;
                    commandtest.stopCSwiper();
                    instopthread = false;
                }
            }.start();
        }

    }

    // 释放连接
    public void release() {
        // Releases through commandtest but keeps the reference; closeSingle is what drops it.
        if (commandtest != null) {
            commandtest.release();
        }

    }

    // key 盘交易完后的磁道处理
    private void setTrack(byte[] return_PsamTrack, int secondLength, int thirdLength) { // 磁道数据
        // The whole track buffer is hex-encoded; the first secondLength hex characters are track 2
        // and the rest track 3, so thirdLength is only logged.
        String temp = Util.BinToHex(return_PsamTrack, 0, return_PsamTrack.length);

        //第二磁道数据
        String track2 = temp.substring(0, secondLength);

        AppApplication.getInstance().logger.error("汇付磁道数据:" + secondLength + "\n" + thirdLength + " ");
        // Each track's hex text is hex-encoded again through its ASCII bytes, doubling its length;
        // e.g. the text "12" becomes "3132".
        byte[] track2bytes = track2.getBytes(); // 第二磁道
        track2 = Util.BinToHex(track2bytes, 0, track2bytes.length);

        //第三磁道数据
        String track3 = Util.BinToHex(return_PsamTrack, 0, return_PsamTrack.length).substring(secondLength);
        byte[] track3bytes = track3.getBytes();
        track3 = Util.BinToHex(track3bytes, 0, track3bytes.length);
        AppApplication.getInstance().logger.error("汇付磁道数据:" + secondLength + " " + track2.length() + "\n" + thirdLength + " " + track3.length());
        // Both tracks are stored after Utils.addSpace.
        SwipeCardResult.getInstance().setTrack2Data(Utils.addSpace(track2));
        SwipeCardResult.getInstance().setTrack3Data(Utils.addSpace(track3));
    }

    /**
     * 显示蓝牙可选设备
     */
    public void showPop() {
        // After a search mylist holds at least the header row, so the picker can open with no
        // devices.
        if (mylist != null) {
            if (mylist.size() > 0) {
                // Inflates and anchors the picker only once; later calls just refresh it, since it
                // was built on the same mylist.
                if (popMenu == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rootView = inflater.inflate(R.layout.bluetooth_select, null);
                    popMenu = new BottomPopMenu(
                            mContext,
                            rootView,
                            new myOnclickListener(),
                            new myOnItemclickListener(),
                            mylist);
                    // mContext must be an Activity and popLocId a view in its current layout.
                    popMenu.showAtLocation((View) ((Activity) mContext).findViewById(popLocId), Gravity.CENTER_HORIZONTAL, 0, 0); // 在Activity标准布局的中心显示
                } else {
                    popMenu.notifyDataCahnged();
                }

            }
        }
    }

    // 清楚popmenu
    private void clearPopMenu() {

        // Nulling lets showPop build a new picker next time.
        if (popMenu != null) {
            popMenu.dismiss();
            popMenu = null;
        }
    }

    /**
     * 弹出popmenu的Listener类
     */
    public class myOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The picker's button restarts discovery: the picker is dismissed, the running search
            // stopped, then searchDevices clears both lists and searches anew, so a new picker
            // appears on the next match.
            clearPopMenu();
            stopSearchDevices();// 停止搜索蓝牙
            searchDevices(); // 搜索蓝牙
        }
    }

    /**
     * listview的点击事件Listener
     */
    public class myOnItemclickListener implements AdapterView.OnItemClickListener

    {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // linkFlag is set before the search stops, so a later discoverComplete does not reopen
            // the picker.
            linkFlag = true;
            stopSearchDevices();// 停止搜索蓝牙

            // 打印信息
            LogUtils.print("连接", buleToohList.get(arg2 - 1) + "-------" + mylist.get(arg2 - 1));
            // 700 is posted before the connect thread starts; linkDevice then posts 800 or 801.
            sendMess(700);
            // 连接蓝牙
            linkDevice(buleToohList.get(arg2 - 1));
        }

    }

    private void sendMess(int msgNum) {
        // Every result code from the command threads passes through here and is dropped unless the
        // device type tag is 17.
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) { // 搜索结果显示 底层回调
            updateUI.sendEmptyMessage(msgNum);
        }
    }

    public void sendDeviceStateChanged(int statusId) {
        // State changes are likewise dropped unless the tag is 17; only the three-argument
        // constructor sets _bluetoothStateInterface.
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) { // 搜索结果显示 底层回调
            _bluetoothStateInterface.onDeviceStateChanged(statusId);
        }

    }

    /**
     * 蓝牙key
     *
     */
    class ITCommunicationCallBack implements CommunicationListener {

        @Override
        public void onTimeout() {
            AppApplication.getInstance().logger.debug("ITCommunicationCallBack---onTimeout");
            // Unlike sendMess, these callbacks post directly without checking the device type tag;
            // a null keyboardTool after closeSingle stops them.
            if (keyboardTool != null) {
                updateUI.sendEmptyMessage(999);
            }
        }

        @Override
        public void onError(int code, String msg) {
            AppApplication.getInstance().logger.debug("onError code:" + code + "msg:" + msg);
            // -2 also clears the connection flag; every error is posted with its code as the
            // message what and msg as its obj.
            if (code == -2)// 断开连接
            {
                disConnected();

            }
            if (keyboardTool != null) {
                updateUI.sendMessage(updateUI.obtainMessage(code, msg));
            }
        }

        @Override
        public void onWaitingcard() {
            AppApplication.getInstance().logger.debug("onWaitingcard,请刷卡");
        }

        @Override
        public void onWaitingPin() {
            AppApplication.getInstance().logger.debug("onWaitingPin");
            if (keyboardTool != null) { //如果销毁 下面也不执行
                updateUI.sendEmptyMessage(810);
            }
        }

        @Override
        public void onWaitingOper() {
            // 需要延时验证流程是否到这
            AppApplication.getInstance().logger.debug("onWaitingOper,请刷卡");
        }

        @Override
        public void onShowMessage(String msg) {
            AppApplication.getInstance().logger.debug("onShowMessage:" + msg);
        }

        @Override
        public void onICWaitingOper() {
            if (keyboardTool != null) {
                // 998 is posted when the device waits for an IC card operation.
                updateUI.sendEmptyMessage(998);
            }
        }

    }

    /**
     * Drops queued Handler messages and the shared instance; commandtest is nulled here without
     * release or closeDevice being called.
     */
    public void closeSingle() {
        if (updateUI != null) {
            updateUI.removeCallbacksAndMessages(null);
        }

        keyboardTool = null;
        commandtest = null;
    }

    // 格式化金额
    private String formateMoney(String tranMoney) {
        String fmoney;
        try {
            // Converts a decimal amount string to whole hundredths, rounded to the nearest one (1.15
            // * 100 is 114.99999999999999 in double): "12.34" gives 1234.0 and "1234". Null or
            // unparsable input returns "0".
            Double doubleOrilamt = (double) Math.round(Double.parseDouble(tranMoney) * 100);
            // From 10000000 hundredths up, Double.toString switches to exponent form (1.0E7), so a
            // BigDecimal of the double supplies plain digits instead, e.g. "10000000".
            if (doubleOrilamt.doubleValue() > 9999999) {
                fmoney = new BigDecimal(doubleOrilamt.doubleValue()).toString();
                if (fmoney.contains(".")) {
                    fmoney = fmoney.substring(0, fmoney.toString().indexOf("."));
                }
            } else {
                fmoney = doubleOrilamt.toString().substring(0, doubleOrilamt.toString().indexOf("."));
            }
        } catch (Exception ex) {
            fmoney = "0";
        }
        return fmoney;
    }

    /**
     * True blocks updateWorkKey, startTransaction and getCardNo until the next getDeviceInfo
     * worker resets it.
     */
    public void setOnceOut(boolean onceOut) {
        this.onceOut = onceOut;
    }
}
