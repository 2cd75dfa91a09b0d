/*
 * Moves data between the app's private files directory and the outside. readFile returns a file's
 * text, and writeFile replaces a file with the given bytes. uploadFile posts a file, together with
 * three form fields, as multipart/form-data and returns the server's reply. All three resolve
 * filenames through the Context passed to the constructor.
 */
package com.brivetor.mac.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FileTransfer {

    private Context context;

    public FileTransfer(Context context) {
        this.context = context;
    }

    /**
     * READ FILE
     *
     * @return String containing the whole file
     * @throws IOException
     */
    public String readFile(String filename) throws IOException {
        // Fails with FileNotFoundException when no private file by this name exists.
        FileInputStream inputStream = context.openFileInput(filename);

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

        BufferedReader reader = new BufferedReader(inputStreamReader);

        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null ) {
            // readLine drops each line terminator and a newline is added back, so "a\r\nb" becomes
            // "a\nb\n" and an empty file yields an empty string.
            builder.append(line).append("\n");
        }

        reader.close();

        return builder.toString();
    }

    /**
     * UPLOAD FILE
     *
     * @return the response body that the server sends back
     * @throws IOException
     */
    public String uploadFile(String urlTo, String filename, Map<String, Object> params) throws IOException{
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Must match the boundary named in the Content-Type header; each part opens with "--" plus
        // this value, and the body ends with it wrapped in "--" on both sides.
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Chunks are capped at 1 MiB, which is 1,048,576 bytes.
        int maxBufferSize = 1024 * 1024;

        FileInputStream fileInputStream = context.openFileInput(filename);
        URL url = new URL(urlTo);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        // Allow Inputs & Outputs
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);

        // Enable POST method
        con.setRequestMethod("POST");

        // Set Headers
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        // The filename is also sent as a request header, besides the file part's disposition line.
        con.setRequestProperty("appbundle_product[playlist]", filename);

        DataOutputStream outputStream = new DataOutputStream( con.getOutputStream() );

        // Write parameters
        {
            String id;

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            // params must hold all three keys. A missing one makes toString throw
            // NullPointerException partway through the body.
            id = params.get("appbundle_product[id]").toString();
            outputStream.writeBytes("Content-Disposition: form-data; name=\"appbundle_product[id]\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(id);
            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String playlistType = params.get("appbundle_product[playlist_type]").toString();
            outputStream.writeBytes("Content-Disposition: form-data; name=\"appbundle_product[playlist_type]\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(playlistType);
            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);

            String macValue = params.get("appbundle_product[mac_value]").toString();
            outputStream.writeBytes("Content-Disposition: form-data; name=\"appbundle_product[mac_value]\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(macValue);
            outputStream.writeBytes(lineEnd);

            // This delimiter closes the last text part and opens the file part.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
        }

        outputStream.writeBytes("Content-Disposition: form-data; name=appbundle_product[playlist];filename=" + filename + lineEnd);

        // Blank line before the file content
        outputStream.writeBytes(lineEnd);

        // Allocate buffer, at most maxBufferSize
        bytesAvailable = fileInputStream.available();
        // available() gives the bytes left, so a 2.5 MiB file allocates 1 MiB once and is copied
        // in chunks of 1, 1 and 0.5 MiB; later sizes only shrink, so they never exceed the buffer.
        bufferSize = Math.min(bytesAvailable, maxBufferSize);
        buffer = new byte[bufferSize];

        // Read file into buffer
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        // When nothing remains, bufferSize is 0 and read returns 0, which ends the loop; an empty
        // file skips the loop and sends an empty part.
        while ( bytesRead > 0 ) {
            outputStream.write(buffer, 0, bytesRead);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // CRLF that ends the file content before the closing delimiter.
        outputStream.writeBytes(lineEnd);

        // Final boundary
        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        // This call sends the body and reads the status line; getInputStream then throws
        // IOException for error statuses such as 404 or 500.
        con.getResponseCode();
        con.getResponseMessage();
        // No charset is given, so the reply is decoded with the platform default, which on Android
        // is UTF-8.
        BufferedReader inputStream = new BufferedReader( new InputStreamReader( con.getInputStream() ) );

        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = inputStream.readLine()) != null ) {
            builder.append(line).append("\n");
        }

        inputStream.close();
        fileInputStream.close();
        outputStream.flush();
        outputStream.close();

        return builder.toString();
    }

    /**
     * CREATE THE FILE
     *
     * @throws IOException
     */
    public void writeFile(String filename, byte[] content) throws IOException {
        // MODE_PRIVATE overwrites any existing file of this name rather than appending; the
        // finally block closes the stream even when the write fails.
        FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            fileOutputStream.write(content);
        } finally {
            fileOutputStream.close();
        }
    }

}
