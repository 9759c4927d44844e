/*
 * Shows a set of articles in a pager of web-view pages, with speech output, sharing, cloud
 * bookmarks and a font-size overlay. openArticles packs the articles into an intent, inline as
 * parcelables for short lists or as a file path for long ones, along with per-position group ids
 * and alternate group and document ids. On the receiving side, loadCustomArticles reads them back
 * into articles2 and maps each one to a PdfArticle from the media manager. Page changes report the
 * view to analytics, refresh the bookmark button through a background task and stop speech. Each
 * AVFragment's WebViewClient feeds article JSON to page script, serves JPEG requests from disk or
 * the server, and routes openimage and mailto links.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.views.ArticleWebView;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleListStore;
import com.obnomex.baseapp.xmlfeatures.IMerkzettelService;
import com.obnomex.baseapp.xmlfeatures.MerkzettelService;
import com.obnomex.events.EventTracker;
import com.obnomex.events.UiEventListener;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.article.HtmlArticleLoader;
import com.obnomex.p4p.article.PdfArticles.JsonArticle;
import com.obnomex.p4p.article.PdfArticles.PdfArticle;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.p4p.media.MediaManager.MediaItem;
import com.obnomex.p4p.media.MediaManager.RenderedArticle;
import com.obnomex.p4p.model.DocumentGroup;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfConfig;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.util.HtmlUtil;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.speech.TtsController;

import de.sz.obnomex.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import stats.tracking.core.StatsTracker;

public class PdfArticleActivity extends PdfArticleViewActivity implements View.OnClickListener, UiEventListener {
	
    public final static String logTag = "RP_"+PdfArticleActivity.class.getSimpleName();
    
    private final static Pattern fileUrlPattern = Pattern.compile("file:\\/\\/\\/.*\\/++(.*)");
	/**
	 * Static, so the static AVFragment's web client can read it without an activity reference. It
	 * stays empty until initViews sees a non-null mediaDir.
	 */
	private static String mediaDirPath = "";

    protected TtsController speechController;
    protected TextView speechBtnText;
    protected View speechBtn;    
    protected View shareBtn;
    protected View bookmarkBtn;
    protected View fontSizeBtn;
    protected View fontSizeSettingsView;
    protected View closeFontOverlayBtn;
    protected FixedViewPager articleViewPager;
    
    /**
     * The Article objects that came with the intent. They are filled in the same order as the
     * media items handed to the superclass, so an index in the pager selects the same article in
     * both lists.
     */
    protected List<Article> articles2;
    
    /**
     * These three arrays are indexed by article position as built in openArticles. An alternate
     * entry is the empty string when the article has no counterpart.
     */
    protected int[] groupIdsArray;
	protected String[] alternateGroupIdsArray;
	protected String[] alternateDocumentIdsArray;
	protected String groupName;
	
	protected FontSizeSelector fontSizeHelper;
	/**
	 * Start of the current article view in milliseconds. It keeps Long.MIN_VALUE until onResume or
	 * onPageSelected sets it.
	 */
	protected long openTimeMillis = Long.MIN_VALUE;
	/**
	 * A reused one-element list; openArticle clears and refills it on each call.
	 */
	private static List<Article> sharedArticles = new ArrayList<>(1);
	
    /**
     * Opens a single article by wrapping it in the shared list and selecting index 0.
     */
    public static boolean openArticle(final Activity activity, final Article item) {
    	sharedArticles.clear();
    	sharedArticles.add(item);
    	return openArticles(activity, sharedArticles, 0);
    }
	
    /**
     * Returns false when no article activity class is configured, when the list file cannot be
     * written, or when anything throws; it returns true only after the launch call.
     */
    public static boolean openArticles(final Activity activity, final List<Article> items, final int selItemIdx) {
    	try 
    	{
    		if(PdfConfig.getInstance().getArticleActivityClass() == null)
    			return false;
    		
	        final Intent intent = new Intent(activity, PdfConfig.getInstance().getArticleActivityClass()); 
	        // Set main article
	        if(items.size() < 50)
	        {
		        ArrayList<Parcelable> parcels = new ArrayList<>(items);
		        intent.putParcelableArrayListExtra("CustomSetOfArticles", parcels); 
	        }
	        else
	        {
	        	File file = ArticleListStore.getInstance().writeArticles(items, "avargs");
	        	if(file == null)
	        		return false;
	        	
	        	intent.putExtra("CustomSetOfArticlesFilePath", file.getAbsolutePath());
	        }
	        intent.putExtra("pdfSelectedMediaIdx", selItemIdx);
	        
	        intent.putExtra("PDF_FILE_PATH", PdfConfig.getPdfDir().getAbsolutePath()); 
	        intent.putExtra("pdfMediaDirPath", PdfConfig.getPdfDir().getAbsolutePath()); 
	        intent.putExtra("killProcessOnExit", true);
	        intent.putExtra("COMPANY_ID", AppConfig.current.publisherId);

	        String[] alternateGroupIdsArray = new String[items.size()];
	        String[] alternateDocumentIdsArray = new String[items.size()];
	        int[] groupIdsArray = new int[items.size()];
	        // Builds three arrays that line up with items. An item whose group has a tablet
	        // document gets its counterpart group id and the id of its document's print
	        // counterpart as strings; any other item gets "" in both.
	        for(int i = 0 ; i < items.size(); i++) {
	        	DocumentGroup key = items.get(i).getGroup();
	        	int currentGroupId = key.getId();
	        	groupIdsArray[i] = currentGroupId;

	        	// alternate group & document handling
	        	try {
		        	// If resolving a counterpart throws, both entries for that item become "", so
		        	// one bad item does not stop the launch.
		        	if(BaseApp.getInstance().hasTabletDocument(key)) {
		        		int alternateGroupId = BaseApp.getInstance().getCounterpartOrDefault(key).getId();
		        		alternateGroupIdsArray[i] = String.valueOf(alternateGroupId);
		        		int alternateDocId = BaseApp.getInstance().getPrintCounterpart(items.get(i).getDocument()).getId();
		        		alternateDocumentIdsArray[i] = String.valueOf(alternateDocId);
	        		}
		        	else {
	        			alternateGroupIdsArray[i] = "";
	        			alternateDocumentIdsArray[i] = "";
	        		}
	        	}
	        	catch (Exception e) {
	        		alternateGroupIdsArray[i] = "";
	        		alternateDocumentIdsArray[i] = "";
	        	}
	        }
	        intent.putExtra("pdfGroupIdsArray", groupIdsArray);
	        intent.putExtra("pdfAlternateGroupIdsArray", alternateGroupIdsArray);
	        intent.putExtra("pdfAlternateDocumentIdsArray", alternateDocumentIdsArray);
	        
	        // Starts the activity for a result; the transition override has to follow the start
	        // call to apply to this launch.
	        activity.startActivityForResult(intent, 8922);
	        activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
        }
    	catch (Throwable e) 
    	{
    		Log.e("PDF", "Error launching article", e);
    		return false;
		}
        
        return true;
    }
        
    @Override
    protected void readIntentExtras() {
    	// The superclass extras are read first, then the id arrays and group name that
    	// openArticles and writeIntentExtras put in.
    	super.readIntentExtras();    	
    	groupIdsArray = getIntent().getIntArrayExtra("pdfGroupIdsArray");
        alternateGroupIdsArray = getIntent().getStringArrayExtra("pdfAlternateGroupIdsArray");
        alternateDocumentIdsArray = getIntent().getStringArrayExtra("pdfAlternateDocumentIdsArray");
        groupName = getIntent().getStringExtra("extra_pdf_group_name");
    }
    
    @Override
    protected void writeIntentExtras(Intent currentIntent) {
        // Only non-null values are written, so fields that are absent are not stored as extras.
        super.writeIntentExtras(currentIntent);    	
    	if(groupIdsArray != null)
    		currentIntent.putExtra("pdfGroupIdsArray", groupIdsArray);
    	if(alternateGroupIdsArray != null)
    		currentIntent.putExtra("pdfAlternateGroupIdsArray", alternateGroupIdsArray);
    	if(alternateDocumentIdsArray != null)
    		currentIntent.putExtra("pdfAlternateDocumentIdsArray", alternateDocumentIdsArray);
    	if(groupName != null)
    		currentIntent.putExtra("extra_pdf_group_name", groupName);
    }
    
    @Override
	protected boolean loadCustomArticles(List<MediaItem> newArticles, Intent curIntent) {    	
    	if(!curIntent.hasExtra("CustomSetOfArticlesFilePath"))
    	{
	    	// Each parcelled Article is looked up in the media manager by media id and key to get
	    	// the PdfArticle that the pager shows.
	    	articles2 = curIntent.getParcelableArrayListExtra("CustomSetOfArticles");
	    	for(int i  = 0; i < articles2.size(); i++)
	    	{
	    		Article p4pArt = articles2.get(i); 
	    		PdfArticle article = getMediaManager().getArticle(p4pArt.getMediaId(), p4pArt.getKey());
	    		newArticles.add(article);
	    	}
    	}
    	else
    	{
    		articles2 = new ArrayList<>();
    		DataInputStream dis = null;
			FileInputStream fis = null;
			try
			{
				File file = new File(curIntent.getStringExtra("CustomSetOfArticlesFilePath"));
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				
				// The file holds an int count followed by that many records, each read by the
				// Article stream constructor. An entry is added to both lists only after the read
				// and the lookup both succeed, so the two lists stay aligned.
				int elementsInFile = dis.readInt();
				for(int i  = 0; i < elementsInFile; i++)
				{
					try
					{
						Article p4pArt = new Article(dis);
						PdfArticle pdfArt = getMediaManager().getArticle(p4pArt.getMediaId(), p4pArt.getKey());
						articles2.add(p4pArt);
		    			newArticles.add(pdfArt);
					}
					catch (Throwable ex) {}
				}
               
			}
			catch (Throwable t)
			{
				// An error while opening or reading keeps the entries read so far; an empty result
				// is handled below.
				t.printStackTrace();
			}
			finally
			{
				try 
				{
					if(fis != null)
						fis.close();
				} 
				catch (Throwable e) {}
			
				try 
				{
					if(dis != null)
						dis.close();
				} 
				catch (Throwable e) {}
			}
    	}
    	
    	// The else-branch file read can yield no articles, for example when the file is missing or
    	// all entries fail.
    	if(articles2.size() == 0)
    	{
    		onBackPressed();
    		return true;
    	}
		
		return true;
    }

	@Override
	public void onPageSelected(int currentArticleIdx) {
		trackArticleOpen();
		super.onPageSelected(currentArticleIdx);
		// The bookmark state of the newly selected index is queried off the UI thread, and the
		// button is updated when the result comes back.
		new BookmarkStateTask().execute(currentArticleIdx);

		// Stops any speech so reading does not continue over a different article.
		if(this.speechController != null && this.speechController.getPlayer() != null)
			this.speechController.stop();
		// reset opentime
		this.openTimeMillis = System.currentTimeMillis();
	}
	
	/**
	 * Reports only JsonArticle pages, and any error is swallowed. The issue id falls back to the
	 * article's document id and then to JSON "document_id". The resort comes from, in order,
	 * "resortTracking", getResort(), "resort" and "subheadline". The start time is sent in seconds
	 * and the elapsed time in milliseconds as a string.
	 */
	private void trackArticleOpen(){
		try
		{
			PdfArticle current = ((AVFragment)currentFragment).getCurrentArticle();
			if (current instanceof JsonArticle) {
				JsonArticle a = (JsonArticle) current;
				int docId = getIssueId();
				if(docId == -1) {
					docId = a.getDocumentId();
					if(docId == -1)
						docId = a.getJson().optInt("document_id", -1);
				}
				String key = a.getKey();
				String title = a.getAttribute("title") != null ? HtmlUtil.stripTags(a.getAttribute("title")) : "";
				
				String resort = a.getAttribute("resortTracking");
				if (resort == null || resort.isEmpty()) {
					resort = a.getResort();
					if (resort == null || resort.isEmpty()) {
						if (a.getAttribute("resort") != null)
							resort = a.getAttribute("resort");
						else if (a.getAttribute("subheadline") != null)
							resort = a.getAttribute("subheadline");
					}
				}

				// The "isLocal" value "1" marks a local article; it is passed as 1 or 0 to the
				// stats tracker and as a boolean to analytics.
				boolean local = a.getData().getString("isLocal").equals("1");
				int l = local ? 1 : 0;
				String onlineUrl = a.getAttribute("onlineurl");
				StatsTracker.getInstance().track("open_article", key, docId,
						resort != null ? resort.toUpperCase() : "", 
						title,
						this.openTimeMillis / 1000L, 
						String.valueOf(System.currentTimeMillis() - openTimeMillis), 0, l, null, null, onlineUrl);
				String areaName = Integer.toString(getTitleId());
				// An empty title is replaced with a label carrying the article key.
				AnalyticsTracker.trackArticleView((title != null && !title.isEmpty()) ? title : "Article without title: " + key, key, resort, getIssueDate(), areaName, "PDF", local);
			}
		}
		catch (Throwable throwable)
		{
			// Ignore tracking errors
		}
	}
	
	@Override
	public PdfArticleViewActivity.ArticleFragment createArticleFragment() {
		return new AVFragment();
	}

	@Override
	protected HtmlArticleLoader createHtmlLoader() {
		// Hands the cache dir, media dir, zoom labels and current font index to the loader below.
		return new ArticleHtmlLoader(getHtmlCacheDir(), mediaDir, zoomLabels, fontSizeIdx);
	}
	
    /**
     * Takes the app-wide font level, stores it as this reader's size, and pushes it to the visible
     * page when that page is an AVFragment.
     */
    private void reloadFontSettings() {
    	fontSizeIdx = BaseApp.getInstance().getSelectedFontLevel();
    	saveFontSize(fontSizeIdx);

    	if (currentFragment instanceof AVFragment)
    		((AVFragment) currentFragment).applyFontSize();
    }
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		articleViewPager = (FixedViewPager) findViewById(R.id.pdf_page_art_pager);
		
		bookmarkBtn = findViewById(R.id.pdfArticleBookmarkBtn);
		bookmarkBtn.setOnClickListener(this);
		shareBtn = findViewById(R.id.pdfArticleShareBtn);
        shareBtn.setOnClickListener(this);
        speechBtn = findViewById(R.id.pdfArticleSpeechBtn);
        speechBtn.setOnClickListener(this);
        
        speechBtnText = (TextView) findViewById(R.id.pdfArticleSpeechBtnText);
        
        fontSizeBtn = findViewById(R.id.pdfArticleFontSizeBtn);
        fontSizeBtn.setOnClickListener(this);
        fontSizeSettingsView = findViewById(R.id.pdfArticleFontSizeSettings);
        closeFontOverlayBtn = findViewById(R.id.closeFontOverlay);
        closeFontOverlayBtn.setOnClickListener(this);
                
        // reflect font-size accordingly
		zoomLabels = new String[] {"70%", "85%", "100%", "230%"};
		reloadFontSettings();
		
        // The font-size overlay is wrapped in a FontSizeSelector, whose static selectedSize the
        // fragments read.
        fontSizeHelper = new FontSizeSelector(fontSizeSettingsView);

        // Published to the static field that the image interception in AVFragment uses.
        if (mediaDir != null)
        	mediaDirPath = mediaDir.getAbsolutePath();
	}

	@Override
	public void onBackPressed() {
		// CloudBookmarks is flushed before the superclass closes the reader.
		CloudBookmarks.getInstance().flush();
		super.onBackPressed();
	}

	@Override
	public void onClick(View clicked) {
		// If a player exists: while playing it pauses and returns without tracking, and otherwise
		// it resumes. With no player, the text is built, handed to the controller and played.
		// Tracking happens only on start or resume.
		if (clicked == speechBtn) {
			if (speechController == null)
				return;
			
			JsonArticle czArt;
			if (speechController.getPlayer() != null) {
				if (speechController.getPlayer().isPlaying()) {
					speechController.getPlayer().pause();
					return;
				}
				else
					speechController.getPlayer().play();

				int idx = articleViewPager.getCurrentItem();
				czArt = (JsonArticle) articles.get(idx);
			}
			else {
				int idx = articleViewPager.getCurrentItem();
				czArt = (JsonArticle) articles.get(idx);
				// Each step prepends to the body, so the final order is resort, title, caption,
				// subtitle, body. For example, body "B" with caption "C", subtitle "S", title "T"
				// and resort "R" becomes roughly "R \nT C S B". Caption and title text already in
				// the body are removed first so they are not read twice.
				String speechText = "";
				try {
					String imgCaption = HtmlUtil.getTagText(czArt.getAttribute("body"), "image");
					
					speechText = HtmlUtil.stripTags(czArt.getData().getString("body"));
					
					if (imgCaption != null && !imgCaption.isEmpty()) {
						imgCaption = HtmlUtil.stripTags(imgCaption);
						if (speechText.contains(imgCaption.trim()))
							speechText = speechText.replace(imgCaption.trim(), "");
					}
					
					if (czArt.getAttribute("subtitle") != null) {
						String subtitle = HtmlUtil.stripTags(czArt.getAttribute("subtitle")).trim();
						if (!speechText.contains(subtitle))
							speechText = subtitle + " " + speechText + "\n";
					}
					
					if (imgCaption != null && !imgCaption.isEmpty())
						speechText = imgCaption + " " + speechText + "\n";
					
					if (czArt.getAttribute("title") != null) {
						String title = HtmlUtil.stripTags(czArt.getAttribute("title")).trim();
						if (speechText.contains(title))
							speechText = speechText.replace(title.trim(), "");
						
						speechText = "\n" + title + " " + speechText + "\n";
					}
					
					if (czArt.getAttribute("resort") != null)
						speechText = HtmlUtil.stripTags(czArt.getAttribute("resort")).trim() + " " + speechText + "\n";
				}
				catch (JSONException e) {
					// A JSON error keeps whatever text was built so far, possibly empty, and
					// playback still starts.
					e.printStackTrace();
				}
				
				// The article id, as a string, is passed with the text to the speech controller.
				speechController.setText(speechText, String.valueOf(czArt.getId()));
				speechController.getPlayer().play();
			}
			
			AnalyticsTracker.trackEvent("app_event", "speech-out-article", czArt.getKey());
		}
		else if (clicked == bookmarkBtn) {
			int aIdx = articleViewPager.getCurrentItem();
			// Add or remove
			if(bookmarkBtn.isActivated()) {
				bookmarkBtn.setActivated(false);
				RemoveBookmarkTask removeTask = new RemoveBookmarkTask();
				removeTask.execute(aIdx);
			}
			else {
				// Add bookmark
				bookmarkBtn.setActivated(true);
				AddBookmarkTask addTask = new AddBookmarkTask();
				addTask.execute(aIdx);
			}
		}
		else if (clicked == shareBtn) {
			// The subject uses the issue date, or the date of the article's document when there is
			// none, formatted as dd.MM.yyyy. The body link comes from the JSON "document_id",
			// falling back to the issue id. Any failure is swallowed and nothing is shown.
			try {
				int aIdx = articleViewPager.getCurrentItem();
				JsonArticle czArt = (JsonArticle) articles.get(aIdx);
				
				// Create the Intent for sharing the article
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
                
				Date publishDate = getIssueDate();
				if (publishDate == null && articles2 != null) {
					Article a2 = articles2.get(aIdx);
					if (a2.getDocument() != null)
						publishDate = a2.getDocument().getDate();
				}
				
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareArticleSubjectFormat, publishDate != null ? sdf.format(publishDate) : "").replace("\n", "").trim());
                
                // body and href link
                int documentId = czArt.getJson().optInt("document_id", getIssueId());
                String link = BaseApp.getInstance().formatPageRangeText(documentId, czArt.getKey());
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareArticleBodyTemplate, link));
                
                // Show the Choosing dialog
                startActivity(Intent.createChooser(shareIntent, getString(R.string.av_share_chooser_title)));
                
                // track share
                String areaName = Integer.toString(getTitleId());
                AnalyticsTracker.trackArticleShare("app_event", "share_article", czArt.getKey(), getIssueDate(), areaName, "PDF", czArt.getAttribute("title"));
			}
			catch (Throwable t) {
			}
		}
		else if (clicked == fontSizeBtn || clicked == closeFontOverlayBtn) { // switch visibility

			// The same handler serves the size button and the overlay's close button: visible
			// becomes gone and anything else becomes visible.
			boolean chooserVisible = fontSizeSettingsView.getVisibility() == View.VISIBLE;
			int visibilityToSet = !chooserVisible ? View.VISIBLE : View.GONE;
			fontSizeSettingsView.setVisibility(visibilityToSet);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		trackArticleOpen();
		if (speechController != null) {
			speechController.stop();
			speechController.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Event registration for speech and font changes. The player request below goes with the
		// evTtsInitDone event, whose data supplies the controller that shows the speech button.
		EventTracker.addListener("evTtsInitDone", this);
		EventTracker.addListener("evTtsSynthetizerPlaybackStarted", this);
		EventTracker.addListener("evTtsSynthetizerPlaybackStopped", this);
		EventTracker.addListener("evFontSizeChanged", this);
		TtsController.getInstance(this, "DEU").getPlayer();
		// Starts timing the article shown on return.
		openTimeMillis = System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart pairs with the unbind in onStop.
		bindMerkzettelService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindMerkzettelService();
	}

	@Override
	public boolean uiEvent(String eventName, Object eventData) {
		if (!isReaderActive())
			return false;

		if (eventName.equals("evTtsInitDone")) {
			// Null data means speech is unavailable, so the controller is dropped and the button
			// hidden.
			if (eventData != null) {
				speechController = (TtsController) eventData;
				speechBtn.setVisibility(View.VISIBLE);
			}
			else {
				speechController = null;
				speechBtn.setVisibility(View.GONE);
			}
		}
		else if (eventName.equals("evTtsSynthetizerPlaybackStarted")) {
			speechBtn.setActivated(true);
			speechBtnText.setText(R.string.pdfArticleSpeechPauseBtnText);
		}
		else if (eventName.equals("evTtsSynthetizerPlaybackStopped")) {
			speechBtn.setActivated(false);
			speechBtnText.setText(R.string.pdfArticleSpeechBtnText);
		}
		else if (eventName.equals("evFontSizeChanged")) {
			reloadFontSettings();
		}
		return true;
	}
	
	//*****************************************************************************************************
	// BOOKMARK TASKS
	//*****************************************************************************************************
	/*
	 * get bookmark list state
	 */
	class BookmarkStateTask extends AsyncTask<Integer, Void, Boolean> {
		
		/**
		 * The ids used for the lookup.
		 */
		private int articleIndex = -1;
		private int groupId = -1;
		private int documentId = -1;
		private String articleKey = "";
		
		@Override
		protected Boolean doInBackground(Integer... l_articleIndex) {
			try {
				if(AppConfig.cloudEnabled) {
					articleIndex = l_articleIndex[0];
					
					if(articles2 != null && articles2.size() >= articleIndex) {
						Article article = articles2.get(articleIndex);
						groupId = article.getGroupId();
						documentId = article.getDocumentId();
						articleKey = article.getKey();
						return CloudBookmarks.getInstance().isBookmarked(groupId, documentId, articleKey);
					}
					else {
						JsonArticle article2 = (JsonArticle) articles.get(articleIndex);
						groupId = getTitleId();
						documentId = getIssueId();
						articleKey = article2.getKey();
                        return CloudBookmarks.getInstance().isBookmarked(groupId, documentId, articleKey);
					}
				}
			}
			catch (Throwable t) {			
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean isBookmarked) {
			// Applied on the UI thread once the lookup finishes.
			PdfArticleActivity.this.bookmarkBtn.setActivated(isBookmarked);
		}
	}
	
	/*
	 * add to merk list
	 */
	class AddBookmarkTask extends AsyncTask<Integer, Void, Boolean> {
		
		private int articleIndex = -1;
		private int groupId = -1;
		private int documentId = -1;
		private String articleKey = "";
		
		@Override
		protected Boolean doInBackground(Integer... l_articleIndex) {
			try {
				if(AppConfig.cloudEnabled) {
					
					articleIndex = l_articleIndex[0];
					if(articles2 != null && articles2.size() >= articleIndex) {
						Article article = articles2.get(articleIndex);
						groupId = article.getGroupId();
						documentId = article.getDocumentId();
						articleKey = article.getKey();
					}
					else {
						JsonArticle article2 = (JsonArticle) articles.get(articleIndex);
						groupId = getTitleId();
						documentId = getIssueId();
						articleKey = article2.getKey();
					}

					CloudBookmarks.getInstance().addBookmark(groupId, documentId, articleKey);
					return true;
				}
			}
			catch (Throwable t) {			
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean isBookmarked) {
			// Resets the button from the stored state, which corrects the optimistic toggle in
			// onClick; the confirmation dialog appears only after a successful add.
			if(AppConfig.cloudEnabled)
				PdfArticleActivity.this.bookmarkBtn.setActivated(CloudBookmarks.getInstance().isBookmarked(groupId, documentId, articleKey));
			if(isBookmarked) {
				PdfArticleActivity.this.showMessageDialog(0, R.string.pdf_merk_added, 0, null);
			}
		}
	}
	
	/*
	 * remove from merk list
	 */
	class RemoveBookmarkTask extends AsyncTask<Integer, Void, Boolean> {
		
		private int articleIndex = -1;
		private int groupId = -1;
		private int documentId = -1;
		private String articleKey = "";
		
		@Override
		protected Boolean doInBackground(Integer... l_articleIndex) {
			try {
				if(AppConfig.cloudEnabled) {
					
					articleIndex = l_articleIndex[0];
					int removeGroupId;
					int removeDocumentId;
					String removeKey;
					if(articles2 != null && articles2.size() >= articleIndex) {
						Article article = articles2.get(articleIndex);
						removeGroupId = article.getGroupId();
						removeDocumentId = article.getDocumentId();
						removeKey = article.getKey();
					}
					else {
						JsonArticle article2 = (JsonArticle) articles.get(articleIndex);
						removeGroupId = getTitleId();
						removeDocumentId = getIssueId();
						removeKey = article2.getKey();
					}
					// kept for the state check in onPostExecute
					groupId = removeGroupId;
					documentId = removeDocumentId;
					articleKey = removeKey;
					
					CloudBookmarks.getInstance().removeBookmark(removeGroupId, removeDocumentId, removeKey);
					return true;
				}
			}
			catch (Throwable t) {			
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean isBookmarked) {
			// Same correction as in AddBookmarkTask; the dialog confirms the removal.
			if(AppConfig.cloudEnabled)
				PdfArticleActivity.this.bookmarkBtn.setActivated(CloudBookmarks.getInstance().isBookmarked(groupId, documentId, articleKey));
			if(isBookmarked) {
				PdfArticleActivity.this.showMessageDialog(0, R.string.pdf_merk_removed, 0, null);
			}
		}
	}
	
	//*****************************************************************************************************
	// MERKZETTEL SERVICE
	//*****************************************************************************************************
	ServiceConnection merkzettelConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			merkzettelService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {			
			merkzettelService = IMerkzettelService.Stub.asInterface(service);
			// after service is connected -> set bookmark state for initial page
			int curViewIdx = articleViewPager.getCurrentItem();
			BookmarkStateTask stateTask = new BookmarkStateTask();
			stateTask.execute(curViewIdx);
		}
	};
	
	IMerkzettelService merkzettelService ;
	
	protected void bindMerkzettelService() {
		// Binds only while no service is held, so a repeated onStart does not bind again.
		if(merkzettelService == null) {
			Intent intent = new Intent(this, MerkzettelService.class);
			bindService(intent, merkzettelConnection, Context.BIND_AUTO_CREATE);
		}
	}
		
	protected void unbindMerkzettelService() {
		// Unbind errors, such as when nothing is bound, are ignored; the reference is always
		// cleared.
		try { unbindService(merkzettelConnection); } catch (Throwable t) {}
		merkzettelService = null;
	}

    
	/**
	 * One pager page: an ArticleWebView whose HTML template is filled by script calls once the
	 * page has loaded.
	 */
	public static class AVFragment extends PdfArticleViewActivity.ArticleFragment 
	{
		protected PdfArticle currentArticle;
		
        @Override
        protected void loadArticle(int newArticleIdx) {
            super.loadArticle(newArticleIdx);
            // remember current article
            try {
                // Remembered for trackArticleOpen. A failed cast or lookup keeps the previous
                // value.
                currentArticle = (PdfArticle) ((PdfArticleViewActivity) getActivity()).getArticles().get(newArticleIdx);
            }
            catch (Exception e) {}
        }        
        
		@Override
		public void refreshIfFontChanged() 
		{
			super.refreshIfFontChanged();
			
			if (webView != null) 
			{
				// Installs a fresh client on each call, replacing the earlier one.
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						
						// The fragment may be detached by the time loading ends; the script calls
						// are then skipped.
						PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
						if (webView == null || act == null)
							return;
						
						PdfArticle art = (PdfArticle) act.getArticles().get(articleIdx);
						
						try {
							// The order matters: the data is loaded, then the theme is set, then
							// the page is rendered, and only then is the font size applied. Errors
							// are ignored.
							view.loadUrl("javascript:app.loadArticleData(" + art.getJson().toString() + ");");
							view.loadUrl("javascript:app.setTheme('sz');");
							view.loadUrl("javascript:app.render();");
							view.loadUrl("javascript:app.setFontSizeByIndex(" + FontSizeSelector.selectedSize.getIndex() + ");");
						}
						catch (Exception e) {
						}
					}
					
					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					    final String filePrefix = "file://";
	                	try {
	                		if(url.startsWith(filePrefix) && url.toLowerCase().endsWith(".jpg")) {
		        				Matcher matcher = fileUrlPattern.matcher(url);
		        				if(!mediaDirPath.contains("avHtmlTemplate") && matcher.find()) {
		        					try {
			        					File file = new File(mediaDirPath+"/"+matcher.group(1));
			        					if(file.exists()) {			        					
	        								InputStream is = new FileInputStream(file);
	        								return new WebResourceResponse("image/jpeg", null, is);
	        							}
		        					} catch (Exception e) {
		        						e.printStackTrace();
		        					}
		        				}
		        				
		        				File localFile = new File(URI.create(url));
		        				if(!localFile.exists()) {
		        					// image missing locally -> load the thumbnail from the server
		        					PdfArticleActivity activity = (PdfArticleActivity)getActivity();
		        					JsonArticle pdfArticle = ((JsonArticle)activity.getArticles().get(articleIdx));
									String filename = url.substring(url.lastIndexOf('/') + 1);

		        					String alternateGroupId = activity.alternateGroupIdsArray[articleIdx];
		        					String alternateDocumentId = activity.alternateDocumentIdsArray[articleIdx];

		        					// A non-empty alternate id wins. Otherwise the group id comes
		        					// from groupIdsArray and the document id from JSON
		        					// "document_id".
		        					String groupId = alternateGroupId == null || alternateGroupId.isEmpty()
										? String.valueOf(activity.groupIdsArray[articleIdx]) : alternateGroupId;
		        					String docId = alternateDocumentId == null || alternateDocumentId.isEmpty()
		        							? pdfArticle.getJson().optString("document_id") : alternateDocumentId;
		        						
		        					String pageNumber = getPageNumber(pdfArticle.getJson());
		        					
		        					// For example, group "12", document "345", page "3" and file
		        					// "a.jpg" give serverUrl +
		        					// "pdf/published/company/<companyId>/pdfplace/12/richmedia/345/3/image/thumb/a.jpg".
		        					String imageUrl = String.format(AppConfig.current.serverUrl+"pdf/published/company/%1$s/pdfplace/%2$s/richmedia/%3$s/%4$s/image/thumb/%5$s", activity.getCompanyId(), groupId,docId, pageNumber, filename);
		        					
		        					URL remoteUrl = new URL(imageUrl);
					    			InputStream is = remoteUrl.openStream();
					    			
									return new WebResourceResponse("image/jpeg", null, is);
		        				}
	                		}
	                	}
	                	catch (Throwable t) {
	                		return super.shouldInterceptRequest(view, url);
	                	}
	                	return super.shouldInterceptRequest(view, url);
					}

					// falls back to the page of the "content" object if the article page is "-1"
					private String getPageNumber(JSONObject articleJSON) {
						// For example, page "-1" with content page "4" returns "4". A missing
						// content object, or a content page that is empty or "-1", returns "-1".
						String pageNumber = articleJSON.optString("page");
						if(!pageNumber.equals("-1"))
							return pageNumber;
						JSONObject jsonContent = articleJSON.optJSONObject("content");
						if(jsonContent != null) {
							String contentPage = jsonContent.optString("page");
							if(!contentPage.isEmpty() && !contentPage.equals("-1"))
								return contentPage;
						}
						return pageNumber;
					}				    

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.startsWith("openimage://")) {
							try {
								final PdfReaderBaseActivity parentActivity = (PdfArticleActivity) getActivity();
								final Intent intent = new Intent(parentActivity, PictureViewActivity.class);
								intent.putExtra("extraPictureUrl", url);
								intent.putExtra("extraBaseDirUrl", parentActivity.getIssueDir().getAbsolutePath());
								parentActivity.startActivity(intent);
							} catch (Throwable t) {
								t.printStackTrace();
							}
							return true;
							
						} else if(url.startsWith("mailto:")) {
						    Intent intent = new Intent(Intent.ACTION_SENDTO);
						    intent.setType("message/rfc822");
						    intent.setData(Uri.parse(url));
						    try {
						    	startActivity(intent);
						    	return true;
						    } catch (ActivityNotFoundException ex) {							           
						        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
						    	dialogBuilder.setMessage(R.string.noEmailAppFound);
					        	dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					        		@Override
					        		public void onClick(DialogInterface d, int id) {
					        			d.dismiss();
					        		}
					        	});
					        	dialogBuilder.create().show();
						    }
						}	
						return super.shouldOverrideUrlLoading(view, url);
					}
				});
			}
		}
			
		public PdfArticle getCurrentArticle()
		{
			return currentArticle;
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
		{
			// The same argument key is used whether restoring from saved state or reading creation
			// arguments.
			articleIdx = savedInstanceState != null ? savedInstanceState.getInt("fragmentIdxARG") : getArguments().getInt("fragmentIdxARG");
			
			webView = new ArticleWebView(getActivity());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			// File access stays allowed for the local template and images, while scripts loaded
			// from file URLs may not reach other origins.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			// The client is installed before the view is returned, so the first load already gets
			// the script calls.
			refreshIfFontChanged();
			
			return webView;
		}
		
		/**
		 * Skips when the view does not exist yet, or when the activity's fontSizeIdx matches the
		 * size already loaded. Otherwise it applies FontSizeSelector.selectedSize and records its
		 * index.
		 */
		protected void applyFontSize()
		{
			if (webView == null)// fragment not inited
				return;
			
			FragmentActivity act = getActivity();
			if (act instanceof PdfArticleActivity)
			{
				int newIdx = ((PdfArticleActivity) act).fontSizeIdx;
				if (loadedFontSize == newIdx)
					return;
			}
			
			FontSizeSelector.FontSize sz = FontSizeSelector.selectedSize;
			loadedFontSize = sz.getIndex();
			webView.loadUrl("javascript:app.setFontSizeByIndex("+ sz.getIndex() + ");");
		}
	}

	/**
	 * Loads pages from cached entries keyed by article; the font index is updated on each render.
	 */
	public static class ArticleHtmlLoader extends HtmlArticleLoader {

		public ArticleHtmlLoader(File cacheDir, File mediaDir, String[] zoomLabels, int fontSizeIdx) {
			super(cacheDir, mediaDir, zoomLabels, fontSizeIdx);
		}

		@Override
		public HtmlArticleLoader.Entry render(RenderedArticle req, WebView view, int fontSizeIdx) {
			try {
				HtmlArticleLoader.Entry newElement = cache.get(req.getKey());
				if (newElement == null) {
					newElement = new HtmlArticleLoader.Entry(req);
					cache.put(req.getKey(), newElement);
				}

				newElement.setFontSizeIdx(fontSizeIdx);
				if (view != null) {
					String absoluteCachePath = "file://"+htmlDir.getPath()+"/";
					view.loadDataWithBaseURL(absoluteCachePath, getHtml(), "text/html; charset=utf-8", "utf-8", null);
				}

				return newElement;
			} catch (Throwable t) {
			}

			return null;
		}
	}
}
