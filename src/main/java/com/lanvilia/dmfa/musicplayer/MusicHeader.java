/*
 * Draws a circular music-player dial that repaints itself every frame. It shows a scrolling bar
 * visualizer, the song title, rings with a rotating highlight, a 270° progress arc with a
 * draggable knob, and elapsed and total time texts. Each onDraw pass first advances its clocks (a
 * 100 ms refresh tick and an 800 ms light cycle), then reads position and duration from the
 * attached MediaPlayer into progress and the time strings, and then paints. onTouchEvent only
 * records the finger position and a down, move or up status; onDraw turns that into a previewed
 * progress while the finger is down and into a seekTo once it lifts. When finished is true, a
 * three-second, seven-phase animation replaces the knob and time labels with a dot that becomes a
 * tick. appData must be assigned before the first draw, because every frame reads colours and the
 * player mode from it.
 */
package com.lanvilia.dmfa.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.lanvilia.dmfa.main.structs.AD;
import com.lanvilia.dmfa.musicplayer.structs.PlayModeTypes;
import com.tt.android.dm.view.R;

/**
 * All state lives in fields so that values carry from one frame to the next. The view keeps no
 * timer of its own and depends on the invalidate() at the end of onDraw to be drawn again.
 */
public class MusicHeader extends View {


    /**
     * Displayed heights of the 25 visualizer bars, each eased toward its 0..1 target a little
     * every frame. Slot 24 is reset to 0 on each refresh tick after the others shift left, so a
     * new bar grows in from the right.
     */
    public float[] currentSpeedRanges = new float[25];
    /**
     * Fraction of the track played, 0..1, computed in whole seconds. While a finger is on the dial
     * it holds the touched position instead.
     */
    public float progress = 0f;
    /**
     * Share of the view's shorter side used as drawSize, the unit that scales every size and
     * offset in onDraw; 0.9 on a 1000×800 view gives a drawSize of 720.
     */
    public float areaPercent = 0.9f;
    /**
     * May be null; then progress and the time strings keep their last values.
     */
    public MediaPlayer musicPlayer;
    public AD appData;
    /**
     * Titles longer than 10 characters scroll; shorter ones are drawn centred as they are.
     */
    public String songName = "";
    /**
     * Ring of sample values for the visualizer. On each refresh tick the whole array rotates left
     * by one, and only the first 25 entries are read, so it must hold at least 25.
     */
    public float[] speedNumbers = {5116f, 5528f, 3393f, 2204f, 3496f, 5986f, 3957f, 2182f, 1254f, 6412f, 6108f, 4258f, 6357f, 5298f, 3257f, 4349f, 3393f, 6044f, 7126f, 5631f, 3542f, 4582f, 3564f, 6662f, 7349f, 6682f, 5284f, 5548f, 6993f, 6064f, 9961f, 5282f, 7658f, 6116f, 7261f, 8245f, 8664f, 9949f, 5018f, 6284f, 8644f, 6126f, 4587f, 5468f, 6933f, 7864f, 8229f, 8123f, 5078f, 6449f, 8944f, 6156f, 5880f, 4148f, 6761f, 7484f, 6227f, 5435f, 6916f, 5928f, 3384f, 2304f, 4361f, 5228f, 3162f, 2480f, 1655f, 6842f, 4884f, 5583f, 6958f, 6042f, 5611f, 3442f, 5030};
    /**
     * Start of the 20-character window into the repeated title, kept below songName.length() + 3.
     */
    private int songNameIndex = 0;
    /**
     * Milliseconds between refresh ticks; each tick scrolls the visualizer and the title by one
     * step. refreshTime holds the time of the last tick, and 0 means the first frame seeds it.
     */
    private long refreshRate = 100;
    private long refreshTime = 0;
    /**
     * Start of the current 800 ms cycle of the rotating highlight; movingLightTimer is the elapsed
     * share of that cycle, 0..1.
     */
    private long animationStart = 0;
    private long movingLightDuration = 800;
    private float movingLightTimer = 1000;
    private long lastSize = 0;
    /**
     * Smoothed extremes of the visible samples. Each jumps at once to a new, wider extreme and
     * otherwise drifts 2% per frame toward the current window's value, so the bars rescale gently.
     */
    private float maxSpeed = 0f;
    private float minSpeed = 0f;
    private float averageSpeed = 0;
    /**
     * Share of the refresh interval elapsed since the last tick, 0..1. It slides the bars sideways
     * between ticks and sets how fast their heights ease.
     */
    private float notRefreshedStatus = 0f;
    /**
     * When true, onDraw stops reading the player and plays the finishing animation. finishedTime
     * marks its first frame, and the animation spans finishedAnimDuration ms.
     */
    private boolean finished = false;
    private long finishedTime = 0;
    private long finishedAnimDuration = 3000;
    /**
     * Elapsed share of the finishing animation. It is not clamped and keeps growing past 1. The
     * numbered timers are per-phase eased values, 0 before their window and 1 after it.
     */
    private float finishedAnimTimer = 0f;
    private float finishedAnimTimer1 = 0f;
    private float finishedAnimTimer2 = 0f;
    private float finishedAnimTimer3 = 0f;
    private float finishedAnimTimer4 = 0f;
    private float finishedAnimTimer5 = 0f;
    private float finishedAnimTimer6 = 0f;
    private float finishedAnimTimer7 = 0f;

    /**
     * Phase states: -1 not started, 0 running, 1 done. onDraw chooses which finishing shapes to
     * draw from these, and the initial -1 values give the normal knob and labels.
     */
    private int finisAnimSection1 = -1;
    private int finisAnimSection2 = -1;
    private int finisAnimSection3 = -1;
    private int finisAnimSection4 = -1;
    private int finisAnimSection5 = -1;
    private int finisAnimSection6 = -1;
    private int finisAnimSection7 = -1;


    /**
     * Formatted minutes:seconds texts for the elapsed and total time.
     */
    private String currentTimeStr = "00:00";
    private String lastTimeStr = "00:00";

    /**
     * Touch state from onTouchEvent: 1 for down, 2 for move, 0 for up. seeked records that a drag
     * previewed a position, so the frame after release performs the seek.
     */
    private float seekStatus = 0f;
    private boolean seeked = false;

    /**
     * Last touch coordinates in view pixels, read by onDraw to find the angle around the centre.
     */
    private float posX = 0f;
    private float posY = 0f;
    private float cWidth = 0f;
    private float cHeight = 0f;

    /**
     * None of the constructors sets any field, so appData, and optionally musicPlayer and
     * songName, must be assigned from outside before drawing.
     */
    public MusicHeader(Context context) {
        super(context);
    }

    public MusicHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MusicHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs once per frame. It updates the clocks, reads the player, handles seeking and advances
     * the finishing animation. It then paints back to front: background, visualizer, title, rings,
     * progress arc, knob or tick, and time pill.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();


        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        // drawSize is the shorter side times areaPercent, so the dial stays round and centred
        // whatever the aspect ratio.
        float drawSize = width > height ? height : width;
        drawSize = drawSize * areaPercent;

        if (refreshTime == 0) {
            refreshTime = System.currentTimeMillis();
        }
        boolean refreshed = false;
        // A tick fires once more than refreshRate ms have passed. Between ticks notRefreshedStatus
        // rises from 0 toward 1; for example, 50 ms after a tick it is 0.5.
        if (refreshTime + refreshRate < System.currentTimeMillis()) {
            refreshTime = System.currentTimeMillis();
            refreshed = true;
            notRefreshedStatus = 0f;
        } else {
            notRefreshedStatus = (float) (System.currentTimeMillis() - refreshTime) / (float) refreshRate;
        }

        if (animationStart == 0) {
            animationStart = System.currentTimeMillis();
        }
        // Player reads and seeking happen only while finished is false, so progress and the labels
        // freeze once the finishing animation begins.
        if (finished == false) {
            if (animationStart + movingLightDuration > System.currentTimeMillis()) {
                movingLightTimer = (float) (System.currentTimeMillis() - animationStart) / (float) movingLightDuration;
            } else {
                animationStart = System.currentTimeMillis();
            }


            if (musicPlayer != null) {
                int totalDurationLong = musicPlayer.getDuration();
                int totalCurrentLong = musicPlayer.getCurrentPosition();
                if (totalDurationLong > 0) {
                    musicPlayer.getCurrentPosition();
                    musicPlayer.getDuration();
                    // Readings of 20,000,000 ms or more are zeroed, which then skips the update
                    // below because totalDuration becomes 0.
                    if (totalDurationLong >= 20000000 || totalCurrentLong >= 20000000 || totalDurationLong < 0 || totalCurrentLong < 0) {
                        totalCurrentLong = 0;
                        totalDurationLong = 0;
                    }
                    // Position is clamped to the duration, so progress never exceeds 1.
                    if (totalCurrentLong > totalDurationLong)
                        totalCurrentLong = totalDurationLong;
                    // Both values are cut to whole seconds, so progress moves in one-second steps:
                    // 90.9 s of 181.2 s gives 90/181 ≈ 0.497.
                    int totalDuration = totalDurationLong / 1000;
                    int totalCurrent = totalCurrentLong / 1000;
                    if (totalDuration > 0) {
                        progress = (float) totalCurrent / (float) totalDuration;
                        // map the touch angle around the dial to a playback position
                        if (seekStatus > 0) {
                            // The touch vector is scaled to the knob radius 0.4475·drawSize; only
                            // its direction affects the angle.
                            float xPos = posX - halfWidth;
                            float yPos = posY - halfHeight;
                            float total = (float) Math.sqrt(xPos * xPos + yPos * yPos);
                            float startx = xPos / total * (drawSize * 0.4475f);
                            float starty = yPos / total * (drawSize * 0.4475f);
                            // atan yields -90..90°, so touches left of centre get 180° added to
                            // cover the full circle. In screen coordinates y grows downward, so
                            // angles run clockwise.
                            float angle = (float) Math.toDegrees((float) Math.atan(starty / startx));
                            if (startx < 0) {
                                angle = angle + 180f;
                            }
                            // Shifting by -90° (plus 720 to stay positive) measures the angle
                            // clockwise from straight below the centre: below is 0°, left 90°,
                            // above 180°, right 270°.
                            angle = (angle + 720 - 90) % 360;
                            // The 270° dial starts 45° from the bottom. A touch left of centre
                            // (90°) gives (90-45)/270 ≈ 0.167, and straight up gives 0.5. The 90°
                            // gap at the bottom clamps to 0 or 1 depending on the side.
                            progress = (angle - 45) / 270f;
                            if (angle < 45)
                                progress = 0;
                            if (angle > 315)
                                progress = 1f;


                            // While the finger is down only the preview changes; the player is not
                            // seeked until release.
                            totalCurrent = (int) (totalDuration * progress);


                            seeked = true;
                        } else {
                            // On the first frame after ACTION_UP, the last touch point is
                            // converted the same way and the player is seeked once.
                            if (seeked == true) {

                                float xPos = posX - halfWidth;
                                float yPos = posY - halfHeight;
                                float total = (float) Math.sqrt(xPos * xPos + yPos * yPos);
                                float startx = xPos / total * (drawSize * 0.4475f);
                                float starty = yPos / total * (drawSize * 0.4475f);
                                float angle = (float) Math.toDegrees((float) Math.atan(starty / startx));
                                if (startx < 0) {
                                    angle = angle + 180f;
                                }
                                angle = (angle + 720 - 90) % 360;
                                progress = (angle - 45) / 270f;
                                if (angle < 45)
                                    progress = 0;
                                if (angle > 315)
                                    progress = 1f;


                                totalCurrent = (int) (totalDuration * progress);

                                if (musicPlayer != null)
                                    musicPlayer.seekTo((int) ((float) musicPlayer.getDuration() * progress));
                                seeked = false;
                            }

                        }
                        // The texts read minutes:seconds; 125 s gives "02:05". Minutes above 99 print
                        // with more digits.
                        int totalSec = (totalDuration % 60);
                        String totalSecStr = "0" + totalSec;
                        if (totalSec >= 10)
                            totalSecStr = totalSec + "";

                        int totalMin = totalDuration / 60;
                        String totalMinStr = "0" + totalMin;
                        if (totalMin >= 10)
                            totalMinStr = totalMin + "";

                        int currentSec = (totalCurrent % 60);
                        String currentSecStr = "0" + currentSec;
                        if (currentSec >= 10)
                            currentSecStr = currentSec + "";
                        int currentMin = totalCurrent / 60;
                        String currentMinStr = "0" + currentMin;
                        if (currentMin >= 10)
                            currentMinStr = currentMin + "";

                        lastTimeStr = totalMinStr + ":" + totalSecStr;
                        currentTimeStr = currentMinStr + ":" + currentSecStr;
                    }

                }

            }
        }

        // The finishing timeline is split into seven staggered windows of finishedAnimTimer, each
        // mapped onto 0..1 and fed to an interpolator. Phase 2 covers 0.015–0.14, so at 0.0775
        // (232.5 ms) it passes (0.0775-0.015)·8 = 0.5.
        if (finished) {
            if (finishedTime == 0) {
                finishedTime = System.currentTimeMillis();
            }
            // notRefreshedStatus is pinned to 0, so during the animation the bars neither slide
            // nor ease.
            notRefreshedStatus = 0f;
            finishedAnimTimer = (float) (System.currentTimeMillis() - finishedTime) / (float) finishedAnimDuration;
            if (finishedAnimTimer <= 0) {
                finishedAnimTimer1 = 0;
                finisAnimSection1 = -1;
            } else if (finishedAnimTimer >= 0.08f) {
                finishedAnimTimer1 = 1;
                finisAnimSection1 = 1;
            } else {
                // Phase 1 (0–240 ms) collapses the time pill toward its centre.
                finishedAnimTimer1 = new AccelerateInterpolator().getInterpolation(finishedAnimTimer * 12.5f);
                finisAnimSection1 = 0;
            }
            if (finishedAnimTimer <= 0.015f) {
                finishedAnimTimer2 = 0;
                finisAnimSection2 = -1;
            } else if (finishedAnimTimer >= 0.14f) {
                finishedAnimTimer2 = 1;
                finisAnimSection2 = 1;
            } else {
                // Phase 2 carries the knob dot 40.65° further round its ring and shortens its
                // trail.
                finishedAnimTimer2 = new AccelerateDecelerateInterpolator().getInterpolation((finishedAnimTimer - 0.015f) * 8f);
                finisAnimSection2 = 0;
            }
            if (finishedAnimTimer <= 0.14f) {
                finishedAnimTimer3 = 0;
                finisAnimSection3 = -1;
            } else if (finishedAnimTimer >= 0.3f) {
                finishedAnimTimer3 = 1;
                finisAnimSection3 = 1;
            } else {
                // AnticipateInterpolator dips below 0 before reaching 1, so the outer ring, the
                // arc and the rising dot briefly move the other way first.
                finishedAnimTimer3 = new AnticipateInterpolator().getInterpolation((finishedAnimTimer - 0.14f) * 6.25f);
                finisAnimSection3 = 0;
            }
            if (finishedAnimTimer <= 0.27f) {
                finishedAnimTimer4 = 0;
                finisAnimSection4 = -1;
            } else if (finishedAnimTimer >= 0.295f) {
                finishedAnimTimer4 = 1;
                finisAnimSection4 = 1;
            } else {
                // Phase 4 lasts only 75 ms (0.27–0.295) and shrinks the inner ring while
                // thickening it.
                finishedAnimTimer4 = new LinearInterpolator().getInterpolation((finishedAnimTimer - 0.27f) * 40f);
                finisAnimSection4 = 0;
            }
            if (finishedAnimTimer <= 0.3f) {
                finishedAnimTimer5 = 0;
                finisAnimSection5 = -1;
            } else if (finishedAnimTimer >= 0.34f) {
                finishedAnimTimer5 = 1;
                finisAnimSection5 = 1;
            } else {
                finishedAnimTimer5 = new DecelerateInterpolator().getInterpolation((finishedAnimTimer - 0.30f) * 25f);
                finisAnimSection5 = 0;
            }
            if (finishedAnimTimer <= 0.34f) {
                finishedAnimTimer6 = 0;
                finisAnimSection6 = -1;
            } else if (finishedAnimTimer >= 0.42f) {
                finishedAnimTimer6 = 1;
                finisAnimSection6 = 1;
            } else {
                // OvershootInterpolator passes 1 before settling, so the tick strokes briefly
                // overshoot their final length.
                finishedAnimTimer6 = new OvershootInterpolator().getInterpolation((finishedAnimTimer - 0.34f) * 12.5f);
                finisAnimSection6 = 0;
            }
            if (finishedAnimTimer <= 0.42f) {
                finishedAnimTimer7 = 0;
                finisAnimSection7 = -1;
            } else if (finishedAnimTimer >= 0.545f) {
                finishedAnimTimer7 = 1;
                finisAnimSection7 = 1;
            } else {
                finishedAnimTimer7 = new OvershootInterpolator().getInterpolation((finishedAnimTimer - 0.42f) * 8f);
                finisAnimSection7 = 0;
            }
        }


        // One Paint serves every shape in this frame, and each block sets the shader, width, cap
        // and style it needs. Moving a block can leave a shape with another block's settings.
        Paint pt = new Paint();
        pt.setStrokeJoin(Paint.Join.ROUND);
        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setFlags(Paint.ANTI_ALIAS_FLAG);
        pt.setStrokeWidth((int) (drawSize * 0.03f));
        pt.setStrokeCap(Paint.Cap.ROUND);


        canvas.drawColor(appData.appRes.getColor(R.color.c_ld_prime_5));
        // Bars stand on barBottom, 0.35·drawSize below the centre. A bar's top sits (0.23 -
        // 0.12·height)·drawSize below the centre, so heights 0..1 give tops from 0.23 up to 0.11.
        float barBottom = halfHeight + 0.35f * drawSize;
        float ww = drawSize * 0.1f;
        float px;
        pt.setStrokeWidth((int) (drawSize * 0.018f));
        pt.setShader(new LinearGradient(0, barBottom, 0, halfHeight + ww, appData.appRes.getColor(R.color.c_ld_prime_15), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));

        pt.setStrokeCap(Paint.Cap.ROUND);
        // scroll the visualizer one step to the left
        if (!finished & refreshed) {
            float temp = speedNumbers[0];
            for (int i = 0; i < speedNumbers.length - 1; i++) {
                speedNumbers[i] = speedNumbers[i + 1];
                if (i < 24)
                    currentSpeedRanges[i] = currentSpeedRanges[i + 1];
            }
            // The first value wraps to the end, so the samples cycle without end, and the new
            // rightmost bar starts from height 0.
            speedNumbers[speedNumbers.length - 1] = temp;
            currentSpeedRanges[24] = 0;
        }
        float[] speedRanges = new float[25];
        // Min, max and mean are taken over the 25 visible samples only.
        float minS = speedNumbers[0];
        float maxS = minS;
        averageSpeed = 0;
        for (int i = 0; i < speedRanges.length; i++) {
            if (speedNumbers[i] < minS)
                minS = speedNumbers[i];
            if (speedNumbers[i] > maxS)
                maxS = speedNumbers[i];
            averageSpeed = averageSpeed + speedNumbers[i];
        }
        averageSpeed = averageSpeed / (float) speedRanges.length;

        // On the first frame maxSpeed jumps from 0 to the window maximum, while minSpeed only
        // rises 2% of the gap; a window minimum of 1000 moves it to 20. The smoothed bounds never
        // fall inside the window's own extremes, so normalised heights stay within 0..1.
        if (maxSpeed < maxS)
            maxSpeed = maxS;
        else
            maxSpeed = maxSpeed * 0.98f + maxS * 0.02f;
        if (minSpeed > minS)
            minSpeed = minS;
        else
            minSpeed = minSpeed * 0.98f + minS * 0.02f;
        float speedInterval = maxSpeed - minSpeed;
        for (int i = 0; i < speedRanges.length; i++) {

            // If the bounds differ by 1 or less, every bar is drawn at full height instead of
            // dividing by a near-zero range.
            if (speedInterval > 1f)
                speedRanges[i] = (speedNumbers[i] - minSpeed) / (speedInterval);
            else
                speedRanges[i] = 1f;


            // Each frame a bar closes notRefreshedStatus·10% of the gap to its target, so easing
            // is faster late in a refresh interval. When the player is not playing the target is
            // 0, and the bars sink.
            if (appData.playerMode != PlayModeTypes.player_playing)
                currentSpeedRanges[i] = currentSpeedRanges[i] + (0f - currentSpeedRanges[i]) * (notRefreshedStatus * 0.1f);
            else
                currentSpeedRanges[i] = currentSpeedRanges[i] + (speedRanges[i] - currentSpeedRanges[i]) * (notRefreshedStatus * 0.1f);


        }
        pt.setShader(new LinearGradient(halfWidth - drawSize * (0.275f), barBottom, halfWidth + drawSize * (0.275f), halfHeight, appData.appRes.getColor(R.color.c_ld_prime_15), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
        for (int i = 0; i < speedRanges.length; i++) {
            // Bar i stands at x = centre + (i·0.025 - 0.275 - notRefreshedStatus·0.025)·drawSize.
            // Bars 0..24 span -0.275 to +0.325 and drift one slot left over each interval, meeting
            // the array shift at the next tick.
            canvas.drawLine(halfWidth - drawSize * (0.275f - i * 0.025f + notRefreshedStatus * 0.025f), barBottom, halfWidth - drawSize * (0.275f - i * 0.025f + notRefreshedStatus * 0.025f), halfHeight + (0.23f - currentSpeedRanges[i] * 0.12f) * drawSize, pt);
            canvas.drawCircle(halfWidth - drawSize * (0.275f - i * 0.025f + notRefreshedStatus * 0.025f), (0.23f - currentSpeedRanges[i] * 0.12f) * drawSize + halfHeight, (int) (drawSize * 0.009f), pt);
        }

        int[] gradColors = new int[]{appData.appRes.getColor(R.color.c_ld_prime_27), appData.appRes.getColor(R.color.c_ld_prime_25), appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26)};
        float[] gradStops = new float[]{0f, 0.4f, 0.8f, 1f};
        pt.setShader(new LinearGradient(halfWidth - drawSize * (0.275f), 0, halfWidth + drawSize * (0.275f), 0, gradColors, gradStops, Shader.TileMode.MIRROR));
        for (int i = 0; i < speedRanges.length - 1; i++) {
            // Segments joining neighbouring bar tops thicken from left to right at
            // 0.0005·i·drawSize. At i = 0 the width is 0, which Paint draws as a hairline.
            float st = 0.0005f * (float) i * drawSize;
            pt.setStrokeWidth((int) st);
            canvas.drawLine(halfWidth - drawSize * (0.275f - i * 0.025f + notRefreshedStatus * 0.025f), halfHeight + (0.23f - currentSpeedRanges[i] * 0.12f) * drawSize, halfWidth - drawSize * (0.275f - (i + 1) * 0.025f + notRefreshedStatus * 0.025f), halfHeight + (0.23f - currentSpeedRanges[(i + 1)] * 0.12f) * drawSize, pt);
        }
        pt.setStyle(Paint.Style.FILL);
        // long titles scroll through a repeated copy of the name
        String sn = songName;
        // With three copies joined by three spaces, any 20-character window starting below length
        // + 3 fits. For a 12-character title the text is 42 long, and the furthest window ends at
        // 14 + 20 = 34.
        if (songName.length() > 10) {
            sn = songName + "   " + songName + "   " + songName;
            if (refreshed) {
                songNameIndex = (songNameIndex + 1) % (songName.length() + 3);
            }
            // Reapplying the modulo on non-tick frames keeps the index valid after songName is
            // replaced by a shorter title.
            songNameIndex = songNameIndex % (songName.length() + 3);
            sn = sn.substring(songNameIndex, songNameIndex + 20);
        }
        pt.setStrokeWidth((int) (drawSize * 0.004f));
        pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
        pt.setTextSize(0.05f * drawSize);
        Rect bounds = new Rect();
        pt.getTextBounds(sn, 0, sn.length(), bounds);
        // bounds.width() is an int, so the integer halving centres the title to within a pixel.
        canvas.drawText(sn, halfWidth - bounds.width() / 2, halfHeight - drawSize * 0.19f, pt);
        float reff = 0.395f * drawSize;

        float reff2 = 0.5f * drawSize;
        float sw = 0.21f * drawSize;
        // A thick ring in the background colour (radius 0.395·drawSize, stroke 0.21·drawSize)
        // forms the band behind the dial. The next ring shrinks by 0.22·drawSize and thickens by
        // 0.14·drawSize during phase 4.
        pt.setShader(new LinearGradient(0, 0f, halfWidth, halfHeight, appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_5), Shader.TileMode.MIRROR));
        pt.setStrokeWidth((int) (sw));
        pt.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(halfWidth, halfHeight, reff, pt);

        reff = reff - 0.22f * drawSize * finishedAnimTimer4;
        // gradRadius keeps the RadialGradient radius positive, falling back to 1.
        float gradRadius = reff2 <= 0 ? 1 : reff2;
        int[] colors = {appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_13)};
        float[] stops = {0, 0.9f, 1};
        pt.setShader(new RadialGradient(halfWidth, halfHeight + 0.05f * drawSize, 1.05f * gradRadius, colors, stops, android.graphics.Shader.TileMode.MIRROR));
        pt.setStrokeWidth((int) (sw + drawSize * 0.14f * finishedAnimTimer4));
        pt.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(halfWidth, halfHeight, reff, pt);

        // The outer ring at 0.5·drawSize contracts by 0.15·drawSize during phase 3.
        reff2 = reff2 - 0.15f * drawSize * finishedAnimTimer3;
        pt.setShader(new LinearGradient(halfWidth, halfHeight - reff2, halfWidth, halfHeight + reff2, appData.appRes.getColor(R.color.c_ld_prime_30), appData.appRes.getColor(R.color.c_ld_prime_30), Shader.TileMode.MIRROR));
        pt.setStrokeWidth((int) (0.012f * drawSize));
        pt.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(halfWidth, halfHeight, reff2, pt);

        // The sweep gradient is bright only near stop 0.5. Rotating it by movingLightTimer·360°
        // sends that bright spot once round the ring every 800 ms.
        if (!finished) {
            int[] colors2 = {appData.appRes.getColor(R.color.c_ld_prime_31), appData.appRes.getColor(R.color.c_ld_prime_31), appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_31), appData.appRes.getColor(R.color.c_ld_prime_31)};
            float[] stops2 = {0, 0.45f, 0.50f, 0.55f, 1};
            SweepGradient sw2 = new SweepGradient(halfWidth, halfHeight, colors2, stops2);
            Matrix mx = new Matrix();
            mx.preRotate((movingLightTimer * 360f) % 360f, halfWidth, halfHeight);
            sw2.setLocalMatrix(mx);
            pt.setShader(sw2);
            pt.setStrokeWidth((int) (0.01f * drawSize));
            pt.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(halfWidth, halfHeight, reff2, pt);
        }


        pt.setShader(new LinearGradient(halfWidth, halfHeight - reff2, halfWidth, halfHeight + reff2, appData.appRes.getColor(R.color.c_ld_prime_29), appData.appRes.getColor(R.color.c_ld_prime_5), Shader.TileMode.MIRROR));
        pt.setStrokeWidth((int) (0.014f * drawSize));
        pt.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(halfWidth, halfHeight, reff2, pt);


        // reff3 is the diameter of the arc's box, so the progress arc has a radius of
        // 0.35·drawSize.
        float reff3 = 0.7f * drawSize;


        int widx = (int) ww;
        pt.setStrokeWidth(widx);
        pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_23), appData.appRes.getColor(R.color.c_ld_prime_23), Shader.TileMode.MIRROR));
        pt.setStrokeCap(Paint.Cap.ROUND);
        // The track starts at 135° (lower left, in Canvas angles clockwise from 3 o'clock) and
        // sweeps 270°. Phase 3 moves the start to 90° and the sweep to 360°, closing it into a
        // full circle.
        canvas.drawArc(new RectF((halfWidth - reff3 * 0.5f), halfHeight - reff3 * 0.5f, reff3 + halfWidth - reff3 * 0.5f, halfHeight - reff3 * 0.5f + reff3), 135f - 45f * finishedAnimTimer3, 270f + 90f * finishedAnimTimer3, false, pt);


        // The played part shares the track's start and sweeps progress·270°; 0.5 gives 135°,
        // ending straight up.
        if (progress > 0) {
            widx = (int) ww;
            pt.setStrokeWidth(widx);
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));

            canvas.drawArc(new RectF((halfWidth - reff3 * 0.5f), halfHeight - reff3 * 0.5f, reff3 + halfWidth - reff3 * 0.5f, halfHeight - reff3 * 0.5f + reff3), 135f - 45f * finishedAnimTimer3, progress * 270f + 90f * finishedAnimTimer3, false, pt);
        }


        pt.setStrokeCap(Paint.Cap.ROUND);
        pt.setStrokeWidth((int) (drawSize * 0.04f));
        // Until phase 2 ends, the knob rides a ring of radius 0.4475·drawSize, the same radius the
        // touch code projects onto.
        if (finisAnimSection2 < 1) {
            float w = 0.895f * drawSize;
            int[] colors3 = {appData.appRes.getColor(R.color.c_ld_prime_transparent), appData.appRes.getColor(R.color.c_ld_prime_transparent), appData.appRes.getColor(R.color.c_ld_prime_25)};
            // The gradient is transparent until stop 1 - 0.2·progress and is rotated so its opaque
            // end lies at the knob. This gives a trail behind the knob up to 72° long at full
            // progress, which phase 2 shrinks away.
            float[] stops3 = {0, 1f - 0.2f * progress + finishedAnimTimer2 * (0.2f), 1};
            SweepGradient sw3 = new SweepGradient(halfWidth, halfHeight, colors3, stops3);
            float t = 270f * progress + 4.35f + 135f + (40.65f) * finishedAnimTimer2;
            Matrix mx = new Matrix();
            mx.preRotate(t, halfWidth, halfHeight);
            sw3.setLocalMatrix(mx);
            pt.setShader(sw3);
            canvas.drawArc(new RectF(halfWidth - 0.5f * w, halfHeight - 0.5f * w, w + halfWidth - 0.5f * w, halfHeight - 0.5f * w + w), 260f, 360f, false, pt);

            // The knob is a 0.05° arc with a round cap, which shows as a dot 0.04·drawSize wide at
            // startAngle.
            float startAngle = 270f * progress + 4.35f + 135f;
            float endAngle = (40.65f) * finishedAnimTimer2 + startAngle;
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
            canvas.drawArc(new RectF(halfWidth - 0.5f * w, halfHeight - 0.5f * w, w + halfWidth - 0.5f * w, halfHeight - 0.5f * w + w), endAngle, 0.05f, false, pt);

        } else if (finisAnimSection3 < 1) {
            pt.setStyle(Paint.Style.FILL);
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
            canvas.drawCircle(halfWidth, halfHeight + 0.4475f * drawSize - (0.4475f * drawSize * finishedAnimTimer3), (int) (0.02f * drawSize), pt);
        } else if (finisAnimSection5 < 1) {
            pt.setStyle(Paint.Style.FILL);
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
            canvas.drawCircle(halfWidth - 0.2f * drawSize * finishedAnimTimer5, halfHeight, (int) (0.02f * drawSize), pt);
        } else if (finisAnimSection6 < 1) {
            pt.setStyle(Paint.Style.FILL);
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
            // The first tick stroke runs from 0.21·drawSize left of centre, down and right by
            // 0.14·drawSize on each axis.
            canvas.drawLine(halfWidth - sw, halfHeight, halfWidth - sw + drawSize * 0.14f * finishedAnimTimer6, halfHeight + drawSize * 0.14f * finishedAnimTimer6, pt);
        } else if (finisAnimSection7 <= 1) {
            pt.setStyle(Paint.Style.FILL);
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), Shader.TileMode.MIRROR));
            canvas.drawLine(halfWidth - sw, halfHeight, halfWidth - sw + drawSize * 0.14f * finishedAnimTimer6, halfHeight + drawSize * 0.14f * finishedAnimTimer6, pt);
            canvas.drawLine(halfWidth - 0.07f * drawSize, halfHeight + drawSize * 0.14f, 0.26f * drawSize * finishedAnimTimer7 + (halfWidth - 0.07f * drawSize), halfHeight + drawSize * 0.14f - 0.26f * drawSize * finishedAnimTimer7, pt);
        }

        pt.setStyle(Paint.Style.FILL);
        // The time pill, 0.8·drawSize wide at the dial's bottom, collapses to its centre point
        // during phase 1 and is then no longer drawn. The close gradient stops make a hard edge
        // between two colours.
        if (finisAnimSection1 < 1) {
            int[] colors3 = {appData.appRes.getColor(R.color.c_ld_prime_30), appData.appRes.getColor(R.color.c_ld_prime_30), appData.appRes.getColor(R.color.c_ld_prime_30), appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26), appData.appRes.getColor(R.color.c_ld_prime_26)};
            float[] stops3 = {0, 0.49f, 0.495f, 0.505f, 0.51f, 1};
            pt.setShader(new LinearGradient(-width, 0f, halfWidth, 0, colors3, stops3, Shader.TileMode.REPEAT));
            canvas.drawRoundRect(new RectF(halfWidth - 0.4f * drawSize + 0.4f * drawSize * finishedAnimTimer1, halfHeight + 0.38f * drawSize + (0.04f * drawSize) * finishedAnimTimer1, halfWidth + 0.4f * drawSize - 0.4f * drawSize * finishedAnimTimer1, halfHeight + drawSize * 0.5f - (0.04f * drawSize) * finishedAnimTimer1), 0.05f * drawSize, 0.05f * drawSize, pt);
        }
        // The time labels show only while phase 1 has not started, which includes every frame
        // while finished is false.
        if (finisAnimSection1 < 0) {

            pt.setTypeface(Typeface.DEFAULT);
            pt.setStyle(Paint.Style.FILL);
            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_5), Shader.TileMode.MIRROR));
            px = 0.07f;
            pt.setTextSize(px * drawSize);
            canvas.drawText(lastTimeStr, halfWidth + 0.1075f * drawSize, halfHeight + 0.465f * drawSize, pt);

            pt.setShader(new LinearGradient(0, 0f, 0, drawSize, appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_5), Shader.TileMode.MIRROR));
            pt.setTextSize(px * drawSize);
            pt.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(currentTimeStr, halfWidth - drawSize * 0.285f, halfHeight + 0.465f * drawSize, pt);
        }
        super.onDraw(canvas);

        // Requesting another frame from inside onDraw keeps the view redrawing continuously, and
        // that drives every clock above.
        invalidate();
    }

    /**
     * Stores every touch position and maps ACTION_DOWN, MOVE and UP to seekStatus 1, 2 and 0;
     * other actions only update the position. Returning true claims the whole gesture, and the
     * parent is asked not to intercept, so a drag round the dial is not taken by a scrolling
     * container.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        posX = event.getX();
        posY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                seekStatus = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                seekStatus = 2;
                break;
            case MotionEvent.ACTION_UP:
                seekStatus = 0;
                break;

        }
        this.getParent().requestDisallowInterceptTouchEvent(true);
        return true;

    }
}
