/*
 * Adds a pull-to-refresh header row and a load-more footer row to ListView, tracking finger
 * movement itself in onTouchEvent. Pulling down at the top stretches the header; releasing beyond
 * its natural height starts a refresh, and otherwise the header collapses. Pulling up at the end,
 * or tapping the footer, starts loading more. Both operations stay active until the owner calls
 * stopRefresh or stopLoadMore. The view registers itself as its own scroll listener and forwards
 * events to any listener a caller sets.
 */
package com.evroto.xiaohei.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evroto.xiaohei.activity.R;

/**
 * 下拉刷新、上拉(或点击底部)加载更多的ListView。
 * 头部占第0行(调用方用position-1取数据)，底部在第一次setAdapter时加在最后，两者都不可选中。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private static final float OFFSET_RADIO = 1.8f; // 手指移动与头部拉伸的比例
	private static final int PULL_LOAD_MORE_DELTA = 50; // 上拉超过这个距离松开即加载更多

	private IXListViewListener mListViewListener;
	private AbsListView.OnScrollListener mScrollListener;
	/**
	 * -1 marks that no touch is being tracked; the value is reset on every release.
	 */
	private float mLastY = -1;

	private View mHeaderView, mHeaderContent, mHeaderArrow;
	private TextView mHeaderHint, mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * The natural height of the header content, read from its layout params; pulling past it arms
	 * a refresh.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true, mPullRefreshing = false;

	private View mFooterView, mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false, mPullLoading = false, mFooterAdded = false;
	/**
	 * The scaled upward pull accumulated at the end of the list during one gesture, reset on down
	 * and on release.
	 */
	private float mFooterPull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// The header row starts collapsed at height 0, and pulling changes only this height.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag keeps a later setAdapter from adding the footer a second time.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Enabling or disabling always clears a running load and resets the footer to its normal
		// hint.
		mPullLoading = false;
		setFooterState(false);
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** 头部行始终保留(position 0)，隐藏只是不再允许下拉刷新 */
	public void hideHeader() {
		setPullRefreshEnable(false);
	}

	public void showHeader() {
		setPullRefreshEnable(true);
	}

	/** 没有更多数据时隐藏底部，同时停止加载更多 */
	public void hideFooter() {
		mFooterContent.setVisibility(View.GONE);
	}

	public void showFooter() {
		if (mEnablePullLoad)
			mFooterContent.setVisibility(View.VISIBLE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// The header returns to state 0 and collapses; the view never ends a refresh by
			// itself, only through this call.
			setHeaderState(0);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// init binds the real scroll listener to this view, so a caller's listener is stored here
		// and receives forwarded events instead.
		mScrollListener = l;
	}

	private boolean canLoadMore() {
		// Loading is allowed only when it is enabled, not already running and the footer content
		// is visible, so hideFooter also blocks it.
		return mEnablePullLoad && !mPullLoading && mFooterContent.getVisibility() == View.VISIBLE;
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(2);
		// While refreshing, the header opens to exactly its natural height.
		setHeaderHeight(mHeaderHeight);
		if (mListViewListener != null)
			mListViewListener.onRefresh();
	}

	private void startLoadMore() {
		if (!canLoadMore())
			return;
		mPullLoading = true;
		setFooterState(false);
		if (mListViewListener != null)
			mListViewListener.onLoadMore();
	}

	/** 0 下拉刷新, 1 松开刷新, 2 正在刷新 */
	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == 2 ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
		// State 1 turns the arrow 180 degrees to signal release-to-refresh.
		mHeaderArrow.setRotation(state == 1 ? 180 : 0);
		mHeaderHint.setText(state == 0 ? R.string.xlistview_header_hint_normal
				: state == 1 ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading);
	}

	private void setFooterState(boolean ready) {
		// The progress bar and the hint swap according to mPullLoading; ready only picks the hint
		// text.
		mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.GONE);
		mFooterHint.setVisibility(mPullLoading ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Negative heights are clamped to 0, since moving up can shrink the header below zero.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the down event went elsewhere, the first event seen seeds mLastY so that deltaY
		// starts at 0.
		if (mLastY == -1)
			mLastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Header pulling applies at the top of the list when dragging down or while the header
			// is already open, so dragging back up shrinks it first.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Movement is divided by OFFSET_RADIO: a 90-pixel drag grows the header by 50
				// pixels.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				setHeaderState(getHeaderHeight() > mHeaderHeight ? 1 : 0);
				// setSelection(0) keeps the list pinned to the top while the header grows.
				setSelection(0);
			} else if (canLoadMore() && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// Upward moves have a negative deltaY, so subtracting grows the pull. A 90-pixel
				// drag up gives exactly 50, which is not yet enough because the test is strictly
				// greater.
				mFooterPull = Math.max(0, mFooterPull - deltaY / OFFSET_RADIO);
				setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA);
			}
			break;
		default:
			// Up or cancel ends the gesture: the header either starts a refresh or collapses, and
			// the footer either loads or returns to its normal hint.
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() > mHeaderHeight)
					startRefresh();
				else
					setHeaderHeight(0);
			}
			if (mFooterPull > PULL_LOAD_MORE_DELTA)
				startLoadMore();
			else if (!mPullLoading)
				setFooterState(false);
			mFooterPull = 0;
			break;
		}
		// The event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null)
			mScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/** 刷新和加载更多的回调 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
