/*
 * Zips a given log file into a temporary file with a random UUID name, posts the zip over HTTPS to
 * a fixed URL with Apache HttpClient, and reads the reply. The upload counts as successful only
 * when the server answers 200 with a JSON body whose "d" field is true. The constructor rejects
 * null arguments and any URL that does not begin with "https", ignoring case. Null input, a failed
 * zip, a bad status, a missing body, a false flag and any thrown exception all end in false. The
 * temporary zip is deleted in finally whenever it was created and still exists.
 */
package norrolio.common.logger;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import norrolio.common.utils.FileUtils;
import norrolio.common.utils.L;
import norrolio.common.utils.StreamUtils;

import norrolio.common.utils.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SSLAcceptAllLogSyncUploader implements ISyncLogUploader {
    private Application mContext;
    /**
     * Checked in the constructor, so by the time upload runs it is non-null and begins with
     * "https".
     */
    private final String mUploadUrl;

    public SSLAcceptAllLogSyncUploader(Application context, String uploadUrl) {
        if(context == null || uploadUrl == null) {
            throw new IllegalArgumentException("Arguments must not be null! context = " + context + " uploadUrl = " + uploadUrl);
        }
        if(!uploadUrl.toLowerCase().startsWith("https"))
        {
            throw new IllegalArgumentException("uploadUrl must start with https");
        }
        this.mContext = context;
        this.mUploadUrl = uploadUrl;
        L.d("Created SSLAcceptAllLogSyncUploader with url: %s", uploadUrl);
    }

    /**
     * Zips the file and uploads it to the pre-defined server endpoint.
     * @return true if send was successful
     */

    @Override
    public boolean upload(File file) {
        if(file == null) {
            L.e("Log file data cannot be null");
            return false;
        }

        FileInputStream toSend = null;
        File zipped = null;
        try {
            // A fresh UUID name gives each call its own temporary file inside the app's file area.
            zipped = FileUtils.getFile(mContext, UUID.randomUUID().toString(), false);
            if(zipped == null) {
                L.e("Unable to create zip file!");
                return false;
            }
            // CreateZip returns no status, so the length check below is how a failed zip is
            // detected.
            ZipUtils.CreateZip(file, zipped, RemoteLogger.mLogFileName);
            // Only an existing regular file of length 0 fails here. A missing file passes this
            // check and fails later when it is opened, which the catch turns into false.
            if(zipped.isFile() && (zipped.length() == 0)) {
                L.e("Zip file is empty, ZipUtils.CreateZip() has failed!");
                return false;
            }
            toSend = new FileInputStream(zipped);
            // upload as post
            HttpPost httpPost = new HttpPost(mUploadUrl);
            // The zipped file itself becomes the POST body, sent as binary/octet-stream.
            FileEntity fileEntity = new FileEntity(zipped, "binary/octet-stream");
            httpPost.setEntity(fileEntity);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            if (response != null)
            {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine != null && statusLine.getStatusCode() == 200)
                {
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                    {
                        String result = StreamUtils.readToEnd(entity.getContent());
                        L.d("sendLogFile() received response from server: %s", result);
                        JSONObject responseJson = new JSONObject(result);
                        // getBoolean throws if "d" is missing or not boolean-like. The catch below
                        // turns that into false.
                        if (responseJson.getBoolean("d"))
                        {
                            return true;
                        }
                        else
                        {
                            L.e("Upload failure, server returned: %s", responseJson.toString());
                        }
                    }
                    else
                    {
                        L.e("Upload failure, response is null!");
                    }
                }
                else
                {
                    L.e("Unable to upload, bad http status code: %d", statusLine.getStatusCode());
                }
            }
        }catch (Exception e) {
            L.e(e, "Unable to upload log file");
        }
        finally {
            if(toSend != null) {
                try {
                    toSend.close();
                } catch (IOException e) {
                    L.e(e, "Unable to close file input stream");
                }
            }

            // Runs after every return above, including the successful one, so no zip is left
            // behind.
            if(zipped != null && zipped.exists()) {
                zipped.delete();
            }
        }
        return false;
    }
}
