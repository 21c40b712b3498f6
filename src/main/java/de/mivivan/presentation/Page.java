/*
 * Models one slide as a list of images, one per click step, with currentAnimation marking the step
 * shown. It also holds autoplay, video and playing flags, notes, and a cached hash built from
 * these.
 */
package de.mivivan.presentation;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Page {
	
	private final int index;
	protected final List<Bitmap> images;
	private boolean autoPlay;
	private boolean video;
	private boolean isPlaying;
	private String[] notes;
	private int currentAnimation;
	private StringBuilder hash;
	
	public Page(int index){
		this.index = index;
		this.images = new ArrayList<Bitmap>();
		this.currentAnimation = 0;
	}
	
	public void init(){
		this.currentAnimation = 0;
		this.isPlaying = false;
	}

	public boolean hasNextAnimation(){
		return currentAnimation < getClickAnimation();
	}
	
	public void setCurrentAnimation(int anim){
		currentAnimation = anim;
	}
	
	public int getCurrentAnimation(){
		return currentAnimation;
	}

	// getter & setter
	public int getIndex() {
		return index;
	}

	public int getClickAnimation() {
		// One image is the base slide and each further image is a click step. For example, 3
		// images give 2 animations, and an empty list gives -1, so hasNextAnimation is false at
		// step 0.
		return images.size() - 1;
	}
	
	public Page addAnimation(Bitmap image) {
		images.add(image);
		return this;
	}
	
	public Bitmap getImage(int i){
		return images.get(i);
	}
	
	public List<Bitmap> getImages(){
		return images;
	}

	public boolean hasVideo() {
		return video;
	}

	public Page setVideo(boolean video) {
		this.video = video;
		return this;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public Page setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		return this;
	}

	public String[] getNotes() {
		if(notes == null){
			notes = new String[0];
		}
		return notes;
	}

	/**
	 * The first pass counts the non-empty notes and the second copies them. For example, ("a",
	 * null, "", "b") becomes ["a", "b"].
	 */
	public Page setNotes(String ... notes) {
		int counter = 0;
		for(String n: notes){
			if(n != null && n.length() != 0){
				counter++;
			}
		}
		this.notes = new String[counter];
		counter = 0;
		for(String n: notes){
			if(n != null && n.length() != 0){
				this.notes[counter] = n;
				counter++;
			}
		}
		return this;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
	/**
	 * Creates a non-unique hash id
	 */
	public StringBuilder createHash(){
		// Built on the first call only, so later changes to notes, flags or images don't alter it.
		// The cached builder itself is returned.
		if(hash != null){
			return hash;
		}else{
			hash = new StringBuilder();
			for(String note: getNotes()){
				hash.append(note);
			}
			hash.append(autoPlay);
			hash.append(video);
			hash.append(getClickAnimation());
			return hash;
		}
	}
	
	public void recycle(){
		// Every bitmap is recycled but stays in the list, so getImage returns unusable bitmaps
		// afterwards.
		for(Bitmap b: images){
			b.recycle();
		}
	}
}
