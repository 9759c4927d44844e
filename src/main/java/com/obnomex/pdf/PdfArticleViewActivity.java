/*
 * Shows the articles of one PDF page in a swipeable pager, each in a WebView fragment.
 * startArticleActivity puts the page's media JSON, media directory and selected index into the
 * launch intent. onCreate reads them back, puts the selected article first, followed by the page's
 * other article items, then builds the page navigator and pager in initViews. fontSizeIdx is state
 * shared with the fragments: the font buttons change it and reload the visible fragment, and
 * setPrimaryItem reloads any fragment loaded at an older size. The size is kept in saved state and
 * in shared preferences on stop. HTML articles load a URL chosen by size, and rendered articles go
 * through a lazily built HtmlArticleLoader.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.article.HtmlArticleLoader;
import com.obnomex.p4p.media.MediaManager;
import com.obnomex.p4p.media.MediaManager.HtmlArticle;
import com.obnomex.p4p.media.MediaManager.MediaItem;
import com.obnomex.p4p.media.MediaManager.RenderedArticle;
import com.obnomex.p4p.media.MediaManagerFactory;
import com.obnomex.p4p.tracking.DefaultTracker;
import com.obnomex.p4p.tracking.Tracker;
import com.obnomex.util.gui.PageNavigator;

import de.sz.obnomex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageNavigator.Callback, ViewPager.OnPageChangeListener {

	/**
	 * Each instance builds its own renderer for its own media directory, with the font index
	 * current at that time.
	 */
	protected HtmlArticleLoader cachedRenderer;
	protected File mediaDir;
	protected List<MediaItem> articles;
	protected JSONArray mediaJson;
	protected MediaManager mediaManager;
	protected int rawPageIdx;


	protected int fontSizeIdx = 1;
	protected SparseArray<String> sizeLabels = new SparseArray<String>();


	protected PageNavigator pageNavigator;
	protected ViewGroup contentContainer;
	protected TextView pageTitleView;
	protected int totalPages;
	protected String titleFormat;
	protected ViewPager viewPager;
	protected ArticlePagerAdapter pagerAdapter;
	protected ArticleFragment currentFragment;

	protected boolean killProcessOnExit = false;


	protected boolean exitProcessPending = false;

	protected boolean appOptionEnabled = true;



	protected String[] zoomLabels = new String[]{"100%", "130%", "160%"};


	public static boolean exitOnDestroyFlag = false;


	protected int lastArtIdx=0;

	/**
	 * Index of the article to show when the activity resumes
	 */
	protected int currentArtIdx=0;

	/**
	 * Intent extras: pdfSelectedMediaIdx (article idx in page), pdfMediaJson, pdfMediaDirPath, pdfRawPageIdx
	 */
	public static boolean startArticleActivity(Activity a, MediaItem art, MediaManager mgr) {
		// Returns false without launching when no article activity class is configured. Any
		// exception is logged and also yields false.
		try {
			if (PdfConfig.getInstance().getArticleActivityClass() == null)
				return false;
		    Intent i = new Intent(a, PdfConfig.getInstance().getArticleActivityClass());
		    // Only the JSON of the article's own page is sent; the new activity parses it again
		    // and uses pdfSelectedMediaIdx to pick the article from that list.
		    i.putExtra("pdfMediaJson", mgr.getPageMediaJson(art.getRawPageIdx()).toString());
			i.putExtra("pdfSelectedMediaIdx", art.getIdxInPage());
			i.putExtra("pdfMediaDirPath", mgr.getMediaDir().getAbsolutePath());
		    i.putExtra("pdfRawPageIdx", art.getRawPageIdx());
		    // Lets the launching reader add its own extras to the intent.
		    if (a instanceof PdfReaderBaseActivity)
		    	((PdfReaderBaseActivity) a).writeIntentExtras(i);
		    a.startActivity(i);
		    
		    boolean anim = true;
		    if(a instanceof PdfReaderBaseActivity)
		    	anim = ((PdfReaderBaseActivity)a).useTransitionAnimations();
		    if (anim)
		   	 a.overridePendingTransition(R.anim.article_open_enter, R.anim.article_open_exit);
		    
		    return true;
		    
		} catch (Throwable e) {
			Log.e("PDF", "Error launching article", e);
		}
		
		return false;
	}


	public ArticleFragment createArticleFragment() {
		return new ArticleFragment();
	}


	/**
	 * The index is stored under fragmentIdxARG, the key ArticleFragment reads in onCreateView and
	 * in its saved state.
	 */
	public ArticleFragment createArticleFragmentForIndex(int index) {
		ArticleFragment f = createArticleFragment();
		Bundle b = new Bundle();
		b.putInt("fragmentIdxARG", index);
		f.setArguments(b);
		return f;
	}

	public ArticlePagerAdapter createPagerAdapter() {
		return new ArticlePagerAdapter(getSupportFragmentManager());
	}


	protected HtmlArticleLoader createHtmlLoader() {
	    return new HtmlArticleLoader(getHtmlCacheDir(), mediaDir, zoomLabels, fontSizeIdx);
    }

	/**
	 * Stops at 0 and reports whether the index changed, so callers reload the article only on a
	 * real change.
	 */
	protected boolean decrementFontSize() {
		if(fontSizeIdx >0) {
			fontSizeIdx--;
			return true;
		}
		return false;
	}


	/**
	 * Hook for custom article sets; by default it loads nothing and returns false, which makes
	 * onCreate go back.
	 */
	protected boolean loadCustomArticles(List<MediaItem> articles, Intent intent){
		return false;
	}

	protected int getArticleCount() {
		return articles.size();
	}

	/**
	 * Returns null for anything but an HtmlArticle. Index 0 picks the small URL, 1 the medium, and
	 * any other value the large one, so with three zoom labels index 2 gives large.
	 */
	protected String getArticleUrl(int pos) {
		if (!(articles.get(pos) instanceof HtmlArticle)){
			return null;
		}
		String url = null;


		switch (fontSizeIdx) {
		case 0:
			url = ((HtmlArticle) articles.get(pos)).getSmallUrl();
			break;

		case 1:
			url = ((HtmlArticle) articles.get(pos)).getMediumUrl();
			break;
		default:
			url = ((HtmlArticle) articles.get(pos)).getLargeUrl();
			break;
		}

		return url;
	}

	/**
	 * Built on first use. If building throws, the field stays null, abortOnError is called, and a
	 * later call tries again.
	 */
	protected HtmlArticleLoader getRenderer() {
		if (cachedRenderer == null) {
			try {
				cachedRenderer = createHtmlLoader();
			} catch (Throwable e) {
				e.printStackTrace();
				abortOnError();
			}
		}

		return cachedRenderer;
	}





	/**
	 * The directory of the article template (copied from the assets), against which the
	 * articles' images resolve.
	 */
	protected File getHtmlCacheDir() {
		// Copies the template from the assets on every call, overwriting any earlier copy. A
		// failed copy is only logged and the directory is still returned.
		File dir = new File(getCacheDir(), "avHtmlTemplate");
		dir.mkdirs();
		try (InputStream in = getAssets().open("avHtmlTemplate/" + HtmlArticleLoader.TEMPLATE);
				OutputStream out = new FileOutputStream(new File(dir, HtmlArticleLoader.TEMPLATE))) {
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		} catch (Exception e) {
			Log.e("PDF", "Error copying the article template", e);
		}
		return dir;
	}

	/** The publisher's id: the launch's COMPANY_ID or the app's. */
	public String getCompanyId() {
		String id = getIntent().getStringExtra("COMPANY_ID");
		return id != null ? id : AppConfig.current.publisherId;
	}

	/**
	 * @return the articles
	 */
	public List<MediaItem> getArticles() {
		return articles;
	}

	protected int getTotalPages() {
		return totalPages;
	}


	/**
	 * @return the mgr
	 */
	public MediaManager getMediaManager() {
		return mediaManager;
	}


	protected boolean incrementFontSize() {
		// The upper bound follows zoomLabels, so with three labels the index stops at 2.
		if (fontSizeIdx < zoomLabels.length - 1)  {
			fontSizeIdx++;
			return true;
		}
		return false;
	}

	/**
	 * Falls back to index 1 (medium) when no value is stored or the preferences can't be read.
	 */
	protected int loadFontSize() {
		int size = 1;
		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
			size = prefs.getInt("pdfAvFontSize", 1);
		} catch (Throwable e) {

		}
		return size;
	}

	protected void initViews(Bundle savedInstanceState) {
		if (isFinishing())
			return;

		setContentView(R.layout.pdf_article_view);
		appOptionEnabled = App.getInstance().isTablet();

		contentContainer = (ViewGroup) findViewById(R.id.pdf_page_art_root_view);
		// The navigator is sized by getArticleCount, so articles must already be filled; onCreate
		// calls initViews last for this reason.
		pageNavigator = new PageNavigator(contentContainer, this, getArticleCount());
		if (savedInstanceState != null)
			pageNavigator.setCurrentPosition(savedInstanceState.getInt("artIdx", 0), false);

		pageTitleView = (TextView) findViewById(R.id.pdf_page_art_top_title);
		titleFormat = getString(R.string.pdf_page_title);
		if (pageTitleView != null)
			pageTitleView.setText(String.format(titleFormat, getTotalPages()));


		pagerAdapter = createPagerAdapter();
		viewPager = (ViewPager)findViewById(R.id.pdf_page_art_pager);
		// The pager doesn't restore its own position; the position comes back through
		// currentArtIdx and onResume instead.
		viewPager.setSaveEnabled(false);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

	}

	protected void saveFontSize(int val) {
		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("pdfAvFontSize", val);
			e.commit();
		} catch (Throwable e) {

		}
	}


	@Override
	public void onIndexSelected(int p) {
		viewPager.setCurrentItem(p);

	}


	public void layoutOnBackBtn(View v) {
        onBackPressed();
    }

	public void layoutOnDecFontSize(View view) {
        try {
            if (decrementFontSize()) {
                // Reloads the visible page at the new size. Any exception is swallowed, including
                // a null currentFragment before the pager has set a primary item.
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable ignored) {

        }

    }

    public void layoutOnIncFontSize(View view) {
        try {
            if (incrementFontSize()) {
                currentFragment.loadArticle(viewPager.getCurrentItem());
            }
        } catch (Throwable ignored) {

        }
    }





	@Override
    public void onBackPressed() {
    	finish();

		if (useTransitionAnimations())
			overridePendingTransition(R.anim.article_close_enter, R.anim.article_close_exit);
    	// Marks the process for exit only when the launch asked for it; onDestroy then calls
    	// System.exit.
    	exitProcessPending = killProcessOnExit;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);

        try {
        	// A restored size wins over the stored preference.
        	if(savedInstanceState != null)
        		fontSizeIdx = savedInstanceState.getInt("mSize", 1);
        	else
        		fontSizeIdx = loadFontSize();

        	articles = new ArrayList<MediaItem>();

        	// A missing pdfMediaDirPath makes new File throw, so onCreate logs and finishes.
        	this.mediaDir = new File(getIntent().getStringExtra("pdfMediaDirPath"));
        	this.mediaManager = MediaManagerFactory.forDirectory(mediaDir);
        	String json = getIntent().getStringExtra("pdfMediaJson");


        	this.rawPageIdx = getIntent().getIntExtra("pdfRawPageIdx", 0);
        	if(json == null)
        		mediaJson = new JSONArray();
        	else
        		mediaJson = new JSONArray(json);

        	List<MediaItem> medias = mediaManager.parseMedia(mediaJson, rawPageIdx);

        	if(getIntent().hasExtra("CustomSetOfArticles") || getIntent().hasExtra("CustomSetOfArticlesFilePath")) {
				if (loadCustomArticles(articles, getIntent()))
					currentArtIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
				else
					layoutOnBackBtn(null);
			}else {

				// The selected item is taken out of the parsed list and placed first, whatever its
				// type. The rest follow in their original order, and only HtmlArticle and
				// RenderedArticle items are kept. Example: parsed [A, B, C] with index 1 gives [B,
				// A, C].
				MediaItem selected = medias.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
				totalPages = selected.getTotalPages();
				articles.add(selected);
				// collect all articles on this page
				for (int i = 0; i < medias.size(); i++) {
					MediaItem m = medias.get(i);

					if (m instanceof HtmlArticle || m instanceof RenderedArticle)
						articles.add(m);
				}
			}        	
        	
        	// After a restore, the saved pager position replaces the index found so far.
        	if(savedInstanceState != null)
        		currentArtIdx = savedInstanceState.getInt("artIdx", 0);
        	
        	initViews(savedInstanceState);
        	
        } catch (Throwable e) {
        	Log.e("PDF", "Error launching article act", e);
        	finish();
        }
    }

	@Override
	protected void onDestroy() {
    	super.onDestroy();
    	if (exitProcessPending)
			System.exit(0);
	};

    @Override
	protected void onPause() {
		super.onPause();
		getTracker().pauseTracking();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Index 0 is the pager's default page, so it only jumps when an index above 0 was chosen;
        // the jump is not animated.
        if (currentArtIdx > 0)
             viewPager.setCurrentItem(currentArtIdx, false);
		
		getTracker().trackArticle(currentArtIdx);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSize", fontSizeIdx);
        outState.putInt("artIdx", viewPager.getCurrentItem());
    }
    
    
	@Override
	protected void onStop() {
    	super.onStop();
    	
    	saveFontSize(fontSizeIdx);
    };
 


    
    
    @Override
    public void onPageScrollStateChanged(int state) {

	}


	/**
	 * Returns a new DefaultTracker on every call.
	 */
	public Tracker getTracker() {
		return new DefaultTracker();
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps currentArtIdx in step with the pager so onResume returns to this page, and moves
		// the navigator without animation.
		currentArtIdx = position;
		pageNavigator.setCurrentPosition(position, false);
		getTracker().trackArticle(position);		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

	@Override
	public View createIndexView(int pos) {
		return LayoutInflater.from(this).inflate(R.layout.pdf_page_art_entry_view, contentContainer, false);
	}

	public class ArticlePagerAdapter extends FragmentStatePagerAdapter {


		public ArticlePagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public int getCount() {
			return articles.size();
		}


		@Override
		public Fragment getItem(int i) {
			return createArticleFragmentForIndex(i);
		}


		@Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	        super.setPrimaryItem(container, position, object);
	        if(object != null) {
	        	currentFragment = (ArticleFragment)object;
	        	currentFragment.refreshIfFontChanged();
	        }
	    }

	}

	@SuppressLint("SetJavaScriptEnabled")
	public static class ArticleFragment extends Fragment {

		protected WebView webView;
		/**
		 * -1 matches no size index, so the first refresh always loads the article.
		 */
		protected int loadedFontSize = -1;
		protected int articleIdx = 0;

		/**
		 * Does nothing when the fragment has no WebView or no activity. It records the size before
		 * loading, so refreshIfFontChanged sees it as current. Items of other types leave the
		 * WebView empty, and errors are only printed.
		 */
		protected void loadArticle(int idx) {

			PdfArticleViewActivity ac = null;
			try {
				ac = (PdfArticleViewActivity) getActivity();
				if (webView == null || ac == null)
					return;
				
				MediaItem om = ac.articles.get(idx);
				loadedFontSize = ac.fontSizeIdx;
				
				if (om instanceof HtmlArticle) {
					String url = ac.getArticleUrl(idx);
					webView.loadUrl(url);				
				} else if (om instanceof RenderedArticle) {
					HtmlArticleLoader r = ac.getRenderer();
					r.render((RenderedArticle)om, webView, loadedFontSize);
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}


		protected void refreshIfFontChanged() {
			PdfArticleViewActivity ac = (PdfArticleViewActivity) getActivity();
			if(ac == null)
				return;
			if(loadedFontSize != ac.fontSizeIdx)
				loadArticle(articleIdx);
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(savedInstanceState != null)
				articleIdx = savedInstanceState.getInt("fragmentIdxARG");
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A saved index wins over the construction arguments.
			articleIdx = (savedInstanceState != null ? savedInstanceState : getArguments()).getInt("fragmentIdxARG");
			webView = new WebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);

			// Pages loaded from files may not reach other origins; this setting exists only from
			// API 16.
			if(Build.VERSION.SDK_INT >= 16)
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

			// The first load happens here, since loadedFontSize is still -1.
			refreshIfFontChanged();
			return webView;
		}


		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// The WebView is destroyed with the view and set to null, so loadArticle does nothing
			// until onCreateView makes a new one.
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
		    super.onSaveInstanceState(outState);
		    outState.putInt("fragmentIdxARG", articleIdx);
		}
	}

}
