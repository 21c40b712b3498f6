/*
 * Shows a presentation's slides in two linked galleries, a large one for the current slide and a
 * small strip of previews. Both galleries are bound to adapters shared through the PresentationMgr
 * singleton. The large gallery drives everything: its selection callback marks the slide in its
 * adapter, moves the small gallery to the same index and reports the index to the hosting
 * PresentationActivity. A click in the small gallery only scrolls the large one, whose callback
 * then does the rest. Touches on the large gallery also set a finger-down flag on the activity,
 * which the notes fragment polls.
 */
package de.mivivan.activities.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.mivivan.R;
import de.mivivan.activities.PresentationActivity;
import de.mivivan.adapter.ImageAdapter;
import de.mivivan.gui.DialogFactory;
import de.mivivan.gui.GalleryBig;
import de.mivivan.presentation.Presentation;
import de.mivivan.presentation.PresentationMgr;

public class PresentationGalleryFragment extends SherlockFragment {

    private boolean fileNotFound = false;
    private boolean outOfMemory = false;

    private GalleryBig galleryBig;
    private Gallery gallerySmall;

    private PresentationActivity activity;
    private Presentation presentation;

    private ImageAdapter imageAdapterBig;
    private ImageAdapter imageAdapterSmall;


    /**
     * Stores the initial slide index in the arguments under "selection", where onActivityCreated
     * reads it, so the index survives the fragment being recreated.
     */
    public static PresentationGalleryFragment newInstance(int selection) {
        PresentationGalleryFragment p = new PresentationGalleryFragment();
        Bundle b = new Bundle();
        b.putInt("selection", selection);
        p.setArguments(b);

        return p;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presentation = PresentationMgr.getInstance().getPresentation();
        // The cast throws ClassCastException unless the host activity is a PresentationActivity,
        // which the listeners below call back into.
        this.activity = (PresentationActivity) getSherlockActivity();
        this.imageAdapterBig = PresentationMgr.getInstance().getImageAdapterBig();
        this.imageAdapterSmall = PresentationMgr.getInstance().getImageAdapterSmall();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.presentation_galleries, null);
        this.gallerySmall = (Gallery) v.findViewById(R.id.presentation_gallery_small);
        // Both gallery fields are set only here; onActivityCreated, which runs later, binds
        // adapters and listeners to them.
        this.galleryBig = (GalleryBig) v.findViewById(R.id.presentation_gallery_big);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bindet den Adapter an die Galerien
        this.galleryBig.setAdapter(this.imageAdapterBig);
        this.gallerySmall.setAdapter(this.imageAdapterSmall);

        // Stellt die ausgewaehlte Vorschau ein
        int selection = getArguments().getInt("selection");
        // Both galleries start on the same index, so the large slide and the highlighted preview
        // agree before any user input.
        this.galleryBig.setSelection(selection);
        this.gallerySmall.setSelection(selection);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // One listener serves both galleries and tells them apart by view id.
                switch (parent.getId()) {
                    // Klick ueber die kleine Galerie
                case R.id.presentation_gallery_small:
                    updateGalleryPosition(position, galleryBig);
                    break;

                    // Klick ueber die grosse Galerie
                case R.id.presentation_gallery_big:

                    // On a slide with video, and not for ODP files, a click toggles playback and
                    // rebinds the large gallery's views. Any other click advances one slide, which
                    // moveRight ignores on the last slide.
                    if (presentation.hasVideo(position) && !presentation.isOdp()) {
                        handleVideoClick(position);
                        imageAdapterBig.notifyDataSetChanged();
                    } else {
                        moveRight(position);
                    }

                    break;

                default:
                    break;
                }
            }
        };

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                switch (parent.getId()) {
                    // Selektion der kleinen Galerie
                case R.id.presentation_gallery_small:
                    // Selecting in the small strip only moves its highlight; the large gallery
                    // changes on a click, not on a scroll of the strip.
                    imageAdapterSmall.setSelection(position);
                    break;

                    // Selektion der grossen Galerie
                case R.id.presentation_gallery_big:
                    imageAdapterBig.setSelection(position);
                    // The large gallery is the source of truth, so on each change its index is
                    // mirrored to the small strip and sent to the activity.
                    updateGalleryPosition(position, gallerySmall);
                    activity.notifyContentChanged(position);
                    break;

                default:
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Returning true marks the long press as handled; only an unknown view id leaves
                // it unhandled.
                boolean consumed = true;
                switch (parent.getId()) {
                case R.id.presentation_gallery_small:
                    Toast.makeText(getSherlockActivity(), R.string.the_full_size_preview_is_only_in_the_premium_version_available,
                                   Toast.LENGTH_LONG).show();
                    break;

                case R.id.presentation_gallery_big:
                    activity.showResetPositionDialog();
                    break;

                default:
                    consumed = false;
                }

                return consumed;
            }
        };

        this.galleryBig.setOnItemClickListener(onItemClickListener);
        this.gallerySmall.setOnItemClickListener(onItemClickListener);
        this.galleryBig.setOnItemSelectedListener(onItemSelectedListener);
        this.gallerySmall.setOnItemSelectedListener(onItemSelectedListener);
        this.galleryBig.setOnItemLongClickListener(onItemLongClickListener);
        this.gallerySmall.setOnItemLongClickListener(onItemLongClickListener);

        // Gibt Bescheid, dass der Finger die Gallerie beruehrt
        this.galleryBig.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are tracked. Returning false lets the gallery still receive the
                // event and scroll or fling.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    activity.setFingerTouched(true);
                    break;

                case MotionEvent.ACTION_UP:
                    activity.setFingerTouched(false);
                    break;
                }

                return false;
            }
        });

        // Aktualisiert die Vorschauen einmalig nach dem ersten Layout
        this.gallerySmall.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Rebinding after the first layout lets the preview views be rebuilt once the
                // gallery has its size. Removing the listener makes it run only once, and the
                // deprecated removal method is the one available on older API levels.
                imageAdapterSmall.notifyDataSetChanged();
                gallerySmall.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        this.galleryBig.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                imageAdapterBig.notifyDataSetChanged();
                galleryBig.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        if (this.fileNotFound) {
            DialogFactory.showDialog(R.string.warning, R.string.dialog_full_screen, R.string.ok, true,
                                     getFragmentManager());
            this.fileNotFound = false;
        }

        if (this.outOfMemory) {
            DialogFactory.showDialog(R.string.error, R.string.dialog_out_of_memory, R.string.ok, false,
                                     this.activity.getSupportFragmentManager());
            this.outOfMemory = false;
        }
    }


    /**
     * Advances by one only if a next slide exists. With 10 slides, position 9 gives 10, which is
     * not below the count, so nothing happens.
     */
    public void moveRight(int position) {
        if (position + 1 < this.galleryBig.getCount()) {
            this.updateGalleryPosition(position + 1, this.galleryBig);
        }
    }


    /**
     * Goes back one only from a position above 0, so the first slide stays put.
     */
    public void moveLeft(int position) {
        if (position > 0) {
            this.updateGalleryPosition(position - 1, this.galleryBig);
        }
    }


    public void recycleAdapter() {
        this.imageAdapterBig.reset();
        this.imageAdapterSmall.reset();
    }


    /**
     * Jumps of two or more use setSelection directly. A step of one is sent as a D-pad key, so the
     * gallery scrolls by one item the way a key press does, and an equal position does nothing.
     * For example, from 3 to 4 sends DPAD_RIGHT, while from 3 to 6 calls setSelection(6).
     */
    private void updateGalleryPosition(int position, Gallery gallery) {
        int oldPos = gallery.getSelectedItemPosition();
        if (Math.abs(oldPos - position) >= 2) {
            gallery.setSelection(position);
        } else if (oldPos < position) {
            // Gallery acts on the key code argument; the KeyEvent built here is a down event with
            // code 0.
            gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0));
        } else if (oldPos > position) {
            gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0));
        }
    }


    /**
     * The per-position flag records whether that slide's video runs, while play and pause act on
     * the presentation as a whole. The flag is flipped together with each call, so the next click
     * toggles back.
     */
    private void handleVideoClick(int position) {
        if (this.presentation.isVideoPlaying(position)) {
            this.presentation.pauseVideo();
            this.presentation.setVideoPlaying(position, false);
        } else {
            this.presentation.playVideo();
            this.presentation.setVideoPlaying(position, true);
        }
    }

}
