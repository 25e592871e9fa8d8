/*
 * A TextView that draws a pill-shaped badge over its own content, shows a top icon and opens
 * FeaturedAppActivity when tapped. The constructor starts a background thread that loads the
 * featured-app list into FeaturedAppRepository, either from cached JSON in the default preferences
 * or by fetching it again. It then posts refreshBadge to the main thread. refreshBadge reads the
 * count of unclicked apps and sets the badge text and visibility, and onMeasure places the badge
 * at the top right of the centred content. While the window has focus, a repeating timer swaps the
 * top icon for a random one.
 */
package dorbera.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import dorbera.library.R;
import library.featuredapp.FeaturedAppActivity;
import library.featuredapp.FeaturedAppRepository;
import dorbera.util.Utils;
import dorbera.util.VersionUtils;

/**
 * A button that displays a badge.
 */
public final class BadgeButton extends TextView {
    /**
     * Drawn by hand in draw() rather than set as a compound drawable; its callback is this view,
     * and verifyDrawable accepts it, so invalidateSelf repaints the button.
     */
    private BadgeDrawable badge;

    private Handler mainHandler    = new Handler(getContext().getMainLooper());
    private boolean windowFocused  = false;
    private CountDownTimer iconTimer;

    private static class BadgeDrawable extends GradientDrawable {

        private TextPaint textPaint   = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        private String    text;
        /**
         * Badge height in pixels; the text size, padding and margins are all scaled from it.
         */
        private int       size        = 0;
        private boolean   visible;

        BadgeDrawable(int size, int badgeColor) {
            super();
            setColor(badgeColor);

            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(0.8f * size);

            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            if (visible) {
                super.draw(canvas);

                if (!TextUtils.isEmpty(text)) {
                    // The baseline is moved down by half of (ascent + descent), with ascent
                    // negative, to centre the glyphs vertically; for example, ascent -16 and
                    // descent 4 shift it by 6 px below the centre.
                    canvas.drawText(text, getBounds().exactCenterX(), getBounds().exactCenterY()
                            - 0.5f * (textPaint.descent() + textPaint.ascent()), textPaint);
                }
            }
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // A radius of half the height turns a square badge into a circle and a wider one into
            // a pill.
            setCornerRadius(0.5f * getBounds().height());
        }

        /**
         * Set the desired size of the frame.
         */
        void resizeBadge(int cx, int cy) {
            Rect b = getBounds();
            // Keeps the top-left corner and changes only width and height; positionBadge moves it
            // afterwards.
            setBounds(b.left, b.top, b.left + cx, b.top + cy);
            invalidateSelf();
        }

        /**
         * Positions the badge such that the current center of the badge is placed at given (cx, cy) location.
         */
        void positionBadge(int cx, int cy, int pw) {
            Rect b = getBounds();
            // Centres the badge on cx but keeps its right edge 0.2*size inside the view width pw,
            // and its top at or below 0. With size 20, width 20, pw 100 and cx 95: min(85,
            // 100-20-4) = 76.
            b.offsetTo(Math.min(cx - b.width() / 2, pw - b.width() - (int) (0.2f * size)),
                       Math.max(0, cy - b.height() / 2));
            setBounds(b);
        }

        public void setBadgeText(String text) {
            this.text = text;

            // With no text the badge becomes a small dot, 0.65 of the height on each side.
            if (TextUtils.isEmpty(text)) {
                int squareSize = (int) (size * 0.65);
                resizeBadge(squareSize, squareSize);

            } else {
                // Width is the text width plus 0.4*size of padding, but never narrower than a
                // circle; with size 20 and text 10 px wide, max(18, 20) = 20, which gives a
                // circle.
                int textWidth = Math.max((int) (textPaint.measureText(text) + 0.4 * size), size);
                resizeBadge(textWidth, size);
            }
        }

        void setBadgeVisible(boolean visible) {
            // Repaints only when visibility actually changes.
            if (this.visible != visible) {
                invalidateSelf();
            }

            this.visible = visible;
        }
    }

    public BadgeButton(Context context) {
        this(context, null);
    }

    public BadgeButton(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeButton(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int badgeColor  = Utils.getColor(context, R.color.featured_app_btnBadgeColor);
        int size        = context.getResources().getDimensionPixelOffset(R.dimen.featured_app_btnBadgeHeight);
        final SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);

        // Tells the repository, from a boolean resource, whether it runs in app mode before
        // anything reads from it.
        FeaturedAppRepository.setAppMode(context.getResources().getBoolean(R.bool.featured_app_is_app));

        badge = new BadgeDrawable(size, badgeColor);
        badge.setCallback(this);
        badge.setBadgeVisible(false);
        // Gives the badge a one-character size before the first refresh, even though it stays
        // hidden.
        badge.setBadgeText("0");

        // Keeps a top drawable set in XML; without one, setIconDrawable picks a random icon.
        setIconDrawable(getCompoundDrawables()[1]);

        // Every 4 seconds the icon is swapped for a random one while the window has focus;
        // onFinish restarts the timer, so it runs until the button is detached.
        iconTimer = new CountDownTimer(4 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                //nothing
            }
            @Override
            public void onFinish() {
                if (windowFocused) {
                    setIconDrawable(null);
                }

                start();
            }
        }.start();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, FeaturedAppActivity.class));
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast t = Toast.makeText(context, getText(), Toast.LENGTH_SHORT);
                // Places the toast near the top of the screen, 70 dp down, scaled by the display
                // density.
                t.setGravity(Gravity.TOP, 0, (int) (70 * getResources().getDisplayMetrics().density));
                t.show();
                return true;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loads only when the shared repository is still empty, so later buttons reuse the
                // list that an earlier one loaded.
                if (FeaturedAppRepository.apps.size() <= 0) {
                    String jsonData = spref.getString("sp_last_featured_app_json_data", "");
                    String key = FeaturedAppRepository.getBaseUrl();
                    // The last-seen version is stored under the base URL as its preference key,
                    // next to the cached JSON.
                    int lastVersion  = spref.getInt(key, 0);
                    int latestVersion = 0;

                    try {
                        // A parse failure leaves latestVersion at 0. A fetch then happens only
                        // when no JSON is cached or the stored version is negative.
                        latestVersion = Integer.valueOf(VersionUtils.getVersion(key));

                    } catch (NumberFormatException ignored) {}

                    if (TextUtils.isEmpty(jsonData) || lastVersion < latestVersion) {
                        jsonData = FeaturedAppRepository.fetchJson();
                        // New JSON and its version are written together, so a later start finds
                        // them matching and skips the network.
                        spref.edit()
                                .putString("sp_last_featured_app_json_data", jsonData)
                                .putInt(key, latestVersion)
                                .commit(); // blocking operation
                    }

                    FeaturedAppRepository.setAppsFromJson(jsonData);
                }

                // refreshBadge changes the view, so it is posted to the main looper and not called
                // from this worker thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshBadge();
                    }
                });
            }
        }).start();
    }

    private void refreshBadge() {
        int count = FeaturedAppRepository.countUnclicked(getContext());

        if (count > 0) {
            // When there are unclicked apps, the badge shows "N" or the count, each with equal
            // chance on every refresh.
            String badgeText = new Random().nextInt(2) == 0 ? "N": String.valueOf(count);
            badge.setBadgeText(badgeText);
            badge.setBadgeVisible(true);

        } else {
            // A hidden badge keeps the one-character "0" size, so it reappears with the same
            // footprint.
            badge.setBadgeText("0");
            badge.setBadgeVisible(false);
        }

        badge.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        badge.draw(canvas); // draw the badge on top of the button
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == badge || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts afresh a timer that an earlier detach cancelled.
        iconTimer.cancel();
        iconTimer.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the repeating timer so its onFinish no longer restarts it while the view is
        // off-screen.
        iconTimer.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int pw = getMeasuredWidth();

        if (getCompoundDrawables()[1] != null) { // text and icon
            // (iconWidth + pw) / 2 is the right edge of content centred in the view, so the badge
            // sits on that edge; with pw 200 and an icon 48 wide, cx is 124. The badge's centre
            // height is the top padding, so about half of it extends above that line.
            badge.positionBadge((getCompoundDrawables()[1].getIntrinsicWidth() + pw) / 2,
                                getPaddingTop(), pw);

        } else { // text only
            // With no icon, the width of the first text line takes the icon's place in the same
            // right-edge formula.
            badge.positionBadge((((int) getLayout().getLineWidth(0)) + pw) / 2,
                                 getPaddingTop(), pw);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        windowFocused = hasWindowFocus;
        if (hasWindowFocus) {
            // Rereads the unclicked count each time the window gains focus.
            refreshBadge();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    public BadgeButton setIconDrawable(Drawable iconDrawable) {
        // A null icon means a random one from the list below; the timer's onFinish uses this to
        // rotate icons.
        if (iconDrawable == null) {
            int[] iconRIds = new int[] {
                    R.drawable.featured_app_action_achievement,
                    R.drawable.featured_app_action_bag,
                    R.drawable.featured_app_action_balloon,
                    R.drawable.featured_app_action_game_controller_a,
                    R.drawable.featured_app_action_game_controller_b,
                    R.drawable.featured_app_action_google_play,
                    R.drawable.featured_app_action_heart,
                    R.drawable.featured_app_action_redeem,
                    R.drawable.featured_app_action_store,
                    R.drawable.featured_app_action_store_light
            };

            iconDrawable = Utils.getDrawable(getContext(), iconRIds[new Random().nextInt(iconRIds.length)]);
        }

        if (iconDrawable != null && iconDrawable.getBounds().isEmpty()) {
            // setCompoundDrawables draws with the drawable's existing bounds, so empty bounds are
            // replaced with a square whose side is the intrinsic height.
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicHeight(), iconDrawable.getIntrinsicHeight());
        }

        Drawable[] compoundDrawables = getCompoundDrawables();
        // Only the top slot changes; the left, right and bottom drawables are passed through as
        // they are.
        setCompoundDrawables(compoundDrawables[0], iconDrawable, compoundDrawables[2], compoundDrawables[3]);

        badge.invalidateSelf();

        return this;
    }
}
