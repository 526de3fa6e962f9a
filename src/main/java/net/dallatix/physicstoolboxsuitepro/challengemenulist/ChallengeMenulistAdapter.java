/*
 * Supplies one list row per ChallengeType value, showing its image, title, description and a
 * select button whose state follows the player's progress. The constructor starts a thread that
 * preloads each challenge's bitmap into a lock-guarded list in ordinal order. getView reuses rows
 * through a holder stored as the row's tag, and starts a per-row AsyncTask that takes the
 * preloaded bitmap if the thread has reached that ordinal, or loads it directly otherwise. All
 * loading, inflation, string lookup, UI posting and challenge opening go through the
 * ChallengeMenulistHost.
 */
package net.dallatix.physicstoolboxsuitepro.challengemenulist;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.dallatix.physicstoolboxsuitepro.ChallengeType;
import net.dallatix.physicstoolboxsuitepro.R;

/**
 * Handles the imagery and binding of list item to its respective activity.
 */
public final class ChallengeMenulistAdapter extends BaseAdapter {

    /**
     * Caches the four child views of an inflated row so a recycled row needs no further
     * findViewById lookups.
     */
    private static class ChallengeItemViewHolder {

        /**
         * Fallback texts and image are shared by every row; each is filled in on first need and
         * then reused by later rows.
         */
        private static String noTitleText;
        private static String noDescripText;
        private static Bitmap defaultImage;

        private View root;

        private Button selectButton;
        private ImageView image;
        private TextView titleView;
        private TextView descripView;

        ChallengeItemViewHolder(View root) {
            this.selectButton = root.findViewById(R.id.challenge_menulist_select_button);
            this.image = root.findViewById(R.id.challenge_menulist_item_image_imageview);
            this.titleView = root.findViewById(R.id.challenge_menulist_item_title_textview);
            this.descripView = root.findViewById(R.id.challenge_menulist_item_descrip_textview);
            this.root = root;
            // Storing the holder as the root's tag is what lets getView recover it from a recycled
            // convertView.
            this.root.setTag(this);
        }

    }

    private ChallengeMenulistHost host;
    /**
     * Guards bitmaps, which the preload thread appends to while AsyncTask background threads read
     * it.
     */
    private final Object lock = new Object();
    /**
     * Holds one entry per ChallengeType in ordinal order, null for challenges without an image, so
     * an entry's index equals its challenge's ordinal.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();

    public ChallengeMenulistAdapter(@NonNull ChallengeMenulistHost host) {
        this.host = host;
        // Preloads on a separate thread so construction returns at once; rows shown before it
        // finishes fall back to loading their own bitmap.
        new Thread() {
            @Override
            public void run() {
                for (ChallengeType challenge : ChallengeType.values()) {
                    if (challenge.IMAGE_RESOURCE != null) {
                        Bitmap bitmap = host.loadBitmap(challenge.IMAGE_RESOURCE);
                        synchronized (lock) {
                            bitmaps.add(bitmap);
                        }
                    } else {
                        synchronized (lock) {
                            // The null placeholder keeps later indices aligned with ordinals;
                            // getView never reads it, since it consults the list only when
                            // IMAGE_RESOURCE is non-null.
                            bitmaps.add(null);
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public int getCount() {
        return ChallengeType.values().length;
    }

    @Override
    public Object getItem(int position) {
        return ChallengeType.values()[position];
    }

    @Override
    public long getItemId(int position) {
        // Since getItem indexes values() by position, the id equals the position.
        return ((ChallengeType) getItem(position)).ordinal();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final ChallengeItemViewHolder holder;
        if (convertView == null) {
            holder = new ChallengeItemViewHolder(this.host.inflateView(R.layout.adapterview_challenge_menulist_item, parent));
        } else {
            holder = (ChallengeItemViewHolder) convertView.getTag();
        }

        final ChallengeType item = (ChallengeType) this.getItem(position);

        // Loads the row's bitmap off the UI thread; the holder comes in as the task parameter and
        // is kept in h for onPostExecute.
        AsyncTask<ChallengeItemViewHolder, Void, Bitmap> imageThreadTaskObject = new AsyncTask<ChallengeItemViewHolder, Void, Bitmap>() {

            private ChallengeItemViewHolder h;

            @Override
            protected Bitmap doInBackground(ChallengeItemViewHolder... holders) {
                Bitmap bitmap;
                this.h = holders[0];
                if (item.IMAGE_RESOURCE != null) {
                    int size;
                    synchronized (lock) {
                        size = bitmaps.size();
                    }
                    // With three bitmaps loaded, indices 0 to 2 are ready, so a challenge with
                    // ordinal 3 gives 3 <= 3 and loads its own copy instead of waiting.
                    if (size <= item.ordinal()) {
                        Log.w("AsyncTask:anon", "Not yet loaded.");
                        bitmap = host.loadBitmap(item.IMAGE_RESOURCE);
                    } else {
                        Log.w("AsyncTask:anon", "Setting images.");
                        synchronized (lock) {
                            bitmap = bitmaps.get(item.ordinal());
                        }
                    }
                } else {
                    if (ChallengeItemViewHolder.defaultImage == null) {
                        Log.w("AsyncTask:anon", "No images. Slotting in the default.");
                        ChallengeItemViewHolder.defaultImage = host.loadBitmap(R.mipmap.challenge_photo_not_found);
                    }
                    bitmap = ChallengeItemViewHolder.defaultImage;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                host.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("AsyncTask:anon", "Setting images.");
                        // The image view is made visible as well as given the bitmap, so a row
                        // whose image view was hidden still shows the result.
                        h.image.setVisibility(View.VISIBLE);
                        h.image.setImageBitmap(bitmap);
                    }
                });
            }
        };

        imageThreadTaskObject.execute(holder); // when done, image is set to proper one.

        Integer titleID = item.TITLE_RESOURCE;
        if (titleID != null) {
            holder.titleView.setText(host.getStringResource(titleID));
        } else {
            if (ChallengeItemViewHolder.noTitleText == null) {
                ChallengeItemViewHolder.noTitleText = host.getStringResource(R.string.challenge_item_no_title);
            }
            holder.titleView.setText(ChallengeItemViewHolder.noTitleText);
        }

        Integer descripID = item.DESCRIP_RESOURCE;
        if (descripID != null) {
            holder.descripView.setText(host.getStringResource(descripID));
        } else {
            if (ChallengeItemViewHolder.noDescripText == null) {
                ChallengeItemViewHolder.noDescripText = host.getStringResource(R.string.challenge_item_no_descrip);
            }
            holder.descripView.setText(ChallengeItemViewHolder.noDescripText);
        }

        // Each branch sets enabled state, text, background and listener, so a recycled row keeps
        // nothing from its previous challenge; completed challenges stay openable.
        if (ChallengeType.isComplete(item, host.getProgressPreferences())) {
            holder.selectButton.setEnabled(true);
            holder.selectButton.setText(host.getStringResource(R.string.challenge_item_completed_text));
            holder.selectButton.setBackgroundResource(R.color.textColorSecondaryInverse);
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.openChallenge(item);
                }
            });
        } else if (!ChallengeType.isHostableChallenge(item)) {
            holder.selectButton.setEnabled(false);
            holder.selectButton.setText(host.getStringResource(R.string.challenge_item_disabled_text));
            holder.selectButton.setBackgroundResource(R.color.colorButtonDisabled);
            // Clearing the listener stops a recycled row from opening the challenge it last
            // showed.
            holder.selectButton.setOnClickListener(null);
        } else {
            holder.selectButton.setEnabled(true);
            holder.selectButton.setText(host.getStringResource(R.string.challenge_item_enabled_text));
            holder.selectButton.setBackgroundResource(R.color.colorButtonPressed);
            holder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.openChallenge(item);
                }
            });
        }

        return holder.root;
    }

}
