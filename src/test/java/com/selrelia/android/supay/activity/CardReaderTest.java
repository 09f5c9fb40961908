/*
 * Tests binding and rebinding a card reader through ChoiceMachineActivity. tap first closes any
 * earlier page, then sets the serial the reader will report. It plugs a wired headset, enables
 * Bluetooth, opens the page with its turnflag and clicks one reader row. pick chooses a reader
 * from the Bluetooth popup where the reader needs one. Binding results are checked on the page
 * that follows, on UserInfo's device id, or in the server's dialog or toast.
 */
package com.selrelia.android.supay.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selrelia.android.supay.AppTest;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Binding a card reader (ChoiceMachineActivity) and rebinding it. */
public class CardReaderTest extends AppTest {

    /**
     * Holds one page at a time, so close can destroy it both between two taps in one test and
     * after the test.
     */
    private ActivityController<ChoiceMachineActivity> choice;

    /** Opens the reader choice (turnflag 0 bind, 1 rebind) and taps a reader row; the reader's serial is sn. */
    private ChoiceMachineActivity tap(String turnflag, int row, String sn) {
        close();
        System.setProperty("standin.reader.sn", sn);
        // The wired headset counts as a plugged audio reader, and Bluetooth is on for the
        // Bluetooth readers.
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // turnflag goes in as a string extra: "0" binds, "1" rebinds.
        choice = Robolectric.buildActivity(ChoiceMachineActivity.class,
                new Intent(app, ChoiceMachineActivity.class).putExtra("turnflag", turnflag)).setup();
        choice.get().findViewById(row).performClick();
        return choice.get();
    }

    /** Picks the first reader of the Bluetooth list the reader tool pops up. */
    private static void pick() throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.bluetoothlistview);
        // Position 1 is both the view made by the adapter and the position clicked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    }

    @After
    public void close() {
        System.clearProperty("standin.reader.sn");
        if (choice != null) {
            choice.destroy(); // releases the reader tools, as leaving the page does
            choice = null;
        }
    }

    @Test
    public void audioReaderBindsAndLeadsToTheTestTrade() throws Exception {
        member("13800000010", PASSWORD, true, null);
        login("13800000010", PASSWORD);
        ChoiceMachineActivity a = tap("0", R.id.lin_newLand_10, "SNAUDIO01");
        BangMachineResultActivity bound = awaitNext(a, BangMachineResultActivity.class);
        assertEquals("SNAUDIO01", UserInfo.getInstance().getDevsId());
        bound.findViewById(R.id.btn_commit).performClick();
        started(bound, TestTransactionActivity.class);
        a.findViewById(R.id.tv_checkmachine).performClick();
        started(a, CheckMachineWebActivity.class);
    }

    @Test
    public void newlandBluetoothReaderBindsFromTheFoundList() throws Exception {
        member("13800000011", PASSWORD, true, null);
        login("13800000011", PASSWORD);
        ChoiceMachineActivity a = tap("0", R.id.lin_newLand_11, "SNME30001");
        // The found device is broadcast only once discovery has started, so the page is searching
        // when it arrives.
        await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:22:33:44:55:66");
        shadowOf(d).setName("C-ME30-STANDIN");
        // The page learns of the reader through the platform ACTION_FOUND broadcast carrying the
        // device.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        pick();
        started(a, BangMachineResultActivity.class);
        assertEquals("SNME30001", UserInfo.getInstance().getDevsId());
        assertTrue(SwipeCardParams.getInstance().isDeviceConnect);
    }

    @Test
    public void itronReaderBindsFromItsSearch() throws Exception {
        member("13800000016", PASSWORD, true, null);
        login("13800000016", PASSWORD);
        ChoiceMachineActivity a = tap("0", R.id.lin_itron_16, "SNI2100001");
        pick();
        started(a, BangMachineResultActivity.class);
        assertEquals("SNI2100001", UserInfo.getInstance().getDevsId());
    }

    @Test
    public void readerWithoutSerialOrOfAnotherMemberIsNotBound() throws Exception {
        bindReader(member("13800000020", PASSWORD, true, null), "SNTAKEN01", "10");
        member("13800000021", PASSWORD, true, null);
        login("13800000021", PASSWORD);
        // An empty serial fails before any server check, with its own toast.
        tap("0", R.id.lin_newLand_10, "");
        awaitToast("获取刷卡器号失败");
        // A serial already bound to member 13800000020 is refused for this member.
        tap("0", R.id.lin_newLand_10, "SNTAKEN01");
        awaitToast("该设备已绑定其他商户");
    }

    @Test
    public void rebindEndsInTheServersAnswer() throws Exception {
        bindReader(member("13800000030", PASSWORD, true, null), "SNTAKEN02", "10");
        bindReader(member("13800000031", PASSWORD, true, null), "SNOLD0001", "10");
        login("13800000031", PASSWORD);
        // Rebinding to another member's reader ends in the server's message, and the page closes.
        tap("1", R.id.lin_newLand_10, "SNTAKEN02");
        assertEquals("绑定设备隶属关系错误", answer(BUTTON_POSITIVE));
        assertTrue(choice.get().isFinishing());
        // A fresh serial rebinds, and UserInfo takes the new device id.
        tap("1", R.id.lin_newLand_10, "SNNEW0001");
        assertEquals("设备绑定成功", answer(BUTTON_POSITIVE));
        assertEquals("SNNEW0001", UserInfo.getInstance().getDevsId());
        assertTrue(choice.get().isFinishing());
    }
}
