/*
 * Chat message bean that also tracks its delivery state, which the send tasks read and update
 * while a message is posted or resent.
 */
package com.evroto.xiaohei.activity.Message;

import com.evroto.xiaohei.obj.MessageBean;

public class MessageSendState extends MessageBean {

	private static final long serialVersionUID = 5866354225546854825L;
	
	/**
	 * New instances start as SENDING, so a bean built just before the post already shows as in
	 * progress.
	 */
	private State state = State.SENDING;
	
	public MessageSendState(String id, String send, String sendName,
			String relationId, String type, String msg, String msgType,
			String affix, String time) {
		super.setId(id);
		super.setSend(send);
		super.setSendName(sendName);
		super.setRelationId(relationId);
		super.setType(type);
		super.setMsg(msg);
		super.setMsgType(msgType);
		super.setAffix(affix);
		super.setTime(time);
	}
	
	public State getState(){
		return state;
	}
	
	public void setState(State s){
		state = s;
	}
	public enum State {

        SENDING,
        
        SEND_SUCCEED,
        
        SEND_FAILED
        
    };
}
