/*
 * Shows one album's images, passed in as the "list" extra, in four equal columns inside a scroll
 * view, 28 images per page. onCreate builds the columns with initView, adds page 0 with addImage,
 * and adds the next page when a touch ends with the view scrolled to the bottom and mCount is
 * above 20. Each item's bitmap is loaded by an ImageDownLoadAsyncTask. Tapping an item toggles it
 * in the shared PhotoCheck selection, which is capped at three, and a handler message refreshes
 * the title count. Continue finishes and broadcasts "Exit" so the album list closes too.
 */
package com.evroto.xiaohei.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evroto.xiaohei.activity.R;
import com.evroto.xiaohei.obj.ImageInfo;
import com.evroto.xiaohei.obj.PhotoCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageShowActivity extends Activity
{

	private LayoutInflater inflater;
	private LinearLayout waterfall_container;
	private ScrollView scrollView;
	private TextView loadtext;
	private ArrayList<LinearLayout> linearLayouts;
	/**
	 * Number of columns. It sets item_width and how addImage spreads items across columns.
	 */
	private int column = 4;
	private int item_width = 0; // item宽度
	private int current_page = 0; // 当前页码
	/**
	 * Page size: page p covers list indexes p*28 through p*28+27.
	 */
	private int count = 28; // 每次加载图片数目
	/**
	 * Public static gate for paging: it must exceed 20 before the next page loads and is reset to
	 * 0 after one loads. Nothing in this class increments it.
	 */
	public static int mCount = 0;
	private ImageDownLoadAsyncTask asyncTask;
	private BitmapCache bc;
	private DisplayMetrics dm;
	private int mScreenWidth;
	private ArrayList<ImageInfo> mList;
	/**
	 * Shared selection state. Its path map and its image list are always changed together below.
	 */
	private PhotoCheck check = PhotoCheck.getInstance();

	private TextView mTitle;
	private ImageButton mBack;
	private Button mContinue;

	public void initView()
	{
		inflater = LayoutInflater.from(ImageShowActivity.this);
		mTitle = (TextView)findViewById(R.id.title);
		mBack = (ImageButton)findViewById(R.id.ib_back);
		mContinue = (Button)findViewById(R.id.btn_right);
		
		mContinue.setVisibility(View.VISIBLE);
		mContinue.setText("继续");
		if(check.getmCheckImage().size() != 0)
		{
			mTitle.setText("已选" + check.getmCheckImage().size() + "张");
		}else
		{
			mTitle.setText("请选择图片");
		}
		
		
		scrollView = (ScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		loadtext = (TextView) findViewById(R.id.loadtext);
		// Column width, for example 1080 px / 4 = 270 px.
		item_width = getWindowManager().getDefaultDisplay().getWidth() / column;
		linearLayouts = new ArrayList<LinearLayout>();
		bc = new BitmapCache();
		// One vertical LinearLayout per column, each item_width wide. addImage later fills them by
		// index.
		for (int i = 0; i < column; i++)
		{
			LinearLayout layout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(item_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(itemParam);
			linearLayouts.add(layout);
			waterfall_container.addView(layout);
		}
	}

	/**
	 * Rewrites the "selected N" title. Item click handlers send it a message after each change to
	 * the selection.
	 */
	final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			mTitle.setText("已选" + check.getmCheckImage().size() + "张");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_show_activity);
		dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics(); // 获取手机屏幕信息
		mScreenWidth = dm.widthPixels; // 屏幕宽度
		// addImage and the item click handlers index into this list.
		mList = (ArrayList<ImageInfo>) getIntent().getSerializableExtra("list");

		initView();
		addImage(current_page, count);
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 拿到ScrollView的子布局，里面包含了所有内容
				View view = scrollView.getChildAt(0);
				// Only ACTION_UP is tested, so the bottom check runs once per finished gesture.
				// Returning false leaves normal scrolling to the ScrollView.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// 当子布局的高度小于等于ScrollView显示的高度与Y轴移动值的和时，说明ScrollView的内容都已经浏览完了
					// 则开始执行加载操作
					if (view.getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight())
					{
						Log.v("ImageShowActivity", "ScrollView at bottom");
						if (mCount > 20)
						{
							current_page++;
							addImage(current_page, count);
							mCount = 0;

						}
					} else if (scrollView.getScrollY() == 0)
					{
						Log.v("ImageShowActivity", "ScrollView at top");
					} else
					{
						Log.v("ImageShowActivity", "ScrollView at scroll");
					}
				}
				return false;
			}
		});

		mBack.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		// The "Exit" broadcast is received by PhotoActivity's ExitReceive, which finishes that
		// screen as well.
		mContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
				Intent mIntent = new Intent("Exit");
				sendBroadcast(mIntent);
			}
		});
	}

	// 循环添加Item
	private void addImage(int current_page, int count)
	{
		// Column index for the next item. It cycles 0..column-1 and restarts at 0 on every page.
		int j = 0;

		int imagecount = mList.size();

		// Example: page 1 with a 40-image list runs i = 28..39, placing the items in columns
		// 0,1,2,3,0,1 and so on, giving three rows.
		for (int i = current_page * count; i < (current_page + 1) * count && i < imagecount; i++)
		{
		
			addBitMapToImage(mList.get(i), j, i);
			j++;

			if (j >= column)
			{
				j = 0;
			}
		}
	}

	// 添加图片
	private void addBitMapToImage(ImageInfo entity, int j, int i)
	{
		String imagePath = entity.getmPath();
		View imageView = getImageview(imagePath);

		// Each item gets its own task, which loads the entity's image into this item view at
		// item_width. The field keeps only the latest task.
		asyncTask = new ImageDownLoadAsyncTask(ImageShowActivity.this, entity, imageView, item_width);
		asyncTask.setLoadtext(loadtext);
		asyncTask.execute();
		// The tag holds the list index that the click handler uses to find this item's ImageInfo.
		imageView.setTag(i);
		linearLayouts.get(j).addView(imageView);
		imageView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String mPath = mList.get((Integer) v.getTag()).getmPath();
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
				ImageView imgLabel = (ImageView)v.findViewById(R.id.imageview_label);
				// Under three selected, a tap toggles the item. At exactly three, a tap can only
				// uncheck, and checking shows the "at most 3" toast. Every branch keeps the map
				// (keyed by path) and the list in step.
				if (check.getmCheckImage().size() < 3)
				{
					if (checkBox.isChecked())
					{
						checkBox.setChecked(false);
						check.getmCheckHM().remove(mPath);
						check.getmCheckImage().remove(mList.get((Integer) v.getTag()));
						imgLabel.setImageResource(R.drawable.checkbox_empty);
					} else
					{
						checkBox.setChecked(true);
						check.getmCheckHM().put(mPath, mList.get((Integer) v.getTag()));
						check.getmCheckImage().add(mList.get((Integer) v.getTag()));
						imgLabel.setImageResource(R.drawable.checkbox_checked);
					}

					mHandler.sendEmptyMessage(0);
				} else if (check.getmCheckImage().size() == 3)
				{
					if (checkBox.isChecked())
					{
						checkBox.setChecked(false);
						check.getmCheckHM().remove(mPath);
						check.getmCheckImage().remove(mList.get((Integer) v.getTag()));
						imgLabel.setImageResource(R.drawable.checkbox_empty);
					} else
					{
						Toast.makeText(ImageShowActivity.this, "最多只能添加3张图片", Toast.LENGTH_SHORT).show();
					}
					mHandler.sendEmptyMessage(0);
				}

			}
		});
	}

	public View getImageview(String imagePath)
	{
		BitmapFactory.Options options = getBitmapBounds(imagePath);
		options.inJustDecodeBounds = false;

		// Inflated without a parent, so the layout params set below decide the item's size inside
		// its column.
		View mView = inflater.inflate(R.layout.image_show_item, null);
		ImageView imageView = (ImageView)mView.findViewById(R.id.imageView);
		
		// Square cell of a quarter of the screen width, for example 1080 / 4 = 270 px high and at
		// least 270 px wide.
		int width = mScreenWidth/4;
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, width);
		mView.setLayoutParams(layoutParams);
		imageView.setMinimumHeight(width);
		imageView.setMinimumWidth(width);
		
		imageView.setPadding(3, 3, 3, 0);
		imageView.setBackgroundResource(R.drawable.icon_default_photo);
		return mView;
	}

	public BitmapFactory.Options getBitmapBounds(String imagePath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag set, decodeStream only fills in outWidth/outHeight and allocates no
		// pixels.
		options.inJustDecodeBounds = true;

		InputStream is = null;
		try
		{
			is = new FileInputStream(imagePath);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		BitmapFactory.decodeStream(is, null, options);
		if (is != null)
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return options;
	}

	/**
	 * 根据路径获取图片
	 */
	private ArrayList<String> getImagePathFromSD(String path)
	{
		// 图片列表
		ArrayList<String> list = new ArrayList<String>();
		// 得到该路径文件夹下所有的文件
		File mfile = new File(path);
		File[] files = mfile.listFiles();
		// 将所有的文件存入list中,排除不是图片的
		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if (checkIsImageFile(file.getPath()))
			{
				list.add(file.getPath());
			}
		}
		return list;
	}

	// 判断文件是否是图片
	private boolean checkIsImageFile(String fName)
	{
		boolean isImageFile = false;
		// 获取扩展名
		String FileEnd = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (FileEnd.equals("jpg") || FileEnd.equals("gif") || FileEnd.equals("png") || FileEnd.equals("jpeg") || FileEnd.equals("bmp"))
		{
			isImageFile = true;
		} else
		{
			isImageFile = false;
		}
		return isImageFile;
	}
}
