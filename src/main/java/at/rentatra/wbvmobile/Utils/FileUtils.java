/*
 * Keeps downloaded images in an images folder under the app's internal files directory, each named
 * by the last path segment of its URL. downloadFile fetches a URL into that folder. imageExists,
 * imageFilePathFromUrl and imageFromFile map the same URL back to the stored file, so all four
 * must derive the name the same way.
 */
package at.rentatra.wbvmobile.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils {

    File rootDataDir;
    private String IMAGE_URL = "/images/";
    private Context context;

    public FileUtils(Context c) {
        this.context = c;
        rootDataDir = context.getFilesDir();
    }

    public Bitmap imageFromFile(String url)
    {
        Bitmap bmp = null;
        // The name is whatever follows the last slash: a URL ending in /img/logo.png maps to
        // images/logo.png, and a string with no slash is used whole. Two URLs with the same last
        // segment share one file.
        String fileName = url.substring(url.lastIndexOf("/") + 1);

        File imgFile = new  File(rootDataDir + IMAGE_URL + fileName);

        if(imgFile.exists()){

            // decodeFile returns null when the file cannot be decoded, the same as the
            // missing-file case.
            bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        return bmp;
    }

    public String imageFilePathFromUrl(String url)
    {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return  rootDataDir + IMAGE_URL + fileName;
    }

    public boolean imageExists(String url)
    {
        boolean exists = false;
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        File imgFile = new  File(rootDataDir + IMAGE_URL + fileName);

        if(imgFile.exists())
            exists = true;

        return exists;
    }

    public boolean downloadFile(String urlString) {
        try {
            URL url = new URL(urlString);

            InputStream inputStream = url.openStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            String fileName = urlString.substring(urlString.lastIndexOf("/") + 1);
            File folder = new File(rootDataDir + IMAGE_URL);

            if(!folder.exists())
                folder.mkdirs();

            byte[] buffer = new byte[1024];
            int length;

            File file = new File(rootDataDir + IMAGE_URL + fileName);
            // inputStream is closed together with the file stream when the block ends. Reading
            // stops at end of stream, where read returns -1, and an existing file with the same
            // name is overwritten.
            try (inputStream; FileOutputStream fos = new FileOutputStream(file)) {
                while ((length = dataInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            } catch (IOException ioe) {
                // A download cut short leaves no file, so imageExists does not take it as stored.
                file.delete();
                throw ioe;
            }
            return true;
        } catch (MalformedURLException mue) {
            Log.e("SYNC getUpdate", "malformed url error", mue);
        } catch (IOException ioe) {
            Log.e("SYNC getUpdate", "io error", ioe);
        } catch (SecurityException se) {
            Log.e("SYNC getUpdate", "security error", se);
        }
        // Reached only after a logged failure: a malformed URL, an I/O error or a denied
        // permission.
        return false;
    }

}
