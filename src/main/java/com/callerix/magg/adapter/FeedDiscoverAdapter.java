/*
 * Shows a grid of page previews in a RecyclerView in which the card at the active position is the
 * one allowed to start a muted, looping preview video over its still image. Scroll offsets go to
 * calculateActivePosition, which maps them to a grid index; updateRecyclerScroll stores that index
 * and rebinds the old and new cards. Each holder owns its MediaPlayer and Surface. When its
 * TextureView surface becomes available, the holder checks the host MainActivity's tab and pause
 * flag, its own position against activePosition, and its page before starting playback, and it
 * releases the player when the surface is destroyed. Tapping a card opens StackedActivity with the
 * whole page list and the tapped position.
 */
package com.callerix.magg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.callerix.magg.R;
import com.callerix.magg.activity.MainActivity;
import com.callerix.magg.activity.StackedActivity;
import com.callerix.magg.fragment.FeedDiscoverFragment;
import com.callerix.magg.function.StringConverter;
import com.callerix.magg.function.VideoPlayerResource;
import com.callerix.magg.network.FirebaseLogEvent;
import com.callerix.magg.object.Page;

import java.io.IOException;
import java.util.ArrayList;

public class FeedDiscoverAdapter extends RecyclerView.Adapter<FeedDiscoverAdapter.ViewHolder> {
    /**
     * Length in milliseconds of each fade; the overlay fade-in uses a third of it, 300 / 3 = 100
     * ms.
     */
    private static final int FADE_OUT_DURATION = 300;

    private Activity activity;
    private Fragment fragment;
    /**
     * Application context taken from the activity; it backs Glide loads, resource lookups and
     * startActivity, which is why goToFeed adds FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private ArrayList<Page> pages;
    /**
     * Height given by the creator and subtracted in calculateActivePosition's last-row threshold.
     */
    private int viewHeight;

    /**
     * Grid index of the card allowed to play, read by every holder's haveToPlayCondition and by
     * onBindViewHolder. A change only reaches a card when it is rebound or its surface becomes
     * available.
     */
    private int activePosition = 0;
    /**
     * Set while updateRecyclerScroll notifies the two items, so a call arriving during those
     * notifications is dropped.
     */
    private boolean isSwitching = false;

    /**
     * Last scroll offsets handed to updateRecyclerScroll.
     */
    private int x, y;

    public FeedDiscoverAdapter(Activity activity, Fragment fragment,
                               ArrayList<Page> pages, int viewHeight) {
        this.activity = activity;
        this.fragment = fragment;
        this.context = activity.getApplicationContext();

        this.pages = pages;
        this.viewHeight = viewHeight;
    }

    /**
     * Non-static so each holder can read the adapter's activePosition, activity and context. page
     * and position are written on every bind, and the surface callback reads both when deciding to
     * play.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private Surface surface;
        private MediaPlayer player;
        /**
         * True from the start of playVideo until preparation succeeds, errors or the player is
         * released; while set, further playVideo calls return at once.
         */
        private boolean processingPlay = false;

        private RelativeLayout feedDiscoverCard;
        private ImageView feedDiscoverCardImage;
        private TextureView feedDiscoverTexture;
        private View feedDiscoverOverlay;
        private ProgressBar feedDiscoverProgress;

        private Animation imageFadeOut, overlayFadeOut, textureFadeOut;
        private Animation imageFadeIn, overlayFadeIn, textureFadeIn;

        public Page page;
        private int position;

        public ViewHolder(View itemView) {
            super(itemView);

            feedDiscoverCard = (RelativeLayout) itemView.findViewById(R.id.feedDiscoverCard);
            feedDiscoverCardImage = (ImageView) itemView.findViewById(R.id.feedDiscoverCardImage);
            feedDiscoverTexture = (TextureView) itemView.findViewById(R.id.feedDiscoverTexture);
            feedDiscoverOverlay = itemView.findViewById(R.id.feedDiscoverOverlay);
            feedDiscoverProgress = (ProgressBar) itemView.findViewById(R.id.feedDiscoverProgress);

            setAnimation();
            setTexture();
        }

        public void setPage(Page page) {
            this.page = page;
        }
        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Builds three fade-outs from 1 to 0 and three fade-ins from 0 to 1. Each end listener
         * sets the view's final visibility, because an AlphaAnimation only changes drawing while
         * it runs, and the view would otherwise show again with its earlier visibility.
         */
        private void setAnimation() {
            imageFadeOut = new AlphaAnimation(1.0f, 0.0f);
            imageFadeOut.setInterpolator(new AccelerateInterpolator());
            imageFadeOut.setDuration(FADE_OUT_DURATION);
            imageFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedDiscoverCardImage.setVisibility(View.INVISIBLE);
                }

            });

            overlayFadeOut = new AlphaAnimation(1.0f, 0.0f);
            overlayFadeOut.setInterpolator(new AccelerateInterpolator());
            overlayFadeOut.setDuration(FADE_OUT_DURATION);
            overlayFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedDiscoverOverlay.setVisibility(View.INVISIBLE);
                }

            });

            textureFadeOut = new AlphaAnimation(1.0f, 0.0f);
            textureFadeOut.setInterpolator(new AccelerateInterpolator());
            textureFadeOut.setDuration(FADE_OUT_DURATION);
            textureFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedDiscoverTexture.setVisibility(View.INVISIBLE);
                }

            });

            imageFadeIn = new AlphaAnimation(0.0f, 1.0f);
            imageFadeIn.setInterpolator(new AccelerateInterpolator());
            imageFadeIn.setDuration(FADE_OUT_DURATION);
            imageFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedDiscoverCardImage.setVisibility(View.VISIBLE);
                }

            });

            overlayFadeIn = new AlphaAnimation(0.0f, 1.0f);
            overlayFadeIn.setInterpolator(new AccelerateInterpolator());
            // The overlay fades in faster than the other views: 300 / 3 = 100 ms.
            overlayFadeIn.setDuration(FADE_OUT_DURATION / 3);
            overlayFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedDiscoverOverlay.setVisibility(View.VISIBLE);
                }

            });

            textureFadeIn = new AlphaAnimation(0.0f, 1.0f);
            textureFadeIn.setInterpolator(new AccelerateInterpolator());
            textureFadeIn.setDuration(FADE_OUT_DURATION);
            textureFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedDiscoverTexture.setVisibility(View.VISIBLE);
                }

            });
        }

        private void setTexture() {
            feedDiscoverTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Stored so playVideo can attach this Surface to a new MediaPlayer.
                    ViewHolder.this.surface = new Surface(surface);

                    // page.preview_video is read only after haveToPlayCondition has confirmed that
                    // page is non-null.
                    if(haveToPlayCondition())
                        playVideo(StringConverter.getCachedVideoUrl(context, page.preview_video));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The player is freed together with its surface; a later available surface
                    // builds a new player through playVideo.
                    releaseVideo();
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }

        /**
         * Creates a new player on the holder's surface, starts asynchronous preparation and shows
         * the spinner. It returns without change while a start is pending, while the current
         * player is playing, or when the URL is null.
         */
        public void playVideo(String playableUrl) {
            if(processingPlay)
                return;

            if(player != null && player.isPlaying())
                return;

            String url = playableUrl;
            if(url == null) {
                return;
            }

            // Set before prepareAsync so a second call made during preparation is dropped.
            processingPlay = true;
            feedDiscoverProgress.setVisibility(View.VISIBLE);

            try {
                player = new MediaPlayer();
                player.setDataSource(url);
                player.setSurface(surface);
                // Preparation runs in the background, and playback begins only in onPrepared.
                player.prepareAsync();
                player.setLooping(true);
                player.setVolume(0, 0);

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // releaseVideo nulls the field, so a player released while preparing is
                        // not started or shown.
                        if(player == null) {
                            return;
                        }

                        VideoPlayerResource.updateTextureViewSize(mediaPlayer, feedDiscoverTexture);
                        mediaPlayer.start();

                        // Fading the overlay out reveals the video, and its end listener then
                        // leaves the overlay INVISIBLE.
                        feedDiscoverOverlay.startAnimation(overlayFadeOut);
                        feedDiscoverProgress.setVisibility(View.INVISIBLE);
                        processingPlay = false;
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        // On error the overlay fades back in over the still image and
                        // processingPlay clears, so a later playVideo call builds a fresh player.
                        feedDiscoverOverlay.startAnimation(overlayFadeIn);
                        feedDiscoverProgress.setVisibility(View.INVISIBLE);
                        processingPlay = false;
                        return false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // Clears the partly set-up player and processingPlay so the holder can try again.
                releaseVideo();
                feedDiscoverProgress.setVisibility(View.INVISIBLE);
            }
        }

        private void pauseVideo() {
            if(player != null && player.isPlaying())
                player.pause();
        }

        private void resumeVideo() {
            if(player != null && !player.isPlaying())
                player.start();
        }

        /**
         * Nulling the field is what onPrepared checks, and clearing processingPlay reopens
         * playVideo even when no player existed.
         */
        private void releaseVideo() {
            if(player != null) {
                player.reset();
                player.release();
                player = null;
            }
            processingPlay = false;
        }

        /**
         * Returns the card to its still-image state: the overlay fades back in, the spinner is
         * hidden, and the player is stopped and freed.
         */
        public void fadeInImage() {
            feedDiscoverOverlay.startAnimation(overlayFadeIn);
            feedDiscoverProgress.setVisibility(View.INVISIBLE);

            pauseVideo();
            releaseVideo();
        }

        /**
         * Playback is allowed only when the host activity, cast to MainActivity, is on the feed
         * tab and not paused, this holder's bound position equals activePosition, and a page is
         * bound.
         */
        private boolean haveToPlayCondition() {
            if(((MainActivity) activity).getCurrentTab() != MainActivity.FEED_TAB) {
                return false;
            }
            if(((MainActivity) activity).paused) {
                return false;
            }
            if(position != activePosition) {
                return false;
            }
            if(page == null) {
                return false;
            }
            return true;
        }
    }


    @NonNull
    @Override
    public FeedDiscoverAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                                .inflate(R.layout.card_feed_discover, parent, false);
        return new FeedDiscoverAdapter.ViewHolder(view);
    }

    /**
     * Holders are recycled, so page and position are rewritten on every bind before the surface
     * callback can read them.
     */
    @Override
    public void onBindViewHolder(@NonNull FeedDiscoverAdapter.ViewHolder holder, int position) {
        Page page = pages.get(position);
        holder.setPage(page);
        holder.setPosition(position);


        Glide.with(context)
                .load(page.preview_image)
                .into(holder.feedDiscoverCardImage);

        // padding
        if(position % FeedDiscoverFragment.GRID_HORIZONTAL_COUNT % 2 != 0) {
            // The column is position modulo GRID_HORIZONTAL_COUNT. Cards in odd columns get a top
            // padding so that alternate columns sit lower; for example, a position one past a
            // multiple of the count is column 1 and is padded.
            holder.feedDiscoverCard
                    .setPadding(0,
                            context.getResources().getDimensionPixelSize(R.dimen.feed_discover_vertical_margin),
                            0, 0);
        } else {
            // Cleared explicitly because a recycled holder may still carry the padding from an odd
            // column.
            holder.feedDiscoverCard.setPadding(0, 0, 0, 0);
        }

        // Cards that are not active are reset to the covered state; the active card keeps whatever
        // overlay and spinner state its playback set.
        if(position != activePosition) {
            holder.feedDiscoverOverlay.setVisibility(View.VISIBLE);
            holder.feedDiscoverProgress.setVisibility(View.INVISIBLE);
        }

        holder.feedDiscoverCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is replaced on each bind, so it opens the position of the holder's
                // latest bind.
                goToFeed(pages, position);

                FirebaseLogEvent.getInstance(context)
                        .sendFirebaseEvent("click_page_from_feed");
            }
        });
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Swaps the backing list and rebinds every item; activePosition is left unchanged.
     */
    public void changeDataSet(ArrayList<Page> pages) {
        this.pages = pages;
        this.notifyDataSetChanged();
    }



    private void goToFeed(ArrayList<Page> pages, int position) {
        Intent intent = new Intent(context, StackedActivity.class);

        intent.putExtra("magg fragment type tag", StackedActivity.FEED_TYPE);
        intent.putExtra("magg activated tab tag", 0);
        intent.putExtra("magg pages tag", pages);
        intent.putExtra("magg position tag", position);
        // NEW_TASK is needed because context is the application context, not an activity;
        // NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Only the subscribing mode adds the fragment's url, has-before flag and last id.
        if(((FeedDiscoverFragment) fragment).getMode() == FeedDiscoverFragment.SUBSCRIBING_MODE) {
            intent.putExtra("magg url tag", ((FeedDiscoverFragment) fragment).getUrl());
            intent.putExtra("magg has before tag", ((FeedDiscoverFragment) fragment).getHasBefore());
            intent.putExtra("magg last id tag", ((FeedDiscoverFragment) fragment).getLastId());
        }

        context.startActivity(intent);
    }

    /**
     * Records the offset and, if it maps to a new grid index, updates activePosition before
     * notifying. That order lets both the previous and the new card rebind against the new value,
     * so the previous card gets its overlay reset to visible.
     */
    public void updateRecyclerScroll(int x, int y) {
        this.x = x;
        this.y = y;

        int active = calculateActivePosition(x, y);
        int previous = activePosition;

        if(isSwitching)
            return;

        if(previous == active)
            return;

        isSwitching = true;
        activePosition = active;
        notifyItemChanged(previous);
        notifyItemChanged(active);
        isSwitching = false;
    }

    /**
     * Maps a scroll offset in pixels to a grid index. Offsets up to the grid margin give the first
     * column or row, and beyond that each full card size adds one, shifted by one. For example,
     * with margin 20 and card width 100, x = 250 gives (250 - 20) / 100 + 1 = 3. The result is row
     * * GRID_HORIZONTAL_COUNT + col.
     */
    public int calculateActivePosition(int x, int y) {
        int gridMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.feed_discover_grid_margin);
        int cardWidth = context.getResources()
                .getDimensionPixelSize(R.dimen.feed_discover_card_width);
        int cardHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.feed_discover_card_height);
        int scrollActivateMargin = context.getResources()
                .getDimensionPixelSize(R.dimen.feed_discover_scroll_activate_margin);

        int row, col;
        if (x <= gridMargin) {
            col = 0;
        } else {
            col = (x - gridMargin) / cardWidth + 1;
        }

        if (y <= gridMargin) {
            row = 0;
        } else if(y >= FeedDiscoverFragment.GRID_VERTICAL_COUNT * cardHeight + gridMargin - scrollActivateMargin - viewHeight) {
            row = FeedDiscoverFragment.GRID_VERTICAL_COUNT - 1;
        } else {
            row = (y - gridMargin)/ cardHeight + 1;
        }

        return row * FeedDiscoverFragment.GRID_HORIZONTAL_COUNT + col;
    }

    /**
     * Sets the active index, but a full rebind follows only when the list holds exactly 49 pages;
     * otherwise the caller has to refresh the affected items.
     */
    public void updateActivePosition(int active) {
        activePosition = active;
        if(getItemCount() == 49)
            notifyDataSetChanged();
    }

    /**
     * For callers that rebind items themselves; no holder changes until its next bind or surface
     * callback.
     */
    public void updateActivePositionWithoutNotify(int active) {
        activePosition = active;
    }
}
