/*
 * Builds the intents that open the registered reader activity. A ReaderRegistrar, made with a
 * context and an HtmlReaderActivity subclass, installs a new static launcher when register is
 * called. createBuilder wraps that launcher's activity class in a LaunchBuilder whose setters
 * write the extras HtmlReaderActivity.onCreate reads, and start launches it. getLastReadPage reads
 * a saved page index per issue from shared preferences.
 */
package com.obnomex.html;

import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;

import java.io.File;

/**
 * Process-wide holder of the reader activity class. createBuilder throws until
 * ReaderRegistrar.register has run.
 */
public class ReaderLauncher {
	
	/**
	 * Null until the first ReaderRegistrar.register; each later call replaces it.
	 */
	protected static ReaderLauncher instance;
	
	protected Class<? extends HtmlReaderActivity> readerActivityClass;
	protected Class<?> fallbackClass;
	
	public static ReaderLauncher getInstance(){
		return instance;
	}
	
	public static class ReaderRegistrar{
		protected Context appContext;
		protected String packageName;
		protected Class<? extends HtmlReaderActivity> readerActivityClass = null;
		protected Class<?> fallbackClass = null;
		/**
		 * Keeps the application context rather than c itself. A null activity class throws
		 * IllegalArgumentException.
		 */
		public ReaderRegistrar(Context c, Class<? extends HtmlReaderActivity> readerActivityClass) {
			this.appContext = c.getApplicationContext();
			
			if (readerActivityClass == null){
				throw new IllegalArgumentException("NULL HtmlReaderActivity");
			}
			
			this.packageName = appContext.getPackageName();
			this.readerActivityClass = readerActivityClass;
		}
		
		public void register(){
			// Each register replaces the previous launcher.
			instance = new ReaderLauncher();
			
			instance.readerActivityClass = readerActivityClass;
			instance.fallbackClass = fallbackClass;
		}
		
	}
	
	
	public static LaunchBuilder createBuilder(Context c, File indexFile){
		// Reads the static field once into a local, so the null check and the builder use the same
		// launcher even if register runs meanwhile.
		ReaderLauncher i = instance;
		if (i == null){
			throw new IllegalStateException("HtmlReader not initialized!");
		}
		
		return new LaunchBuilder(i, c, indexFile);
	}
	
	public static class LaunchBuilder{
		Intent intent;
		Context context;
		Issue bookSource;
		protected LaunchBuilder(ReaderLauncher launcher, Context c, File indexFile){
			this.context = c;
			this.intent = new Intent(this.context, launcher.readerActivityClass);
			intent.putExtra("HTML_INDEX_FILE_PATH", indexFile.getAbsolutePath());
		}
		
		public Intent getIntent(){
			return intent; 
		}
		
		/**
		 * Any failure to start the activity is reported as false instead of being thrown.
		 */
		public boolean start(){
			try{
				context.startActivity(intent);
				return true;
			}catch (Throwable t){
				return false;
			}
		}
		
		
		
		public LaunchBuilder setBookmarksPrefix(String pref){
			if (pref == null) intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
			intent.putExtra("HTML_BOOKMARKS_PREFFIX", pref);
			return this;
		}
		
		/**
		 * A limit of 0 pages, written to the same extra as setPreviewMaxPages.
		 */
		public LaunchBuilder disablePreview(){
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
			return this;
		}
		
		public LaunchBuilder setPreviewMaxPages(int pages){
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", pages);
			return this;
		}
		
		public LaunchBuilder setStartPage(int pageIdx){
			intent.putExtra("HTML_START_PAGE_IDX", pageIdx);
			return this;
		}
		
		/**
		 * Needs a non-null issue with a non-null date; its id, group id, release time and name
		 * become extras.
		 */
		public LaunchBuilder setBookSource(Issue bookSource){
			this.bookSource = bookSource;
			// The issue is found again from these in HtmlReaderActivity.onCreate.
			intent.putExtra("HTML_ISSUE_ID", bookSource.getId());
			intent.putExtra("HTML_GROUP_ID", bookSource.getGroupId());
			intent.putExtra("HTML_RELEASE_DATE", bookSource.getDate().getTime());
			intent.putExtra("HTML_TITLE", bookSource.getName());
			return this;
		}
		
		
	}
	
	
	/**
	 * Returns defaultPage when no entry is stored for the issue.
	 */
	public int getLastReadPage(int issueId, int defaultPage){
		// Entries are keyed by issue id as decimal text, e.g. "1234".
		return App.getInstance().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).getInt(Integer.toString(issueId), defaultPage);
	}
	
	
	

}
