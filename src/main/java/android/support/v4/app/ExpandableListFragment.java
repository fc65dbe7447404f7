/*
 * Builds, in code, a fragment view that stacks a centred large progress bar and a frame holding an
 * ExpandableListView with its empty-text view, then switches between the two. onCreateView creates
 * these views and caches them in fields, and onDestroyView clears them. Outside that window,
 * getListView, setEmptyText and setListShown throw IllegalStateException. The adapter and the
 * empty text live in fields across view recreation and are applied again to each new view. Until
 * an adapter arrives the progress indicator shows; a later setListAdapter reveals the list.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's own class (no support library has it): a support Fragment showing an
 * ExpandableListView, as ListFragment does for a ListView. Its view, built in onCreateView, holds
 * a progress indicator and the list with an empty text; setListShown switches between them.
 */
public class ExpandableListFragment extends Fragment {

	/**
	 * Kept through onDestroyView, so the next onCreateView hands the same adapter to the new list.
	 */
	private ExpandableListAdapter mAdapter;
	private ExpandableListView mList;
	private TextView mEmptyView;
	private View mProgressContainer;
	private View mListContainer;
	/**
	 * Stays null until setEmptyText runs; onCreateView attaches the empty view to the list only
	 * when this is set.
	 */
	private CharSequence mEmptyText;
	/**
	 * True while the list container, not the progress container, is visible; setListShown compares
	 * against it to skip calls that change nothing.
	 */
	private boolean mListShown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		// One LayoutParams instance reused for every child added to a FrameLayout, each filling
		// its parent.
		final ViewGroup.LayoutParams fill = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		FrameLayout root = new FrameLayout(context);

		// progress indicator
		LinearLayout progressContainer = new LinearLayout(context);
		progressContainer.setOrientation(LinearLayout.VERTICAL);
		progressContainer.setGravity(Gravity.CENTER);
		// Hidden at first because mListShown starts true; setListShown(false, false) below makes
		// it visible when there is no adapter yet.
		progressContainer.setVisibility(View.GONE);
		progressContainer.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleLarge),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(progressContainer, fill);

		// list and its empty text
		FrameLayout listContainer = new FrameLayout(context);
		TextView emptyView = new TextView(context);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(View.GONE);
		listContainer.addView(emptyView, fill);
		ExpandableListView list = new ExpandableListView(context);
		list.setDrawSelectorOnTop(false);
		listContainer.addView(list, fill);
		// Added after the progress container, so it is drawn above it; setListShown keeps only one
		// of the two VISIBLE.
		root.addView(listContainer, fill);

		mProgressContainer = progressContainer;
		mListContainer = listContainer;
		mEmptyView = emptyView;
		mList = list;
		// Must be true before the setListShown(false, false) below, or that call would see no
		// change and return, leaving the progress bar GONE.
		mListShown = true;
		if (mEmptyText != null) {
			mEmptyView.setText(mEmptyText);
			mList.setEmptyView(mEmptyView);
		}
		// With an adapter kept from before, the list shows at once; without one, the progress
		// indicator shows without a fade, since the view is not on screen yet.
		if (mAdapter != null) {
			mList.setAdapter(mAdapter);
		} else {
			// no data yet: show the progress indicator
			setListShown(false, false);
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		// Dropping the view references makes ensureList throw until the next onCreateView.
		mList = null;
		mEmptyView = null;
		mProgressContainer = null;
		mListContainer = null;
		mListShown = false;
		super.onDestroyView();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		// Only when no adapter was held can the hidden list still mean "no data yet", so only then
		// does setting one reveal it.
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
			if (!mListShown && !hadAdapter) {
				// Fades only when the view is attached to a window (non-null token); otherwise the
				// switch is immediate.
				setListShown(true, getView().getWindowToken() != null);
			}
		}
	}

	public ExpandableListView getListView() {
		ensureList();
		return mList;
	}

	/**
	 * Text shown instead of the list while the adapter has no groups.
	 */
	public void setEmptyText(CharSequence text) {
		ensureList();
		mEmptyView.setText(text);
		// setEmptyView is needed only the first time; later calls just change the text of the view
		// already attached.
		if (mEmptyText == null) {
			mList.setEmptyView(mEmptyView);
		}
		mEmptyText = text;
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * Example: shown=false while the list is visible hides mListContainer and shows
	 * mProgressContainer; a second identical call returns at the check below.
	 */
	private void setListShown(boolean shown, boolean animate) {
		ensureList();
		if (mListShown == shown) {
			return;
		}
		mListShown = shown;
		View hide = shown ? mProgressContainer : mListContainer;
		View show = shown ? mListContainer : mProgressContainer;
		if (animate) {
			hide.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			show.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		} else {
			// Stops a fade still running from an earlier animated switch, so the new state applies
			// at once.
			hide.clearAnimation();
			show.clearAnimation();
		}
		// Visibility changes in both branches; the animations only affect how the switch looks.
		hide.setVisibility(View.GONE);
		show.setVisibility(View.VISIBLE);
	}

	private void ensureList() {
		if (mList == null) {
			throw new IllegalStateException("Content view not yet created");
		}
	}
}
