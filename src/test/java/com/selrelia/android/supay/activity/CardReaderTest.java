package com.selrelia.android.supay.activity;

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
import org.robolectric.shadows.ShadowToast;

/** Issue 6: binding a card reader (ChoiceMachineActivity) and rebinding it. */
public class CardReaderTest extends AppTest {

    private ActivityController<ChoiceMachineActivity> choice;

    /** Opens the reader choice (turnflag 0 bind, 1 rebind) and taps a reader row; the reader's serial is sn. */
    private ChoiceMachineActivity tap(String turnflag, int row, String sn) {
        System.setProperty("standin.reader.sn", sn);
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        close();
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
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    }

    @After
    public void close() {
        if (choice != null) {
            choice.destroy(); // releases the reader tools, as leaving the page does
            choice = null;
        }
    }

    @Test
    public void audioReaderBindsAndLeadsToTheTestTrade() throws Exception {
        member("13800000010", null, null);
        login("13800000010");
        ChoiceMachineActivity a = tap("0", R.id.lin_newLand_10, "SNAUDIO01");
        BangMachineResultActivity bound = Robolectric.buildActivity(BangMachineResultActivity.class, started(a)).setup().get();
        assertEquals("SNAUDIO01", UserInfo.getInstance().getDevsId());
        bound.findViewById(R.id.btn_commit).performClick();
        assertEquals(TestTransactionActivity.class.getName(), started(bound).getComponent().getClassName());
        a.findViewById(R.id.tv_checkmachine).performClick();
        assertEquals(CheckMachineWebActivity.class.getName(), started(a).getComponent().getClassName());
    }

    @Test
    public void newlandBluetoothReaderBindsFromTheFoundList() throws Exception {
        member("13800000011", null, null);
        login("13800000011");
        ChoiceMachineActivity a = tap("0", R.id.lin_newLand_11, "SNME30001");
        await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:22:33:44:55:66");
        shadowOf(d).setName("C-ME30-STANDIN");
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        pick();
        assertEquals(BangMachineResultActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("SNME30001", UserInfo.getInstance().getDevsId());
        assertTrue(SwipeCardParams.getInstance().isDeviceConnect);
    }

    @Test
    public void itronReaderBindsFromItsSearch() throws Exception {
        member("13800000016", null, null);
        login("13800000016");
        ChoiceMachineActivity a = tap("0", R.id.lin_itron_16, "SNI2100001");
        pick();
        assertEquals(BangMachineResultActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("SNI2100001", UserInfo.getInstance().getDevsId());
    }

    @Test
    public void readerWithoutSerialOrOfAnotherMemberIsNotBound() throws Exception {
        member("13800000020", "SNTAKEN01", "10");
        member("13800000021", null, null);
        login("13800000021");
        tap("0", R.id.lin_newLand_10, "");
        await(() -> "获取刷卡器号失败".equals(ShadowToast.getTextOfLatestToast()));
        tap("0", R.id.lin_newLand_10, "SNTAKEN01");
        await(() -> "该设备已绑定其他商户".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rebindEndsInTheServersAnswer() throws Exception {
        member("13800000030", "SNTAKEN02", "10");
        member("13800000031", "SNOLD0001", "10");
        login("13800000031");
        tap("1", R.id.lin_newLand_10, "SNTAKEN02");
        assertEquals("绑定设备隶属关系错误", ok());
        assertTrue(choice.get().isFinishing());
        tap("1", R.id.lin_newLand_10, "SNNEW0001");
        assertEquals("设备绑定成功", ok());
        assertEquals("SNNEW0001", UserInfo.getInstance().getDevsId());
        assertTrue(choice.get().isFinishing());
    }
}
