/*
 * Sends a picture as a chat message: the bitmap is saved as a full-quality JPEG under
 * tempfilePath, read back, Base64-encoded and posted through the parent task as an image message.
 * A resend does not write the file again; it derives the same name and reuses the earlier file.
 */
package com.evroto.xiaohei.activity.Message.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.evroto.xiaohei.activity.Message.MessageSendState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.util.Base64;

public class ImageMessageSendAsyncTask extends MessageSendAsyncTask {
	
	private String tempfilePath = "";
	private String tempfileName;
	
	private MessageSendState messageBean;

	public ImageMessageSendAsyncTask(Context context, Handler handler, String path, String tempfileName) {
		super(context, handler);
		tempfilePath = path;
		this.tempfileName = tempfileName;
	}
	
	@Override
    protected void onProgressUpdate(MessageSendState... values) {
		// For a new send the parent's bean carries the Base64 data as its affix; that is swapped
		// for the file name before the UI sees it, and the bean is kept so a failed read can mark
		// it failed.
		if(message == null){
			values[0].setAffix(tempfileName);
			messageBean = values[0];
		}
        super.onProgressUpdate(values);
    }

	@Override
	protected MessageSendState doInBackground(Object... arg0) {
		
		String path = host + "/ReadFile?mobile=true&tempFile=path" + 
				"&path=" + "/message/"+ toUserid+ "/&fileName="+tempfileName;
		// The file name is the hash of a ReadFile URL built from toUserid and tempfileName, so a
		// resend with the same values finds the same file; a hash such as -123 gives a name
		// starting with a minus sign.
		String hashCode = String.valueOf(path.hashCode());
		String filePath = tempfilePath+hashCode;
		if(message == null){
			Bitmap bm = (Bitmap)arg0[0];
			
			File file = new File(tempfilePath);
	        FileOutputStream stream = null;
	        try {
	            if (!file.exists()) {
	                file.mkdirs();
	            }
	            stream = new FileOutputStream(filePath);
	            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	        } catch (FileNotFoundException fe) {
	            fe.printStackTrace();
	        } catch (IOException ie) {
	            ie.printStackTrace();
	        } finally {
	            if (null != stream) {
	                try {
	                    stream.flush();
	                    stream.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
		}
		
		String imagebytes = "";
		try {
			byte[] filedata = Utils.getBytesFromFile(filePath);
			imagebytes = Base64.encodeBytes(filedata);
			messageBean = super.doInBackground("image", "", imagebytes);
		} catch (IOException e) {
			e.printStackTrace();
			// In resend mode no bean was kept, so a failed read returns null and onPostExecute
			// reports SEND_FAILED with no message object.
			if (messageBean != null) {
				messageBean.setState(MessageSendState.State.SEND_FAILED);
			}
		}
		return messageBean;
	}

}
