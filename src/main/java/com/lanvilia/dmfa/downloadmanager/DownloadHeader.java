/*
 * Custom view that draws a live gauge for one download item taken from appData.dItems at dIndex: a
 * two-digit percentage, a 270-degree progress arc, a scrolling bar chart of recent speed in Kbps
 * with its average, and the downloaded and total sizes. onDraw does all the work on each frame. It
 * samples the item's byte count every refreshRate ms, eases the bar heights between samples, reads
 * progress, and draws the layers back to front, so later rings paint over earlier content. Once
 * the item reports completion, a three-second timeline splits into seven staged timers that close
 * the arc, shrink the size box and turn the running dot into a check mark. onDraw ends with
 * invalidate(), so the view redraws continuously and all timing is read from the wall clock rather
 * than counted in frames.
 */
package com.lanvilia.dmfa.downloadmanager;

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
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.lanvilia.dmfa.main.structs.AD;
import com.tt.android.dm.view.R;

/**
 * appData must be set, and dIndex must index an existing entry of appData.dItems, before the first
 * draw, since onDraw reads that item on every frame without a check.
 */
public class DownloadHeader extends View {
	public AD						appData;
	public int							dIndex;		//VIEW INDEX
	
	/**
	 * Scales the smaller view side to give min, the unit for every size and offset below; e.g. a
	 * 500 x 400 view gives min = 320.
	 */
	public float						areaPercent					=	0.80f;	//WIDTH IN VIEW
	
	//ANIMATION LOGIC
	private long						refreshRate					=	150;		//UPDATE RATE OF DOWNLOAD SPEED
	/**
	 * Wall-clock time of the last speed sample; 0 means no sample yet and is replaced on the first
	 * draw.
	 */
	private long						refreshTime					=	0;			//COUNTER FOR UPDATE
	/**
	 * Start of the current one-second light rotation, reset each time a full duration passes, so
	 * movingLightTimer cycles from 0 toward 1.
	 */
	private long						animationStart				=	0;			//ANIMATION START TIME
	private long						movingLightDuration			=	1000;		//LIGHT ROTATION TIME
	private float						movingLightTimer			=	1000.0f;	//LIGHT ROTATION TIME LOGIC
	/**
	 * Fraction 0 to 1 read from the item, overwritten on every frame until the download finishes,
	 * after which it keeps its last value.
	 */
	public float						progress					=	0.0f;		//PROGRESS GAUGE VALUE
	/**
	 * Window of 25 speed samples in Kbps, oldest at index 0 and newest at 24; each sample shifts
	 * the whole array left by one.
	 */
	public float[]						speedNumbers				=	new float[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	//DOWNLOAD SPEED VALUES
	/**
	 * Eased bar heights for the same 25 slots, each moving toward the normalised speed in 0..1; a
	 * fresh slot starts at 0 so its bar grows up from the baseline.
	 */
	public float[]						currentSpeedRanges			=	new float[25];
	/**
	 * Byte count at the previous sample, subtracted from the current count to get the bytes
	 * downloaded during one interval.
	 */
	private long						lastSize					=	0;
	/**
	 * Smoothed chart bounds (with minSpeed): they widen at once to take in a new extreme and
	 * narrow by 2% per frame toward the window's current extremes.
	 */
	private float						maxSpeed					=	0.0f;
	private float						minSpeed					=	0.0f;
	private float						averageSpeed				=	0.0f;
	/**
	 * Fraction, 0 to 1, of the sample interval elapsed since the last sample; it drives both the
	 * leftward scroll of the bars and how fast their heights ease.
	 */
	private float						notRefreshedStatus			=	0.0f;
	/**
	 * Set on the first sample so lastSize is captured then and the first speed value is 0 rather
	 * than the whole byte count so far.
	 */
	private boolean						started						=	false;
	/**
	 * One-way latch set when the item reports completion; it is never cleared in this class, so
	 * the finish animation runs once per view instance.
	 */
	private boolean						finished					=	false;
	/**
	 * Time of the first finished frame; 0 until then.
	 */
	private long						finishedTime				=	0l;	
	/**
	 * Length of the finish timeline; the seven stages below use fractions of it, the last ending
	 * at 0.545, about 1.6 s.
	 */
	private long						finishedAnimDuration		=	3000l;
	/**
	 * Elapsed finish time as a fraction of finishedAnimDuration; it keeps growing past 1.
	 */
	private float						finishedAnimTimer			=	0.0f;
	/**
	 * Per-stage progress: 0 before its window, an interpolated value inside it, and 1 after; some
	 * interpolators go below 0 or above 1 inside the window.
	 */
	private float						finishedAnimTimer1			=	0.0f;
	private float						finishedAnimTimer2			=	0.0f;
	private float						finishedAnimTimer3			=	0.0f;
	private float						finishedAnimTimer4			=	0.0f;
	private float						finishedAnimTimer5			=	0.0f;
	private float						finishedAnimTimer6			=	0.0f;
	private float						finishedAnimTimer7			=	0.0f;
	/**
	 * Per-stage phase: -1 before the window, 0 inside, 1 after; the drawing code picks which
	 * shapes to show from these.
	 */
	private int							finisAnimSection1			=	-1;
	private int							finisAnimSection2			=	-1;
	private int							finisAnimSection3			=	-1;
	private int							finisAnimSection4			=	-1;
	private int							finisAnimSection5			=	-1;
	private int							finisAnimSection6			=	-1;
	private int							finisAnimSection7			=	-1;
	
	
    public DownloadHeader(Context context) {
        super(context);
    }

    public DownloadHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public DownloadHeader(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
		float width							=	getMeasuredWidth();
		float height						=	getMeasuredHeight();
		float centerX						=	width * 0.5f;
		float centerY						=	height * 0.5f;
		// min starts as the smaller side and is later scaled by areaPercent, so the gauge stays
		// round in any aspect ratio.
		float min							=	width > height ? height : width;
		// True only on frames where a new speed sample is due.
		boolean runSpeedOperations			=	false;
		
		if(refreshTime==0)
			refreshTime						=	System.currentTimeMillis();
		// A sample is due once more than refreshRate ms have passed; otherwise notRefreshedStatus
		// records how far through the interval we are, e.g. 75 ms after a sample with the default
		// 150 gives 0.5. It stays within 0..1 because the interval restarts once it is exceeded.
		if(refreshTime+refreshRate < System.currentTimeMillis()) {
			runSpeedOperations				=	true;
			refreshTime						=	System.currentTimeMillis();
			notRefreshedStatus				=	0.0f;
		}else {
			notRefreshedStatus				=	((float)(System.currentTimeMillis() - refreshTime))/refreshRate;
		}
		

		
		// Same lazy start as refreshTime, for the light rotation clock.
		if(animationStart==0)
			animationStart					=	System.currentTimeMillis();
		
		//ANIMATION LOGIC
		if(!finished) {
			// On the frame that passes the full second, only the clock restarts and
			// movingLightTimer keeps its previous value for that frame.
			if(animationStart+movingLightDuration > System.currentTimeMillis())
				movingLightTimer			=	((float) (System.currentTimeMillis() - animationStart)) / movingLightDuration;
			else
				animationStart				=	System.currentTimeMillis();
			
			progress						=	appData.dItems.get(dIndex).getProgressPercentageFloat();
			
			//CHECK IF FINISHED
			if(appData.dItems.get(dIndex).isCompleted()) {
				finished					=	true;
			}
		}
		
		//FINISH ANIMATION LOGIC
		if(finished) {
			// Latches the finish start on the first finished frame so the timeline below is
			// measured from there.
			if(finishedTime==0l) finishedTime = System.currentTimeMillis();
			runSpeedOperations				=	false;	//PAUSE SPEED TABLE
			// Zero freezes both the scroll offset and the height easing, so the bar chart holds
			// still once the download is done.
			notRefreshedStatus				=	0.0f;
			//BACKGROUND
			finishedAnimTimer				=	((float)(System.currentTimeMillis()-finishedTime))/finishedAnimDuration;
			// Stage 1, 0 to 0.08 (240 ms): shrinks the size box.
			if(finishedAnimTimer <=	0.0f){
				finishedAnimTimer1			=	0.0f;
				finisAnimSection1			=	-1;
			}else if(finishedAnimTimer >=	(0.08f)){
				finishedAnimTimer1			=	1.0f;
				finisAnimSection1			=	1;
			}else{
				finishedAnimTimer1			=	(new AccelerateInterpolator()).getInterpolation(finishedAnimTimer*12.5f);
				finisAnimSection1			=	0;
			}
			// Stage 2, 0.015 to 0.14: advances the running dot by up to 40.65 degrees and shortens
			// its tail.
			if(finishedAnimTimer <=	(0.015f)){
				finishedAnimTimer2			=	0.0f;
				finisAnimSection2			=	-1;
			}else if(finishedAnimTimer >=	(0.14f)){
				finishedAnimTimer2			=	1.0f;
				finisAnimSection2			=	1;
			}else{
				finishedAnimTimer2			=	(new AccelerateDecelerateInterpolator()).getInterpolation((finishedAnimTimer-(0.015f))*8.0f);
				finisAnimSection2			=	0;
			}
			// Stage 3, 0.14 to 0.30: closes the gap in the progress arc, shrinks the inner circles
			// and moves the dot to the centre; AnticipateInterpolator first dips below 0, so these
			// briefly move the other way.
			if(finishedAnimTimer <=	(0.14f)){
				finishedAnimTimer3			=	0.0f;
				finisAnimSection3			=	-1;
			}else if(finishedAnimTimer >=	(0.30f)){
				finishedAnimTimer3			=	1.0f;
				finisAnimSection3			=	1;
			}else{
				finishedAnimTimer3			=	(new AnticipateInterpolator()).getInterpolation((finishedAnimTimer-(0.14f))*6.25f);
				finisAnimSection3			=	0;
			}
			// Stage 4, 0.27 to 0.295: widens and shrinks the radial ring until it covers the
			// centre.
			if(finishedAnimTimer <=	(0.27f)){
				finishedAnimTimer4			=	0.0f;
				finisAnimSection4			=	-1;
			}else if(finishedAnimTimer >=	(0.295f)){
				finishedAnimTimer4			=	1.0f;
				finisAnimSection4			=	1;
			}else{
				finishedAnimTimer4			=	(new LinearInterpolator()).getInterpolation((finishedAnimTimer-(0.27f))*40.0f);
				finisAnimSection4			=	0;
			}
			// Stage 5, 0.30 to 0.34: slides the dot left.
			if(finishedAnimTimer <=	(0.30f)){
				finishedAnimTimer5			=	0.0f;
				finisAnimSection5			=	-1;
			}else if(finishedAnimTimer >=	(0.34f)){
				finishedAnimTimer5			=	1.0f;
				finisAnimSection5			=	1;
			}else{
				finishedAnimTimer5			=	(new DecelerateInterpolator()).getInterpolation((finishedAnimTimer-(0.30f))*25.0f);
				finisAnimSection5			=	0;
			}
			// Stage 6, 0.34 to 0.42: draws the short stroke of the check mark;
			// OvershootInterpolator passes 1 before settling, so the stroke briefly overshoots.
			if(finishedAnimTimer <=	(0.34f)){
				finishedAnimTimer6			=	0.0f;
				finisAnimSection6			=	-1;
			}else if(finishedAnimTimer >=	(0.42f)){
				finishedAnimTimer6			=	1.0f;
				finisAnimSection6			=	1;
			}else{
				finishedAnimTimer6			=	(new OvershootInterpolator()).getInterpolation((finishedAnimTimer-(0.34f))*12.5f);
				finisAnimSection6			=	0;
			}
			// Stage 7, 0.42 to 0.545: draws the long stroke of the check mark.
			if(finishedAnimTimer <=	(0.42f)){
				finishedAnimTimer7			=	0.0f;
				finisAnimSection7			=	-1;
			}else if(finishedAnimTimer >=	(0.545f)){
				finishedAnimTimer7			=	1.0f;
				finisAnimSection7			=	1;
			}else{
				finishedAnimTimer7			=	(new OvershootInterpolator()).getInterpolation((finishedAnimTimer-(0.420f))*8.0f);
				finisAnimSection7			=	0;
			}
		}
		
		//FOREGROUND
		min								=	min*areaPercent;
		//DRAW ON CANVAS
		Paint paint								=	new Paint();
		paint.setStrokeJoin((Paint.Join.ROUND));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// Stroke widths are cast to int, so on very small views they truncate toward 0.
		paint.setStrokeWidth((int)(min*0.030f));
		paint.setStrokeCap(Paint.Cap.ROUND);
	    
		//BACKGROUND
	    canvas.drawColor(appData.appRes.getColor(R.color.c_ld_prime_5));
		
	    //GET WAVE VALUES AND DRAW
	    paint.setStrokeWidth((int)(min*0.018f));
		paint.setShader(new LinearGradient(0, centerY+min*0.350f, 0, centerY+min*0.1f, appData.appRes.getColor(R.color.c_ld_prime_6), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Normalised speeds for this frame, the targets for currentSpeedRanges.
		float[]	mWaveFactor				=	new float[25];
		// On a due sample the arrays shift left one slot, dropping the oldest, and slot 24 takes
		// the new reading.
		if(!finished&runSpeedOperations) {
			for(int i=0;i<25;i++) {
				if(i<24){
					speedNumbers[i]		=	speedNumbers[i+1];
					currentSpeedRanges[i]=	currentSpeedRanges[i+1];
				}
			}
			currentSpeedRanges[24]		=	0.0f;
			if(!started) {
				started					=	true;
				lastSize				=	appData.dItems.get(dIndex).getTotalDownloadSize();
			}
			// Bytes since the last sample divided by 0.15 s, divided by 1024, times 8; e.g. 10240
			// bytes gives about 533.
			speedNumbers[24]			=	((float)(appData.dItems.get(dIndex).getTotalDownloadSize() - lastSize))/(((float)refreshRate)/1000.0f)/1024.0f*8.0f;
			lastSize					=	appData.dItems.get(dIndex).getTotalDownloadSize();
		}
		// Window extremes and mean over all 25 slots, including still-empty ones at 0 early on, so
		// the shown average climbs over the first 25 samples (3.75 s at the default rate).
		float maxWave					=	speedNumbers[0];
		float minWave					=	maxWave;
		averageSpeed					=	0.0f;
		for(int i=0;i<25;i++) {
			if(speedNumbers[i] < minWave) minWave = speedNumbers[i];						//MIN SEARCH
			if(speedNumbers[i] > maxWave) 	maxWave	= speedNumbers[i];						//MAX SEARCH
			averageSpeed				+=	speedNumbers[i];
		}
		averageSpeed					=	averageSpeed/(float)25;
		// maxSpeed never ends below the window maximum and minSpeed never ends above the window
		// minimum, so each normalised value lands in 0..1.
		if(this.maxSpeed < maxWave)this.maxSpeed = maxWave;										//SET MMAX
		else this.maxSpeed				=	this.maxSpeed*0.98f+maxWave*0.020f;				//CHANGE MAX
		if(this.minSpeed > minWave)this.minSpeed = minWave; 								//SET MIN
		else this.minSpeed				=	this.minSpeed*0.98f+minWave*0.020f;			//CHANGE MIN
		// The chart range; e.g. with maxSpeed 1000 and minSpeed 0, a 500 Kbps slot targets 0.5.
		maxWave							=	this.maxSpeed - this.minSpeed;					//MAX WAVE SIZE
	    for(int i=0;i<25;i++) {
	    	// A range of 1 Kbps or less flattens every target to 0, which also avoids dividing by
	    	// zero while all samples are equal.
	    	if(maxWave > 1.0f)
	    		mWaveFactor[i]		=	(speedNumbers[i] - this.minSpeed) / maxWave;
	    	else
	    		mWaveFactor[i]		=	0.0f;
	    	// Each frame moves a height part of the way to its target, from 0% right after a
	    	// sample up to 10% at the interval's end.
	    	currentSpeedRanges[i]	=	currentSpeedRanges[i] + (mWaveFactor[i] - currentSpeedRanges[i])*(0.1f*notRefreshedStatus);
	    }
	    
	    //DRAW WAVE
		paint.setShader(new LinearGradient(centerX-min*0.275f, centerY+min*0.350f, centerX+min*0.275f, centerY, appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
		// Bar i stands at x = centerX - (0.275 - 0.025*i)*min, shifted left by up to one 0.025*min
		// spacing as the interval elapses, so bars glide left and jump back exactly when the
		// arrays shift. Bottoms sit at centerY + 0.35*min and tops at centerY + (0.23 -
		// 0.12*height)*min, e.g. height 0.5 gives 0.17.
		for(int i=0;i<25;i++) {
			canvas.drawLine(centerX-(0.275f-(0.025f*(float)i)+notRefreshedStatus*0.025f)*min, centerY+min*0.350f, centerX-(0.275f-(0.025f*(float)i)+notRefreshedStatus*0.025f)*min, centerY+min*(0.23f-currentSpeedRanges[i]*0.12f), paint);
			canvas.drawCircle(centerX-(0.275f-(0.025f*(float)i)+notRefreshedStatus*0.025f)*min, centerY+min*(0.23f-currentSpeedRanges[i]*0.12f), (int)(min*0.009f), paint);
		}
	    
	    //DRAW WAVE OUTLINE
	    paint.setShader(
                new LinearGradient(centerX-min*0.275f, 0, centerX+min*0.275f,	0,
                        new int[]{
                                                    appData.appRes.getColor(R.color.c_ld_prime_27),
                                                    appData.appRes.getColor(R.color.c_ld_prime_24),
                                                    appData.appRes.getColor(R.color.c_ld_prime_0),
                                                    appData.appRes.getColor(R.color.c_ld_prime_0),
                                                }, new float[]{
                                                        0.0f, 0.4f, 0.8f, 1.0f
                                                }, Shader.TileMode.MIRROR));
	    // Joins the tops of neighbouring bars; the stroke thickens with i, so the newest end of
	    // the outline is heaviest.
	    for(int i=0;i<24;i++) {
			paint.setStrokeWidth((int)(0.0005f*(float)i*min));
			canvas.drawLine(centerX-(0.275f-(0.025f*(float)i)+notRefreshedStatus*0.025f)*min, centerY+min*(0.23f-currentSpeedRanges[i]*0.12f), centerX-(0.275f-0.025f*(float)(i+1)+notRefreshedStatus*0.025f)*min, centerY+min*(0.23f-currentSpeedRanges[(i+1)]*0.12f), paint);
		}
		paint.setStyle(Paint.Style.FILL);

		//DRAW PROGRESS PERCENTAGE
		paint.setStrokeWidth((int)(min*0.006f));
		// A shader overrides the paint colour, so each solid colour here is set as a gradient with
		// both ends equal.
		paint.setShader(new LinearGradient(0, 0, 0, min, appData.appRes.getColor(R.color.c_ld_prime_2), appData.appRes.getColor(R.color.c_ld_prime_2), Shader.TileMode.MIRROR));
		paint.setTextSize(min*0.24f);
		// Shows int(progress*100) as two digits clamped to 00..99; e.g. 0.057 gives 5 and "05",
		// and 1.0 gives 100 and "99".
		if(((int)(progress*100.0f)) < 0)
			canvas.drawText("00", centerX-min*0.145f, centerY+min*0.060f, paint);
		else if(((int)(progress*100.0f)) > 99)
			canvas.drawText("99", centerX-min*0.145f, centerY+min*0.060f, paint);
		else if(((int)(progress*100.0f)) < 10)
			canvas.drawText("0"+((int)(progress*100.0f)), centerX-min*0.145f, centerY+min*0.060f, paint);
		else
			canvas.drawText(""+((int)(progress*100.0f)), centerX-min*0.145f, centerY+min*0.060f, paint);
			
		//DRAW PERCENT SIGN
		paint.setTextSize(min*0.080f);
		canvas.drawText("%", centerX+min*0.120f, centerY+min*0.060f, paint);
		
		paint.setStrokeWidth((int)(min*0.004f));
		paint.setShader(new LinearGradient(0, 0, 0, min, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
		
		//DRAW WAVE SPEED VALUE
		Rect bounds								=	new Rect();
		paint.setTextSize(min*0.05f);
		// Measuring the text lets it end at centerX, so the number is right-aligned against the "
		// Kbps" label that starts there, and half its height centres it on centerY - 0.23*min.
		paint.getTextBounds(""+((int)averageSpeed), 0, (""+((int)averageSpeed)).length(), bounds);
		canvas.drawText(""+((int)averageSpeed), centerX-bounds.width(), centerY-min*0.23f+bounds.height()*0.5f, paint);
			
		//DRAW WAVE SPEED UNIT
		paint.setTextSize(min*0.040f);
		canvas.drawText(" Kbps", centerX, centerY-min*0.23f+bounds.height()*0.5f, paint);
		
        paint.setShader(
                new LinearGradient(0, 0, centerX, centerY,
                                        appData.appRes.getColor(R.color.c_ld_prime_5),
                                        appData.appRes.getColor(R.color.c_ld_prime_5),
                                        Shader.TileMode.MIRROR));
		paint.setStrokeWidth((int) (min * 0.210f));
		paint.setStyle(Paint.Style.STROKE);
		// Background-coloured ring from 0.29 to 0.5 of min, covering anything drawn there, such as
		// the bar chart's outer corners.
		canvas.drawCircle(centerX, centerY, min * 0.395f, paint);

		// RadialGradient rejects a radius of zero or less, so a zero size, as before layout, falls
		// back to 1.
		float MinWidth					=	min*0.50f <= 0 ? 1.0f : min*0.50f;
        paint.setShader(
                new RadialGradient(centerX, centerY+min*0.05f, MinWidth*1.05f,
                        new int[]{
                                        appData.appRes.getColor(R.color.c_ld_prime_5),
                                        appData.appRes.getColor(R.color.c_ld_prime_5),
                                        appData.appRes.getColor(R.color.c_ld_prime_13),
                                }, new float[]{
                                        0.0f, 0.90f, 1.0f
                                }, Shader.TileMode.MIRROR));
		// As stage 4 runs from 0 to 1, the stroke grows from 0.21 to 0.35 of min while the radius
		// shrinks from 0.395 to 0.175, so the inner edge moves from 0.29 to 0 and the ring covers
		// the chart and percentage.
		paint.setStrokeWidth((int) (min * 0.210f + min * 0.140f * finishedAnimTimer4));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, min * 0.395f - min * 0.220f * finishedAnimTimer4, paint);

		// Radius of the inner circles: 0.5 of min, shrinking to 0.35 during stage 3.
		float innerInnerCircle			=	min*0.50f;
        paint.setShader(
                new LinearGradient(centerX, centerY-(innerInnerCircle-min*0.150f*finishedAnimTimer3),
						centerX, centerY+(innerInnerCircle-min*0.150f*finishedAnimTimer3),
                                                        appData.appRes.getColor(R.color.c_ld_prime_30),
                                                        appData.appRes.getColor(R.color.c_ld_prime_30),
							Shader.TileMode.MIRROR));

		paint.setStrokeWidth((int) (min * 0.012f));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, innerInnerCircle-min*0.150f*finishedAnimTimer3, paint);
		

		// The rotating highlight is shown only while the download runs.
		if(!finished) {
			//ROTATING HIGH LIGHT
	        paint.setShader(
	                new	SweepGradient(centerX, centerY, new int[]{
                    													appData.appRes.getColor(R.color.c_ld_prime_27),
    												                    appData.appRes.getColor(R.color.c_ld_prime_27),
                    													appData.appRes.getColor(R.color.c_ld_prime_0),
                    													appData.appRes.getColor(R.color.c_ld_prime_27),
                    													appData.appRes.getColor(R.color.c_ld_prime_27),
                    												}, new float[]{
                    														0.00f, 0.45f, 0.50f, 0.55f, 1.00f
                    												}));
			Matrix matrix				=	new Matrix();
			// One turn per movingLightDuration; the bright stop at 0.5 of the sweep marks the
			// moving light.
			matrix.preRotate((movingLightTimer*360.0f) % 360, centerX, centerY);
			((SweepGradient)paint.getShader()).setLocalMatrix(matrix );
			
			//	DRAW HIGH LIGHT
			paint.setStrokeWidth((int) (min * 0.010f));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(centerX, centerY, min * 0.50f-min*0.150f*finishedAnimTimer3, paint);
		}
		
		//MAIN CIRCULAR SHERITA
        paint.setShader(
                new LinearGradient(centerX, centerY-(innerInnerCircle-min*0.150f*finishedAnimTimer3),
                        centerX, centerY+(innerInnerCircle-min*0.150f*finishedAnimTimer3),
                                                appData.appRes.getColor(R.color.c_ld_prime_29),
                                                appData.appRes.getColor(R.color.c_ld_prime_5),
                                        Shader.TileMode.MIRROR));
		paint.setStrokeWidth((int) (min * 0.014f));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(centerX, centerY, innerInnerCircle-min*0.150f*finishedAnimTimer3, paint);
		
		
	    //DRAW PERCENTAGE METER BOX
		float wMin						=	min;
		// wMin keeps the gauge unit; min is reused as the diameter of the arcs, here 0.7 of it.
		min								=	min*0.70f;
		paint.setStrokeWidth((int)(wMin*0.1f));
		paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_23), appData.appRes.getColor(R.color.c_ld_prime_23), Shader.TileMode.MIRROR));
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Canvas angles start at three o'clock and run clockwise, so 135 with a 270 sweep leaves a
		// 90-degree gap at the bottom; stage 3 moves the start to 90 and the sweep to 360 to close
		// it.
		canvas.drawArc(new RectF(centerX-min*0.5f, centerY-min*0.5f, min+centerX- min*0.5f, min+(centerY - min*0.5f)), 135.0f-45.0f*finishedAnimTimer3, 270.0f+90.0f*finishedAnimTimer3, false, paint);
		// The value arc over the same track, 270*progress degrees long, is drawn only once
		// progress is positive; e.g. progress 0.5 covers 135 degrees.
		if(progress > 0.0f) {
			paint.setStrokeWidth((int)(wMin*0.1f));
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
			canvas.drawArc(new RectF(centerX-min*0.5f, centerY-min*0.5f, min+centerX - min*0.5f, min+(centerY - min*0.5f)), 135.0f-45.0f*finishedAnimTimer3, (270.0f*progress)+90.0f*finishedAnimTimer3, false, paint);
		}
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		//	DRAW LOADING ANIMATION
		paint.setStrokeWidth((int)(wMin*0.040f));
		// Until stage 2 ends, a full ring of diameter 0.895*wMin carries a dot at the progress
		// angle with a tail fading behind it.
		if(finisAnimSection2 < 1) {
			min						=	wMin*0.8950f;
			// The transparent part ends at 1 - 0.2*progress + 0.2*stage 2, so the tail spans
			// 0.2*progress of the turn, e.g. 36 degrees at 0.5, and vanishes as stage 2 completes
			// at full progress.
			paint.setShader(																											
					new SweepGradient(centerX, centerY, new int[]{
																	appData.appRes.getColor(R.color.c_ld_prime_transparent),
											                        appData.appRes.getColor(R.color.c_ld_prime_transparent),
																	appData.appRes.getColor(R.color.c_ld_prime_24),
																}, new float[]{
																		0.00f, 1.00f-(progress*0.20f)+((finishedAnimTimer2)*0.200f), 1.00f
																}));
			Matrix matrix				=	new Matrix();
			// Rotating the sweep puts its end, and the dot, at 139.35 + 270*progress degrees;
			// stage 2 adds 40.65, so at progress 1 the total is 450, the bottom of the ring, where
			// the stage 3 dot starts.
			matrix.preRotate(progress*270.0f+4.35f+135.0f+(finishedAnimTimer2*40.65f), centerX, centerY);
			((SweepGradient)paint.getShader()).setLocalMatrix(matrix );
			canvas.drawArc(new RectF(centerX-min*0.5f, centerY-min*0.5f, min+centerX- min*0.5f, min+(centerY - min*0.5f)), 260.0f, 360.0f, false, paint);
			
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
			// A 0.05-degree arc with round caps draws the dot at the tail's head.
			canvas.drawArc(new RectF(centerX-min*0.5f, centerY-min*0.5f, min+centerX - min*0.5f, min+(centerY - min*0.5f)), (finishedAnimTimer2*40.65f)+(progress*270.0f+4.35f+135.0f), 0.05f, false, paint);
		}else if(finisAnimSection3<1) {
			//COMPLETION CHECK MARK
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
			// Stage 3 moves the dot from the bottom of that ring, 0.4475*wMin below centre, up to
			// the centre.
			canvas.drawCircle(centerX, centerY+wMin*0.4475f-wMin*0.4475f*finishedAnimTimer3, (int)(wMin*0.02f), paint);
		}else if(finisAnimSection5<1) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
			// Stage 5 slides it to 0.2*wMin left of centre.
			canvas.drawCircle(centerX-wMin*0.2f*finishedAnimTimer5, centerY, (int)(wMin*0.02f), paint);
		}else if(finisAnimSection6<1) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
			// Stage 6 grows the first stroke from 0.21*wMin left of centre, down and right by
			// 0.14*wMin on each axis.
			canvas.drawLine(centerX-wMin*0.210f, centerY, centerX-wMin*0.210f+wMin*0.140f*finishedAnimTimer6, centerY+finishedAnimTimer6*(wMin*0.140f), paint);
		}else if(finisAnimSection7<=1) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_0), appData.appRes.getColor(R.color.c_ld_prime_0), Shader.TileMode.MIRROR));
			canvas.drawLine(centerX-wMin*0.210f, centerY, centerX-wMin*0.210f+wMin*0.140f*finishedAnimTimer6, centerY+finishedAnimTimer6*(wMin*0.140f), paint);
			// Stage 7 grows the second stroke from the first stroke's end, up and right by
			// 0.26*wMin on each axis.
			canvas.drawLine(centerX-wMin*0.07f, centerY+wMin*0.140f, wMin*0.26f*finishedAnimTimer7+(centerX-wMin*0.07f), centerY+wMin*0.140f-wMin*0.26f*finishedAnimTimer7, paint);
		}
		paint.setStyle(Paint.Style.FILL);

		// The size box, 0.8*wMin wide below the arc, narrows to nothing toward its centre during
		// stage 1 and is gone afterwards. The REPEAT gradient spans 1.5 view widths starting at
		// -width, so its hard colour switch falls at centerX: c_ld_prime_0 on the left half under
		// the done size, c_ld_prime_30 on the right under the total.
		if(finisAnimSection1 < 1) {
	        paint.setShader(
	                new LinearGradient(-width, 0,
							centerX, 0,
							new int[]{
                                                        appData.appRes.getColor(R.color.c_ld_prime_30),
                                                        appData.appRes.getColor(R.color.c_ld_prime_30),
                                                        appData.appRes.getColor(R.color.c_ld_prime_30),

                                                        appData.appRes.getColor(R.color.c_ld_prime_0),
                                                        appData.appRes.getColor(R.color.c_ld_prime_0),
                                                        appData.appRes.getColor(R.color.c_ld_prime_0),
                                                    }, new float[]{
                                                            0.000f, 0.490f, 0.495f, 0.505f, 0.510f, 1.000f
                                                    },
							Shader.TileMode.REPEAT));
			canvas.drawRoundRect(new RectF(centerX-wMin*0.4f+wMin*0.4f*finishedAnimTimer1, centerY+wMin*0.38f+wMin*0.04f*finishedAnimTimer1, centerX+wMin*0.4f-wMin*0.4f*finishedAnimTimer1, centerY+wMin*0.5f-finishedAnimTimer1*(wMin*0.04f)), wMin*0.05f, wMin*0.05f, paint);
		}
		
		// Sizes are drawn only before the finish timeline moves, that is while the download runs
		// and on the first finished frame.
		if(finisAnimSection1 < 0) {
			//DRAW CURRENT DOWNLOAD SIZE
			float totalSize				=	appData.dItems.get(dIndex).fileSize;
			float doneSize				=	appData.dItems.get(dIndex).getTotalDownloadSize();
			// A negative fileSize is replaced by the bytes done when some exist, so the total
			// shows what has arrived so far.
			if(totalSize < 0 && doneSize > 0) totalSize	=	doneSize;
			String 	totalSuffix			=	"B";
			float	divideFactor		=	1;
			// The unit comes from the total and switches at 800 of the smaller unit (838860800 is
			// 800 MiB); e.g. 900 KiB, 921600 bytes, shows as 0.879 MB. The done size shares this
			// unit so the two numbers compare directly.
			if(totalSize > 838860800) {	//	GB
				totalSuffix				=	"GB";
				divideFactor			=	1073741824;
			}else if(totalSize > 800*1024) {	//	MB
				totalSuffix				=	"MB";
				divideFactor			=	1024*1024;
			}else if(totalSize > 800) {	//	KB
				totalSuffix				=	"KB";
				divideFactor			=	1024;
			}
			totalSize					=	totalSize / divideFactor;
			doneSize					=	doneSize  / divideFactor;
			paint.setTypeface(Typeface.DEFAULT);
			paint.setStyle(Paint.Style.FILL);
			float	textSize			=	wMin*0.070f;
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_5), Shader.TileMode.MIRROR));
			paint.setTextSize(textSize);
			String 	totalSizeString		=	"";
			// Fewer decimals for larger values keeps about four significant digits, e.g. 3.142,
			// 31.42, 314.2; String.format uses the default locale, so the decimal mark follows it.
			if(totalSize < 10) {
				totalSizeString			=	""+String.format("%.3f", totalSize );
			}else if(totalSize < 100) {
				totalSizeString			=	""+String.format("%.2f", totalSize );
			}else {
				totalSizeString			=	""+String.format("%.1f", totalSize );
			}
			canvas.drawText(totalSizeString, centerX+wMin*0.064f, centerY+wMin*0.465f, paint);	
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(wMin*0.055f);
			canvas.drawText(totalSuffix, centerX+wMin*0.250f, centerY+wMin*0.465f, paint);
			paint.setShader(new LinearGradient(0, 0, 0, wMin, appData.appRes.getColor(R.color.c_ld_prime_5), appData.appRes.getColor(R.color.c_ld_prime_5), Shader.TileMode.MIRROR));
			paint.setTextSize(textSize);
			String	doneSizeString		=	"";
			if(doneSize < 10) {
				doneSizeString			=	""+String.format("%.3f", doneSize );
			}else if(doneSize < 100) {
				doneSizeString			=	""+String.format("%.2f", doneSize );
			}else {
				doneSizeString			=	""+String.format("%.1f", doneSize );
			}
			
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			// The done size is bold and sits on the left, with its unit after it.
			canvas.drawText(doneSizeString, centerX-wMin*0.33f, centerY+wMin*0.465f, paint);	
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(wMin*0.055f);
			canvas.drawText(totalSuffix, centerX-wMin*0.140f, centerY+wMin*0.465f, paint);
		}

		super.onDraw(canvas);
		// Requests the next frame at once, which keeps every clock-based animation above running
		// for as long as the view is shown.
		invalidate();
	}
}
