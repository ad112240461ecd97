/*
 * Binds a list of string-keyed maps to message rows: each row shows the sender's avatar, name and
 * department (looked up by "userId"), the creation time, the content text, a Chinese category
 * label chosen from "type", and a red unread mark. Rows are recycled through a Holder kept as the
 * view's tag, so the child views are looked up only once per inflated row. The "flagnum" value
 * decides whether the row looks read or unread.
 */
package com.evroto.xiaohei.ui.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.data.UserInfo;
import com.evroto.xiaohei.obj.EmployeesBean;

import java.util.List;
import java.util.Map;

public class NewsListViewAdapter extends BaseAdapter { 
	
    /**
     * Backing list, held by reference. Each map must supply "flagnum", "userId", "createTime",
     * "type" and "content".
     */
    private	List<Map<String, Object>> mData;
    private LayoutInflater layoutInflater;
    /**
     * mHolder is overwritten on every getView call, so it only refers to the row currently being
     * bound.
     */
    private Holder mHolder;
    private Context context;

    public NewsListViewAdapter(Context context,List<Map<String, Object>> datas)  {
      this.mData = datas;
      layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
      this.context = context;
    }

    @Override
    public int getCount() {
      return mData.size();
    }

    @Override
    public Object getItem(int position) {
    return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
    // Every item reports the same id, 0, whatever its position.
    return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) { 
      // 得到ListView示例中的每一项
      if (view == null) {
        mHolder = new Holder();
        // The row is inflated with a null parent, so it is not attached to the ListView and gets
        // no layout params from it.
        view = layoutInflater.inflate(R.layout.news_list_item, null);
        mHolder.dateTv = (TextView) view.findViewById(R.id.news_item_date);
        mHolder.iv_head = (ImageView)view.findViewById(R.id.news_item_type);
        mHolder.titleTv = (TextView) view.findViewById(R.id.news_item_title);
        mHolder.typeTv=(TextView)view.findViewById(R.id.tip_type);
        mHolder.iv_mark_red=((ImageView) view.findViewById(R.id.iv_mark_red));
        mHolder.tv_name=((TextView) view.findViewById(R.id.tv_name));
        mHolder.tv_department=((TextView) view.findViewById(R.id.tv_department));
        view.setTag(mHolder);
      }else{
        mHolder = (Holder) view.getTag();
      }
      
      //使用Item中闪光点实现标识
     int falgnum= Integer.parseInt(mData.get(pos).get("flagnum")+"");
      
      String userId=(String) mData.get(pos).get("userId");
      String date = (String) mData.get(pos).get("createTime");   
      String type = (String) mData.get(pos).get("type");    
      String title = (String) mData.get(pos).get("content");
      //profile_photo
      UserInfo.setHead(userId, mHolder.iv_head, false);
      EmployeesBean eb=UserInfo.getEmp(userId, context);
      // When UserInfo.getEmp returns null, the name and department views are not written and keep
      // whatever text they already hold.
      if(eb!=null)
      {
    	  mHolder.tv_name.setText(eb.getName());
          mHolder.tv_department.setText(eb.getDepartment());
      }
      // Every occurrence of these three spellings is removed, even inside the text: "null Meeting"
      // becomes " Meeting". Other casings such as "nULL" are left as they are.
      title=title.replace("null", "");
      title=title.replace("NULL", "");
      title=title.replace("Null", "");
      
      mHolder.dateTv.setText(date);
      mHolder.titleTv.setText(title);
      
      // Maps type codes to category labels. Any code not listed falls through to the last branch
      // and shows 其它.
      if(type.equals("mail")){
        	mHolder.typeTv.setText("邮件");
        }else if(type.equals("clientShare") 
        		|| type.equals("clientHandOver")
        		|| type.equals("CRMSaleFollowUpLog")
        		|| type.equals("CRMClientInfoDiscuss")
        		){
        	mHolder.typeTv.setText("客户");
        }else if(type.equals("approval")
        		|| type.equals("notApprove")
        		){
        	mHolder.typeTv.setText("工作流");
        }else if(type.equals("advice")){
        	mHolder.typeTv.setText("通知通告");
        }else if(type.equals("OATask")
       		|| type.equals("OATaskLog")
       		|| type.equals("OATaskPoint")
       		){
        	mHolder.typeTv.setText("任务");
        }
	     else if(type.equals("OAWorkLogFollowBy")
	       		|| type.equals("OAWorkLogDiscuss")
	       		|| type.equals("OAWorkLogShareBy")
	       		){
	        	mHolder.typeTv.setText("日志");
	    }
        else if (type.equals("meeting")) {
			mHolder.typeTv.setText("会议");
		}
        else if ("knowledge".equals(type)
        		|| "OAKnowlog".equals(type)) {
			mHolder.typeTv.setText("知识");
		}
        else{
        	mHolder.typeTv.setText("其它");
        }
      
      // A flagnum of 1 means the item has been opened, so the mark is hidden and the title is
      // greyed. Any other number shows the mark and a black title. Both branches set both
      // properties because a recycled row may still carry the other state.
      if (falgnum == 1) {// 点击过
			mHolder.iv_mark_red.setVisibility(View.GONE);
			mHolder.titleTv.setTextColor(context.getResources().getColor(R.color.grey_04));
		}
		else {
			mHolder.iv_mark_red.setVisibility(View.VISIBLE);
			mHolder.titleTv.setTextColor(Color.BLACK);
		}
      
      return view;
    }

 

    /**
     * Caches a row's child views so that findViewById runs only when a row is first inflated.
     */
    public class Holder{
    	ImageView iv_head;
      TextView dateTv;
      TextView titleTv;
      TextView typeTv;
      ImageView iv_mark_red;
      TextView tv_name;
      TextView tv_department;
    }
}
