/*
 * Extends ListView with a pull-down header and an optional footer, both driven from onTouchEvent.
 * Releasing a header pulled past the threshold calls onRefresh. An upward pull at the end past the
 * same threshold, or a tap on the footer, calls onLoadMore. The listener must end each phase with
 * stopRefresh or stopLoadMore, because the flags block a repeat until then.
 */
package cn.zennora.bryant.ttelife.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 位置0是刷新头（外部读取数据时用position - 1），setPullLoadEnable(true)后末尾是加载更多。
 */
public class XListView extends ListView {

	private final static float OFFSET_RADIO = 1.8f; // 手指移动距离与头部拉开高度之比
	private final static int PULL_DELTA = 50; // 拉开超过此高度(dp)松手即刷新或加载

	private IXListViewListener mListViewListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private TextView mFooterView;

	/**
	 * -1 means no gesture is being tracked; it is set on release and replaced by the next Y seen.
	 */
	private float mLastY = -1;
	private float mFooterPull; // 在末尾向上拉的距离
	private int mPullDelta;
	private boolean mEnablePullLoad;
	private boolean mPullRefreshing;
	private boolean mPullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Threshold in pixels: 50 dp becomes 100 px at density 2.
		mPullDelta = (int) (PULL_DELTA * context.getResources().getDisplayMetrics().density);

		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHintView = new TextView(context);
		mHeaderHintView.setText("下拉刷新");
		mHeaderTimeView = new TextView(context);
		mHeaderView.addView(mHeaderHintView);
		mHeaderView.addView(mHeaderTimeView);
		// ListView把高度为0的头当作wrap_content，所以高度设在内层，外层随内层
		mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		LinearLayout headerContainer = new LinearLayout(context);
		headerContainer.addView(mHeaderView);
		addHeaderView(headerContainer);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setMinHeight(mPullDelta);
		mFooterView.setText("查看更多");
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Adds the footer only when the list has no footer at all, so turning pull-load on twice
		// does not add it again.
		if (enable && getFooterViewsCount() == 0) {
			addFooterView(mFooterView, null, false);
		} else if (!enable) {
			removeFooterView(mFooterView);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText("上次更新：" + time);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHintView.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setText("查看更多");
		}
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Clamped at 0, so dragging up past a closed header never gives a negative height.
		lp.height = Math.max(0, height);
		mHeaderView.setLayoutParams(lp);
	}

	private void startLoadMore() {
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterView.setText("正在加载...");
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no DOWN was recorded for this gesture, measuring starts from the current event, so
		// the first move gives a delta of zero.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// For example, with the header closed, a 90 px downward move at the top grows it by 90
			// / 1.8 = 50 px. Once the header is open, upward moves also count and shrink it.
			// Pulling is ignored while a refresh runs.
			if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：拉开刷新头
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				mHeaderHintView.setText(getHeaderHeight() > mPullDelta ? "松开刷新数据" : "下拉刷新");
				setSelection(0);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// 在末尾上拉
				mFooterPull -= deltaY;
			}
			break;
		default: // 松手
			// Every action other than DOWN and MOVE, cancel included, ends the gesture here.
			mLastY = -1;
			if (!mPullRefreshing && getHeaderHeight() > mPullDelta) {
				mPullRefreshing = true;
				mHeaderHintView.setText("正在加载...");
				setHeaderHeight(mPullDelta);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
			}
			// Upward moves have a negative deltaY, so subtracting them adds up the pull. For
			// example, moves of -60 and -50 px give 110 px, which passes a 100 px threshold and
			// starts loading.
			if (mFooterPull > mPullDelta) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
