package com.sytalia.utils;

import android.os.AsyncTask;

import com.sytalia.entity.AdData;
import com.sytalia.entity.AdTracker;
import com.sytalia.net.NetworkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Downloads a window ad's material, its page, into window storage and sets the ad's cache path.
 * The result is {last item's code, first item's code, download state}. An item's code is "to"
 * when it is stored, "tsf" when storage failed, "tne" when the server could not be reached, "tte"
 * when the connection timed out and "tue" for any other failure. The download state is the number
 * of items stored.
 */
public class DownloadStatusTask extends AsyncTask<AdTracker, Void, String[]> {

    @Override
    protected String[] doInBackground(AdTracker... trackers) {
        AdData data = trackers[0].getResponse().getAdContent();
        File file = new File(StorageManager.getInstance(null).getWindowAdDir(),
                StringHasher.hash(data.getHtmlUrl()) + ".html");
        String code = download(data.getHtmlUrl(), file);
        if ("to".equals(code)) {
            data.setCachePath(file.getAbsolutePath());
        }
        // The page is the only item, so it is both the first and the last.
        return new String[]{code, code, "to".equals(code) ? "1" : "0"};
    }

    private static String download(String url, File file) {
        byte[] content;
        try {
            HttpURLConnection connection = NetworkManager.openConnection(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "tue";
            }
            content = NetworkManager.readAll(connection.getInputStream());
        } catch (ConnectException | UnknownHostException e) {
            return "tne";
        } catch (SocketTimeoutException e) {
            return "tte";
        } catch (IOException e) {
            return "tue";
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
            return "to";
        } catch (IOException e) {
            return "tsf";
        }
    }
}
