package seldefen.com.vhpordertaker.printing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import seldefen.com.vhpordertaker.AppTestBase;
import seldefen.com.vhpordertaker.R;

public class PrinterSettingTest extends AppTestBase {
    private final Set<BluetoothDevice> paired = new HashSet<>();
    private BluetoothDevice printer;
    private ActivityController<PrinterSetting> controller;

    @Before
    public void pairPrinter() {
        printer = pair("00:11:22:33:44:55", "Receipt 58");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Closes the open printer, which ends PrinterSetting's reader thread. */
    @After
    public void closeScreen() {
        if (controller != null) controller.destroy();
    }

    private BluetoothDevice pair(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        paired.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(paired));
        return device;
    }

    /** PrinterSetting as TablesActivity's menu starts it, once its device search has listed the paired printers. */
    private ActivityController<PrinterSetting> open() throws Exception {
        controller = Robolectric.buildActivity(PrinterSetting.class,
                new Intent(RuntimeEnvironment.getApplication(), PrinterSetting.class)).setup();
        waitFor(() -> rows(controller.get()) == paired.size());
        return controller;
    }

    private static RecyclerView list(PrinterSetting activity) {
        return activity.findViewById(R.id.recyclerview_printer_list);
    }

    private static int rows(PrinterSetting activity) {
        RecyclerView list = list(activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String status(PrinterSetting activity) {
        return text(activity.getWindow().getDecorView(), R.id.textview_connection_status);
    }

    @Test
    public void listsThePairedPrinterConnectsAndPrintsTheSampleBill() throws Exception {
        PrinterSetting activity = open().get();
        View row = list(activity).getChildAt(0);
        assertEquals("Receipt 58", text(row, R.id.textview_item_recyclerview_device_name));
        assertEquals("Device Address : 00:11:22:33:44:55", text(row, R.id.textview_item_recyclerview_device_address));

        row.findViewById(R.id.cardview_item_recyclerview_device_name).performClick();
        rows(activity);
        assertEquals("One device open, ready to print", status(activity));
        assertEquals("Device Status : Connected", text(list(activity).getChildAt(0), R.id.textview_item_recyclerview_device_status));
        String saved = activity.getSharedPreferences("orderTakerDevicePref", Context.MODE_PRIVATE).getString("printer_connected", "");
        assertEquals("00:11:22:33:44:55", new org.json.JSONObject(saved).getString("device_address"));

        activity.findViewById(R.id.button_print_recipe).performClick();
        assertEquals("Data sent & printed", status(activity));
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        assertEquals("\u001b!\u0000"
                + "17/12/26 13:05 Bill No 1001\n\n"
                + "Garden Restaurant\n"
                + "Table 3 2 DU\n"
                + "Guest Walker, Tom\n\n\n"
                + "1  Caesar Salad           45,000\n"
                + "2  Grilled Chicken       150,000\n"
                + "2  Iced Tea               40,000\n"
                + "  Subtotal               235,000\n\n"
                + "  SERVICE CHARGE          23,500\n"
                + "  GOVERNMENT TAX          25,850\n"
                + "--------------------------------\n"
                + "  TOTAL                  284,350\n\n\n\n\n", new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void searchListsNewlyPairedPrintersAndPrintNeedsAnOpenOne() throws Exception {
        PrinterSetting activity = open().get();
        pair("00:11:22:33:44:66", "Kitchen 80");
        activity.findViewById(R.id.button_search).performClick();
        assertEquals("Bluetooth device found", status(activity));
        assertEquals(2, rows(activity));

        activity.findViewById(R.id.button_print_recipe).performClick();
        assertEquals("No device open, select one device to open", status(activity));

        list(activity).getChildAt(0).findViewById(R.id.cardview_item_recyclerview_device_name).performClick();
        rows(activity);
        list(activity).getChildAt(0).findViewById(R.id.imageview_item_recyclerview_close_device).performClick();
        rows(activity);
        assertEquals("No device open, select one device to open", status(activity));
        assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.textview_item_recyclerview_device_status).getVisibility());
        assertEquals("{}", activity.getSharedPreferences("orderTakerDevicePref", Context.MODE_PRIVATE).getString("printer_connected", ""));

        activity.findViewById(R.id.button_print_recipe).performClick();
        assertEquals("No device open, select one device to open", status(activity));
        assertEquals(0, shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink().available());
    }
}
