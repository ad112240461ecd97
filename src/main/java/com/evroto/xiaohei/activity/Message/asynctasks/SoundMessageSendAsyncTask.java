/*
 * Sends a voice clip as a chat message: the raw audio bytes are written to tempfilePath plus
 * tempfileName, read back, Base64-encoded and posted through the parent task as a sounds message
 * with the duration as its text. A resend skips the write and reuses the file at the same path.
 */
package com.evroto.xiaohei.activity.Message.asynctasks;

import android.content.Context;
import android.os.Handler;

import com.evroto.xiaohei.activity.Message.MessageSendState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jivesoftware.smack.util.Base64;

public class SoundMessageSendAsyncTask extends MessageSendAsyncTask {
	
	private String tempfilePath = "";
	private String tempfileName;
	
	private MessageSendState messageBean;

	public SoundMessageSendAsyncTask(Context context, Handler handler, String path, String tempfileName) {
		super(context, handler);
		tempfilePath = path;
		this.tempfileName = tempfileName;
	}
	
	@Override
    protected void onProgressUpdate(MessageSendState... values) {
		// Swaps the Base64 affix for the file name before the UI sees the new bean, and keeps the
		// bean so a failed read can mark it failed.
		if(message == null){
			values[0].setAffix(tempfileName);
			messageBean = values[0];
		}
        super.onProgressUpdate(values);
    }

	@Override
	protected MessageSendState doInBackground(Object... arg0) {
		String path = tempfilePath+tempfileName;
		String duration = "";
		if(message == null){
			// A new send expects the audio bytes first and the duration string second.
			byte[] soundbytes = (byte[])arg0[0];
			duration = (String)arg0[1];
			
			File file = new File(tempfilePath);
	        FileOutputStream stream = null;
			
			try {
				if (!file.exists()) {
	                file.mkdirs();
	            }
				stream = new FileOutputStream(path);
	            stream.write(soundbytes);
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
		}else {
			// The duration travels as the message text, so a resend recovers it from the stored
			// bean's msg.
			duration = message.getMsg();
		}
		
		String soundbytes = "";
		try {
			byte[] filedata = Utils.getBytesFromFile(path);
			soundbytes = Base64.encodeBytes(filedata);
			messageBean = super.doInBackground("sounds", duration, soundbytes);
		} catch (IOException e) {
			e.printStackTrace();
			if (messageBean != null) {
				messageBean.setState(MessageSendState.State.SEND_FAILED);
			}
		}
		return messageBean;
	}
}
