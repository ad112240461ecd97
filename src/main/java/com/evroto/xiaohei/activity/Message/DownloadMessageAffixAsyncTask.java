/*
 * Downloads one message attachment in the background and reports the outcome to a Handler. The
 * constructor builds the server base URL from the saved "host" setting. doInBackground takes a
 * folder id and a file name, streams the GET response into the message temp folder, and returns
 * the saved path, or an empty string on any failure. onPostExecute turns that into
 * DOWNLOAD_SUCCEED with the path, or DOWNLOAD_FAILED. It calls the handler's handleMessage
 * directly on the UI thread rather than posting a message.
 */
package com.evroto.xiaohei.activity.Message;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evroto.xiaohei.config.Configmanage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadMessageAffixAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * Values of Message.what sent to the handler. DetailAdapter acts only on success.
     */
    public static final int DOWNLOAD_SUCCEED = 300;
    public static final int DOWNLOAD_FAILED = 301;

    private String path;
    private Handler handler;

    public DownloadMessageAffixAsyncTask(Context context, Handler handler) {
        this.handler = handler;
        String _host = Configmanage.getInstance().getSharedata(context).getString("host", "");
        this.path = _host + "/ReadFile?mobile=true&tempFile=path&path=/message/";
    }

    @Override
    protected String doInBackground(String... params) {

        String _toUserId = params[0];
        String _filename = params[1];
        Log.i("DownloadMessageAffix", "File name:" + _filename);
        try {

            String url = path + _toUserId + "/&fileName=" + _filename;
            URL fileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.connect();

            File sdPath = new File(MessagesContentActivity.MESSAGE_TEMP_FILE_PATH); // 首先初始化一个Sd卡中的目录路径。
            if (!sdPath.exists()) { // 如果目录路径不存在
                sdPath.mkdirs();
            }

            // The server-supplied name is resolved against the temp folder, and it is rejected if
            // it points outside that folder, for example a name containing "../".
            File file = new File(sdPath, _filename);
            if (!isInsideFolder(sdPath, file)) {
                Log.i("DownloadMessageAffix", "File name rejected: " + _filename);
                conn.disconnect();
                return "";
            }
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = conn.getInputStream();
            int fileSize = conn.getContentLength();
            Log.i("DownloadMessageAffix", "File size: " + fileSize + " ;File Path: " + file.getAbsolutePath());

            byte[] buffer = new byte[1024];
            int tof = 0;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((tof = is.read(buffer)) > 0) {
                fos.write(buffer, 0, tof);
            }
            fos.close();

            return file.getPath();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
     * is appended so that a sibling folder such as /data/msgs2 does not pass for the base
     * /data/msgs. The base folder itself also fails, because its path lacks the trailing
     * separator.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Message msg = new Message();
        // Every failure path in doInBackground returns an empty string, so any non-blank result is
        // a saved path.
        if (result.trim().length() > 0) {
            msg.what = DOWNLOAD_SUCCEED;
            msg.obj = result;
        } else {
            msg.what = DOWNLOAD_FAILED;
            msg.obj = null;
        }
        handler.handleMessage(msg);
    }

}
