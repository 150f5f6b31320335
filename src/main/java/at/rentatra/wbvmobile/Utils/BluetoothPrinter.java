/*
 * Prints a text receipt on a paired Bluetooth printer from a background task. execute first runs
 * onPreExecute on the calling thread, which closes any connection left on this instance.
 * doInBackground then finds the bonded device named InnerPrinter, opens an RFCOMM socket, writes
 * the init bytes and the text, and closes the connection again. While the socket is open, a worker
 * thread reads the printer's replies into newline-ended lines. The worker and closeBT share the
 * volatile stopWorker flag that ends it, and findBT and openBT must fill the connection fields
 * before sendInit or sendData run.
 */
package at.rentatra.wbvmobile.Utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinter extends AsyncTask<String, Void, Boolean> {

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Bytes of the current reply line that no newline has ended yet; readBufferPosition counts how
     * many are filled, so a line has to fit in the 1024 bytes.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Set by closeBT on the caller's side and read by the worker loop on its own thread; volatile
     * lets the loop see a stop request without a lock.
     */
    volatile boolean stopWorker;

    String test ="    terminal simulator\n" +
            "         by evronix\n" +
            "     don't hesitate to\n" +
            "   contact ecr@evronix.at\n" +
            "       www.evronix.at\n" +
            "---------------------------\n" +
            "12.08.2019         20:16:02\n" +
            "0000002    0000      000002\n" +
            "           SALES\n" +
            "---------------------------\n" +
            "Terminal: AH000101\n" +
            "Beleg#  : H000002\n" +
            "L:0EEEEEEEEEEEEEEE5401\n" +
            "AID:A0000000043060\n" +
            "Karte:MAESTRO\n" +
            "APP:MAESTRO\n" +
            "Kauf\n" +
            "\n" +
            "SUMME\n" +
            "         EUR: 1,00\n" +
            "\n" +
            "Trace#:            63730288\n" +
            "Autorisierungscode:7030234\n" +
            "          (RC 00)\n" +
            "     Transaktion wurde\n" +
            "       durchgeführt\n" +
            "\n" +
            " AV: 03.43 TI: E DT: 0/0/\n" +
            "     OF: 1/1/ CG: 1/0/\n" +
            " \n" +
            " \n" +
            " \n" +
            " \n" +
            " \n" +
            "    terminal simulator\n" +
            "         by evronix\n" +
            "     don't hesitate to\n" +
            "   contact ecr@evronix.at\n" +
            "       www.evronix.at\n" +
            "---------------------------\n" +
            "12.08.2019         20:16:02\n" +
            "0000002    0000      000002\n" +
            "         CUSTOMER\n" +
            "---------------------------\n" +
            "Terminal: AH000101\n" +
            "Beleg#  : H000002\n" +
            "L:0EEEEEEEEEEEEEEE5401\n" +
            "AID:A0000000043060\n" +
            "Karte:MAESTRO\n" +
            "APP:MAESTRO\n" +
            "Kauf\n" +
            "\n" +
            "SUMME\n" +
            "         EUR: 1,00\n" +
            "\n" +
            "Trace#:            63730288\n" +
            "Autorisierungscode:7030234\n" +
            "          (RC 00)\n" +
            "     Transaktion wurde\n" +
            "       durchgeführt\n" +
            "\n" +
            " AV: 03.43 TI: E DT: 0/0/\n" +
            "     OF: 1/1/ CG: 1/0/\n" +
            " \n" +
            " \n" +
            " \n" +
            " \n" +
            " \n";

    @Override
    public void onPreExecute() {
        try {
            // Clears any earlier connection before the background work starts; when no stream was
            // ever opened, closeBT catches the error and its null check keeps it from closing a
            // socket that does not exist.
            closeBT();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Boolean doInBackground(String... params) {
        try {
            String data = params[0];

            // Nothing to print counts as success, so no Bluetooth work is done.
            if (data == null || data.isEmpty())
                return true;

            findBT();
            if (mmDevice == null)
                return false;
            // openBT, sendInit and sendData each catch and log their own exceptions. So the result
            // is false only when no printer matched or when an exception escapes them, such as one
            // thrown while closing the socket.
            openBT();
            sendInit();
            sendData(data);
            closeBT();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }


    void findBT() {

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                Toast.makeText(null, "No bluetooth adapter available", Toast.LENGTH_LONG).show();
            }

            mBluetoothAdapter.isEnabled();

            // Only bonded devices are searched, and the first whose name equals InnerPrinter
            // exactly is kept; if none matches, mmDevice stays as it was.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName().equals("InnerPrinter")) {
                        mmDevice = device;
                        break;
                    }
                }
            }

            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // COMMAND ESC
    void sendInit() throws IOException {
        try {

            // These bytes reach the printer before any text, because doInBackground calls this
            // after openBT and before sendData; an error is logged and does not stop the print.
            mmOutputStream.write(0x1c);
            mmOutputStream.write(0x2e);
            mmOutputStream.write(0x1B);
            mmOutputStream.write(0x74);
            mmOutputStream.write(0x13);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void openBT() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // connect blocks until the printer answers or the attempt fails; on failure the
            // exception is logged and the stream fields stay unset.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // The reader starts only once both streams exist, because its loop polls
            // mmInputStream.
            beginListenForData();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    void beginListenForData() {
        try {
            // Bound to the main looper, so posted work runs on the UI thread and not on the reader
            // thread.
            final Handler handler = new Handler(Looper.getMainLooper());

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // Polls available() instead of blocking in read(), so the stop flag and
                    // interrupts are checked between polls.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // Byte 10 is a line feed: the bytes gathered so far become one
                                    // ASCII line and the position resets. For example, the bytes
                                    // O, K, 10 give the line OK and set the position back to 0.
                                    if (b == 10) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });

                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            // A read error, such as closeBT closing the stream, ends the loop.
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getPairedDevices() {
    }

    void sendData(String data) throws IOException {
        try {

            // CP858 is a single-byte DOS code page, so letters outside ASCII, such as umlauts, go
            // out as one byte each; if the charset is missing, the exception is logged and nothing
            // is written.
            mmOutputStream.write(data.getBytes("CP858"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void closeBT() throws IOException {
        try {

            // Set first, so the reader loop stops polling streams that are about to be closed.
            stopWorker = true;
            // If closing the output stream throws, the input stream is not closed here, but the
            // finally block still closes the socket.
            mmOutputStream.close();
            mmInputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if (mmSocket != null)
                mmSocket.close();
        }
    }


}
