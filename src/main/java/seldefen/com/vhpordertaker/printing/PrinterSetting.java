/*
 * Shows the phone's paired Bluetooth devices in a list, opens an RFCOMM serial socket to the one
 * the user picks, and prints a sample bill to it. onCreate builds the list and runs findBTPrinter,
 * which fills dataDeviceList with one JSON object per paired device and reopens the device whose
 * address was saved under "printer_connected". Tapping a card opens that device and tapping its
 * close icon closes it. Both paths keep selectedIndex, the "device_status_open" flag and the saved
 * preference in step. While a socket is open, a background thread reads newline-ended lines from
 * it, and stopWorker also serves as the "device open" test for the print button.
 */
package seldefen.com.vhpordertaker.printing;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import seldefen.com.vhpordertaker.ProgramMethods;
import seldefen.com.vhpordertaker.ProgramProperties;
import seldefen.com.vhpordertaker.R;

/**
 * Handles the search and print buttons itself, and handles list clicks through the adapter
 * listener set up in onCreate.
 */
public class PrinterSetting extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built from the same preferences file. It is not read again in this class.
     */
    private ProgramProperties programProperties;
    /**
     * Holds the "printer_connected" key: "{}" when nothing is open, otherwise the JSON of the open
     * device's list entry.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private ProgressBar progressBar; //progress loading while opening or closing a device

    /**
     * Names the FindBluetoothDevice service. It is started in onCreate and stopped on search and
     * in onDestroy.
     */
    private Intent intentService;
    /**
     * Plain instance whose onStartCommand is called directly to run a device search on the UI
     * thread.
     */
    private FindBluetoothDevice findBluetoothDevice;

    private BluetoothDevice mDevice; //device currently chosen from the device list
    /**
     * Open RFCOMM socket, or null after closeBTPrinter succeeds. The two streams below come from
     * it and are closed with it.
     */
    private BluetoothSocket mSocket;

    private OutputStream mOutputStream;
    private InputStream mInputStream;

    /**
     * Collects bytes of the current incoming line until a newline arrives. It is reallocated at
     * 1024 bytes each time a device is opened.
     */
    private byte[] readBuffer;
    /**
     * Count of bytes held in readBuffer for the current line. It is reset to 0 after each newline
     * and on each open.
     */
    private int readBufferPosition;
    /**
     * This flag is written by the UI thread and by the worker, and it is read in the worker's
     * loop, so it is volatile. It starts true: no device is open yet.
     */
    private volatile boolean stopWorker = true;

    /**
     * Renders dataDeviceList. Its count and bind calls are answered by the listener set in
     * onCreate.
     */
    private AdapterRecyclerviewDeviceList adapterRecyclerView;

    /**
     * List position of the open device, or -1 when none is open. Bind uses it to choose between
     * the "Connected" look and the plain look.
     */
    private int selectedIndex = -1; //selectedIndex : same as adapter index

    /**
     * One JSONObject per paired device, with keys device_name, device_address, device_type, device
     * (the BluetoothDevice object itself) and device_status_open.
     */
    private JSONArray dataDeviceList = new JSONArray();
    private TextView textViewConnectionStatus;
    /**
     * Last status message. Some paths set it without showing it, and a later setText on
     * textViewConnectionStatus shows it.
     */
    private String connectionStatus = "No device open, select one device to open";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printer_setting);

        // The file is private to the app and keeps the saved printer across launches.
        sharedPreferences = getSharedPreferences("orderTakerDevicePref", Context.MODE_PRIVATE);
        programProperties = new ProgramProperties(sharedPreferences);

        progressBar = findViewById(R.id.progressbar_connection_status);

        // Swaps the action bar for the shared custom toolbar, hides its subtitle and sets the
        // title text.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(R.layout.common_toolbar_layout);

            TextView setTitle = findViewById(R.id.Title);
            TextView setSubTitle = findViewById(R.id.Subtitle);

            setSubTitle.setVisibility(View.GONE);

            setTitle.setText("Printer Option");
            setSubTitle.setText("");
        }

        Button buttonFind = findViewById(R.id.button_search);
        Button buttonPrint = findViewById(R.id.button_print_recipe);
        buttonPrint.setOnClickListener(this);
        buttonFind.setOnClickListener(this);

        textViewConnectionStatus = findViewById(R.id.textview_connection_status);

        RecyclerView recyclerViewDeviceList = findViewById(R.id.recyclerview_printer_list);
        recyclerViewDeviceList.setHasFixedSize(true);
        recyclerViewDeviceList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before its listener is set. That order works because the first
        // layout pass runs later on the UI thread, and getItemCount needs the listener by then.
        recyclerViewDeviceList.setAdapter(adapterRecyclerView = new AdapterRecyclerviewDeviceList(recyclerViewDeviceList));
        // Three callbacks let the activity, not the adapter, own the data: item clicks, item count
        // and binding, all read from dataDeviceList.
        adapterRecyclerView.setOnRecyclerViewListener(new AdapterRecyclerviewDeviceList.OnRecyclerViewListener() {
            @Override
            public void OnRecyclerViewItemClicked(RecyclerView recyclerView, int position, int viewId) {
                // Close icon: closes the socket, clears the saved printer, resets selectedIndex
                // and marks the entry closed. If any step throws, the status shows the failure
                // message instead.
                if (viewId == R.id.imageview_item_recyclerview_close_device) {
                    try {
                        progressBar.setVisibility(View.VISIBLE);

                        JSONObject object = dataDeviceList.getJSONObject(position);

                        // Sets stopWorker first, so the reader thread exits its loop before the
                        // streams are closed.
                        closeBTPrinter();

                        // Writing "{}" means the next findBTPrinter finds no device_address key
                        // and does not reopen anything.
                        editor = sharedPreferences.edit();
                        editor.putString("printer_connected", "{}");
                        editor.apply();

                        selectedIndex = -1;

                        object.put("device_status_open", false);
                        dataDeviceList.put(position, object);
                        // Rebinds every row, so the icon and the status line follow the new
                        // selectedIndex of -1.
                        adapterRecyclerView.notifyDataSetChanged();

                        connectionStatus = "No device open, select one device to open";
                    } catch (Exception e) {
                        e.printStackTrace();
                        connectionStatus = "Failed to process, please close app and try again";
                    }

                    textViewConnectionStatus.setText(connectionStatus);
                    progressBar.setVisibility(View.INVISIBLE);
                } else if (viewId == R.id.cardview_item_recyclerview_device_name) {
                    progressBar.setVisibility(View.VISIBLE);
                    try {

                        // A non-null output stream means a device is open. Closing it first keeps
                        // only one socket and one reader thread alive.
                        if (mOutputStream != null) {
                            closeBTPrinter();
                            editor = sharedPreferences.edit();
                            editor.putString("printer_connected", "{}");
                            editor.apply();
                        }

                        JSONObject object = dataDeviceList.getJSONObject(position);
                        // The BluetoothDevice object is stored in the JSON entry by findBTPrinter
                        // and is cast back here.
                        mDevice = (BluetoothDevice) object.get("device");

                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
                        try {

                            // Cleared first, so a failure in createRfcomm leaves no reference to
                            // the old closed socket.
                            mSocket = null;
                            mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
                            // connect() blocks the calling thread, here the UI thread, until the
                            // link is up or it throws an IOException.
                            mSocket.connect();

                            mOutputStream = mSocket.getOutputStream();
                            mInputStream = mSocket.getInputStream();

                            // Starts the reader thread and sets stopWorker to false, which enables
                            // the print button's check in onClick.
                            beginListenForData();

                            selectedIndex = position;

                            object.put("device_status_open", true);
                            dataDeviceList.put(position, object);

                            connectionStatus = "One device open, ready to print";

                            // object.toString() holds device_address and device keys, which
                            // findBTPrinter checks for before it reopens a device.
                            editor = sharedPreferences.edit();
                            editor.putString("printer_connected", object.toString());
                            editor.apply();

                        } catch (Exception e) {
                            e.printStackTrace();

                            connectionStatus = "Failed to process, please close app and try again";
                        }
                        textViewConnectionStatus.setText(connectionStatus);

                        adapterRecyclerView.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();

                        connectionStatus = "Failed to process, please close app and try again";
                    }
                }
            }

            @Override
            public int OnRecyclerViewItemCount(RecyclerView recyclerView) {
                // The list size drives getItemCount. findBTPrinter replaces dataDeviceList, so it
                // must call notifyDataSetChanged afterwards.
                return dataDeviceList.length();
            }

            @Override
            public void OnRecyclerViewItemBind(RecyclerView recyclerView, AdapterRecyclerviewDeviceList.Holder holder, int position) {
                try {
                    JSONObject object = dataDeviceList.getJSONObject(position);

                    holder.textViewDeviceName.setText(object.getString("device_name"));
                    holder.textViewDeviceAddress.setText("Device Address : " + object.getString("device_address"));

                    // Only the row at selectedIndex shows the online icon, the "Connected" text
                    // and the close icon. Every other row hides both.
                    if (position == selectedIndex) {
                        holder.textViewDeviceName.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                        holder.textViewDeviceStatus.setText("Device Status : Connected");
                        holder.textViewDeviceStatus.setVisibility(View.VISIBLE);
                        holder.imageViewClose.setVisibility(View.VISIBLE);
                    } else {
                        holder.textViewDeviceName.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_invisible, 0, 0, 0);
                        holder.textViewDeviceStatus.setText("Device Status : ");
                        holder.textViewDeviceStatus.setVisibility(View.GONE);
                        holder.imageViewClose.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The service is started here by Intent. The search itself runs through the direct call
        // below.
        intentService = new Intent(this, FindBluetoothDevice.class);
        startService(intentService);

        findBluetoothDevice = new FindBluetoothDevice();
        // The device search runs through this direct call, which runs findBTPrinter on the UI
        // thread, as it touches the views.
        findBluetoothDevice.onStartCommand(intentService, 0, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(intentService);
        closeBTPrinter();
    }

    /**
     * Used both as a started service and as a plain object. onStartCommand only posts
     * findBTPrinter to the activity's UI thread.
     */
    private class FindBluetoothDevice extends Service {
        /**
         * Set true in onCreate and false in onDestroy. Nothing else in this class reads it.
         */
        private boolean isRunning;

        @Override
        public void onCreate() {
            super.onCreate();
            isRunning = true;

            System.out.println("Searching device..");
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // runOnUiThread runs the search at once when called on the UI thread, as from onCreate
            // and onClick, and queues it otherwise.
            runOnUiThread(new Runnable() {
                public void run() {
                    findBTPrinter();
                    System.out.println("Searching device..");
                }
            });
            // Asks the system to restart the service after it is killed.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            isRunning = false;
            System.out.println("Stop searching device..");
        }
    }

    /**
     * Rebuilds dataDeviceList from the adapter's bonded devices, then tries to reopen the saved
     * printer. Every exception is caught and only printed.
     */
    private void findBTPrinter() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no Bluetooth hardware stops the search here. The list and the saved
            // printer are left untouched.
            if (mBluetoothAdapter == null) {

                connectionStatus = "No bluetooth adapter available";
                textViewConnectionStatus.setText("No bluetooth adapter available");
                return;
            }

            // The enable request is asynchronous, so getBondedDevices below runs before the user
            // answers.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // With no bonded devices, the old list is kept and the status is not changed.
            if (pairedDevices.size() > 0) {
                //Ensure unique response
                dataDeviceList = new JSONArray();
                int deviceCount = 0;
                for (BluetoothDevice device : pairedDevices) {
                    JSONObject object = new JSONObject();

                    object.put("device_name", device.getName());
                    object.put("device_address", device.getAddress());
                    object.put("device_type", device.getType());
                    // Stores the live BluetoothDevice so that a card tap can open a socket without
                    // another lookup.
                    object.put("device", device);
                    object.put("device_status_open", false);

                    dataDeviceList.put(deviceCount, object);

                    deviceCount++;
                }

                adapterRecyclerView.notifyDataSetChanged();

                connectionStatus = "Bluetooth device found";
                textViewConnectionStatus.setText("Bluetooth device found");
            }

            try {
                // "{}" is the default and the value written on close, so a missing or cleared key
                // skips the reopen block.
                JSONObject object = new JSONObject(Objects.requireNonNull(sharedPreferences.getString("printer_connected", "{}")));
                // Both keys are present only when the value was written after a successful open.
                if (object.has("device_address") && object.has("device")) {
                    // reopen the device saved from the last session
                    int chooseDeviceIndex = -1;

                    // Finds the saved device by its address. If it is no longer paired,
                    // chooseDeviceIndex stays -1.
                    for (int i = 0; i < dataDeviceList.length(); i++) {
                        JSONObject object2 = dataDeviceList.getJSONObject(i);

                        if (object2.getString("device_address").equals(object.getString("device_address"))) {
                            chooseDeviceIndex = i;
                            break;
                        }
                    }

                    try {
                        if (mOutputStream != null) {
                            closeBTPrinter();
                            editor = sharedPreferences.edit();
                            editor.putString("printer_connected", "{}");
                            editor.apply();
                        }

                        // With an index of -1, getJSONObject throws JSONException. The catch below
                        // handles it, so no device is opened.
                        JSONObject object2 = dataDeviceList.getJSONObject(chooseDeviceIndex);
                        mDevice = (BluetoothDevice) object2.get("device");

                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
                        try {

                            mSocket = null;
                            mSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
                            mSocket.connect();

                            mOutputStream = mSocket.getOutputStream();
                            mInputStream = mSocket.getInputStream();
                            beginListenForData();

                            // Same open sequence as a card tap, but the index comes from the
                            // address match.
                            selectedIndex = chooseDeviceIndex;

                            object2.put("device_status_open", true);
                            dataDeviceList.put(chooseDeviceIndex, object2);

                            connectionStatus = "One device open, ready to print";

                            editor = sharedPreferences.edit();
                            editor.putString("printer_connected", object2.toString());
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();

                            connectionStatus = "Failed to process, please close app and try again";
                        }
                        textViewConnectionStatus.setText(connectionStatus);

                        adapterRecyclerView.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();

                        connectionStatus = "Failed to process, please close app and try again";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a thread that polls mInputStream for newline-ended lines and prints each one. It
     * keeps polling until stopWorker is set or the thread is interrupted.
     */
    private void beginListenForData() {
        try {
            // Created on the calling thread, here the UI thread, so the posted print runs there.
            final Handler handler = new Handler();

            //This is the ASCII code for a newline character

            final byte delimiter = 10;

            // Cleared before the thread starts, so the loop condition holds on its first check.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            new Thread(new Runnable() {
                public void run() {

                    // The loop polls available() without blocking. It ends when closeBTPrinter or
                    // an IOException sets stopWorker.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                // Reads exactly the bytes reported as available, so the loop below
                                // walks bytesAvailable entries.
                                mInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // Example: bytes 'O','K',10 put O and K at positions 0 and 1.
                                    // The newline then copies those 2 bytes, yielding "OK", and
                                    // the position goes back to 0.
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );

                                        // specify US-ASCII encoding

                                        final String data = new String(encodedBytes, "US-ASCII");
                                        // Bytes after the newline in the same packet start a new
                                        // line at index 0.
                                        readBufferPosition = 0;


                                        // print the line received from the printer

                                        handler.post(new Runnable() {
                                            public void run() {
                                                System.out.println(data);
                                            }
                                        });

                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // A read failure ends the loop and leaves stopWorker true, so the
                            // print button then reports no open device.
                            stopWorker = true;
                        }

                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a print-mode command and the createBill text to the open socket, then shows the
     * result. The isInitial argument is not read.
     */
    void sendData(boolean isInitial) throws IOException {
        OutputStream mmOutputStream;
        try {
            // With no socket open, the NullPointerException is caught here and the failure message
            // is stored.
            mmOutputStream = mSocket.getOutputStream();
        } catch (IOException | NullPointerException e) {
            mmOutputStream = null;
            e.printStackTrace();

            connectionStatus = "An error when send data, please scan and try again";
        }
        // On failure this sets mOutputStream to null, so the getOutputStream call below throws and
        // the outer catch replaces the message.
        mOutputStream = mmOutputStream;
        try {
            try {
                // Waits one second before writing. An interrupt only prints its stack trace and
                // the send continues.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mOutputStream = mSocket.getOutputStream();


            String msg = createBill();
            System.out.println("PRINT RESULT : \n" + msg);

            // ESC ! 0 : default print mode
            byte[] printformat = new byte[]{27, 33, 0};
            mOutputStream.write(printformat);
            // getBytes() uses the platform's default charset.
            mOutputStream.write(msg.getBytes());

            mOutputStream.flush();

            connectionStatus = "Data sent & printed";

            System.out.println(connectionStatus);
        } catch (Exception ex) {
            ex.printStackTrace();
            connectionStatus = "An error when send data, please try again";
        }

        // Shows whichever message the steps above left last.
        textViewConnectionStatus.setText(connectionStatus);
    }

    //destroy connection with bt device
    void closeBTPrinter() {
        // Closes the output stream, then the input stream, then the socket. If any step throws,
        // the remaining steps and the null assignments are skipped.
        try {
            // Set before the closes, so the reader thread leaves its loop even when a close
            // throws.
            stopWorker = true;
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();
            mOutputStream = null;
            mInputStream = null;
            mSocket = null;
            System.out.println("Bluetooth Closed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out a bill, one line at a time, from the assets file data_print_example.json. The
     * header lines pass through checkLengthChar32 and the amounts are placed with insertToEndChar.
     */
    String createBill() {
        // A run of 32 spaces, the line width the layout uses.
        String strFormat = "                                ";

        StringBuilder builder = new StringBuilder(strFormat);
        try {

            // If the asset cannot be read, loadJSONFromAsset returns null and requireNonNull
            // throws a NullPointerException, which the catch below handles.
            JSONObject jsonObject = new JSONObject(Objects.requireNonNull(loadJSONFromAsset(this, "data_print_example.json")));
            // The header fields come from the first element of response.headerBill."header-bill".
            // The item rows come from response.detailBill."detail-bill".
            JSONObject profileObject = jsonObject.getJSONObject("response").getJSONObject("headerBill").getJSONArray("header-bill").getJSONObject(0);
            JSONArray arraySample = jsonObject.getJSONObject("response").getJSONObject("detailBill").getJSONArray("detail-bill");

            // the blank line is only returned when the bill data can't be read
            builder = new StringBuilder();

            String now = new StringBuilder()
                    .insert(0, profileObject.getString("bill-date"))
                    .append(" ")
                    .append(profileObject.getString("bill-time"))
                    .append(" ")
                    .append("Bill No ")
                    .append(profileObject.getString("bill-no"))
                    .toString();

            // Each insert at builder.length() appends to the end.
            builder.insert(builder.length(), now = ProgramMethods.checkLengthChar32(now));
            builder.insert(builder.length(), "\n\n");

            String outletName = new StringBuilder()
                    .insert(0, profileObject.getString("outlet-name"))
                    .toString();

            builder.insert(builder.length(), outletName = ProgramMethods.checkLengthChar32(outletName));
            builder.insert(builder.length(), "\n");

            String tableOutlet = new StringBuilder()
                    .insert(0, "Table ")
                    .append(profileObject.getString("table-no"))
                    .append(" ")
                    .append(profileObject.getString("pax"))
                    .append(" ")
                    .append(profileObject.getString("user-init"))
                    .toString();

            builder.insert(builder.length(), tableOutlet = ProgramMethods.checkLengthChar32(tableOutlet));
            builder.insert(builder.length(), "\n");

            String guest = new StringBuilder()
                    .insert(0, "Guest ")
                    .append(profileObject.getString("guest-name"))
                    .toString();

            builder.insert(builder.length(), guest = ProgramMethods.checkLengthChar32(guest));
            builder.insert(builder.length(), "\n");

            String guestInfo = new StringBuilder()
                    .insert(0, profileObject.getString("guest-info"))
                    .toString();

            builder.insert(builder.length(), guestInfo = ProgramMethods.checkLengthChar32(guestInfo));
            builder.insert(builder.length(), "\n\n");

            for (int i = 0; i < arraySample.length(); i++) {
                String qty = arraySample.getJSONObject(i).getString("article-qty");
                String qtyName = arraySample.getJSONObject(i).getString("article-name");
                String total = arraySample.getJSONObject(i).getString("article-price");

                // The quantity is followed by two spaces when it has one character and by one
                // space otherwise. For example, "2" gives "2  " and "12" gives "12 ", so names
                // line up from the fourth column for quantities of up to two characters.
                String strItem = new StringBuilder()
                        .insert(0, qty)
                        .append(qty.length() == 1 ? "  " : " ")
                        .append(ProgramMethods.checkLengthChar(qtyName, 15))
                        .toString();

                String strItemPrice = new StringBuilder()
                        .insert(0, ProgramMethods.insertToEndChar(strItem, total))
                        .append("\n")
                        .toString();

                builder.insert(builder.length(), strItemPrice);
            }

            // True if any quantity has more than one character. It chooses the indent of the
            // summary labels below.
            boolean bolQtyExist = false;

            for (int i = 0; i < arraySample.length(); i++) {
                if (arraySample.getJSONObject(i).getString("article-qty").length() > 1) {
                    bolQtyExist = true;
                    break;
                }
            }

            // Example: quantities "1" and "3" give "  Subtotal", while any "12" gives "
            // Subtotal".
            String subTotal = "Subtotal";
            if (bolQtyExist)
                subTotal = "   " + subTotal;
            else
                subTotal = "  " + subTotal;


            String subTotalVal = profileObject.getString("subtotal");


            String subTotalPrice = ProgramMethods.insertToEndChar(subTotal, subTotalVal);

            builder.insert(builder.length(), subTotalPrice);
            builder.insert(builder.length(), "\n\n");

            String serviceCharge;

            if (bolQtyExist)
                serviceCharge = "   SERVICE CHARGE";
            else
                serviceCharge = "  SERVICE CHARGE";

            String serChargeVal = profileObject.getString("service");

            String strServicePrice;

            strServicePrice = ProgramMethods.insertToEndChar(serviceCharge, serChargeVal);
            builder.insert(builder.length(), strServicePrice);
            builder.insert(builder.length(), "\n");

            String gov_Tax;

            if (bolQtyExist)
                gov_Tax = "   GOVERNMENT TAX";
            else
                gov_Tax = "  GOVERNMENT TAX";

            String gov_Tax_Val = profileObject.getString("tax");

            String strTaxPrice;

            strTaxPrice = ProgramMethods.insertToEndChar(gov_Tax, gov_Tax_Val);
            builder.insert(builder.length(), strTaxPrice);
            builder.insert(builder.length(), "\n");

            // Pads a single "-" on the left to 32 characters, giving a full-width rule.
            String dash = StringUtils.leftPad("-", 32, "-");
            builder.insert(builder.length(), dash);
            builder.insert(builder.length(), "\n");

            String total;

            if (bolQtyExist)
                total = "   TOTAL";
            else
                total = "  TOTAL";

            String totalVal = profileObject.getString("grandtotal");

            String strTotalPrice;

            strTotalPrice = ProgramMethods.insertToEndChar(total, totalVal);
            builder.insert(builder.length(), strTotalPrice);

            // The trailing blank lines feed paper past the last printed line.
            builder.insert(builder.length(), "\n\n\n\n\n");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    @Override
    public void onClick(View view) {
        // The switch is over the two buttons registered in onCreate.
        switch (view.getId()) {
            case R.id.button_search:
                connectionStatus = "Searching device";
                textViewConnectionStatus.setText("Searching device");
                // Stops the started service, then runs the search again through the direct call.
                stopService(intentService);
                findBluetoothDevice.onStartCommand(intentService, 0, 1);
                break;
            case R.id.button_print_recipe:
                try {
                    // stopWorker is false only while a device is open and its reader thread is
                    // running.
                    if (!stopWorker) {
                        sendData(true);
                    } else {
                        connectionStatus = "No device open, select one device to open";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                textViewConnectionStatus.setText(connectionStatus);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the socket's connected state to the caller. With no socket, it returns false.
        // Both cases use RESULT_OK.
        if (mSocket != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isConnected", mSocket.isConnected());
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isConnected", false);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as back, so the caller gets the connection
        // result.
        onBackPressed();
        return true;
    }

    /**
     * Its rows delegate count, binding and clicks to one shared listener, so the activity keeps
     * the data.
     */
    private static class AdapterRecyclerviewDeviceList extends RecyclerView.Adapter<AdapterRecyclerviewDeviceList.Holder> {
        /**
         * Static, so every adapter instance and every Holder uses the last listener set.
         * getItemCount and bindData call it without a null check.
         */
        private static OnRecyclerViewListener recyclerViewListener;
        private RecyclerView recyclerView;

        void setOnRecyclerViewListener(OnRecyclerViewListener recyclerViewListener) {
            AdapterRecyclerviewDeviceList.recyclerViewListener = recyclerViewListener;
        }

        AdapterRecyclerviewDeviceList(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_device_list, parent, false);
            return new Holder(recyclerView, view);
        }

        @Override
        public void onBindViewHolder(final Holder viewHolder, final int i) {
            viewHolder.bindData(i);
        }

        @Override
        public int getItemCount() {
            return recyclerViewListener.OnRecyclerViewItemCount(recyclerView);
        }

        /**
         * Static nested class, so it reaches the listener through the adapter's static field.
         */
        static class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private RecyclerView recyclerView;

            CardView cardViewDeviceName;
            TextView textViewDeviceName;
            TextView textViewDeviceStatus;
            TextView textViewDeviceAddress;
            ImageView imageViewClose;

            Holder(RecyclerView recyclerView, View view) {
                super(view);

                this.recyclerView = recyclerView;

                cardViewDeviceName = view.findViewById(R.id.cardview_item_recyclerview_device_name);
                textViewDeviceName = view.findViewById(R.id.textview_item_recyclerview_device_name);
                textViewDeviceStatus = view.findViewById(R.id.textview_item_recyclerview_device_status);
                textViewDeviceAddress = view.findViewById(R.id.textview_item_recyclerview_device_address);
                imageViewClose = view.findViewById(R.id.imageview_item_recyclerview_close_device);

                // Sends taps on the row, the close icon and the card to onClick below. The
                // activity's listener acts only on the close-icon and card ids.
                view.setOnClickListener(this);
                imageViewClose.setOnClickListener(this);
                cardViewDeviceName.setOnClickListener(this);
            }

            void bindData(int position) {
                recyclerViewListener.OnRecyclerViewItemBind(recyclerView, this, position);
            }

            @Override
            public void onClick(View view) {
                if (recyclerViewListener != null) {
                    // Passes the clicked view's id, so the listener can tell the close icon from
                    // the card.
                    recyclerViewListener.OnRecyclerViewItemClicked(recyclerView, getAdapterPosition(), view.getId());
                }
            }
        }

        interface OnRecyclerViewListener {
            void OnRecyclerViewItemClicked(RecyclerView recyclerView, int position, int viewId);

            int OnRecyclerViewItemCount(RecyclerView recyclerView);

            void OnRecyclerViewItemBind(RecyclerView recyclerView, AdapterRecyclerviewDeviceList.Holder holder, int position);
        }
    }

    /**
     * Reads a whole asset file as a UTF-8 string. It returns null if opening or reading throws an
     * IOException.
     */
    private static String loadJSONFromAsset(Context context, String path) {
        String json;
        try {
            InputStream is = context.getAssets().open(path);
            // available() is used as the file length, and the single read below fills a buffer of
            // that size.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }
}
