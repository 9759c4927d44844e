package com.obnomex.baseapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.compat.P4PActivityBase;

import de.sz.obnomex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PictureViewActivity extends P4PActivityBase {

	protected ViewPager viewPager;
	protected String baseDirUrl;
	protected String pictureUrl;
	View backButton;
	PictureFragmentAdapter pictureAdapter;
	VideoFragmentAdapter videoAdapter;
	/**
	 * Filled once in onCreate in the order the pictures appear in the extra; a fragment's position
	 * is its index here.
	 */
	List<PictureItem> items = new ArrayList<PictureItem>();

	public PictureFragment newPictureFragment() {
		return new PictureFragment();
	}

	/**
	 * The position goes into the arguments under fragmentIdxARG, the same key onSaveInstanceState
	 * uses, so onCreateView can read the index from either bundle.
	 */
	public PictureFragment pictureFragmentAt(int position) {
		PictureFragment fragment = newPictureFragment();
		Bundle args = new Bundle();
		args.putInt("fragmentIdxARG", position);
		fragment.setArguments(args);
		return fragment;
	}

	public VideoFragment newVideoFragment() {
		return new VideoFragment();
	}

	public static class PictureFragment extends Fragment  implements View.OnTouchListener {

		WebView webView;
		TextView descriptionView;
		protected int fragmentIndex = 0;
		String imageUrl;
		String description;
		GestureDetector gestureDetector;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				this.fragmentIndex = savedInstanceState.getInt("fragmentIdxARG");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.picture_view_webview, null);
			descriptionView = (TextView)layout.findViewById(R.id.picViewDescription);

			PictureViewActivity acti = (PictureViewActivity)getActivity();
			gestureDetector = new GestureDetector(getActivity(), new TapToggleListener());

			// After recreation the saved bundle holds the index; on first creation only the
			// arguments do.
			Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
			this.fragmentIndex = args.getInt("fragmentIdxARG");

			// Reads the activity's shared list, so items must already contain this position when
			// the pager builds the view.
			PictureViewActivity.PictureItem pi = acti.items.get(fragmentIndex);

			// Without a description the caption is GONE, and the tap listener leaves GONE
			// untouched, so such a picture never shows a caption.
			if (pi.description.length() > 0) {
				this.description = pi.description;
				this.imageUrl = pi.url;
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(description);
			} else {
				descriptionView.setVisibility(View.GONE);
				this.imageUrl = pi.url;
			}

			// This changes the activity's field, so only the first fragment to run adds the slash.
			if (!acti.baseDirUrl.endsWith("/")) acti.baseDirUrl += "/";

			webView = (WebView)layout.findViewById(R.id.picViewWebView);
			webView.setBackgroundColor(getContext().getResources().getColor(R.color.black));

			String template = "<html>\n" +
					"<head>\n" +
					"<style type='text/css'>\n" +
					".container {\n" +
					"width: 100%;\n" +
					"height: 100%;\n" +
					"position: absolute;    \n" +
					"margin:auto;\n" +
					"top:0;\n" +
					"bottom:0;\n" +
					"left:0;\n" +
					"right:0;\n" +
					"background-color: #000000;\n" +
					"}\n" +
					"\n" +
					"img {\n" +
					"max-width: 100%;\n" +
					"max-height: 100%;  \n" +
					"position: absolute;\n" +
					"margin:auto;\n" +
					"top:0;\n" +
					"bottom:0;\n" +
					"left:0;\n" +
					"right:0;\n" + // IMAGE CENTERED IN AVAILABLE SPACE
					"}\n" +
					"</style>\n" +
					"</head>\n" +
					"<body>\n" +
					"<div class=\"container\">\n" +
					"<img src=\"{{img}}\"/>\n" +
					"</div>\n" +
					"</body>\n" +
					"</html>";

			// The URL is HTML-escaped before it is put in, so quotes or ampersands in it cannot
			// end the src attribute early.
			String contentHtml = template.replace("{{img}}", TextUtils.htmlEncode(this.imageUrl));

			// The base URL lets a relative image path such as photo.jpg resolve to a file inside
			// the base directory.
			webView.loadDataWithBaseURL(acti.baseDirUrl, contentHtml, "text/html", "utf-8", null);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.setOnTouchListener(this);

			return layout;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("fragmentIdxARG", this.fragmentIndex);
		}


		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Returning false lets the WebView still receive every event for scrolling and pinch
			// zoom; the detector only watches for single taps.
			return false;
		}

		class TapToggleListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (descriptionView.getVisibility() == View.VISIBLE) {
					descriptionView.setVisibility(View.INVISIBLE);
				} else if (descriptionView.getVisibility() == View.INVISIBLE) {
					descriptionView.setVisibility(View.VISIBLE);
				} else {
					// GONE means the picture has no description, so the caption stays hidden.
					return true;
				}

				return true;
			}

		}

	}

	public static class VideoFragment extends Fragment {

		WebView webView;
		TextView descriptionView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(R.layout.picture_view_webview, null);
			descriptionView = (TextView)layout.findViewById(R.id.picViewDescription);
			descriptionView.setVisibility(View.GONE);

			PictureViewActivity acti = (PictureViewActivity)getActivity();

			webView = (WebView)layout.findViewById(R.id.picViewWebView);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)webView.getLayoutParams();
			// Moves the page down by the videoGalleryTopMargin dimension.
			lp.topMargin = getResources().getDimensionPixelSize(R.dimen.videoGalleryTopMargin);
			webView.setLayoutParams(lp);

			webView.setBackgroundColor(getContext().getResources().getColor(R.color.black));

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(false);
			// A plain WebViewClient keeps link navigation inside this WebView instead of passing
			// it to another app. File access is turned off for this remote page.
			webView.setWebViewClient(new WebViewClient());

			webView.loadUrl(acti.pictureUrl);

			return layout;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.picture_view);

			backButton = findViewById(R.id.picViewBackBtn);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			pictureAdapter = new PictureFragmentAdapter(this.getSupportFragmentManager());


			viewPager = findViewById(R.id.pictureViewPager);
			// With saving off, the pager stores and restores no state of its own. After
			// recreation, onCreate rebuilds the adapter content from the intent.
			viewPager.setSaveEnabled(false);

			PagerAdapter adt;

			this.pictureUrl = this.getIntent().getStringExtra("extraPictureUrl");

			// If the extra is missing, startsWith throws, and the outer catch turns that into
			// finish().
			if (this.pictureUrl.startsWith("http://") || this.pictureUrl.startsWith("https://")) {
				videoAdapter = new VideoFragmentAdapter(this.getSupportFragmentManager());
				viewPager.setAdapter(videoAdapter);
				adt = videoAdapter;
			} else {
				viewPager.setAdapter(pictureAdapter);
				adt = pictureAdapter;


				this.baseDirUrl = "file://"+this.getIntent().getStringExtra("extraBaseDirUrl");

				// each picture is given as "openimage://<path>[?description=<text>]"
				String[] urls = this.pictureUrl.split("openimage://");

				for (String url : urls) {
					if (url.length() > 0) {
						String description = "";

						int idx = url.indexOf("?description=");
						if (idx >= 0) {
							// 13 is the length of "?description=", so the description is
							// everything after it, URL-decoded: "Red%20car" becomes "Red car". If
							// decoding is unsupported the raw text is kept. Either way the URL is
							// cut before the marker.
							description = url.substring(idx + 13);
							try {
								description = URLDecoder.decode(description, "utf-8");
							} catch (UnsupportedEncodingException e) {
							};
							url = url.substring(0, idx);
						}

						items.add(new PictureItem(url, description));
					}
				}
			}

			// The adapter was attached before items was filled, so it is told that its count has
			// changed.
			adt.notifyDataSetChanged();

		} catch (Throwable error) {
			error.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected class PictureFragmentAdapter extends FragmentStatePagerAdapter {

		public PictureFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			// Built through pictureFragmentAt so each fragment carries its position in its
			// arguments.
			return pictureFragmentAt(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

	}

	protected class VideoFragmentAdapter extends FragmentStatePagerAdapter {

		public VideoFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			return newVideoFragment();
		}

		@Override
		public int getCount() {
			// Always one page, since the web branch shows a single URL.
			return 1;
		}

	}

	/**
	 * url has any description part removed; description is decoded text or empty, never null.
	 */
	protected class PictureItem {

		String url;
		String description;

		public PictureItem(String url, String description) {
			this.url = url;
			this.description = description;
		}

	}

}
