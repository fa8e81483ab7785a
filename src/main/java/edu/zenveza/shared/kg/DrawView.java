/*
 * Provides a finger-drawing SurfaceView that paints a background, optional ruled guide lines and
 * the user's ink, and keeps undo, redo and clear state for three external ImageView buttons. Touch
 * events build one accumulating Path through startStroke, lineSmoothTo and a final lineTo, and
 * each touch-up stores a snapshot of it in strokes. undo and redo move those snapshots between
 * strokes and redoPaths and hand one back to currentPath, and redraw paints every change on the
 * SurfaceHolder canvas. Icon updates are posted through Activity.runOnUiThread, so the Context
 * must be an Activity and the three buttons must be set before drawing starts.
 */
package edu.zenveza.shared.kg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import app.update.res.ButtonIcons;
import app.update.ColorIds;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends SurfaceView implements SurfaceHolder.Callback, OnTouchListener {
    public final Context context;
    /**
     * Single Path holding every stroke since the last reset, each opened as a new subpath by
     * moveTo; it is the only ink that redraw and getdrawImage paint.
     */
    public Path currentPath;
    public Paint paint;
    public ImageView leftButton, rightButton, deleteButton;
    public float lastX, lastY;
    /**
     * Gets a copy of currentPath on every redraw while it is non-empty, so its size counts redraws
     * rather than strokes; the code only tests it for emptiness (hint text, clear icon, export).
     */
    public List<Path> committedPaths = new ArrayList<Path>();
    /**
     * Undo stack of touch-up snapshots; because currentPath accumulates, the last snapshot holds
     * every stroke so far.
     */
    public List<Path> strokes = new ArrayList<Path>();
    /**
     * Redo stack fed by undo and commitStrokes and drained by redo.
     */
    public List<Path> redoPaths = new ArrayList<Path>();
    /**
     * True selects the translucent gray background with white ink; false selects the paper colour
     * with black ink.
     */
    public boolean isGray = true;
    public boolean isDelete = false;
	public void setIsGray(boolean g){
		this.isGray = g;
	}
	public void setLeft(ImageView left){
		this.leftButton = left;
	}
	public void setRight(ImageView right){
		this.rightButton =  right;
	}
	public void setDelete(ImageView delete){
		this.deleteButton = delete;
	}
	/**
	 * Inverts every enabled/disabled icon choice in the three update button methods.
	 */
	public boolean isDraft = false;

	public void setIsDraft(boolean d){
		this.isDraft = d;
	}
	public void setIsDelete(boolean d){
		this.isDelete = d;
	}
	public SurfaceHolder holder;
	/**
	 * Set by undo and redo; the next touch-up clears redoPaths and resets it.
	 */
	public boolean redoAvailable = false;
	public boolean needLine = true;

	public void setNeedLine(boolean need){
		this.needLine = need;
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
		currentPath = new Path();
		initPaint();
	}

	/**
	 * -1 means not yet known; redraw fills both from the first canvas it locks and keeps them, and
	 * surfaceChanged does nothing, so later size changes are not picked up.
	 */
	public int canvasWidth = -1, canvasHeight = -1;

	public void redraw() {
		// Any exception while drawing is logged under the tag MathBoard and dropped, so a failed
		// frame is skipped instead of ending the touch handling.
		try {
			Canvas canvas = holder.lockCanvas();
			if (canvasWidth == -1 || canvasHeight == -1) {
				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();
			}
			// Gray mode clears to transparent first, so the 127-alpha fill does not stack up over
			// earlier frames.
			if(isGray){
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
				paint.setColor(getContext().getColor(ColorIds.grayBackground));
				paint.setAlpha(127);
			}else{
				paint.setAlpha(200);
				paint.setColor(getContext().getColor(ColorIds.paperBackground));
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
			paint.setStyle(Paint.Style.STROKE);
			// Delete mode draws a 10 px stroke in the paper colour, so the ink shows as
			// background.
			if(isDelete){
				paint.setStrokeWidth(10);
				paint.setColor(getContext().getColor(ColorIds.paperBackground));
			}else{
				paint.setStrokeWidth(3);
				paint.setColor(Color.BLACK);
			}
			// This branch runs after the isDelete one and, outside delete mode, picks the stroke
			// paint from isGray.
			if(!isDelete && isGray){
				paint.setStrokeWidth(3);
				paint.setColor(Color.WHITE);
		}else if(!isDelete){
					paint.setStrokeWidth(3);
					paint.setColor(Color.BLACK);
			}

			// Painting the ink also records a copy in committedPaths, which makes that list
			// non-empty after the first visible stroke.
			if (!currentPath.isEmpty()) {
				canvas.drawPath(currentPath, paint);
				Path drawColor = new Path();
				drawColor.set(currentPath);
				committedPaths.add(drawColor);
			}
			// Guide lines are drawn after the ink, so they lie on top of it, and they leave the
			// paint gray, which the hint text below inherits with alpha 50.
			drawGuideLines(canvas);
			// The hint shows only on the paper background while committedPaths is empty, for
			// example on a fresh page or after commitStrokes.
			if (committedPaths == null || (committedPaths != null && committedPaths.size() == 0&&!isGray)) {
				paint.setTextSize(40);
				paint.setStrokeWidth(2);
				paint.setAlpha(50);
				canvas.drawText("做到以下几点，会给高分哦：", 50, 100, paint);
				canvas.drawText("1、卷面整洁", 50, 250, paint);
				canvas.drawText("2、过程完整", 50, 390, paint);
				canvas.drawText("3、题号规范，如（1）（2）（3）", 50, 510, paint);
			}
			holder.unlockCanvasAndPost(canvas);
		}catch(Exception ex) {
			// swallow issues.
			Log.w("MathBoard", "swallowed Exception", ex);
		}
	}
	/**
	 * Draws a gray line every 150 px from y = 150 down, from x = 50 to width - 50; a 1000 px tall
	 * canvas gives 1000 / 150 = 6 lines at y = 150 through 900. Needs the size cached by redraw.
	 */
	public final void drawGuideLines(Canvas canvas){
		if(!needLine)
			return;
		int number = canvasHeight/150;
		int guideLineLen = canvasWidth-50;
		paint.setColor(Color.GRAY);
		paint.setAlpha(120);
		for(int i=1;i<=number;i++){
			paint.setStrokeWidth(3);
			canvas.drawLine(50,i*150,guideLineLen,i*150,paint);
		}
	}

	/**
	 * Sets the round-capped, anti-aliased ink style and registers this view for surface callbacks
	 * and as its own touch listener.
	 */
	public void initPaint() {
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setAntiAlias(true);
		holder = getHolder();
		holder.addCallback(this);
		this.setOnTouchListener(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The first redraw waits for the surface to exist, and it also fixes the cached canvas
		// size.
		redraw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public final void startStroke(float x, float y) {
		currentPath.moveTo(x, y);
		lastX = x;
		lastY = y;
	}
	/**
	 * Normally the clear icon is enabled when something was drawn; isDraft swaps it, so a drawn
	 * page in draft mode shows clearDisabled.
	 */
	private void updateDeleteButton(){
		if(committedPaths.size()>0){
			if(isDraft) {
				deleteButton.setImageDrawable(context.getDrawable(ButtonIcons.clearDisabled));
			}else
				deleteButton.setImageDrawable(context.getDrawable(ButtonIcons.clearEnabled));
		}else{
			if(isDraft)
				deleteButton.setImageDrawable(context.getDrawable(ButtonIcons.clearEnabled));
			else{
				deleteButton.setImageDrawable(context.getDrawable(ButtonIcons.clearDisabled));
			}
		}
	}
	/**
	 * Same rule keyed on strokes for undo; updateRightButton applies it to redoPaths.
	 */
	private void updateLeftButton(){
		if(strokes.size()>0){
			if(isDraft)
				leftButton.setImageDrawable(context.getDrawable(ButtonIcons.undoDisabled));
			else
				leftButton.setImageDrawable(context.getDrawable(ButtonIcons.undoEnabled));
		}else{
			if(isDraft)
				leftButton.setImageDrawable(context.getDrawable(ButtonIcons.undoEnabled));
			else
				leftButton.setImageDrawable(context.getDrawable(ButtonIcons.undoDisabled));
		}
	}
	private void updateRightButton(){
		if(redoPaths.size()>0){
			if(isDraft)
				rightButton.setImageDrawable(context.getDrawable(ButtonIcons.redoDisabled));
			else
				rightButton.setImageDrawable(context.getDrawable(ButtonIcons.redoEnabled));
		}else{
			if(isDraft)
				rightButton.setImageDrawable(context.getDrawable(ButtonIcons.redoEnabled));
			else
				rightButton.setImageDrawable(context.getDrawable(ButtonIcons.redoDisabled));
		}
	}
	/**
	 * Sets all three icons to their enabled variants whatever the state; clearAll posts it to the
	 * UI thread.
	 */
	private void refreshButtons(){
		leftButton.setImageDrawable(context.getDrawable(ButtonIcons.undoEnabled));
		rightButton.setImageDrawable(context.getDrawable(ButtonIcons.redoEnabled));
		deleteButton.setImageDrawable(context.getDrawable(ButtonIcons.clearEnabled));
	}
	/**
	 * Resets the ink and, if strokes exist, moves them all to redoPaths and empties strokes and
	 * committedPaths before repainting; the icons refresh either way.
	 */
	public void commitStrokes(){
		currentPath.reset();
		if(strokes.size()>0) {
			redoPaths.addAll(strokes);
			strokes = new ArrayList<>();
			committedPaths = new ArrayList<>();
			redraw();
		}
		updateDeleteButtonOnUi();
		updateLeftButtonOnUi();
		updateRightButtonOnUi();
	}
	/**
	 * Empties the ink and all three lists, so nothing can be undone or redone afterward.
	 */
	public void clearAll(){
		currentPath.reset();
		committedPaths = new ArrayList<Path>();
		strokes = new ArrayList<Path>();
		redoPaths = new ArrayList<Path>();
		((Activity)context).runOnUiThread(() -> refreshButtons());
		redraw();
	}
	/**
	 * Paints the ink once in black over the export or paper background and returns true, but only
	 * when committedPaths shows something was drawn; any exception returns false.
	 */
	public boolean getdrawImage() {
		Canvas canvas;
		try {
			boolean hasImage = false;
			if (committedPaths != null&&committedPaths.size()>0) {
				canvas = holder.lockCanvas();
				if (isGray){
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
					paint.setColor(getContext().getColor(ColorIds.exportBackground));
					paint.setAlpha(100);
				}else{
					paint.setColor(getContext().getColor(ColorIds.paperBackground));
				}
				paint.setStyle(Style.FILL);
				canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
				paint.setStyle(Style.STROKE);
				paint.setColor(Color.BLACK);
				canvas.drawPath(currentPath, paint);
				holder.unlockCanvasAndPost(canvas);
				hasImage = true;
			}
			// Both stacks are emptied whether or not anything was painted, ending undo and redo
			// history.
			strokes = new ArrayList<Path>();
			redoPaths = new ArrayList<Path>();
			return hasImage;
		} catch (Exception ex) {
			return false;
		}
	}


	/**
	 * Each wrapper posts one icon update to the UI thread; the cast needs the Context to be an
	 * Activity.
	 */
	public final void updateLeftButtonOnUi() {
		((Activity) context).runOnUiThread(() -> updateLeftButton());
	}
	public final void updateDeleteButtonOnUi() {
		((Activity) context).runOnUiThread(() -> updateDeleteButton());
	}
	public final void updateRightButtonOnUi() {
		((Activity) context).runOnUiThread(() -> updateRightButton());
	}
	/**
	 * Example: after touch-ups A, AB, ABC, undo leaves currentPath = AB and redoPaths = [ABC],
	 * because each snapshot already holds the earlier strokes.
	 */
	public void undo() {
			if(strokes.size()>0)
			{
				currentPath.reset();
				Path last = strokes.get(strokes.size()-1);
				redoPaths.add(last);
				strokes.remove(last);
				// After undoing the only stroke, strokes.get(-1) throws, currentPath stays empty
				// after the reset, and committedPaths is emptied so the page counts as blank
				// again.
				try{
					Path text = strokes.get(strokes.size()-1);
					currentPath.set(text);
				}catch (Exception ex){
					committedPaths = new ArrayList<Path>();
				}
				redraw();
				redoAvailable = true;
			}
		updateRightButtonOnUi();
		updateLeftButtonOnUi();
		updateDeleteButtonOnUi();
	}
	/**
	 * The popped snapshot replaces currentPath instead of being appended, since it already
	 * contains every earlier stroke.
	 */
	public void redo(){
				if(redoPaths.size()>0)
				{
					Path last = redoPaths.get(redoPaths.size()-1);
					redoPaths.remove(last);
					currentPath.set(last);
					strokes.add(last);
					redraw();
					redoAvailable = true;
				}
			updateRightButtonOnUi();
			updateLeftButtonOnUi();
			updateDeleteButtonOnUi();
		}
	/**
	 * Ignores moves under 1 px on both axes, then curves with the last point as control and the
	 * midpoint as end; from last (0,0) to (10,4) the curve ends at (5,2), and (10,4) becomes the
	 * next control.
	 */
	public final void lineSmoothTo(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		if (dx >= 1 || dy >= 1) {
			currentPath
					.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startStroke(x, y);
			redraw();
			break;
		case MotionEvent.ACTION_MOVE:
			lineSmoothTo(x, y);
			redraw();
			break;
		// On lift a straight segment reaches the exact touch point, then a copy of the whole
		// accumulated path becomes the new undo entry.
		case MotionEvent.ACTION_UP:
		    currentPath.lineTo(x, y);
			redraw();
			Path path = new Path();
			path.set(currentPath);
			strokes.add(path);
			// redo also sets redoAvailable, so a stroke after a redo clears the rest of the redo
			// stack too.
			if(!redoAvailable){
			}else{
				// A new stroke after undo drops the redo history.
				redoPaths.clear();
				redoAvailable = false;
			}
			updateDeleteButtonOnUi();
			updateRightButtonOnUi();
			updateLeftButtonOnUi();
		}
		// Returning true consumes the event, so MOVE and UP keep arriving for the stroke.
		return true;
	}

	public DrawView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
}
