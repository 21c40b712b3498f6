package de.mivivan.presentation;

import android.content.Context;
import android.graphics.Bitmap;

import de.mivivan.Constant;
import de.mivivan.L;
import de.mivivan.R;
import de.mivivan.activities.PreferencesActivity;
import de.mivivan.net.SocketMgr;
import de.mivivan.pref.PreferencesMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps a cursor (currentPage plus each page's current animation) that mirrors the remote side.
 * Every step is written to socketMgr. A gallery index counts every image of every page in order.
 */
public class Presentation implements Iterable<Page> {
	
	private ArrayList<Page> pages;
	private String pcFilePath;
	private String pcFileName;
	private int currentPage;
	private int currentGalleryIndex;
	private SocketMgr socketMgr;
	private PreferencesMgr preferencesMgr;
	private Context context;
	private boolean fromPc;
	private String hash;
	
	
	public Presentation(boolean fromPc){
		this.pages = new ArrayList<Page>();
		this.currentPage = 0;
		this.currentGalleryIndex = 0;
		this.socketMgr = SocketMgr.getInstance();
		this.preferencesMgr = PreferencesMgr.getInstance();
		this.context = PreferencesMgr.getApplicationContext();
		this.fromPc = fromPc;
	}
	
	public Presentation(int size, boolean fromPc){
		this(fromPc);
		for(int i = 0; i < size; i++){
			pages.add(new Page(i));
		}
	}

	// **************************** basic network operations ***************************
	
	/**
	 * 
	 * @return <code>true</code> if a new page was opened, <code>false</code> if an animation was opened.
	 */
	protected boolean nextPage(){
		// The command is written before local state changes. Precondition: not on the last
		// animation of the last page, or getPage throws.
		boolean pageChanged = false;
		socketMgr.writeInt(Constant.A_NEXT_PAGE);
		L.d("Send: next page");
		// check if animation is available
		Page page = getPage(currentPage);
		if(page.hasNextAnimation()){
			page.setCurrentAnimation(page.getCurrentAnimation() + 1);
		}else{
			// no animations available, go to the next page
			currentPage++;
			getPage(currentPage).setCurrentAnimation(0);
			pageChanged = true;
		}
		return pageChanged;
	}

	/**
	 * 
	 * @return <code>true</code> if a new page was opened, <code>false</code> if an animation was opened.
	 */
	protected boolean prevPage(){
		// Precondition: not at page 0, animation 0, or getPage(-1) throws.
		boolean pageChanged;
		socketMgr.writeInt(Constant.A_PREVIOUS_PAGE);
		L.d("Send: previous page");
		// check if animation is available
		Page page = getPage(currentPage);
		if(page.getCurrentAnimation() == 0){
			// no animations left, go to the previous page
			currentPage--;
			Page previousPage = getPage(currentPage);
			// For odp the previous page opens at its last animation. Otherwise each step is
			// replayed, e.g. a page of 3 images takes 2 nextPage calls, each sent separately.
			if(isOdp()){
				// open into animation of the previous page
				previousPage.setCurrentAnimation(previousPage.getClickAnimation());
			}else{
				// then we have to change the page back again
				while(previousPage.hasNextAnimation()){
					nextPage();
				}
			}
			pageChanged = true;
		}else{
			page.setCurrentAnimation(page.getCurrentAnimation() - 1);
			pageChanged = false;
		}
		return pageChanged;
	}
	
	/**
	 * 
	 * @param index the index starts with 0
	 */
	protected void sendPage(int index){
		L.d("Send: set page, page =", index);
		// The command and the page index are written as two ints in this order, queued whole
		// so that no keep-alive falls between them.
		synchronized (socketMgr) {
			socketMgr.writeInt(Constant.A_PAGE_NR);
			socketMgr.writeInt(index);
		}
	}
		
	public void start(){
		for(Page page : pages){
			page.init();
		}
		currentPage = 0;
		socketMgr.writeInt(Constant.A_START_PRESENTATION);
	}
	
	public void stop(){
		socketMgr.writeInt(Constant.A_STOP_PRESENTATION);
		currentPage = 0;
		currentGalleryIndex = 0;
		for(Page page : pages){
			page.setCurrentAnimation(0);
		}
	}
	
	public void hidePresentation(){
		String screenColor = preferencesMgr.getString(PreferencesActivity.SCREEN_PAUSE_COLOR);
		CharSequence[] screenColorValues = context.getResources().getTextArray(R.array.screen_color_values);
		// Only the first two configured colors send a command; any other value sends nothing.
		if(screenColor.equals(screenColorValues[0])){
			socketMgr.writeInt(Constant.A_BLACK_PAGE);
		}else if(screenColor.equals(screenColorValues[1])){
			socketMgr.writeInt(Constant.A_WHITE_PAGE);
		}
	}
	
	// ****************************** advanced functions for the main activity *********************
	
	/**
	 * Jumps directly to the page, don't opens all animations
	 * 
	 * @param newGalleryIndex
	 * @return <code>true</code> if a new page was opened, <code>false</code> if an animation was opened.
	 */
	public boolean goToPage(int newGalleryIndex){
		boolean pageChanged = true;
		if(newGalleryIndex == currentGalleryIndex){
			// nothing changed
			pageChanged = false;
		}else{
			// Three cases follow: one step back, one step forward, or a jump.
			int[] corresponding = getIndizesFromGalleryIndex(newGalleryIndex);
			int newPage = corresponding[0];
			int newAnimation = corresponding[1];
					
			if(currentGalleryIndex - newGalleryIndex == 1){
				// previous page
				currentGalleryIndex--;
				if(isAutoPlay(newGalleryIndex + 1) && !isOdp()){
					// e.g. go directly to page 1 of 6, then only the first page is shown
					pageChanged = prevPage();
					// set directly to the wanted page
					if(pageChanged){
						corresponding = getIndizesFromGalleryIndex(currentGalleryIndex);
						sendPage(corresponding[0]);
					}
				}else{
					pageChanged = prevPage();
				}
			}else if(currentGalleryIndex - newGalleryIndex == -1){
				// next page
				currentGalleryIndex++;
				if(newPage != currentPage){
					// the next gallery index lies on another page, send it directly
					sendPage(newPage);
					currentPage = newPage;
					getPage(currentPage).setCurrentAnimation(0);
				}else{
					// still animations to include, e.g. 3 of 6
					pageChanged = nextPage();
				}
			}else{
				// page overjumped, use server side page changing function
				pageChanged = false;
				// After a jump the target animation is reached by single prevPage/nextPage steps,
				// each sent. For non-odp files the page keeps its stored animation as the starting
				// point.
				currentGalleryIndex = newGalleryIndex;
				if(newPage != currentPage){
					sendPage(newPage);
					pageChanged = true;
					currentPage = newPage;
					if(isOdp()){
						getPage(currentPage).setCurrentAnimation(0);
					}
				}
				// set the animation
				Page realPage = getPage(currentPage);
				while(realPage.getCurrentAnimation() - newAnimation > 0){
					prevPage();
				}
				while(realPage.getCurrentAnimation() - newAnimation < 0){
					nextPage();
				}
			}
		}
		return pageChanged;
	}
	
	/**
	 * Example with pages of 3, 1 and 2 images: index 4 gives {2,0} and index 5 gives {2,1}. An
	 * index beyond the last image makes getPage throw.
	 */
	public int[] getIndizesFromGalleryIndex(int galleryIndex){
		if(galleryIndex == 0){
			return new int[]{0,0};
		}else{
			int corresponding = galleryIndex;
			int page = 0;
			int animation = 0;
			Page realPage;
			for(int i = 0; corresponding != 0; i++){
				realPage = getPage(i);
				if(realPage.getClickAnimation() >= corresponding){
					animation = corresponding;
					break;
				}
				corresponding = corresponding - realPage.getClickAnimation() - 1;
				page++;
			}
			return new int[]{page, animation};
		}
	}
	
	public void playVideo(){
		L.d("Send: play video");
		socketMgr.writeInt(Constant.A_PLAY_VIDEO);
	}
	
	public void pauseVideo(){
		L.d("Send: pause video");
		socketMgr.writeInt(Constant.A_PAUSE_VIDEO);
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
	
	public int getCurrentAnimation(){
		return getPage(currentPage).getCurrentAnimation();
	}
	
	protected Bitmap getImage(int page, int animation) throws IOException{
		return getPage(page).getImage(animation);
	}
	
	public Bitmap getImageFromGalleryIndex(int galleryIndex){
		int[] correspond = getIndizesFromGalleryIndex(galleryIndex);
		Bitmap b = null;
		try {
			b = getImage(correspond[0], correspond[1]);
		} catch (IOException e) {}
		return b;
	}
	
	// *********************** build up the presentation hierarchy *******************************
	
	public void addPage(Page page){
		pages.add(page);
	}
	
	protected Page getPage(int index){
		return pages.get(index);
	}
	
	public int size(){
		return pages.size();
	}
	
	/**
	 * This is the number of gallery positions, e.g. 3+1+2 = 6.
	 */
	public int sizeFull(){
		int s = 0;
		for(int i = 0; i < size(); i++){
			s += getPage(i).getImages().size();
		}
		return s;
	}
	
	public String[] getNotes(int galleryIndex){
		int[] indizes = getIndizesFromGalleryIndex(galleryIndex);
		return getPage(indizes[0]).getNotes();
	}
	
	public boolean isAutoPlay(int galleryIndex){
		int[] indizes = getIndizesFromGalleryIndex(galleryIndex);
		return getPage(indizes[0]).isAutoPlay();
	}
	
	public boolean hasVideo(int galleryIndex){
		int[] indizes = getIndizesFromGalleryIndex(galleryIndex);
		return getPage(indizes[0]).hasVideo();
	}
	
	public boolean isVideoPlaying(int galleryIndex){
		int[] indizes = getIndizesFromGalleryIndex(galleryIndex);
		return getPage(indizes[0]).isPlaying();
	}
	
	public void setVideoPlaying(int galleryIndex, boolean isPlaying){
		int[] indizes = getIndizesFromGalleryIndex(galleryIndex);
		getPage(indizes[0]).setPlaying(isPlaying);
	}
	
	public String getPcFilePath() {
		return pcFilePath;
	}

	public void setPcFilePath(String pcFilePath) {
		this.pcFilePath = pcFilePath;
	}
	
	public String getPcFileName(boolean withSuffix){
		if(pcFileName != null){
			if(withSuffix){
				// return everything from "abc" + "." + "suffix"
				return pcFileName;
			}else{
				// return only "abc" from "abc" + "." + "suffix"
				int l = pcFileName.indexOf(".");
				return pcFileName.substring(0, l);
			}
		}else{
			// The name is taken after the last "/", or else after the last "\", and cached. A path
			// with neither is the name.
			int p = getPcFilePath().lastIndexOf("/");
			if(p == -1){
				p = getPcFilePath().lastIndexOf("\\");
			}
			if(p == -1){
				pcFileName = getPcFilePath();
				return getPcFileName(withSuffix);
			}else{
				pcFileName = getPcFilePath().substring(p + 1, getPcFilePath().length());
				return getPcFileName(withSuffix);
			}
		}
	}
	
	public String getPcFileNameSuffix(){
		String pcFileName = getPcFileName(true);
		// The suffix starts after the first dot, so "a.b.pptx" gives "b.pptx".
		int i = pcFileName.indexOf(".");
		return pcFileName.substring(i + 1, pcFileName.length());
	}
	
	public boolean isOdp(){
		return getPcFileName(true).endsWith("odp");
	}
	
	public boolean isPpt(){
		return getPcFileName(true).endsWith("ppt");
	}
	
	public boolean isPptx(){
		return getPcFileName(true).endsWith("pptx");
	}

	@Override
	public Iterator<Page> iterator() {
		// Reads the live list by index, so pages added during iteration are visited.
		return new Iterator<Page>() {
			private int position = -1;
			@Override
			public boolean hasNext() {
				return position + 1 < pages.size();
			}
			@Override
			public Page next() {
				position++;
				return pages.get(position);
			}
			@Override
			public void remove() {}
        };
	}

	public boolean isFromPc() {
		return fromPc;
	}

	public void setFromPc(boolean fromPc) {
		this.fromPc = fromPc;
	}
	
	/**
	 * Creates a non-unique hash id
	 */
	public String createHash(){
		// The hash is cached on the first call, so pages added afterwards do not change it.
		if(hash != null){
			return hash;
		}else{
			StringBuilder hashStringBuilder = new StringBuilder();
			for(Page page: this){
				hashStringBuilder.append(page.createHash());
			}
			hash = hashStringBuilder.toString();
			return hash;
		}
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Presentation){
			Presentation other = (Presentation)o;
			// Equality uses the file path only. A presentation without a path is unequal to every
			// presentation, itself included.
			if(getPcFilePath() == null || other.getPcFilePath() == null){
				return false;
			}else{
				return getPcFilePath().equals(other.getPcFilePath());
			}
		}else{
			return false;
		}
	}
	
}
