/*
 * Builds and runs a floating lyrics window whose views and state live in static fields shared by
 * every method. showOverlay must run first: it stores the context, builds the views, layout params
 * and window, and shows the window's dialog. removeOverlay dismisses the window and drops the
 * views but keeps the settings. Incoming state goes through applyState and settings-panel edits
 * through changeSetting; both end in updateViews, which copies the state onto the existing views
 * and into the window's touch flag. setControlsVisible and setCompact switch among bare lyrics,
 * control rows and settings panel, re-clamping the window each time.
 */
package lyrics.overlay;

import app.bridge.EventDispatcher;

import callbacks.ActionCallback;

import channel.PlatformCall;

import com.mesting.music.R;

import layout.ReLayoutRunnable;

import window.FloatingWindow;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class LyricsOverlay {

    /**
     * Set by showOverlay; dp falls back to density 1, and clampToScreen and setCompact skip or
     * fall back, while it is null.
     */
    public static Context context;

    /**
     * Receives outgoing event maps; while it is null, sendAction and sendSettings do nothing.
     */
    public static EventDispatcher eventChannel;

    /**
     * Eight text colors offered as swatches in the settings panel, in this order from left to
     * right.
     */
    public static final int[] accentColors = {
            Color.WHITE,
            Color.rgb(255, 212, 92),
            Color.rgb(255, 127, 160),
            Color.rgb(112, 226, 255),
            Color.rgb(140, 255, 181),
            Color.rgb(201, 167, 255),
            Color.rgb(255, 157, 113),
            Color.rgb(126, 169, 255)
    };

    /**
     * Fetched by showOverlay; the blur listener calls go through the FloatingWindow's own
     * windowManager field instead.
     */
    public static WindowManager windowManager;

    /**
     * Window hosting rootLayout; null before showOverlay and after removeOverlay, so every use
     * checks it first.
     */
    public static FloatingWindow overlay;

    /**
     * The view fields below are built by showOverlay and nulled by removeOverlay; methods
     * null-check each one before use.
     */
    public static OverlayRootView rootLayout;

    /**
     * Holds the settings panel, not the lyric lines; it is visible only while compact is true.
     */
    public static LinearLayout compactLayout;

    public static LinearLayout controlsLayout;

    /**
     * Stacks controlsLayout above miniLayout at the bottom of the root.
     */
    public static LinearLayout bottomLayout;

    public static View handleView;

    /**
     * Row of favorite, lock, settings and close buttons, shown and hidden together with
     * controlsLayout.
     */
    public static LinearLayout miniLayout;

    /**
     * Holds the title and artist lines; it is visible only while compact is false.
     */
    public static LinearLayout expandedLayout;

    /**
     * Current lyric line; updateViews also copies its text into lyricView.
     */
    public static TextView titleView;

    /**
     * Holds the "next" text from applyState, but setControlsVisible hides it on every call.
     */
    public static TextView artistView;

    public static TextView playPauseButton;

    public static TextView lockButton;

    public static TextView previousButton;

    public static TextView favoriteButton;

    /**
     * Preview line of the settings panel; it mirrors titleView's text, size and color.
     */
    public static TextView lyricView;

    public static TextView fontSizeLabel;

    /**
     * Progress is fontSize minus 14, so its 0..20 range covers 14..34sp.
     */
    public static SeekBar fontSizeSeekBar;

    public static Switch lockSwitch;

    /** Color swatches of the settings panel: pairs of color and swatch view. */
    public static final ArrayList<Pair<Integer, TextView>> swatchViews = new ArrayList<>();

    /**
     * Window params shared by all layout code; with gravity TOP|START, x and y are the window's
     * top-left offset in pixels.
     */
    public static WindowManager.LayoutParams layoutParams;

    /**
     * True from showOverlay until removeOverlay; setCompact ignores calls while it is false.
     */
    public static boolean active;
    /**
     * True while the settings panel replaces the lyric lines.
     */
    public static boolean compact;
    public static boolean controlsVisible;
    /**
     * When true, the window gets FLAG_NOT_TOUCHABLE, the previous button is disabled, and the
     * controls and settings panel cannot be opened.
     */
    public static boolean locked;
    /**
     * Picks the play or pause icon; applyState resets it to false when the key is missing.
     */
    public static boolean playing;
    public static boolean favorite;
    /**
     * True only while updateViews sets the seek bar and switch, so their listeners' changeSetting
     * calls return without acting.
     */
    public static boolean updatingUi;
    /**
     * Text size in sp for the title and preview; applyState clamps it and the seek bar can only
     * give 14..34.
     */
    public static float fontSize = 17f;
    /**
     * ARGB color of the title and preview; the artist line uses the same RGB with its own alpha.
     */
    public static int textColor = Color.WHITE;
    /**
     * Raised for each lyric swap and on removal; each swap passes its value to LyricSwapAction.
     */
    public static long animationSeq;
    /**
     * Empty means no lyric has been shown yet, so the next applyState sets the text without
     * animating.
     */
    public static String currentTitle = "";
    public static String nextTitle = "";

    /**
     * Copies every static setting onto whichever views exist, then sets the window's touch flag;
     * views that are null are skipped, so calling it before showOverlay or after removeOverlay
     * changes nothing visible.
     */
    public static void updateViews() {
        if (titleView != null) {
            titleView.setTextSize(fontSize);
        }
        if (artistView != null) {
            // The artist line is 4sp smaller than the title but never below 11sp; fontSize 14
            // gives 11 and 20 gives 16.
            artistView.setTextSize(fontSize - 4 < 11f ? 11f : fontSize - 4);
        }
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        if (artistView != null) {
            // Keeps textColor's RGB and replaces its alpha with 0x91; for example 0xFFFFD45C
            // becomes 0x91FFD45C.
            artistView.setTextColor((textColor & 0x00FFFFFF) | 0x91000000);
        }
        if (titleView != null) {
            titleView.setShadowLayer(dp(1), 0, dp(1), Color.parseColor("#8F000000"));
        }
        if (artistView != null) {
            artistView.setShadowLayer(dp(1), 0, dp(1), Color.parseColor("#73000000"));
        }
        if (lyricView != null) {
            // The preview copies the title's text, and uses a fixed placeholder when the title is
            // missing.
            lyricView.setText(titleView != null && titleView.getText() != null ? titleView.getText() : "\u8ba9\u97f3\u4e50\u505c\u7559\u5728\u684c\u9762");
        }
        if (lyricView != null) {
            lyricView.setTextSize(fontSize);
        }
        if (lyricView != null) {
            lyricView.setTextColor(textColor);
        }
        if (fontSizeLabel != null) {
            // Rounded to whole sp; 17.0 shows as "17sp".
            fontSizeLabel.setText(MathKt.roundToInt(fontSize) + "sp");
        }
        if (lockButton != null) {
            // A tinted pill marks the locked state; unlocked gets a fully transparent background.
            lockButton.setBackground(locked ? createRoundedBackground("#330A84FF", "#550A84FF", 999) : createRoundedBackground("#00000000", "#00000000", 999));
        }
        if (lockButton != null) {
            lockButton.setCompoundDrawablesRelativeWithIntrinsicBounds(locked ? R.drawable.ic_locked : R.drawable.ic_unlocked, 0, 0, 0);
        }
        if (lockButton != null) {
            lockButton.setContentDescription(locked ? "\u684c\u9762\u6b4c\u8bcd\u5df2\u9501\u5b9a" : "\u9501\u5b9a\u684c\u9762\u6b4c\u8bcd");
        }
        if (previousButton != null) {
            previousButton.setEnabled(!locked);
        }
        if (previousButton != null) {
            previousButton.setAlpha(locked ? 0.28f : 1.0f);
        }
        if (favoriteButton != null) {
            favoriteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite, 0, 0, 0);
        }
        if (favoriteButton != null) {
            favoriteButton.setCompoundDrawableTintList(ColorStateList.valueOf(favorite ? Color.parseColor("#FFCC3F56") : Color.WHITE));
        }
        if (favoriteButton != null) {
            favoriteButton.setContentDescription(favorite ? "\u53d6\u6d88\u6536\u85cf\u5f53\u524d\u6b4c\u66f2" : "\u6536\u85cf\u5f53\u524d\u6b4c\u66f2");
        }
        // Without this guard, setProgress and setChecked would fire listeners that call
        // changeSetting, which would run updateViews again and resend the settings.
        updatingUi = true;
        if (fontSizeSeekBar != null) {
            // For example, fontSize 17 gives progress 3.
            fontSizeSeekBar.setProgress(MathKt.roundToInt(fontSize - 14));
        }
        if (lockSwitch != null) {
            lockSwitch.setChecked(locked);
        }
        updatingUi = false;
        for (Pair<Integer, TextView> item : swatchViews) {
            int color = item.getFirst();
            TextView swatch = item.getSecond();
            // Only RGB is compared, so a color from applyState with another alpha still marks its
            // swatch.
            boolean selected = (color & 0x00FFFFFF) == (textColor & 0x00FFFFFF);
            swatch.setText(selected ? "\u2713" : "");
            // Each call builds a fresh drawable: the selected swatch gets a check mark and a 3dp
            // white ring, the others a 1dp faint ring.
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(color);
            background.setStroke(dp(selected ? 3 : 1), selected ? Color.WHITE : Color.parseColor("#35FFFFFF"));
            swatch.setBackground(background);
        }
        WindowManager.LayoutParams params = layoutParams;
        OverlayRootView root = rootLayout;
        if (params != null && root != null) {
            // A locked overlay lets touches pass through to the windows below
            if (locked) {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            // Any throwable from applyLayoutParams is caught and dropped, so callers carry on.
            try {
                if (overlay != null) {
                    overlay.applyLayoutParams(params);
                }
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
    }

    /** Keeps the overlay inside the screen, clear of the status and navigation bars. */
    public static void clampToScreen(View view, WindowManager.LayoutParams params) {
        // Without a context there are no display metrics, so params stay unchanged.
        if (context == null) {
            return;
        }
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int margin = dp(6);

        // Prefers the laid-out width, then params.width; WRAP_CONTENT and MATCH_PARENT are
        // negative, so they count as 0.
        int actualWidth = 0;
        if (view.getWidth() > 0) {
            actualWidth = view.getWidth();
        } else if (params.width > 0) {
            actualWidth = params.width;
        }
        // Prefers the laid-out height, then the measured height, else 0.
        int actualHeight = 0;
        if (view.getHeight() > 0) {
            actualHeight = view.getHeight();
        } else if (view.getMeasuredHeight() > 0) {
            actualHeight = view.getMeasuredHeight();
        }

        final Resources resources = context.getResources();
        // System status bar height from the platform dimen resource, or 0 when it is not found;
        // the navigation bar below works the same way.
        int statusBarId;
        final int statusBar = resources != null
                && (statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")) > 0
                ? resources.getDimensionPixelSize(statusBarId) : 0;
        int navBarId;
        final int navBar = resources != null
                && (navBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android")) > 0
                ? resources.getDimensionPixelSize(navBarId) : 0;
        // At density 3 the margin is 18px; on a 1080px screen a 1000px-wide window gets maxX 62,
        // so x is held within 18..62.
        final int minX = margin;
        final int maxX = metrics.widthPixels - actualWidth - margin;
        final int minY = statusBar + margin;
        final int maxY = metrics.heightPixels - actualHeight - navBar - margin;
        // If the window is wider or taller than the room, max falls below min; it is raised to min
        // so coerceIn does not throw and the window sits at the top-left margin.
        params.x = RangesKt.coerceIn(params.x, minX, maxX < minX ? minX : maxX);
        params.y = RangesKt.coerceIn(params.y, minY, maxY < minY ? minY : maxY);
    }

    /**
     * Builds one round icon button for id; icon, tint and description follow playing, locked and
     * favorite as they are at build time, and updateViews and applyState refresh some of them
     * later.
     */
    public static TextView createControlButton(Context ctx, String id) {
        final TextView button = new TextView(ctx);
        button.setText("");
        // Empty text at 1sp, so the button shows only its compound drawable icon.
        button.setTextSize(1.0f);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setIncludeFontPadding(false);
        final int icon = (switch (id) {
            case "previous" -> R.drawable.ic_previous;
            case "playPause" -> playing ? R.drawable.ic_pause : R.drawable.ic_play;
            case "next" -> R.drawable.ic_next;
            case "settings" -> R.drawable.ic_settings;
            case "lock" -> locked ? R.drawable.ic_locked : R.drawable.ic_unlocked;
            case "close" -> R.drawable.ic_close;
            case "favorite" -> favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite;
            // Unknown ids get no icon, and their description is the id itself.
            default -> 0;
        });
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        // Only the favorite button, while favorite is true, gets the red tint; every other icon is
        // white.
        button.setCompoundDrawableTintList(ColorStateList.valueOf(id.equals("favorite") && favorite ? Color.parseColor("#FFCC3F56") : Color.WHITE));
        button.setContentDescription(switch (id) {
            case "playPause" -> "\u64ad\u653e\u6216\u6682\u505c";
            case "previous" -> "\u4e0a\u4e00\u9996";
            case "next" -> "\u4e0b\u4e00\u9996";
            case "settings" -> "\u8bbe\u7f6e\u6b4c\u8bcd\u5b57\u4f53\u5927\u5c0f\u548c\u989c\u8272";
            case "lock" -> "\u9501\u5b9a\u684c\u9762\u6b4c\u8bcd";
            case "close" -> "\u5173\u95ed\u684c\u9762\u6b4c\u8bcd";
            case "favorite" -> favorite ? "\u53d6\u6d88\u6536\u85cf\u5f53\u524d\u6b4c\u66f2" : "\u6536\u85cf\u5f53\u524d\u6b4c\u66f2";
            default -> id;
        });
        button.setBackground(createRoundedBackground("#00000000", "#00000000", 999));
        // playPause is 50dp square with 3dp side margins; every other id is 48dp with 1dp margins.
        final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(id.equals("playPause") ? 50 : 48), dp(id.equals("playPause") ? 50 : 48));
        layout.setMarginStart(dp(id.equals("playPause") ? 3 : 1));
        layout.setMarginEnd(dp(id.equals("playPause") ? 3 : 1));
        button.setLayoutParams(layout);
        // Each button gets a drag listener and a click listener keyed by its id.
        button.setOnTouchListener(new DragTouchListener());
        button.setOnClickListener(new ControlClickListener(ctx, id));
        return button;
    }

    /**
     * Multiplies by display density and rounds; at density 2.75, dp(6) is 16.5, which rounds to
     * 17. With no context the density is taken as 1.
     */
    public static int dp(int value) {
        return MathKt.roundToInt(value * ((context == null || context.getResources() == null || (context.getResources().getDisplayMetrics()) == null) ? 1.0f :
                (context.getResources().getDisplayMetrics()).density));
    }

    /**
     * Sends a one-entry map {"action": action}; it is dropped while eventChannel is null.
     */
    public static void sendAction(String action) {
        if (eventChannel == null) {
            return;
        }
        eventChannel.dispatch(Collections.singletonMap("action", action));
    }

    /**
     * Sends the current font size, color and lock state as one settingsChanged map; nothing is
     * sent while eventChannel is null.
     */
    public static void sendSettings() {
        if (eventChannel == null) {
            return;
        }
        eventChannel.dispatch(MapsKt.mapOf(new Pair[]{
                new Pair<>("action", "settingsChanged"),
                new Pair<>("fontSize", (double) fontSize),
                new Pair<>("textColor", String.format("#%08X", textColor & 0xFFFFFFFFL)),
                new Pair<>("locked", locked)
        }));
    }

    /**
     * Builds every view of the overlay, puts them in a new floating window and shows it. The
     * controls start hidden and the lyric lines expanded.
     */
    public static void showOverlay(Context ctx) {
        // Stored first, because dp and createRoundedBackground below need its density.
        context = ctx;
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final OverlayRootView root = new OverlayRootView(ctx);
        root.setOnTouchListener(new DragTouchListener());
        // The root's click listener uses the id "root".
        root.setOnClickListener(new ControlClickListener(ctx, "root"));
        rootLayout = root;

        handleView = new View(ctx);
        handleView.setBackground(createRoundedBackground("#66FFFFFF", "#00000000", 999));
        final LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(8);
        handleView.setLayoutParams(handleParams);

        expandedLayout = new LinearLayout(ctx);
        expandedLayout.setOrientation(LinearLayout.VERTICAL);
        // Built at fontSize and fontSize minus 4; updateViews later applies the 11sp floor to the
        // artist line.
        titleView = createLyricLine(ctx, fontSize, true);
        artistView = createLyricLine(ctx, fontSize - 4, false);
        expandedLayout.addView(titleView);
        expandedLayout.addView(artistView);

        // The settings panel: a preview line, the font size, the colors, the lock switch and the
        // done button.
        compactLayout = new LinearLayout(ctx);
        compactLayout.setOrientation(LinearLayout.VERTICAL);
        lyricView = createLyricLine(ctx, fontSize, true);
        compactLayout.addView(lyricView);
        final LinearLayout sizeRow = new LinearLayout(ctx);
        sizeRow.setGravity(Gravity.CENTER_VERTICAL);
        sizeRow.addView(createLabel(ctx, "\u5b57\u4f53\u5927\u5c0f", 13, Color.WHITE, false));
        fontSizeSeekBar = new SeekBar(ctx);
        // Progress is the offset from 14sp, so 0..20 covers 14..34sp.
        fontSizeSeekBar.setMax(20);
        fontSizeSeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move sets fontSize to 14 plus progress through changeSetting, which skips
                // the change while updateViews is moving the bar.
                changeSetting(() -> fontSize = 14f + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sizeRow.addView(fontSizeSeekBar);
        fontSizeLabel = createLabel(ctx, "", 13, Color.WHITE, true);
        sizeRow.addView(fontSizeLabel);
        compactLayout.addView(sizeRow);
        final LinearLayout swatchRow = new LinearLayout(ctx);
        swatchRow.setGravity(Gravity.CENTER);
        // One swatch per accent color; a click sets textColor to that color, and the pair is
        // recorded so updateViews can mark the selected one.
        for (final int color : accentColors) {
            final TextView swatch = createLabel(ctx, "", 13, Color.BLACK, true);
            swatch.setGravity(Gravity.CENTER);
            final LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(dp(28), dp(28));
            swatchParams.setMarginStart(dp(3));
            swatchParams.setMarginEnd(dp(3));
            swatch.setLayoutParams(swatchParams);
            swatch.setOnClickListener(v -> changeSetting(() -> textColor = color));
            swatchRow.addView(swatch);
            swatchViews.add(new Pair<>(color, swatch));
        }
        compactLayout.addView(swatchRow);
        lockSwitch = new Switch(ctx);
        lockSwitch.setText("\u9501\u5b9a\u684c\u9762\u6b4c\u8bcd");
        lockSwitch.setTextColor(Color.WHITE);
        // Goes through changeSetting, so turning the lock on also closes this panel and hides the
        // controls.
        lockSwitch.setOnCheckedChangeListener((button, checked) -> changeSetting(() -> locked = checked));
        compactLayout.addView(lockSwitch);
        // The done button leaves the settings panel through setCompact(false).
        compactLayout.addView(createActionButton(ctx, "\u5b8c\u6210", () -> setCompact(false)));
        // The panel starts hidden; setCompact shows it.
        compactLayout.setVisibility(View.GONE);

        // The control row, with the mini row (favorite, lock, settings, close) below it.
        controlsLayout = new LinearLayout(ctx);
        controlsLayout.setGravity(Gravity.CENTER);
        previousButton = createControlButton(ctx, "previous");
        playPauseButton = createControlButton(ctx, "playPause");
        controlsLayout.addView(previousButton);
        controlsLayout.addView(playPauseButton);
        controlsLayout.addView(createControlButton(ctx, "next"));
        miniLayout = new LinearLayout(ctx);
        miniLayout.setGravity(Gravity.CENTER);
        favoriteButton = createControlButton(ctx, "favorite");
        lockButton = createControlButton(ctx, "lock");
        miniLayout.addView(favoriteButton);
        miniLayout.addView(lockButton);
        miniLayout.addView(createControlButton(ctx, "settings"));
        miniLayout.addView(createControlButton(ctx, "close"));
        bottomLayout = new LinearLayout(ctx);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomLayout.addView(controlsLayout);
        bottomLayout.addView(miniLayout);

        root.addView(handleView);
        root.addView(expandedLayout);
        root.addView(compactLayout);
        root.addView(bottomLayout);

        // The window's dialog gets root as its content and cannot be canceled.
        final FloatingWindow window = new FloatingWindow(ctx);
        overlay = window;
        final Dialog dialog = (Dialog) window.dialog;
        dialog.setContentView(root);
        dialog.setCancelable(false);
        final int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        // At most 376dp, else the screen less 6dp per side; at density 3 on a 1080px screen that
        // is min(1128, 1044) = 1044px.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                computeWidth(screenWidth, 376, 6),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Centered across the screen, 96dp from the top; with the 1044px width above, x is (1080 -
        // 1044) / 2 = 18.
        params.x = Math.max(0, (screenWidth - params.width) / 2);
        params.y = dp(96);
        layoutParams = params;
        // From API 31, the window's clock is registered as the cross-window blur listener, and
        // window.active records this so removeOverlay unregisters it.
        if (Build.VERSION.SDK_INT >= 31) {
            ((WindowManager) window.windowManager).addCrossWindowBlurEnabledListener((BlurEnabledListener) window.clock);
            window.active = true;
        }
        window.applyStyle(compact);
        window.applyLayoutParams(params);
        dialog.show();
        active = true;
        // Hiding the controls sets the lyrics-only padding and clamps the window; updateViews then
        // applies the stored settings.
        setControlsVisible(false);
        updateViews();
    }

    /**
     * A change from the settings panel or the lock button; ignored while updateViews sets the
     * widgets from code.
     */
    public static void changeSetting(Runnable change) {
        if (updatingUi) {
            return;
        }
        change.run();
        // Turning the lock on closes the panel and the controls before the views refresh and the
        // new settings are sent.
        hideControlsWhenLocked();
        updateViews();
        sendSettings();
    }

    /** Dismisses the overlay window and forgets all of its views and state. */
    public static void removeOverlay() {
        // With no root there is nothing shown, so a second call does nothing.
        if (rootLayout == null) {
            return;
        }
        // The raised value no longer matches the seq that any pending LyricSwapAction was given.
        animationSeq += 1L;
        if (titleView != null) {
            ViewPropertyAnimator animator = titleView.animate();
            if (animator != null) {
                animator.cancel();
            }
        }
        if (artistView != null) {
            ViewPropertyAnimator animator = artistView.animate();
            if (animator != null) {
                animator.cancel();
            }
        }
        FloatingWindow floatingWindow = overlay;
        if (floatingWindow != null) {
            // Unregisters only when showOverlay registered the listener, that is on API 31 and
            // above.
            if (Build.VERSION.SDK_INT >= 31 && floatingWindow.active) {
                ((WindowManager) floatingWindow.windowManager).removeCrossWindowBlurEnabledListener((BlurEnabledListener) floatingWindow.clock);
            }
            floatingWindow.active = false;
            ((Dialog) floatingWindow.dialog).dismiss();
        }
        overlay = null;
        rootLayout = null;
        expandedLayout = null;
        controlsLayout = null;
        bottomLayout = null;
        handleView = null;
        miniLayout = null;
        compactLayout = null;
        titleView = null;
        artistView = null;
        playPauseButton = null;
        lockButton = null;
        previousButton = null;
        favoriteButton = null;
        lyricView = null;
        fontSizeLabel = null;
        fontSizeSeekBar = null;
        lockSwitch = null;
        swatchViews.clear();
        layoutParams = null;
        // fontSize, textColor, locked, playing and favorite are not reset, so they carry over to
        // the next showOverlay.
        controlsVisible = false;
        compact = false;
        currentTitle = "";
        nextTitle = "";
        active = false;
    }

    /**
     * Builds a centered, full-width lyric line of at most two lines; it stays white until
     * updateViews applies textColor.
     */
    public static TextView createLyricLine(Context ctx, float size, boolean bold) {
        final TextView line = new TextView(ctx);
        line.setTextSize(size);
        line.setTextColor(Color.WHITE);
        line.setGravity(Gravity.CENTER);
        line.setMaxLines(2);
        line.setIncludeFontPadding(false);
        // Adds 2dp and a 1.04 multiplier to the line spacing.
        line.setLineSpacing(dp(2), 1.04f);
        line.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return line;
    }

    /** Width in pixels: at most maxDp, otherwise the screen width less marginDp on each side, never below 1dp. */
    public static int computeWidth(int screenWidth, int maxDp, int marginDp) {
        // At density 2 on a 720px screen with 376 and 6: max is 752, available is 720 - 24 = 696,
        // so the result is 696.
        final int max = dp(maxDp);
        final int available = screenWidth - dp(marginDp * 2);
        final int min = dp(1);
        return Math.min(max, available < min ? min : available);
    }

    /**
     * Radius is given in dp and rounded; 999 gives fully round ends. Both color strings go through
     * Color.parseColor, which throws IllegalArgumentException on a format it cannot read.
     */
    public static GradientDrawable createRoundedBackground(String color, String stroke, float radius) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(MathKt.roundToInt(radius)));
        background.setColor(Color.parseColor(color));
        background.setStroke(dp(1), Color.parseColor(stroke));
        return background;
    }

    public static void setControlsVisible(boolean visible) {
        // A locked overlay cannot show its controls, but hiding always goes ahead.
        if (visible && locked) {
            return;
        }
        // Animates only a real change, and only when animators are enabled (always assumed below
        // API 26).
        if (controlsVisible != visible) {
            if (rootLayout != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())) {
                AutoTransition transition = new AutoTransition();
                transition.setDuration(240);
                TransitionManager.beginDelayedTransition(rootLayout, transition);
            }
        }
        controlsVisible = visible;
        if (controlsLayout != null) {
            controlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (handleView != null) {
            handleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (miniLayout != null) {
            miniLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // On every call both lines are centered and the artist line is hidden, whatever the value
        // of visible.
        if (titleView != null) {
            titleView.setGravity(Gravity.CENTER);
        }
        if (artistView != null) {
            artistView.setGravity(Gravity.CENTER);
        }
        if (artistView != null) {
            artistView.setVisibility(View.GONE);
        }
        if (rootLayout != null) {
            // 12dp sides and 4dp top and bottom when only lyrics show; 16dp and 12dp when the
            // controls or the settings panel show.
            rootLayout.setPadding(dp(!visible && !compact ? 12 : 16), dp(!visible && !compact ? 4 : 12), dp(!visible && !compact ? 12 : 16), dp(!visible && !compact ? 4 : 12));
        }
        if (rootLayout != null) {
            rootLayout.setBackground(null);
        }
        if (overlay != null) {
            overlay.applyStyle(compact);
        }
        if (bottomLayout != null) {
            bottomLayout.setBackground(null);
        }
        WindowManager.LayoutParams params;
        OverlayRootView root = rootLayout;
        if (root != null && (params = layoutParams) != null) {
            // Clamps to the current size and applies the params; a ReLayoutRunnable is then posted
            // to root and later runs on its thread with the same root and params.
            clampToScreen(root, params);
            try {
                if (overlay != null) {
                    overlay.applyLayoutParams(params);
                }
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            root.post(new ReLayoutRunnable(2, root, params));
        }
    }

    public static void setCompact(boolean nextCompact) {
        // Locking blocks opening the panel, but not closing it.
        if (nextCompact && locked) {
            return;
        }
        // Does nothing before showOverlay, after removeOverlay, or when the requested mode is
        // already set.
        if (!active || compact == nextCompact) {
            return;
        }
        if (nextCompact) {
            // Opening the panel shows the controls first; the call at the end repeats this once
            // compact is set.
            setControlsVisible(true);
        }
        compact = nextCompact;
        if (compactLayout != null) {
            compactLayout.setVisibility(nextCompact ? View.VISIBLE : View.GONE);
        }
        if (expandedLayout != null) {
            expandedLayout.setVisibility(nextCompact ? View.GONE : View.VISIBLE);
        }
        Resources resources;
        DisplayMetrics metrics;
        // Falls back to dp(360), which is 360 with no context.
        final int screenWidth = context != null && (resources = context.getResources()) != null
                && (metrics = resources.getDisplayMetrics()) != null ? metrics.widthPixels : dp(360);
        WindowManager.LayoutParams params = layoutParams;
        if (params != null) {
            // The panel is at most 360dp with 10dp margins, the lyrics 376dp with 6dp; at density
            // 3 on 1080px the panel gets min(1080, 1020) = 1020 and x = 30.
            params.width = nextCompact ? computeWidth(screenWidth, 360, 10) : computeWidth(screenWidth, 376, 6);
            // Center horizontally, never off the left edge
            final int x = (screenWidth - params.width) / 2;
            params.x = x >= 0 ? x : 0;
        }
        OverlayRootView root = rootLayout;
        if (root != null && params != null) {
            clampToScreen(root, params);
            try {
                if (overlay != null) {
                    overlay.applyLayoutParams(params);
                }
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            root.post(new ReLayoutRunnable(2, root, params));
        }
        // Re-applies the current visibility so padding and style pick up the new compact value.
        setControlsVisible(controlsVisible);
        updateViews();
    }

    /**
     * Builds a pill-shaped bold text button whose clicks go to callback through an
     * ActionClickListener.
     */
    public static TextView createActionButton(Context ctx, String text, ActionCallback callback) {
        final TextView button = new TextView(ctx);
        button.setText(text);
        button.setTextSize(13);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(createRoundedBackground("#1AFFFFFF", "#30FFFFFF", 999));
        button.setOnClickListener(new ActionClickListener(callback));
        return button;
    }

    public static TextView createLabel(Context ctx, String text, float size, int color, boolean bold) {
        final TextView label = new TextView(ctx);
        label.setText(text);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return label;
    }

    /** Applies the lyric lines, playback state and settings carried by the call's argument map. */
    public static void applyState(PlatformCall call) {
        final Object arguments = call.arguments;
        // Arguments that are not a map are ignored entirely.
        final Map map = arguments instanceof Map ? (Map) arguments : null;
        if (map == null) {
            return;
        }
        final Object currentValue = map.get("current");
        final String currentText = currentValue instanceof String ? (String) currentValue : null;
        // A missing or non-string "current" falls back to a fixed default title; a missing "next"
        // becomes empty.
        final String current = currentText == null ? "Mesting \u97f3\u4e50" : currentText;
        final Object nextValue = map.get("next");
        final String nextText = nextValue instanceof String ? (String) nextValue : null;
        final String next = nextText == null ? "" : nextText;
        final TextView title = titleView;
        if (title != null) {
            final TextView artist = artistView;
            if (artist != null) {
                // The first text after showOverlay or removal is placed at once, fully visible and
                // unshifted.
                if (currentTitle.length() == 0) {
                    currentTitle = current;
                    nextTitle = next;
                    title.setText(current);
                    artist.setText(next);
                    title.setAlpha(1f);
                    artist.setAlpha(1f);
                    title.setTranslationY(0f);
                    artist.setTranslationY(0f);
                } else if (current.equals(currentTitle)) {
                    if (!next.equals(nextTitle)) {
                        nextTitle = next;
                        artist.setText(next);
                    }
                } else {
                    // Fade both lines up and out, then swap in the new text
                    final long seq = animationSeq += 1L;
                    final float offset = dp(7);
                    // Any running animation is canceled, then both lines fade out while rising 7dp
                    // over 120ms.
                    title.animate().cancel();
                    artist.animate().cancel();
                    artist.animate().alpha(0f).translationY(-offset).setDuration(120L).start();
                    title.animate().alpha(0f).translationY(-offset).setDuration(120L)
                            .withEndAction(new LyricSwapAction(seq, current, next, title, artist, offset)).start();
                }
            }
        }
        final Object playingValue = map.get("playing");
        final Boolean playingFlag = playingValue instanceof Boolean ? (Boolean) playingValue : null;
        // A missing or non-boolean "playing" means false, while favorite and locked keep their
        // previous values.
        playing = playingFlag != null ? playingFlag.booleanValue() : false;
        final Object favoriteValue = map.get("favorite");
        final Boolean favoriteFlag = favoriteValue instanceof Boolean ? (Boolean) favoriteValue : null;
        favorite = favoriteFlag != null ? favoriteFlag.booleanValue() : favorite;
        if (playPauseButton != null) {
            playPauseButton.setCompoundDrawablesRelativeWithIntrinsicBounds(playing ? R.drawable.ic_pause : R.drawable.ic_play, 0, 0, 0);
        }
        final Object lockedValue = map.get("locked");
        final Boolean lockedFlag = lockedValue instanceof Boolean ? (Boolean) lockedValue : null;
        locked = lockedFlag != null ? lockedFlag.booleanValue() : locked;
        final Object sizeValue = map.get("fontSize");
        final Number sizeNumber = sizeValue instanceof Number ? (Number) sizeValue : null;
        // Clamped to 14..34sp: 40 becomes 34 and 10 becomes 14; a missing or non-number value
        // keeps the current size.
        float size = sizeNumber != null ? sizeNumber.floatValue() : fontSize;
        if (size < 14f) {
            size = 14f;
        } else if (size > 34f) {
            size = 34f;
        }
        fontSize = size;
        final Object colorValue = map.get("textColor");
        final String colorText = colorValue instanceof String ? (String) colorValue : null;
        if (colorText != null) {
            Object parsed;
            // An unreadable color string makes parseColor throw; the failure is kept, so color
            // stays null and textColor is unchanged.
            try {
                parsed = Color.parseColor(colorText);
            } catch (Throwable e) {
                parsed = ResultKt.createFailure(e);
            }
            final Integer color = (Integer) (!(parsed instanceof Result.Failure) ? parsed : null);
            if (color != null) {
                textColor = color.intValue();
            }
        }
        // A newly locked state closes the panel and hides the controls before the views refresh;
        // unlike changeSetting, nothing is sent back.
        hideControlsWhenLocked();
        updateViews();
    }

    /** Leaves the settings panel and hides the controls when the overlay is locked. */
    public static void hideControlsWhenLocked() {
        // Does nothing while unlocked; the panel is closed first because setCompact re-applies the
        // visibility, and the controls are hidden after it.
        if (locked) {
            if (compact) {
                setCompact(false);
            }
            setControlsVisible(false);
        }
    }
}
