/*
 * Guide screen: a ViewPager shows four fragments, one per guide page, and a page indicator follows
 * the selected page. Each fragment inflates the layout for its index and wires that page's image
 * to a static click listener that the activity builds in setListener. A click either just closes
 * the guide, when the launching Intent carried a true "new_feature" extra, or opens
 * RealPlayActivity and then closes the guide. The static listener and image views are shared
 * between the activity and the static fragment class and are cleared in onDestroy.
 */
package com.bradalor.nethdstratus.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.PageIndicatorsView;
import com.bradalor.nethdstratus.realplay.RealPlayActivity;

public class GuideActivity extends FragmentActivity
{

	/**
	 * Drives getCount, so the adapter asks for positions 0 to 3, each of which has its own case in
	 * GuideFragment.onCreateView.
	 */
	private static final int PAGE_COUNT = 4;
	/**
	 * Bundle key under which getInstance stores the page index and onCreate reads it back.
	 */
	private static final String INDEX_KEY = "INDEX";
	private static final String TAG = "GuideActivity";
	private ViewPager mViewPager;
	private PageAdapter mPageAdapter;
	private PageIndicatorsView mPageIndicator;
	private int mSelectedPageIndex;
	/**
	 * True only when the launching Intent has a true "new_feature" extra; decides between
	 * finishing and opening RealPlayActivity on click.
	 */
	private boolean mIsFromHelp = false;

	/**
	 * Static so the static fragment class can assign them; onDestroy sets each back to null.
	 */
	public static ImageView mGoToImageView1;
	public static ImageView mGoToImageView2;
	public static ImageView mGoToImageView3;
	public static ImageView mGoToImageView4;
	/**
	 * Static so the static fragment class can reach it; it holds the activity until onDestroy
	 * clears it with the image views.
	 */
	public static View.OnClickListener clicklistner;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requested after super.onCreate but before setContentView, as the platform requires for
		// window features.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_activity); 
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// Defaults to false when the extra is absent, which makes a click open
			// RealPlayActivity.
			mIsFromHelp = intent.getBooleanExtra("new_feature", false);
		}
		
		mPageAdapter = new PageAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPageAdapter);
		mPageIndicator = (PageIndicatorsView) findViewById(R.id.page_indicator);

		// The fragments read clicklistner only when they build their views; a page view built
		// while it is still null gets no click handler.
		setListener();
	}

	/**
	 * Leaves outState empty and skips super, so no pager or fragment state is put into the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// 不保存页面状态
	}

	private void setListener()
	{
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				mSelectedPageIndex = position;
				// Keeps the indicator in step with swipes; mSelectedPageIndex is only recorded
				// here.
				mPageIndicator.setSelectIndex(position);
			}
		});

		clicklistner = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mIsFromHelp)
				{
					finish();
				}
				else
				{
					startMainActivity();
				}
			}
		};
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the statics drops their references to this activity and its views once it is
		// destroyed.
		clicklistner = null;
		mGoToImageView1 = null;
		mGoToImageView2 = null;
		mGoToImageView3 = null;
		mGoToImageView4 = null;
	}

	private void startMainActivity()
	{ 
		Intent intent = new Intent();
		intent.setClass(this, RealPlayActivity.class);
		startActivity(intent);
		// Finishing right after startActivity takes the guide off the back stack, so Back from
		// RealPlayActivity does not return here.
		this.finish();
	}

	public static class GuideFragment extends Fragment
	{
		private int mPageIndex;

		/**
		 * Passes the index through arguments, which the fragment manager keeps when it recreates
		 * the fragment, rather than through a constructor.
		 */
		public static GuideFragment getInstance(int index)
		{
			GuideFragment guide = new GuideFragment();
			Bundle data = new Bundle();
			data.putInt(INDEX_KEY, index);
			guide.setArguments(data);
			return guide;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			if (null != getArguments())
			{
				mPageIndex = getArguments().getInt(INDEX_KEY);
			}
			else
			{
				// Without arguments the fragment falls back to the first page.
				mPageIndex = 0;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = null;
			// Example: position 2 inflates guide_layout_3_en and binds mGoToImageView3; an index
			// outside 0 to 3 reaches default, which shows the first layout with no click listener.
			switch (mPageIndex)
			{
			case 0:
			{
				v = inflater.inflate(R.layout.guide_layout_1_en, container, false);
				mGoToImageView1 = (ImageView) v.findViewById(R.id.guide_goto1);
				mGoToImageView1.setOnClickListener(clicklistner);
			}
				break;

			case 1:
			{
				v = inflater.inflate(R.layout.guide_layout_2_en, container, false);
				mGoToImageView2 = (ImageView) v.findViewById(R.id.guide_goto2);
				mGoToImageView2.setOnClickListener(clicklistner);
			}
				break;

			case 2:
			{
				v = inflater.inflate(R.layout.guide_layout_3_en, container, false);
				mGoToImageView3 = (ImageView) v.findViewById(R.id.guide_goto3);
				mGoToImageView3.setOnClickListener(clicklistner);
			}
				break;
				
			case 3:
			{
				v = inflater.inflate(R.layout.guide_layout_4_en, container, false);
				mGoToImageView4 = (ImageView) v.findViewById(R.id.guide_goto4);
				mGoToImageView4.setOnClickListener(clicklistner);
			}
				break;

			default:
			{
				v = inflater.inflate(R.layout.guide_layout_1_en, container, false);
			}
				break;
			}
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
		}
	}

	private class PageAdapter extends FragmentPagerAdapter
	{
		public PageAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position)
		{
			// FragmentPagerAdapter calls this only when it has no fragment for the position yet,
			// so each page's fragment is normally created once.
			return GuideFragment.getInstance(position);
		}

		@Override
		public int getCount()
		{
			return PAGE_COUNT;
		}
	}
}
