/*
 * Connects the app to an Itron Bluetooth card reader through one shared instance, and reports each
 * step to the screen as an integer message on a Handler. Device search fills two parallel lists
 * and shows them in a bottom pop menu. Picking an entry opens that device on a worker thread.
 * Later calls read the device serial, load working keys, run a card transaction, read a card
 * number or a PIN, and write back chip data. Each of these runs on its own thread and uses the
 * shared thrun flag so that only one command runs at a time. Results are stored in the
 * SwipeCardParams and SwipeCardResult singletons.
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
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.List;

public class I21BluetoohTool implements DeviceSearchListener {

    /**
     * Created once in initDate and set to null by closeSingle. Every device command goes through
     * this object.
     */
    private BLEF2FCmdTest commandtest; // 操作硬件的对象；
    private Context mContext;
    /**
     * Passed to commandtest when it is built, so device callbacks reach the handler held in
     * updateUI at that moment.
     */
    ITCommunicationCallBack listener = new ITCommunicationCallBack();
    private DeviceStateChanged _bluetoothStateInterface;

    /**
     * Index 0 holds the header line added by searchDevices, so name i+1 in this list matches MAC
     * address i in buleToohList.
     */
    private List<String> mylist = new ArrayList<String>();// 蓝牙设备名称集合
    public ArrayList<String> buleToohList = new ArrayList<String>();// 蓝牙设备mac地址集合

    public Handler updateUI;// 父页面传进来的handler
    /**
     * While true, updateWorkKey, startTransaction and getCardNo refuse to start. getDeviceInfo
     * resets it to false when its thread runs.
     */
    private boolean onceOut = false; // 只执行一次命令 删除界面

    /**
     * True only while the getCardNo thread waits on the reader. stopReadCardNo checks it before
     * sending a stop.
     */
    private boolean getCardNoThread;// 刷卡取消取卡号线程

    /**
     * Shared busy flag. Each command method sets it before starting its thread, and the thread
     * clears it when the command returns. A second call made while it is set is only logged or
     * ignored.
     */
    boolean thrun = false; // 线程是否执行标志
    boolean intest = false; // 是否正在测试蓝牙硬件标志
    /**
     * Set while a stopCSwiper call is in progress. getCardNo will not start during that time, and
     * a second stop is not sent.
     */
    boolean instopthread = false; // 是否执行取消操作线程
    /**
     * Marks a running startTransaction, which is the only case where stopWaitOper acts.
     */
    public boolean tranThread = false; // 正在执行交易线程

    public Thread getInfothread;
    /**
     * Set once the user picks a device, so that the end of the search does not pop the list up
     * again.
     */
    private boolean linkFlag; // 是否已通过选择设备
    /**
     * The single shared instance. closeSingle clears it so that the next getInstance builds a new
     * one.
     */
    private static I21BluetoohTool i21bTool;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code used when asking the user to turn Bluetooth on.
     */
    int REQUEST_ENABLE = 0;

    /**
     * Id of the view, in the current Activity, that showPop anchors the menu to.
     */
    public int popLocId;


    private I21BluetoohTool(Context context) {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = context;
    }

    private I21BluetoohTool(Context context, Handler handleUi, DeviceStateChanged myBluetoothStateInterface) {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateUI = handleUi;
        mContext = context;
        _bluetoothStateInterface = myBluetoothStateInterface;
    }


    /**
     * Creates the instance without a handler or a state listener. It passes -1000 so that popLocId
     * stays at its default of 0. An existing instance is returned unchanged.
     */
    public static I21BluetoohTool getInstance(Context context) {

        if (i21bTool == null) {
            i21bTool = new I21BluetoohTool(context);
            i21bTool.initDate(-1000);
        }
        return i21bTool;
    }

    /**
     * On first use this builds the instance with the handler, the anchor view id and the state
     * listener. Later calls only swap in the new context and handler, so the first anchor id and
     * state listener stay in place.
     */
    public static I21BluetoohTool getInstance(Context context, Handler handleUi, int viewId, DeviceStateChanged myBluetoothStateInterface) {

        if (i21bTool == null) {
            i21bTool = new I21BluetoohTool(context, handleUi, myBluetoothStateInterface);
            i21bTool.initDate(viewId);
        } else {
            i21bTool.inintTool(context, handleUi);
        }
        return i21bTool;
    }

    // 重新初始化handler mContext
    private void inintTool(Context context, Handler handleUi) {
        mContext = context;
        updateUI = handleUi;
    }

    /**
     * The value -1000 means no view id was given. commandtest is built only on the first call.
     */
    private void initDate(int viewId) {
        if (viewId != -1000) {
            popLocId = viewId;
        }
        if (commandtest == null) {
            commandtest = new BLEF2FCmdTest(mContext, listener, false);
        }
    }

    @Override
    public void discoverOneDevice(DeviceInfo devInfo) {
        if (SwipeCardParams.getInstance().getDeviceTypeTag() != 16) {
            disConnect();
        } else {// 发现一个设备
            String s = devInfo.name + "\n" + devInfo.identifier;
            // 只显示以AC或ac开头的设备
            if (!buleToohList.contains(devInfo.identifier.trim())) {
                // Only names beginning with uppercase "AC" or lowercase "ac" are listed, so
                // "Ac..." is skipped. Duplicates are dropped by trimmed identifier before this
                // check.
                if (devInfo.name.startsWith("AC") || devInfo.name.startsWith("ac")) {// 保存发现的mac地址
                    buleToohList.add(devInfo.identifier.trim());
                    mylist.add(devInfo.name);
                    // 每发现一个设备刷新一次popmenu
                    if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                        showPop();
                    }
                    LogUtils.print(Thread.currentThread().getName() + "tag == 16 蓝牙名称集合",
                            mylist.toString() + "--" + devInfo.identifier.trim());
                }
            }
        }
    }

    @Override
    public void discoverComplete() { // 搜索完成 处理提示
        AppApplication.getInstance().logger.debug(Thread.currentThread().getName()
                + "蓝牙搜索完成");
        // Casts mContext to BaseActivity, so the context must be one. The menu is shown only when
        // the user has not cancelled and has not already chosen a device.
        if ((!((BaseActivity) mContext).getIsCancel()) && !linkFlag) {
            if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
                showPop();
            }
        }
    }

    @Override
    public void disConnected() {

        // Called directly by the callback's onError for code -2. It only clears the connected flag
        // and does not close commandtest.
        SwipeCardParams.getInstance().isDeviceConnect = false;
        AppApplication.getInstance().logger.debug("断开蓝牙连接---ann");
    }

    // 点击popmenu 搜索设备
    public void searchDevices() {
        if (bluetoothAdapter.isEnabled()) {
            // 进入搜索界面
            sendDeviceStateChanged(DeviceStateChanged.SEARCHBLUETOOTH);
            // Both lists are emptied and the header re-added before the search starts, which keeps
            // the index offset used by onItemClick.
            mylist.clear();
            buleToohList.clear();
            mylist.add("选择连接设备:");
            linkFlag = false;
            // Discovery results arrive through discoverOneDevice and discoverComplete on this
            // object.
            commandtest.searchDevices(this);
        } else {
            // 请求打开手机蓝牙
            Intent enabler = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enabler, REQUEST_ENABLE);
        }
    }

    // 取消搜索停止搜索任务
    public void stopSearchDevices() {

        clearPopMenu();
        commandtest.stopSearchDevices();
    }

    // 点击itm连接设备
    public void linkDevice(final String deviceMac) {

        // If Bluetooth is off, nothing is opened; the user is only asked to enable it and must
        // pick the device again.
        if (bluetoothAdapter.isEnabled()) {
            // 正在连接
            sendDeviceStateChanged(DeviceStateChanged.INITBLUETOOTH);
            Thread t = new Thread() {

                public void run() {

                    AppApplication.getInstance().logger
                            .error("开始连接设备线程 设备mac地址:" + deviceMac);
                    // 打开设备器
                    if (commandtest != null) {
                        // This local linkFlag holds the open result, where 0 means connected, and
                        // hides the field of the same name.
                        int linkFlag = commandtest.openDevice(deviceMac);

                        AppApplication.getInstance().logger.debug("打开完成 " + linkFlag);
                        // With no handler, the result is dropped. On success the MAC is saved as
                        // the device to connect, then 800 is sent; on failure 801 is sent.
                        if (updateUI != null) {
                            if (linkFlag == 0) {// 连接设备成功
                                AppApplication.getInstance().logger.debug("linkFlag"
                                        + linkFlag + "----设备连接成功");
                                SwipeCardParams.getInstance().isDeviceConnect = true;
                                SwipeCardParams.getInstance().setDeviceToConnect(deviceMac);
                                sendMess(800);
                            } else { // 连接设备失败
                                AppApplication.getInstance().logger.debug("linkFlag"
                                        + linkFlag + "----设备连接失败");
                                sendMess(801);
                            }
                        }
                    }
                }
            };
            t.setName("连接蓝牙子线程");
            t.start();
        } else {// 请求打开手机蓝牙
            Intent enabler = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enabler, REQUEST_ENABLE);
        }

    }

    // 通用关闭设备
    public void disConnect() {
        // 关闭设备

        if (commandtest != null) {
            commandtest.closeDevice();
        }
    }

    // 获取设备类型
    public void getDeviceInfo() {
        AppApplication.getInstance().logger.debug("获取设备类型线程1");
        // A new thread starts only if none exists or the last one has terminated, and no other
        // command holds thrun.
        if ((getInfothread == null)
                || (getInfothread != null && getInfothread.getState() == Thread.State.TERMINATED)) {
            if (!thrun) {
                thrun = true;
                getInfothread = new Thread() {

                    public void run() {

                        onceOut = false;// 删除界面
                        intest = true;
                        if (commandtest != null) {
                            int MessageFlagNum = 0;
                            CommandReturn cmd = commandtest.getTerminalTypeI21();

                            // cmd.ksn获取到的有可能为null
                            if (cmd != null && cmd.Return_Result == 0 && cmd.ksn != null) {
                                String nowDeviceKsn = new String(cmd.ksn).toString();
                                // With no stored device id, any serial is accepted and saved as
                                // the bound SN. Otherwise the serial must equal the stored id
                                // exactly.
                                if (TextUtils.isEmpty(UserInfo.getInstance().getDevsId())) {
                                    // 无上个项目数据  可以进行绑定
                                    MessageFlagNum = 802;
                                    SwipeCardParams.getInstance().setBundDeviceSN(nowDeviceKsn);

                                } else {
                                    // 有上个项目数据
                                    if (nowDeviceKsn.equals(UserInfo.getInstance().getDevsId())) {
                                        // SN一致
                                        MessageFlagNum = 802;
                                        SwipeCardParams.getInstance().setBundDeviceSN(nowDeviceKsn);

                                    } else {
                                        // 不一致
                                        disConnect();
                                        // On a serial mismatch the device is closed and the saved
                                        // target MAC cleared before 997 is sent.
                                        SwipeCardParams.getInstance().setDeviceToConnect("");
                                        // 硬件与流水中的sn不匹配
                                        MessageFlagNum = 997;
                                    }
                                }

                            } else {// 获取设备信息失败
                                // Failures are counted across calls. For example, the first ten
                                // failures each send 800; the eleventh makes the count 11, which
                                // is above 10, so 801 is sent and the count goes back to 0.
                                getDeviceInfoTryTime++;
                                AppApplication.getInstance().logger.error("获取设备信息999");
                                getInfothread = null;
                                // 当超过十次未获取到硬件信息 置0 线程释放
                                if (getDeviceInfoTryTime > 10) {
                                    MessageFlagNum = 801;
                                    getDeviceInfoTryTime = 0;
                                } else {
                                    MessageFlagNum = 800;

                                }
                            }

                            thrun = false;
                            intest = false;
                            sendMess(MessageFlagNum);

                        }

                    }
                };
                getInfothread.setName("获取设备信息子线程");
                getInfothread.start();
            } else {
                AppApplication.getInstance().logger.error("获取设备信息线程: "
                        + "thrun = " + thrun);
            }

        } else {
            AppApplication.getInstance().logger.debug("获取设备类型线程没有执行"
                    + getInfothread.toString() + " " + getInfothread.getState());
        }

    }

    /**
     * Counts failed serial reads since the last reset. Only the eleventh failure resets it.
     */
    private int getDeviceInfoTryTime = 0;

    // 更新工作秘钥
    public void updateWorkKey() {
        // Refused while another command runs or while onceOut is set.
        if (!thrun && !onceOut) {
            thrun = true;
            Thread thread = new Thread() {

                public void run() {

                    String pinStr = "";
                    String desStr = "";
                    if (thrun) {
                        // Each key string is the working key data followed by the first 8
                        // characters of its check value, so both check values must be at least 8
                        // characters long.
                        pinStr = SwipeCardParams.getInstance().getWorkingkeyDataPin() + SwipeCardParams.getInstance().getPinkvc().substring(0, 8);
                        desStr = SwipeCardParams.getInstance().getWorkingkeyDataTrack() + SwipeCardParams.getInstance().getWorkkvc().substring(0, 8);
                        intest = true;
                        AppApplication.getInstance().logger.error("updateWorkKey: " + "start");
                        // 更新工作秘钥
                        if (commandtest != null) {
                            // The same pinStr is passed as the first two arguments. A zero result
                            // sends 803; a null or non-zero result sends 804.
                            CommandReturn cmdret = commandtest.RenewKey(pinStr, pinStr, desStr);
                            int messageFlagNum;
                            if (cmdret != null && cmdret.Return_Result == 0) { // 成功
                                messageFlagNum = 803;
                            } else { // 失败
                                messageFlagNum = 804;
                            }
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
            AppApplication.getInstance().logger.error("更新秘钥线程: " + "thrun = " + thrun);
        }
    }

    public void startTransaction(final String tranType, final String tranMoney) {

        AppApplication.getInstance().logger.debug("IC卡交易");
        // Uses the same guard as updateWorkKey. tranThread is set inside the thread so that
        // stopWaitOper can cancel this command.
        if (!thrun && !onceOut) {
            thrun = true;
            Thread thread = new Thread() {

                public void run() {

                    if (thrun) {
                        intest = true;
                        tranThread = true;
                        if (commandtest != null) {
                            CommandReturn cmdret;
                            try {
                                cmdret = commandtest.statEmvSwiperI21(tranType, "10");
                            } catch (Exception e) {
                                cmdret = null; // 按刷卡失败处理: 清标志并发806
                            }
                            if (cmdret != null && cmdret.Return_Result == 0) {// 刷卡成功
                                AppApplication.getInstance().logger.debug("刷卡结果取值");
                                // 记录各种需要保存的值 psam卡号
                                if (cmdret.Return_PSAMNo != null) {
                                    SwipeCardParams.getInstance().setBundDeviceSN(new String(cmdret.Return_PSAMNo));
                                }
                                // 保存卡号
                                if (cmdret.Return_CardNo != null) {
                                    SwipeCardResult.getInstance().setPayCardId(new String(cmdret.Return_CardNo));
                                }
                                SwipeCardParams.getInstance().setTradeAmount(tranMoney);
                                // 保存卡有效期
                                if (cmdret.cardexpiryDate != null) {
                                    SwipeCardResult.getInstance().setCardExpiration(new String(cmdret.cardexpiryDate));
                                }
                                // 类型磁卡 IC卡
                                SwipeCardParams.getInstance().setCardType(cmdret.CardType);
                                // For card type 2, the flags are cleared and 809 is sent right
                                // away. Card serial, track, chip data and PAN are then not read.
                                if (cmdret.CardType == 2) { // 是磁条卡
                                    intest = false;
                                    thrun = false;

                                    sendMess(809);
                                    return;
                                }
                                // 卡序列号 IC卡才有的属性
                                if (cmdret.CardSerial != null) {
                                    // The hex form of the serial is parsed as a decimal integer,
                                    // so leading zeros drop. For example, "01" is saved as "1".
                                    String cardSeq = Integer.valueOf(Util.BinToHex(cmdret.CardSerial, 0, cmdret.CardSerial.length)).toString();
                                    SwipeCardResult.getInstance().setCardSequenceNo(cardSeq);
                                }

                                // 磁道数据
                                if (cmdret.Return_PSAMTrack != null) {
                                    AppApplication.getInstance().logger.debug("Acme磁道数据处理");
                                    // trackLengths[1] sets where track 2 ends. trackLengths[2] is
                                    // only logged by setTrack.
                                    setTrack(cmdret.Return_PSAMTrack, cmdret.trackLengths[1], cmdret.trackLengths[2]);
                                }

                                // icc55域
                                if (cmdret.emvDataInfo != null) {
                                    SwipeCardResult.getInstance().setIccData(Util.BinToHex(cmdret.emvDataInfo, 0, cmdret.emvDataInfo.length));
                                    AppApplication.getInstance().logger.debug("--55--" + cmdret.emvDataInfo.length);
                                }
                                if (cmdret.Return_PAN != null) {
                                    SwipeCardParams.getInstance().setPan(Util.BinToHex(cmdret.Return_PAN, 0, cmdret.Return_PAN.length));
                                }

                                // Sent only after every available field is stored, so a handler
                                // reacting to 805 finds the card data already saved.
                                sendMess(805);

                            } else {
                                sendMess(806);
                            }
                            thrun = false;
                            tranThread = false;
                            intest = false;
                        }
                    }
                }
            };
            thread.start();
        } else {
            AppApplication.getInstance().logger.error("交易线程: " + "thrun = " + thrun);
        }
    }

    // 发送后台回传的条码 IC卡数据 删除55域
    public void writeReturn55(final byte[] data) {
        AppApplication.getInstance().logger.debug("IC卡数据回写");
        // Only checks thrun, not onceOut, and reports no result message.
        if (!thrun) {
            thrun = true;

            Thread thread = new Thread() {

                public void run() {

                    if (thrun) {
                        try {
                            // Waits half a second before writing.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        intest = true;
                        if (commandtest != null) {
                            commandtest.secondIssuance(data);
                            intest = false;
                            thrun = false;
                        }
                    }
                }
            };

            thread.start();

        }
    }

    public void getCardNo() {
        // Also refused while a stop command is in progress.
        if (!thrun && !instopthread && !onceOut) {
            // Like the other commands, it starts only while no other command runs.
            thrun = true;
            Thread thread = new Thread() {

                public void run() {
                    AppApplication.getInstance().logger.error("获取卡号");
                    getCardNoThread = true;
                    if (commandtest != null) {
                        CommandReturn cmdret = commandtest.get_CardNo(30);
                        if (cmdret.Return_Result == 0) { // 成功
                            SwipeCardResult.getInstance().setPayCardId(new String(cmdret.Return_CardNo));
                            // 获取成功
                            sendMess(811);
                        } else { // 失败
                            // 获取失败
                            sendMess(812);
                        }
                        getCardNoThread = false;
                        thrun = false;
                    }
                }
            };
            thread.start();
        }
    }

    // 刷卡时取消交易 取消刷卡
    public void stopWaitOper() {

        // Acts only during a transaction. Clearing thrun here, before the stop thread runs, lets a
        // new command start without waiting for stopCSwiper to return.
        if (!instopthread && tranThread) {
            // 停止线程
            thrun = false;
            // 停止线程.需要命令异步执行.
            intest = false;
            new Thread() {

                public void run() {

                    AppApplication.getInstance().logger.error("取消刷卡");
                    instopthread = true;
                    if (commandtest != null) {
                        commandtest.stopCSwiper();
                        instopthread = false;
                    }
                }
            }.start();
        }
    }

    // 取消读取卡号的命令
    public void stopReadCardNo() {

        // Clears thrun at once. getCardNoThread stays set until the waiting get_CardNo call
        // returns.
        if (!instopthread && getCardNoThread) {
            // 停止线程
            thrun = false;
            new Thread() {

                public void run() {

                    AppApplication.getInstance().logger.error("取消获取卡号命令");
                    instopthread = true;
                    if (commandtest != null) {
                        commandtest.stopCSwiper();
                        instopthread = false;
                    }

                }
            }.start();
        }
    }

    public void release() {
        // 关闭Swiper
        if (commandtest != null) {
            commandtest.release();
        }
    }

    // 拆分二、三磁道数据
    private void setTrack(byte[] return_PsamTrack, int secondLength, int thirdLength) {
        // Track 2 is the first secondLength characters of the string from BinToHex; track 3 is
        // everything after them. Each part is then turned into bytes and passed through BinToHex
        // again. For example, with secondLength 4, track 2 is the first 4 characters and track 3
        // starts at the fifth.
        String temp = Util.BinToHex(return_PsamTrack, 0, return_PsamTrack.length);
        String track2 = temp.substring(0, secondLength);
        AppApplication.getInstance().logger.error("Acme磁道数据:" + secondLength + "\n" + thirdLength + " ");
        byte[] track2bytes = track2.getBytes();
        track2 = Util.BinToHex(track2bytes, 0, track2bytes.length);
        String track3 = Util.BinToHex(return_PsamTrack, 0, return_PsamTrack.length).substring(secondLength);
        byte[] track3bytes = track3.getBytes();
        track3 = Util.BinToHex(track3bytes, 0, track3bytes.length);
        AppApplication.getInstance().logger.error("Acme磁道数据:" + secondLength + "\n" + thirdLength + " ");
        // Both tracks are stored after being passed through Utils.addSpace.
        SwipeCardResult.getInstance().setTrack2Data(Utils.addSpace(track2));
        SwipeCardResult.getInstance().setTrack3Data(Utils.addSpace(track3));
    }

    private BottomPopMenu popMenu;


    /**
     * Receives device events and forwards most of them to the screen as handler messages. It does
     * so only while the shared instance exists, using whatever updateUI holds at the time.
     */
    class ITCommunicationCallBack implements CommunicationListener {


        // 通用界面显示提示信息
        public void onShowMessageWithCode(int code, String msg) {
            if (i21bTool != null) {
                updateUI.sendMessage(updateUI.obtainMessage(code, msg));
            }

        }

        @Override
        public void onTimeout() {

            AppApplication.getInstance().logger.debug("ITCommunicationCallBack-----onTimeout");
            if (i21bTool != null) {
                // A timeout reaches the screen as message 999.
                updateUI.sendEmptyMessage(999);

            }
        }

        @Override
        public void onError(int code, String msg) {

            AppApplication.getInstance().logger.debug("onError code:" + code + "msg:" + msg);
            // Code -2 also marks the device as disconnected before the code and text are
            // forwarded.
            if (code == -2) {
                disConnected();
            }

            if (i21bTool != null) {
                updateUI.sendMessage(updateUI.obtainMessage(code, msg));
            }
        }

        @Override
        public void onWaitingcard() {
            AppApplication.getInstance().logger.debug("onWaitingcard,请刷卡或者插卡");
        }

        @Override
        public void onWaitingPin() {
            AppApplication.getInstance().logger.debug("onWaitingPin");
        }

        @Override
        public void onWaitingOper() {

            AppApplication.getInstance().logger.debug("onWaitingOper请刷卡");
        }

        @Override
        public void onShowMessage(String msg) {
            AppApplication.getInstance().logger.error("onShowMessage:" + msg);
        }

        @Override
        public void onICWaitingOper() {
            if (i21bTool != null) {
                // Reports that the reader is waiting for a chip card, as message 998.
                updateUI.sendEmptyMessage(998);
            }

        }

    }

    /**
     * Sets the field to null so that the next showPop builds a fresh menu.
     */
    private void clearPopMenu() {
        if (popMenu != null) {
            popMenu.dismiss();
            popMenu = null;
        }
    }

    // 释放单例
    public void closeSingle() {
        // Clears pending handler messages, then drops both the shared instance and commandtest. A
        // later getInstance builds new ones.
        if (updateUI != null) {
            updateUI.removeCallbacksAndMessages(null);
        }

        i21bTool = null;
        commandtest = null;

    }

    public void setOnceOut(boolean onceOut) {
        this.onceOut = onceOut;
    }

    // 给i21b界面发送消息 只有当tag == 16 发生
    private void sendMess(int mess) {
        // All result codes pass through here, so they are sent only while the device type tag is
        // 16.
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
            updateUI.sendEmptyMessage(mess);
        }
    }

    // 通知设备状态变化 只有当tag == 16 发生
    public void sendDeviceStateChanged(int state) {
        // Uses the listener from the first getInstance call.
        if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
            _bluetoothStateInterface.onDeviceStateChanged(state);
        }
    }

    public int getDeviceType() {
        // Runs on the caller's thread and does not take thrun.
        return commandtest.getTerminalType();
    }

    public void updateAidTool() {
        // Hands commandtest to UpdateTools to load the AID data.
        UpdateTools.getInstance(mContext, commandtest, null, null).updateAid();
    }

    public void updatePublicKeyTool() {
        // Hands commandtest to UpdateTools to load the public key data.
        UpdateTools.getInstance(mContext, commandtest, null, null).updatePublicKey();
    }

    //获取pin密码的线程
    public void getHidePass(final String userpin) {
        AppApplication.getInstance().logger.debug("IC卡数据回写");
        // When busy, a short toast is shown instead of queuing the request.
        if (!thrun) {
            thrun = true;

            new Thread() {

                public void run() {

                    if (thrun) {
                        intest = true;

                        // Uses the PAN and the bound device SN stored by startTransaction. A
                        // non-empty result is saved and 807 sent; an empty result sends 808.
                        String pass = commandtest.getHidePass(userpin, SwipeCardParams.getInstance().getPan(), SwipeCardParams.getInstance().getBundDeviceSN());
                        if (!TextUtils.isEmpty(pass)) {
                            SwipeCardResult.getInstance().setCarPwd(pass);
                            sendMess(807);
                        } else {
                            sendMess(808);
                        }
                        intest = false;
                    }
                    // Cleared outside the inner check, so the flag is released even if thrun was
                    // cleared by a stop first.
                    thrun = false;
                }
            }.start();
        } else {
            Toast.makeText(mContext, "线程已经启动", Toast.LENGTH_SHORT).show();
        }
    }

    //PopMenu的确定按钮监听器
    public class myOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Restarts the search from scratch. searchDevices empties both lists and shows the
            // header again.
            clearPopMenu();
            stopSearchDevices();
            searchDevices();
        }

    }

    //PopMenu的Item的监听器
    public class myOnItemclickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Setting linkFlag first keeps discoverComplete from reopening the list after the
            // search stops.
            linkFlag = true;
            stopSearchDevices();
            // 第一项为标题，故下标减一
            LogUtils.print("选择设备   mac地址:", buleToohList.get(position - 1));
            sendMess(700);
            // 700 is sent before the connection thread starts, and the result of that thread
            // follows as 800 or 801.
            linkDevice(buleToohList.get(position - 1));

        }
    }

    public void showPop() {
        // The first call inflates the menu and shows it centred over the view popLocId. Later
        // calls only tell the open menu to refresh from mylist.
        if (mylist != null && mylist.size() > 0) {
            if (popMenu == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View rootView = inflater.inflate(R.layout.bluetooth_select, null);
                popMenu = new BottomPopMenu(mContext, rootView, new myOnclickListener(), new myOnItemclickListener(), mylist);

                // Casts mContext to Activity, so the view popLocId must exist in that Activity.
                popMenu.showAtLocation((View) ((Activity) mContext).findViewById(popLocId), Gravity.CENTER_HORIZONTAL, 0, 0);

            } else {
                popMenu.notifyDataCahnged();
            }

        }
    }


}
