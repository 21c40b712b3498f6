/*
 * Feeds presentation bitmaps into a gallery, either as a large view or as a small strip of
 * thumbnails. The item count and bitmaps come from the presentation, and the gallery index serves
 * as the item id. In the large gallery, selection changes also drive video playback on the
 * presentation, with delayed refreshes so the gallery redraws after the playing state changes; the
 * small gallery only records the selection.
 */
package de.mivivan.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import de.mivivan.Services;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.presentation.Presentation;

public class ImageAdapter extends BaseAdapter {

    protected int galleryItemBackground;
    protected Presentation presentation;
    protected GallerySize gallerySize;
    /**
     * Starts at -1 and returns there on reset, so a first selection of 0 counts as a one-step move
     * right.
     */
    protected int selection;

    public ImageAdapter(Presentation presentation, GallerySize gallerySize, int galleryItemBackground) {
        this.presentation = presentation;
        this.galleryItemBackground = galleryItemBackground;
        this.gallerySize = gallerySize;
        selection = -1;
    }

    public void reset() {
        selection = -1;
    }

    public void setSelection(final int newSelection) {
        if (newSelection != selection) {
            if (gallerySize == GallerySize.SMALL) {
                this.selection = newSelection;
            } else {
                // A one-step move left always stops the video at the new slide; the delayed
                // refresh runs only if that slide has a video.
                if (newSelection - selection == -1) { // scroll to the left
                    presentation.setVideoPlaying(newSelection, false);

                    if (presentation.hasVideo(newSelection)) {
                        PreferencesMgr.getGuiHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageAdapter.this.notifyDataSetChanged();
                            }
                        }, 200);
                    }
                } else if (newSelection - selection == 1) { // scroll to the right
                    // A one-step move right plays the new slide's video only when auto-play is set
                    // for it, and refreshes 200 ms later only if it is then playing.
                    presentation.setVideoPlaying(newSelection, presentation.isAutoPlay(newSelection));

                    if (presentation.isVideoPlaying(newSelection)) {
                        PreferencesMgr.getGuiHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageAdapter.this.notifyDataSetChanged();
                            }
                        }, 200);
                    }
                } else {
                    // Jumps of more than one slide never start playback.
                    presentation.setVideoPlaying(newSelection, false);
                }

                selection = newSelection;
            }
        }
    }

    @Override
    public int getCount() {
        return presentation.sizeFull();
    }

    @Override
    public Bitmap getItem(int position) {
        return presentation.getImageFromGalleryIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only freshly created views are sized; a recycled ImageView keeps the layout size from
        // its first bitmap and just gets the new bitmap and id.
        if (!(convertView instanceof ImageView)) {
            imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundResource(galleryItemBackground);

            Bitmap bitmap = getItem(position);
            switch (gallerySize) {
                case BIG:
                    int h = parent.getHeight();
                    // A height of 0 means the parent is not laid out yet, so the width comes from
                    // the parent or the display and the height follows the bitmap's aspect: an
                    // 800x600 bitmap at width 400 gives ratio 2.0 and height 300.
                    if (h == 0) {
                        int w = parent.getWidth();
                        if (w == 0) {
                            w = Services.windowManager.getDefaultDisplay().getWidth();
                        }

                        double whRatio = (double) bitmap.getWidth() / w;
                        h = (int) (bitmap.getHeight() / whRatio);

                        imageView.setLayoutParams(new Gallery.LayoutParams(w, h));
                    } else {
                        // Fits to the parent height first, then to its width if too wide: 800x600
                        // at height 300 gives width 400, and with a parent width of 300 it becomes
                        // 300x225.
                        double hwRatio = (double) bitmap.getHeight() / h;
                        int w = (int) (bitmap.getWidth() / hwRatio);

                        if (w > parent.getWidth()) {
                            w = parent.getWidth();

                            double whRatio = (double) bitmap.getWidth() / w;
                            h = (int) (bitmap.getHeight() / whRatio);
                        }

                        imageView.setLayoutParams(new Gallery.LayoutParams(w, h));
                    }
                    break;
                case SMALL:
                    int w = parent.getWidth();
                    if (w == 0) {
                        w = Services.windowManager.getDefaultDisplay().getWidth();
                    }
                    // Thumbnails take a third of the width: a width of 900 and a 600x400 bitmap
                    // give 300x200.
                    w /= 3;

                    double whRatio = (double) bitmap.getWidth() / w;
                    h = (int) (bitmap.getHeight() / whRatio);

                    imageView.setLayoutParams(new Gallery.LayoutParams(w, h));
                    break;
            }
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setId(position);
        imageView.setImageBitmap(getItem(position));
        return imageView;
    }

    public enum GallerySize {
        BIG, SMALL
    }
}
