/*
 * Shows a live fight HUD and a tabbed Moves/Controls card on a secondary display, all painted by
 * one custom view on a single canvas. update() hands each HUD int array to the view, which picks a
 * fighter for the Moves sheet when a match begins, keeps the array and repaints only when its
 * contents change. Each onDraw lays out the HUD, then the tab strip, then the panel, and records
 * hit rectangles as it goes. onTouchEvent tests finger-up positions against those rectangles, so
 * touches act on the layout of the most recent frame. The view's fighterIndex, pickedByHand and
 * controlsTab state is shared by setHud, drawing and touch handling.
 */
package com.telvenia.nsmbw;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * {@link Presentation} shown on a secondary display. While a match runs it gets the HUD
 * values: a 3-int header (clock) followed by 6 ints per player.
 *
 * <p>Interactive (unlike a usual Presentation): the bottom tab switches between the
 * <b>Moves</b> cheat sheet — a fighter selector cycling through the whole roster — and
 * the <b>Controls</b> card, the bindings table. Touches only change the view's own state.
 */
final class CompanionPresentation extends Presentation {

    /**
     * Built in the constructor rather than in onCreate, so update() can hand over HUD values even
     * before the dialog has been shown.
     */
    private final CompanionView view;

    CompanionPresentation(Context context, Display display) {
        super(context, display);
        view = new CompanionView(getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on and never take focus away from the main window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Non-cancelable, so the Back key does not dismiss the presentation.
        setCancelable(false);
        setContentView(view);
    }

    /** Called with the fresh HUD values; the view repaints itself. */
    void update(int[] hud) {
        // The view keeps this array and compares its contents with the previous one, repainting
        // only on a difference.
        view.setHud(hud);
    }

    /** UI state and touch handling. The whole UI is drawn here. */
    private static final class CompanionView extends View {
        /**
         * Colors are ARGB ints with full alpha.
         */
        private static final int BG = 0xFF14161C;
        private static final int CARD = 0xFF232733;
        /**
         * HUD layout: HEAD header ints, then ROW ints per player, where offset 0 is the port, 1
         * the fighter kind, 2 stocks, 3 damage in tenths of a percent and 5 a nonzero CPU flag.
         */
        private static final int HEAD = 3;
        private static final int MUTED = 0xFF8A90A0;
        private static final int PANEL = 0xFF1B1E26;
        private static final int ROW = 6;

        /**
         * Both paints are shared and reconfigured by every drawing step, so each step sets
         * alignment, color and size before it draws.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Starts empty, so the first frame shows the "No match running" panel.
         */
        private int[] hud = new int[0];
        // Index into BrawlData.roster() for the Moves cheat sheet.
        private int fighterIndex = 0;
        // True once the user picks a fighter themselves, false while auto-following
        // the in-game players: resets whenever the match stops, so that each match
        // starts on whoever is actually in play.
        private boolean pickedByHand = false;
        /**
         * Previous update's match state, so the auto-pick runs only on the transition into a
         * match.
         */
        private boolean wasInMatch = false;
        // Hit rects of the clickable cards (hand-picking a fighter), filled in drawHud().
        private final RectF[] cardRects = {new RectF(), new RectF(), new RectF(), new RectF()};
        /**
         * Parallel to cardRects: the fighter kind of each drawn card; cardCount says how many
         * entries the last frame filled.
         */
        private final int[] cardKinds = new int[4];
        private int cardCount;
        // Bottom tab; tap to switch between Moves and Controls.
        private final RectF movesTabRect = new RectF();
        private final RectF controlsTabRect = new RectF();
        /**
         * False shows the Moves sheet, true the Controls card.
         */
        private boolean controlsTab;
        // Prev/next arrows of the fighter selector.
        private final RectF prevArrow = new RectF();
        private final RectF nextArrow = new RectF();

        CompanionView(Context context) {
            super(context);
            // Every label is drawn in the bold default typeface.
            text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

        void setHud(int[] values) {
            // A null array is treated like an empty one, that is, no match.
            if (values == null) values = new int[0];
            // In a match only when at least one full player row exists: length 9 gives one player,
            // length 8 counts as no match.
            boolean inMatch = values.length >= HEAD + ROW;
            // The match just started: the Moves card follows the lowest-port player,
            // humans ranked before CPUs.
            if (inMatch && !wasInMatch && !pickedByHand) {
                int pickedKind = -1;
                int bestRank = 99;
                for (int i = HEAD; i + ROW <= values.length; i += ROW) {
                    // Rank is the port plus 10 for a CPU, so a human on port 2 (rank 2) beats a
                    // CPU on port 0 (rank 10); the strict comparison keeps the first of equal
                    // ranks.
                    int rank = values[i] + (values[i + 5] != 0 ? 10 : 0);
                    if (rank < bestRank) {
                        bestRank = rank;
                        pickedKind = values[i + 1];
                    }
                }
                // Only a kind found in the roster moves the selector; otherwise the previous
                // fighter stays.
                int index = BrawlData.indexOfKind(pickedKind);
                if (index >= 0) fighterIndex = index;
            }
            if (!inMatch) pickedByHand = false; // the next match starts auto-following again
            wasInMatch = inMatch;
            // Skips the repaint when the contents equal the stored array.
            if (Arrays.equals(hud, values)) return;
            hud = values;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            canvas.drawColor(BG);

            // Layout fractions: margin 2.5% of width (25 px on a 1000 px screen), HUD 42% of
            // height, tab strip 8%.
            float margin = width * 0.025f;
            float hudHeight = height * 0.42f;
            drawHud(canvas, margin, margin, width - margin, hudHeight);

            // Bottom card: Moves / Controls tabs over the panel.
            float tabTop = hudHeight + margin;
            float tabBottom = tabTop + height * 0.08f;
            // The two tabs split the width at the middle with one margin between them; their rects
            // are kept for hit-testing.
            movesTabRect.set(margin, tabTop, width / 2f - margin / 2f, tabBottom);
            controlsTabRect.set(width / 2f + margin / 2f, tabTop,
                    width - margin, tabBottom);
            drawTab(canvas, movesTabRect, "Moves", !controlsTab);
            drawTab(canvas, controlsTabRect, "Controls", controlsTab);

            // The panel fills the rest of the height below the tabs.
            rect.set(margin, tabBottom + margin * 0.6f, width - margin, height - margin);
            paint.setColor(PANEL);
            canvas.drawRoundRect(rect, 24, 24, paint);

            if (controlsTab) drawControls(canvas, rect);
            else drawMoves(canvas, rect);
        }

        /** The HUD: a clock row and one card per player (up to four). */
        private void drawHud(Canvas canvas, float left, float top, float right, float bottom) {
            // Cleared each frame so touches only hit cards drawn in this frame.
            cardCount = 0;
            // Trailing ints that don't make a full row are ignored: length 14 gives (14 - 3) / 6 =
            // 1 player.
            int players = hud.length >= HEAD
                    ? (hud.length - HEAD) / ROW : 0;
            if (players == 0) {
                rect.set(left, top, right, bottom);
                paint.setColor(PANEL);
                canvas.drawRoundRect(rect, 24, 24, paint);
                text.setTextAlign(Paint.Align.CENTER);
                text.setColor(Color.WHITE);
                text.setTextSize((bottom - top) * 0.16f);
                canvas.drawText("No match running", (left + right) / 2f,
                        (top + bottom) / 2f, text);
                text.setColor(MUTED);
                text.setTextSize((bottom - top) * 0.09f);
                canvas.drawText("Damage and stocks appear here during a fight",
                        (left + right) / 2f, (top + bottom) / 2f + (bottom - top) * 0.17f, text);
                return;
            }

            // Clock row, in frames: time left when the match has one, else time played.
            int timeLeft = hud[0];
            int timePlayed = hud[1];
            if (timeLeft >= 0 || timePlayed >= 0) {
                boolean countdown = timeLeft >= 0;
                int value = countdown ? timeLeft : timePlayed;
                // Frames at 60 per second become hundredths: 3725 frames give 6208, drawn as
                // "1:02.08".
                int cs = value * 100 / 60; // frames -> hundredths
                String clock = String.format(Locale.US, "%d:%02d.%02d",
                        cs / 6000, (cs / 100) % 60, cs % 100);
                float rowHeight = (bottom - top) * 0.2f;
                text.setTextAlign(Paint.Align.CENTER);
                boolean urgent = countdown && value < 600;  // < 10 s
                text.setColor(urgent ? 0xFFFF4A3A : Color.WHITE);
                text.setTextSize(rowHeight * 0.78f);
                float cx = (left + right) / 2f;
                canvas.drawText(clock, cx, top + rowHeight * 0.75f, text);
                if (!countdown) {
                    float w = text.measureText(clock);
                    text.setColor(MUTED);
                    text.setTextSize(rowHeight * 0.32f);
                    text.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText("played", cx + w / 2f + rowHeight * 0.15f,
                            top + rowHeight * 0.72f, text);
                }
                // The clock row uses 20% of the height plus a 3% gap, and the cards start below
                // it.
                top += rowHeight + (bottom - top) * 0.03f;
            }

            // Capped at four because only four hit rects exist; further players are not drawn.
            int cols = Math.min(players, 4);
            float gap = (right - left) * 0.02f;
            // Equal card widths after the gaps: 1000 px wide with four cards and 20 px gaps gives
            // (1000 - 60) / 4 = 235 px each.
            float w = ((right - left) - gap * (cols - 1)) / cols;
            for (int i = 0; i < cols; i++) {
                // Player i starts at HEAD + i * ROW, so the second player starts at index 9.
                int o = HEAD + i * ROW;
                int port = hud[o];
                int kind = hud[o + 1];
                int stocks = hud[o + 2];
                int damage = hud[o + 3];
                boolean cpu = hud[o + 5] != 0;
                float l = left + i * (w + gap);
                float r = l + w;
                rect.set(l, top, r, bottom);
                cardRects[i].set(rect);
                cardKinds[i] = kind;
                cardCount++;
                paint.setColor(CARD);
                canvas.drawRoundRect(rect, 24, 24, paint);

                // Top strip in the player's color (CPUs get a neutral one).
                int color = cpu ? MUTED : PORT_COLORS[port & 7];
                paint.setColor(color);
                rect.set(l, top, r, top + (bottom - top) * 0.06f);
                canvas.drawRoundRect(rect, 24, 24, paint);
                // Painting a plain rect over the lower half of the rounded strip squares off its
                // bottom corners.
                rect.set(l, top + (bottom - top) * 0.03f, r, top + (bottom - top) * 0.06f);
                canvas.drawRect(rect, paint);

                float cx = l + w / 2f;
                text.setTextAlign(Paint.Align.CENTER);
                text.setColor(color);
                text.setTextSize((bottom - top) * 0.11f);
                // Ports are zero-based, so port 0 is labelled P1.
                canvas.drawText(cpu ? "CPU" : "P" + (port + 1), cx,
                        top + (bottom - top) * 0.21f, text);
                text.setColor(Color.WHITE);
                fitText(BrawlData.nameOf(kind), w * 0.9f, (bottom - top) * 0.09f);
                canvas.drawText(BrawlData.nameOf(kind), cx, top + (bottom - top) * 0.33f, text);

                // Damage is in tenths: 1234 is drawn as 123% by integer division, while the color
                // uses 123.4.
                text.setColor(damageColor(damage / 10f));
                fitText(damage / 10 + "%", w * 0.92f, (bottom - top) * 0.34f);
                canvas.drawText(damage / 10 + "%", cx, top + (bottom - top) * 0.70f, text);

                if (stocks > 0) {
                    // Each dot takes 2r plus a 0.7r gap, so the radius is limited by both 4.5% of
                    // the card height and the card width; three stocks on a 235 px card allow 235
                    // / 8.4, about 28 px.
                    float sr = Math.min((bottom - top) * 0.045f, w / (Math.min(stocks, 6) * 2.8f));
                    int dots = Math.min(stocks, 6);
                    float totalWidth = dots * sr * 2f + (dots - 1) * sr * 0.7f;
                    float sx = cx - totalWidth / 2f + sr;
                    float sy = top + (bottom - top) * 0.86f;
                    paint.setColor(color);
                    for (int d = 0; d < dots; d++) {
                        canvas.drawCircle(sx, sy, sr, paint);
                        sx += sr * 2.7f;
                    }
                    // Above six stocks only six dots are drawn, with the real count written below
                    // them.
                    if (stocks > 6) {
                        text.setColor(Color.WHITE);
                        text.setTextSize(sr * 2.2f);
                        canvas.drawText("×" + stocks, cx, sy + sr * 3.2f, text);
                    }
                }
            }
        }

        /** A tab button of the bottom card. */
        private void drawTab(Canvas canvas, RectF area, String label, boolean active) {
            paint.setColor(active ? 0xFF3A4256 : PANEL);
            canvas.drawRoundRect(area, 20, 20, paint);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(active ? Color.WHITE : MUTED);
            text.setTextSize(area.height() * 0.45f);
            // Shifting the baseline down by 16% of the tab height roughly centers the label
            // vertically.
            canvas.drawText(label, area.centerX(), area.centerY() + area.height() * 0.16f, text);
        }

        /** The Moves cheat sheet — one selector with the whole roster. */
        private void drawMoves(Canvas canvas, RectF area) {
            BrawlData.Fighter[] roster = BrawlData.roster();
            // An index past the end of the roster wraps back to the first fighter.
            if (fighterIndex >= roster.length) fighterIndex = 0;
            BrawlData.Fighter fighter = roster[fighterIndex];
            // The panel is split into seven rows: row 0 holds the selector, and move rows start at
            // 1.5 rows with 1.08-row spacing.
            float rowHeight = area.height() / 7f;
            float ty = area.top + rowHeight * 0.5f;
            // Each arrow's tap area is 1.6 rows wide at one end of the top row; the name's width
            // budget subtracts 3.4 rows to clear both.
            prevArrow.set(area.left, area.top, area.left + rowHeight * 1.6f, area.top + rowHeight);
            nextArrow.set(area.right - rowHeight * 1.6f, area.top,
                    area.right, area.top + rowHeight);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(MUTED);
            text.setTextSize(rowHeight * 0.6f);
            canvas.drawText("◀", prevArrow.centerX(), ty + rowHeight * 0.2f, text);
            canvas.drawText("▶", nextArrow.centerX(), ty + rowHeight * 0.2f, text);
            text.setColor(Color.WHITE);
            fitText(fighter.name, area.width() - rowHeight * 3.4f, rowHeight * 0.6f);
            canvas.drawText(fighter.name, area.centerX(), ty + rowHeight * 0.2f, text);

            if (fighter.moves.length == 0) {
                // Fighter added by the mod: there is no move list to show.
                text.setTextAlign(Paint.Align.CENTER);
                text.setColor(MUTED);
                String note = "A fighter added by the mod: its moves aren't listed here";
                fitText(note, area.width() * 0.9f, rowHeight * 0.42f);
                canvas.drawText(note, area.centerX(), area.top + rowHeight * 2.5f, text);
                return;
            }
            for (int i = 0; i < fighter.moves.length; i++) {
                float y = area.top + rowHeight * (1.5f + i * 1.08f) + rowHeight * 0.18f;
                text.setTextAlign(Paint.Align.LEFT);
                // MOVE_LABELS is indexed in step with the moves, so it needs at least as many
                // entries as any fighter's move list.
                text.setColor(i == 4 ? 0xFFE8C53A : 0xFF8FB4FF);
                text.setTextSize(rowHeight * 0.42f);
                canvas.drawText(BrawlData.MOVE_LABELS[i], area.left + area.width() * 0.05f, y, text);
                text.setColor(Color.WHITE);
                fitText(fighter.moves[i], area.width() * 0.6f, rowHeight * 0.48f);
                canvas.drawText(fighter.moves[i], area.left + area.width() * 0.35f, y, text);
            }
        }

        /** The Controls card: the bindings of BrawlData.CONTROLS. */
        private void drawControls(Canvas canvas, RectF area) {
            int n = BrawlData.CONTROLS.length;
            // Rows are sized for n + 0.6 rows, with the first baseline 0.85 of a row below the
            // top.
            float rowHeight = area.height() / (n + 0.6f);
            for (int i = 0; i < n; i++) {
                float y = area.top + rowHeight * (0.85f + i);
                text.setTextAlign(Paint.Align.LEFT);
                text.setColor(0xFF8FB4FF);
                // Each CONTROLS entry is a label and a description: labels fit 28% of the width
                // from 3%, descriptions 66% from 32%.
                fitText(BrawlData.CONTROLS[i][0], area.width() * 0.28f, rowHeight * 0.5f);
                canvas.drawText(BrawlData.CONTROLS[i][0], area.left + area.width() * 0.03f, y, text);
                text.setColor(Color.WHITE);
                fitText(BrawlData.CONTROLS[i][1], area.width() * 0.66f, rowHeight * 0.45f);
                canvas.drawText(BrawlData.CONTROLS[i][1], area.left + area.width() * 0.32f, y, text);
            }
        }

        /** Shrink the text size when it is wider than the area. */
        private void fitText(String textValue, float maxWidth, float size) {
            // Shrinks the size in proportion to the overflow (size 40 measuring 300 px against a
            // 240 px limit becomes 32) and leaves it set on the shared paint for the draw that
            // follows.
            text.setTextSize(size);
            float wide = text.measureText(textValue);
            if (wide > maxWidth) text.setTextSize(size * maxWidth / wide);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only finger-up acts; returning true for other actions, ACTION_DOWN included, keeps
            // this view receiving the rest of the gesture.
            if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
            float x = event.getX();
            float y = event.getY();
            // Tabs are tested first, then cards, then arrows.
            if (movesTabRect.contains(x, y)) { controlsTab = false; invalidate(); return true; }
            if (controlsTabRect.contains(x, y)) { controlsTab = true; invalidate(); return true; }
            // A card whose kind is not in the roster still consumes the tap but changes nothing.
            for (int i = 0; i < cardCount; i++) {
                if (cardRects[i].contains(x, y)) {
                    int idx = BrawlData.indexOfKind(cardKinds[i]);
                    if (idx >= 0) {
                        fighterIndex = idx;
                        pickedByHand = true;
                        controlsTab = false;
                        invalidate();
                    }
                    return true;
                }
            }
            // Arrows react only on the Moves tab, because their rects keep the position from the
            // last Moves frame while Controls is showing.
            if (!controlsTab) {
                int count = BrawlData.roster().length;
                if (prevArrow.contains(x, y)) {
                    // Adding count before subtracting keeps the result non-negative: index 0 of a
                    // 40-fighter roster steps back to 39.
                    fighterIndex = (fighterIndex + count - 1) % count;
                    pickedByHand = true;
                    invalidate();
                } else if (nextArrow.contains(x, y)) {
                    fighterIndex = (fighterIndex + 1) % count;
                    pickedByHand = true;
                    invalidate();
                }
            }
            return true;
        }

        /** White -> gold -> orange -> red -> dark red while the damage climbs. */
        private static int damageColor(float percent) {
            // Thresholds are in whole percent: below 30 stays white, and 150 or more is dark red.
            if (percent < 30) return Color.WHITE;
            if (percent < 70) return 0xFFFFE36B;
            if (percent < 110) return 0xFFFF9A3C;
            if (percent < 150) return 0xFFFF4A3A;
            return 0xFFC0201A;
        }

        // Per-port colors.
        private static final int[] PORT_COLORS = {
                0xFFE8443A, 0xFF3A7BE8, 0xFFE8C53A, 0xFF3AB55A,
                0xFFE8843A, 0xFF3AC8E8, 0xFFB45AE8, 0xFFE85AB4
        };

    }
}
