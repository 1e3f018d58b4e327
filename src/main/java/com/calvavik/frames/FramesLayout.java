/*
 * Builds an editable photo/video collage from a Frame whose parts are given in percent, and turns
 * it into ffmpeg argument arrays for rendering. populate sizes the layout, creates one nested
 * content layout holding a FrameView per part over a border-colored background with transparent
 * holes, restores saved cells from stored JSON, and selects cell 0. dispatchDraw then paints the
 * borders over the cells. writeVideo gathers each cell's geometry into a FrameInfo and calls
 * renderVideo (plus buildAudioConcatenatingFFmpegCommand when a play order is set).
 * buildAudioAndVideoMergingCommand then joins the two temporary files that ordered mode records.
 * Most methods read getChildAt(0) as the content layout and index its children by part position,
 * so populate must run before them.
 */
package com.calvavik.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.exifinterface.media.ExifInterface;

import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.fragment.FinishFragment;
import com.calvavik.utils.BitmapManager;
import com.calvavik.utils.BitmapUtil;
import com.calvavik.utils.Constant;
import com.calvavik.utils.FireBaseHelper;
import com.calvavik.utils.GeneralCallBack;
import com.calvavik.utils.LogService;
import com.calvavik.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cell index i is the same number everywhere: part i of the frame, child i of the content layout,
 * entry i of frames, entry i of the saved JSON array and ffmpeg input i in renderVideo.
 */
public class FramesLayout extends RelativeLayout {

	private static final String TAG = FramesLayout.class.getSimpleName();
	/**
	 * Holds the border color; setBorderColor also uses that color as the background bitmap's fill.
	 */
	private Paint borderPaint = new Paint();
	/**
	 * Content-sized bitmap filled with the border color, with a transparent hole cut for each
	 * cell.
	 */
	private Bitmap background;
	private Frame frame;
	/**
	 * Content size in pixels: the frame's percent size of the parent, rounded up to an even
	 * number.
	 */
	private int width, height;
	/**
	 * Border thickness in pixels, kept as a percent of parentWidth by setBorderWidth and reported
	 * back as a percent by getBorderWidth.
	 */
	private int borderWidth;
	/**
	 * Index of the cell that the selection-based add methods fill.
	 */
	private int selectedFrame = 0;
	private Button playBtn;
	private GeneralCallBack<Void> onRenderFinish;
	private FfmpegRenderingQuality customRenderingQuality;
	/**
	 * When set, quitRendering sends its stop key through this writer.
	 */
	private BufferedWriter writer;
	private boolean isWithSelection;
	/**
	 * Lock overlay image, decoded only in initView when isWithRate is true.
	 */
	private Bitmap lockedFrame;
	private BitmapManager manager;

	/**
	 * Kept in the same order as the content layout's children; removeAllViews clears it to keep
	 * the two in step.
	 */
	private ArrayList<FrameView> frames = new ArrayList<FrameView> ();
	private boolean isFillable;
	private int frameID;

	/**
	 * Passed to each restored video cell, and a video restored while false triggers
	 * setupPlayPauseButton.
	 */
	private boolean showVideoAsBitmap = true;
	private String audioPath = "";
	private boolean isSequentially = false;
	/**
	 * Space-separated cell indices giving the play order, e.g. "2 0 1"; an empty or one-token
	 * string means every cell plays at once.
	 */
	private String order = "";
	/**
	 * A negative value means no volume was chosen, and every volume filter for the audio file is
	 * then skipped.
	 */
	private float audioVolume = -1.0f;
	private boolean isOverride = false;
	/**
	 * Fallback or forced output length in seconds, used when nothing else gives a length or when
	 * isOverride is set.
	 */
	private int videoDuration = 5;
	/**
	 * Both default to -1; they are stored, saved and restored, but the command builders shown do
	 * not read them.
	 */
	private long audioStartTime = -1;
	private long audioEndTime = -1;
	/**
	 * Set only by the ordered branches of renderVideo and writeVideo;
	 * buildAudioAndVideoMergingCommand reads both.
	 */
	private String mergedVideoPath;
	private String mergedAudioPath;
	/**
	 * Length in milliseconds that the last renderVideo call wrote into -t, after its one-second
	 * minimum.
	 */
	private int renderedVideoTotalLength = 0;
	private Path mPath;

	/**
	 * The inflation constructors do not call populate, so frame stays null and no cells exist
	 * until populate is called.
	 */
	public FramesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}


	public FramesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setGravity(Gravity.CENTER);
	}
	/**
	 * Parent size given to populate; every percent-to-pixel conversion in this class multiplies by
	 * these, so they are 0 until populate runs.
	 */
	int parentWidth, parentHeight;
	public FramesLayout(Context context, Frame frame, boolean withSelection, int id, boolean fillable, int width, int height, BitmapManager imageManager, boolean videoAsBitmap, Button btn) {
		super(context);
		populate(context, frame, withSelection, id, fillable, width, height, imageManager, videoAsBitmap, btn);
	}
	/**
	 * The steps run in a fixed order: initView stores parentWidth before setBorderWidth converts
	 * percent to pixels, setDatas runs after the default border so a saved border width replaces
	 * it, and the selection is applied only once the cells have their restored content. When the
	 * layout already has children, initView keeps the existing cells.
	 */
	public void populate(Context context, Frame frame, boolean withSelection, int id, boolean fillable, int width, int height, BitmapManager imageManager, boolean videoAsBitmap, Button btn) {
		this.frame = frame;
		manager = imageManager;
		setGravity(Gravity.CENTER);
		setWillNotDraw(false);
		this.isWithSelection = withSelection;
		frameID = id;
		isFillable = fillable;
		showVideoAsBitmap = videoAsBitmap;
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);
		playBtn = btn;
		initView(width, height);
		
		// Selection mode starts with a 0.5 percent border, otherwise 1 percent; on a 1000 px
		// parent that is 5 px or 10 px.
		if (withSelection) {
			setBorderWidth(.5f);
		} else {
			setBorderWidth(1.0f);
		}
		
		setDatas();
		
		if (withSelection) {
			setSelectedFrame(0);
		}
		
		setDrawingCacheEnabled(true);
		setWillNotDraw(false);	
	}
	
	
	public int getRenderedVideoTotalLength() {
		return renderedVideoTotalLength;
	}

	public void setCustomRenderingQuality(FfmpegRenderingQuality customRenderingQuality) {
		this.customRenderingQuality = customRenderingQuality;
	}

	public void setOnRenderFinish(GeneralCallBack<Void> onRenderFinish) {
		this.onRenderFinish = onRenderFinish;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void initView(int parentWidth, int parentHeight) {
		this.parentHeight = parentHeight;
		this.parentWidth = parentWidth;
		
		// A 2 percent starting value, e.g. 20 px on a 1000 px parent; populate replaces it right
		// after with setBorderWidth.
		borderWidth = (int) (parentWidth * 0.02f);
		
		// Cells and the background are built only once, so a second call does not add a second
		// content layout at child 0.
		if (getChildCount() == 0) {
			RelativeLayout content = new RelativeLayout(getContext());
	
			// Frame size is a percent of the parent, e.g. 80 percent of 1001 px is 800.8, rounded
			// up to 801 and then made even as 802.
			width = (int) Math.ceil(( (float)frame.getWidth() / 100) * (float)parentWidth);
			height = (int) Math.ceil(((float)frame.getHeight() / 100) * (float)parentHeight);
	
			// The evenness is also assumed by getLeftDiff and dispatchDraw, which split the
			// leftover parent space into two halves.
			if (width % 2 != 0) width++;
			if (height % 2 != 0) height++;
	
			background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			background.eraseColor(borderPaint.getColor());
			// Added first, so it is child 0; every getChildAt(0) cast in this class depends on
			// that.
			addView(content, new LayoutParams(width, height));

			ArrayList<FramePart> parts = frame.getParts();
			for (int i = 0; i < parts.size(); i ++) {

				FramePart part = parts.get(i);
				
				// Cell size is the part's percent span of the content, rounded up: 50 percent of
				// 802 px gives 401 px.
				int w = (int) Math.ceil((float)width * ((part.getEnd().x - part.getStart().x) / 100f));
				int h = (int) Math.ceil((float)height * ((part.getEnd().y - part.getStart().y) / 100f));
	
				FrameView fv = new FrameView(getContext(), w, h, manager);
				// Cells react to touches only in selection mode.
				fv.setEnabled(isWithSelection);
	
				LayoutParams lp = new LayoutParams(w, h);
	
				lp.topMargin = (int) Math.floor((float)height * (part.getStart().y / 100f));
				lp.leftMargin = (int) Math.floor((float)width * (part.getStart().x / 100f));
	
				fv.setFrameId(i);
				// A tap on a cell reports its index back so the layout moves the selection
				// highlight.
				fv.setSelectionListener(new OnSelectionListener() {
	
					@Override
					public void onSelected(int id) {
						setSelectedFrame(id);
					}
				});
				fv.setLayoutParams(lp);
				// Cell left and top are stored on the view because writeVideo uses them to tell
				// edge cells from inner cells.
				fv.setCellLeft(lp.leftMargin);
				fv.setCellTop(lp.topMargin);
	
				content.addView(fv);
				frames.add(fv);
	
				// Zero is a fully transparent ARGB pixel, so writing this block cuts the cell's
				// area out of the border-colored bitmap.
				int[] colors = new int[w * h];
				Arrays.fill(colors, 0);
	
				int top = lp.topMargin;
				int left = lp.leftMargin;
	
				// Keeps the hole inside the bitmap: if top is 400 and h is 203 on a 602 px bitmap,
				// top moves back to 399.
				if (top + h > background.getHeight()) top -= ((top + h) - background.getHeight());
				if (left + w > background.getWidth()) left -= ((left + w) - background.getWidth());
	
				background.setPixels(colors, 0, w, left, top, w, h);
			}
			content.setBackground(new BitmapDrawable(getResources(), background));
		}
		
		// When the frame is still locked, a rating icon fills the parent's top-right quarter and
		// the lock image is loaded for dispatchDraw.
		if (isWithRate()) {
			ImageView iv = new ImageView(getContext());
			int rateType = frame.getRateType();
			switch(rateType) {
			case Frame.RATE_REVIEW:
				iv.setImageResource(R.drawable.star);
				break;
			case Frame.RATE_GET_INSTALIKES:
				iv.setImageResource(R.drawable.heart);
				break;
			}
			LayoutParams lp = new LayoutParams(parentWidth / 2, parentHeight / 2);
			lp.topMargin = 0;
			lp.leftMargin = parentWidth / 2;

			addView(iv, lp);
			lockedFrame = BitmapFactory.decodeResource(getResources(), R.drawable.locked_frame);
		}
		
	}
	
	public int getRateType() {
		return frame.getRateType();
	}

	/**
	 * Restores saved cells from the JSON text Utils.getDatas returns: an object with frameID, a
	 * datas array, and optional audioPath and isSequentially. Data saved for another frame id is
	 * ignored.
	 */
	private void setDatas() {
		boolean videoAddedFlag = false;
		if (isFillable) {
			String datas = Utils.getDatas(getContext());
			// An empty string means nothing is stored, and the layout keeps its defaults.
			if (!datas.equals("")) {
				try {
					JSONObject object = new JSONObject(datas);
					int global_id = object.getInt("frameID");
					if(global_id == frameID){
						JSONArray entries = object.getJSONArray("datas");
						for (int i = 0; i < entries.length(); i ++) {
							JSONObject jsonObject = entries.getJSONObject(i);
							boolean isVideo = jsonObject.getBoolean("video");
							String bitmapUri = jsonObject.getString("bitmap_uri");
	
							// Entries with an empty bitmap_uri are empty cells and are left
							// untouched.
							if (!bitmapUri.equals("")) {
								int top = jsonObject.getInt("top_margin");
								int left = jsonObject.getInt("left_margin");
								int width = jsonObject.getInt("width");
								int height = jsonObject.getInt("height");
								setAudioVolume(i, (float) jsonObject.getDouble("audio_volume"));
								LogService.log(TAG, "setBorderWidth to setDatas: "+jsonObject.getInt("border_width"));
								// Border, color, order, volume, duration, override and audio times
								// are layout-wide but repeated in every entry, so the last filled
								// entry's values win.
								setBorderWidth(jsonObject.getInt("border_width"));
								setBorderColor(jsonObject.getInt("color"));
								// Restored through the positional add methods, which unlike the
								// selection-based ones leave order and isSequentially as they are.
								setOrder(jsonObject.getString("order"));
								setAudioVolume((float)jsonObject.getDouble("volume"));
								setVideoDuration(jsonObject.getInt("video_duration"));
								setOverride(jsonObject.getBoolean("override"));
								setRotationForPosition(i,jsonObject.getInt("rotation"));
								setVideoHasAudioForPosition(i,jsonObject.getBoolean("videoHasAudio"));
								setExtension(i, jsonObject.getString("extension"));
								long audioStartTime = jsonObject.getLong("audioStartTime");
								LogService.log(TAG, "audioStartTime---------- : "+audioStartTime);
								setAudioStartTime(audioStartTime);
								long audioEndTime = jsonObject.getLong("audioEndTime");
								setAudioEndTime(audioEndTime);
								// For a video cell addVideo is given the stored bitmap_uri, and
								// the video URI is attached afterwards by setVideoUriForPosition.
								if (isVideo) {
									videoAddedFlag = true;
									String videoUri = jsonObject.getString("video_uri");
									addVideo(bitmapUri, i, top, left, width, height);
									setVideoUriForPosition(i,videoUri);
								} else {
									addBitmap(bitmapUri, i, top, left, width, height);
								}
								RelativeLayout rl = (RelativeLayout) getChildAt(0);
								FrameView view = (FrameView)rl.getChildAt(i);
								// Restored cells have their rotate control hidden.
								view.setRotateImageViewVisibility(View.GONE);
	
							}
						}
						LogService.log(TAG, "audioStartTime---------- : "+audioStartTime);
						// These keys are optional; missing ones leave the current audioPath and
						// isSequentially in place.
						if(object.has("audioPath"))
							audioPath = object.getString("audioPath");
						if(object.has("isSequentially"))
							setSequentially(object.getBoolean("isSequentially"));
						LogService.log(TAG, "audioStartTime---------- : "+audioStartTime);
					}
				} catch (JSONException e) {				
					e.printStackTrace();
				}
			}
			
		}
		// A play/pause hook is needed only when a restored video plays live instead of showing as
		// a bitmap.
		if(videoAddedFlag && !showVideoAsBitmap){
			setupPlayPauseButton();
		}
	}

	public void setupPlayPauseButton() {
		
	}
	
	/**
	 * Like the other per-position helpers, position must be a valid child index of the content
	 * layout, because getChildAt gives null beyond it.
	 */
	private void setExtension(int position, String extension) {
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.setExtensionParam(extension);
	}


	private void setVideoHasAudioForPosition(int position, boolean videoHasAudio) {
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.setVideoHasAudio(videoHasAudio);
	}


	/**
	 * Toggles only the first video cell found, because the loop breaks after it, and keeps the
	 * play button's selected state in step with playback; completion clears the button again.
	 */
	public void startStopVideo() {
		int videoNumber = countVideos();
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		for (int i = 0; i < rl.getChildCount(); i ++) {
			FrameView view = (FrameView) rl.getChildAt(i);

			if (view.isVideo()) {
				
				if (view.isVideoPlaying()) {
					view.pauseVideo();
					playBtn.setSelected(false);
				} else {
					playBtn.setSelected(true);
					view.playVideo(
						new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							playBtn.setSelected(false);
						}
					},

					videoNumber == i - 1);
				}

				break;
			}
		}
	}

	/**
	 * Counts video cells by walking the content layout's children rather than the frames list.
	 */
	public int countVideos() {
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		int videoNumber = 0;
		for (int i = 0; i < rl.getChildCount(); i ++) {
			FrameView view = (FrameView) rl.getChildAt(i);

			if (view.isVideo()) {
				videoNumber ++;
			}
		}

		return videoNumber;
	}

	/**
	 * Converts the pixel border back to a percent of parentWidth, rounded up: 5 px on a 1000 px
	 * parent gives ceil(0.5) = 1.
	 */
	public int getBorderWidth() {
		int ret = (int) Math.ceil((borderWidth * 100f) / parentWidth);
		LogService.log(TAG, "getBorderWidth:"+ret);
		return  ret;
	}

	public int getBorderWidthPx() {
		return  borderWidth;
	}

	/**
	 * Takes a percent of parentWidth and truncates to pixels, e.g. 1.0 on 1000 px gives 10 px; the
	 * relayout and redraw let dispatchDraw paint the new thickness.
	 */
	public void setBorderWidth(float width) {
		this.borderWidth = (int) (parentWidth * (width / 100f));
		requestLayout();
		invalidate();
	}

	/**
	 * Borders are drawn after the children, so they lie on top of the cell images.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (getVisibility() == View.VISIBLE) {
			// The content is centered, so the offset is half the leftover space: a 1000 px parent
			// with 802 px content leaves 198, giving a 99 px left offset.
			int leftWidth = parentWidth - width;
			if (leftWidth % 2 != 0) leftWidth ++;

			int topHeight = parentHeight - height;
			if (topHeight % 2 != 0) topHeight ++;

			float left = (float) Math.ceil(leftWidth / 2f);
			float top = (float) Math.ceil(topHeight / 2f);

			ArrayList<FramePart> parts = frame.getParts();
			for (int i = 0; i < parts.size(); i ++) {
				FramePart part = parts.get(i);

				// Part edges in canvas pixels, offset by the centering margins.
				int l = (int) Math.ceil(left + (float)width * (part.getStart().x / 100f));
				int t = (int) Math.ceil(top + (float)height * (part.getStart().y / 100f));
				int r = (int) Math.ceil(left + (float)width * (part.getEnd().x / 100f));
				int b = (int) Math.ceil(top + (float)height * (part.getEnd().y / 100f));

				// Each edge is centered on the part's boundary, half a border on each side; 10 px
				// gives 5, and 5 px rounds up to 3.
				int halfBorder = (int) Math.ceil(borderWidth / 2f);
				// Top edge: when half a border would go above the canvas, the full border is drawn
				// downward from t instead.
				float tA = (t-halfBorder < 0)? t : t-halfBorder;
				float bA = (t-halfBorder < 0)? t + borderWidth : t + halfBorder;
				canvas.drawRect(l-halfBorder, tA, r+halfBorder, bA, borderPaint);

				// Left edge, with the same inward shift when it would go past x = 0.
				float lA = (l-halfBorder < 0)? l : l-halfBorder;
				tA = (t-halfBorder<0)? t + halfBorder: t - halfBorder;
				bA = b+halfBorder;
				float rA = l-halfBorder<0? l + borderWidth : l + halfBorder;
				canvas.drawRect(lA, tA, rA, bA, borderPaint);

				// Right edge: when r is the content's far side plus both margins, the whole border
				// is drawn inside, from r minus the border to r.
				lA = (r==(width+(left*2)))? r-borderWidth : r - halfBorder;
				tA = t-halfBorder<0?t+halfBorder : t - halfBorder;
				rA = (r==(width+(left*2)))? r : r+halfBorder;
				bA = b+halfBorder;
				canvas.drawRect(lA, tA, rA, bA, borderPaint);
				
				// Bottom edge, drawn fully inside when b is the far side, as for the right edge.
				lA = l-halfBorder;
				tA = (b==(height+(top*2)))? b-borderWidth : b - halfBorder;
				rA = r+halfBorder;
				bA = (b==(height+(top*2)))? b : b+halfBorder;
				canvas.drawRect(lA, tA, rA, bA, borderPaint);
			}
			// The lock image is centered over the whole canvas while the frame is locked.
			if (isWithRate()) {
				int x = (canvas.getWidth() - lockedFrame.getWidth()) / 2;
				int y = (canvas.getHeight() - lockedFrame.getHeight()) / 2;
				canvas.drawBitmap(lockedFrame, x, y, borderPaint);
			}
			
			setDrawingCacheEnabled(true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * The selection-based add methods fill the selected cell and clear order and isSequentially,
	 * since a new item makes any saved play order stale.
	 */
	public void addGifVideo(String bitmapUri, FrameView.CorruptVideoError err) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(selectedFrame);
		isSequentially = false;
		order = "";
		view.addGifVideo(bitmapUri, err);
	}
	
	public void addBitmap(String bitmapUri, FrameView.CorruptVideoError err, boolean checked) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(selectedFrame);
		isSequentially = false;
		order = "";
		view.addBitmap(bitmapUri, err, checked);
	}

	/**
	 * Positional add with no error callback and checked set to true.
	 */
	public void addBitmap(String bitmapUri, int position) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.addBitmap(bitmapUri, null, true);
	}

	/**
	 * Restore variant used by setDatas: places the image with its saved margins and size in the
	 * given cell, without touching order.
	 */
	public void addBitmap(String bitmapUri, int position, int top, int left, int width, int height) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.addBitmap(bitmapUri, top, left, width, height);
	}
	public void setAudioVolume(int position, float volume) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.setAudioVolume(volume);
	}
	public void addVideo(String videoUri, FrameView.CorruptVideoError err) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(selectedFrame);
		isSequentially = false;
		order = "";
		view.addVideo(videoUri, err);
	}

	public void addVideo(String videoUri, int position, int top, int left, int width, int height) {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.addVideo(videoUri, top,left, showVideoAsBitmap, width, height);
	}

	/**
	 * Rebuilds the background at the current content size with the new color and the cell holes
	 * recut, then gives it to the content layout. The size is recomputed by the same rounding as
	 * initView.
	 */
	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		width = (int) Math.ceil(((float)frame.getWidth() / 100) * (float)parentWidth);
		height = (int) Math.ceil(((float)frame.getHeight() / 100) * (float)parentHeight);
		
		if (width % 2 != 0) width++;
		if (height % 2 != 0) height++;
		
		// The old bitmap is recycled before the new one replaces it.
		if (background != null && !background.isRecycled()) {
			background.recycle();
		}
		background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		background.eraseColor(color);
		
		
		ArrayList<FramePart> parts = frame.getParts();
		for (int i = 0; i < parts.size(); i ++) {
			
			FramePart part = parts.get(i);
			
			int w = (int) Math.ceil((float)width * ((part.getEnd().x - part.getStart().x) / 100f));
			
			int h = (int) Math.ceil((float)height * ((part.getEnd().y - part.getStart().y) / 100f));

			int top = (int) Math.floor((float)height * (part.getStart().y / 100f));
			int left = (int) Math.floor((float)width * (part.getStart().x / 100f));

			int[] colors = new int[w * h];
			Arrays.fill(colors, 0);

			// The same clamp as in initView keeps the hole inside the bitmap.
			if (top + h > background.getHeight()) top -= ((top + h) - background.getHeight());
			if (left + w > background.getWidth()) left -= ((left + w) - background.getWidth());

			background.setPixels(colors, 0, w, left, top, w, h);	
		}
		
		getChildAt(0).setBackground(new BitmapDrawable(getResources(), background));
		
		requestLayout();
		invalidate();
	}

	public int getBorderColor() {
		return borderPaint.getColor();
	}

	/**
	 * Produces one JSON object per content child in child order, so index i here matches position
	 * i in setDatas. Layout-wide values are copied into every entry. The result is the datas array
	 * only; setDatas also expects frameID and, optionally, audioPath and isSequentially around it.
	 */
	public JSONArray saveDatas() throws JSONException {
		RelativeLayout rl = (RelativeLayout)getChildAt(0);
		JSONArray entries = new JSONArray();
		for (int i = 0; i < rl.getChildCount(); i ++) {
			JSONObject object = new JSONObject();
			FrameView view = (FrameView)rl.getChildAt(i);
			object.put("bitmap_uri", view.getBitmapUri());
			object.put("top_margin", view.getTopMargin());
			object.put("left_margin", view.getLeftMargin());
			object.put("border_width", getBorderWidth());
			object.put("width", view.bitmapWidth());
			object.put("height", view.bitmapHeight());
			object.put("video", view.isVideo());
			object.put("color", getBorderColor());
			object.put("video_uri", view.getVideoUri());
			object.put("audio_volume", view.getAudioVolume());
			object.put("order", order);
			object.put("volume", audioVolume);
			object.put("rotation", view.getRotation());
			object.put("video_duration", videoDuration);
			object.put("override", isOverride);
			object.put("videoHasAudio", view.isVideoHasAudio());
			object.put("extension", view.getExtensionParam());
			object.put("audioStartTime", audioStartTime);
			object.put("audioEndTime", audioEndTime);
			LogService.log(TAG, "audioStartTime : "+audioStartTime);
			LogService.log(TAG, "frame.getStart() : "+view.getCellLeft());
			entries.put(object);
		}
		return entries;
	}
	
	/**
	 * True if any image cell's URI ends with the lower-case ".gif"; empty cells and video cells
	 * are skipped.
	 */
	public boolean isGIF() {
		boolean gif = false;
		for(int i=0; i < frames.size(); i++){
			FrameView view = frames.get(i);
			if(!view.isVideo()){
				String bitmapUrl = view.getBitmapUri();
				if(!bitmapUrl.equals("")){
					if(bitmapUrl.endsWith(".gif")){
						gif = true;
					}
				}
			}
		}
		return gif;
	}

	public void setVideoUriForPosition(int i, String videoUri) {
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(i);
		view.setVideoUri(videoUri);
	}
	public void setRotationForPosition(int position, int rotation) {
		LogService.log("ROTATION2", ""+rotation);
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		FrameView view = (FrameView)rl.getChildAt(position);
		view.setRotation(rotation);
	}

	/**
	 * Stores the index and tells every cell whether it is the selected one. The four parity
	 * branches make the same call, so only i == selectedFrame changes the outcome. The cells' top,
	 * bottom, left and right are 0 until they have been laid out.
	 */
	public void setSelectedFrame(int id) {
		selectedFrame = id;
		RelativeLayout rl = (RelativeLayout) getChildAt(0);
		for (int i = 0; i < rl.getChildCount(); i ++) {
			if (i == selectedFrame) {
				int hW = (int) Math.ceil(((float)frame.getWidth() / 100) * (float)parentWidth);
				int hH = (int) Math.ceil(((float)frame.getHeight() / 100) * (float)parentHeight);
				if(hW%2 != 0 && hH%2!=0){
					((FrameView)rl.getChildAt(i)).setSelectedBackground(true, getBorderWidthPx(), parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i),frame);
				}
				else if(hH%2 != 0){
					((FrameView)rl.getChildAt(i)).setSelectedBackground(true, getBorderWidthPx(),parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i),frame);
				}
				else if(hW%2 != 0){
					((FrameView)rl.getChildAt(i)).setSelectedBackground(true, getBorderWidthPx(),parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i), frame);
				}
				else{
					((FrameView)rl.getChildAt(i)).setSelectedBackground(true, getBorderWidthPx(),parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i),frame);
				}
			} else {
				int hW = (int) Math.ceil(((float)frame.getWidth() / 100) * (float)parentWidth);
				int hH = (int) Math.ceil(((float)frame.getHeight() / 100) * (float)parentHeight);
				if(hW%2 != 0 && hH%2!=0){
					((FrameView)rl.getChildAt(i)).setSelectedBackground(false, getBorderWidthPx(), parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i),frame);
				}
				else if(hH%2 != 0){
					((FrameView)rl.getChildAt(i)).setSelectedBackground(false, getBorderWidthPx(),parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i),frame);
				}
				else if(hW%2 != 0){
					((FrameView)rl.getChildAt(i)).setSelectedBackground(false, getBorderWidthPx(),parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i), frame);
				}
				else{
					((FrameView)rl.getChildAt(i)).setSelectedBackground(false, getBorderWidthPx(),parentHeight, parentWidth, rl.getChildAt(i).getTop(), rl.getChildAt(i).getBottom(), rl.getChildAt(i).getLeft(), rl.getChildAt(i).getRight(), frame.getParts().get(i),frame);
				}
			}
		}
	}

	/**
	 * A frame without a rate requirement is never locked. Rate type 0 stays locked until the
	 * stored rate flag is set; any other type stays locked until either of the two Utils checks is
	 * true.
	 */
	public boolean isWithRate() {
		if (frame.isWithRate()) {
			if (getRateType() == 0) {
				return !Utils.getRate(getContext());
			} else {
				return !(Utils.getGetInstaLiked(getContext()) || Utils.isGetInstaLikesInstalled(getContext()));
			}
		} else {
			return frame.isWithRate();
		}
	}

	/**
	 * Collects each cell's source, size, position and audio settings into a FrameInfo, then builds
	 * the ffmpeg commands. The returned map always has "video", and has "audio" only when a play
	 * order is set. Commands are only built here, not run.
	 */
	public HashMap<String, String[]>  writeVideo(FinishFragment.OnProgressUpdate onProgressUpdate, File destPath, FinishFragment.FFMpegError error) {

		FrameInfo fi = new FrameInfo();

		fi.setScaleWidth(width);
		fi.setScaleHeight(height);

		// The border color becomes a 0x-prefixed six-digit hex string with alpha dropped, e.g.
		// white 0xFFFFFFFF becomes "0xFFFFFF".
		fi.setBorderColor("0x" + String.format("%06X", (getBorderColor() & 0xFFFFFF)));
		fi.setVideoPath(destPath.getAbsolutePath());

		for (int i = 0; i < frames.size(); i ++) {
			FrameView view = frames.get(i);
			String url = "";
			// Video cells render from the video URI, image cells from the bitmap URI.
			if (view.isVideo()) url = view.getVideoUri();
			else url = view.getBitmapUri();
			LogService.log(TAG, "writeVideo url: "+url);
			if (!view.isVideo() && !url.equals("")) {
				// For non-GIF images each '%' is doubled, so ffmpeg's image input reads it as a
				// literal character and not as a frame-number pattern.
				String extension = url.substring(url.lastIndexOf("."), url.length());
				if (!extension.contains("gif")) url = url.replace("%", "%%");
			}

			fi.addUrls(url);
			fi.addBitmapHeight(view.bitmapHeight());
			fi.addBitmapWidth(view.bitmapWidth());
			
			// The visible height is the cell minus its share of the borders: a full border on each
			// outer edge and half on each shared edge. A cell touching both top and bottom loses 2
			// borders, an outer cell 1.5 and an inner cell 1. For example, a 401 px cell at top
			// 401 of 802 with a 10 px border gives 386.
			if((view.getCellHeight() + view.getCellTop() >= height)){
			 	 if(borderWidth >=1){
			 		if (view.getCellTop() <= 0){
			 			fi.addFrameHeight(view.getCellHeight() - (int) Math.floor(borderWidth*2));
			 		}
			 		else{
			 			fi.addFrameHeight(view.getCellHeight() - (int) Math.floor((double)borderWidth *1.5d));
			 		}
			 		 	 	
			 	}
			 	else{
			 		// With no border, a bottom cell keeps everything from its top to the content's
			 		// bottom.
			 		fi.addFrameHeight(height - view.getCellTop());
			 	}
			}
			else {
				 	if (view.getCellTop() <= 0) fi.addFrameHeight(view.getCellHeight() - (int)Math.floor((double)borderWidth*1.5d));	
				 	else fi.addFrameHeight(view.getCellHeight() - (int) Math.floor(borderWidth*1));	
			 }
			
			// Same rule as the heights, along x.
			if((view.getCellWidth()+view.getCellLeft() >= width)){
			 	 if(borderWidth >=1){
			 		if (view.getCellLeft() <= 0){
			 			fi.addFrameWidth(view.getCellWidth() - (int) Math.floor(borderWidth*2));
			 		}
			 		else{
			 			fi.addFrameWidth(view.getCellWidth() - (int) Math.floor((double)borderWidth *1.5d));
			 		}
			 		 	 	
			 	}
			 	else{
			 		fi.addFrameWidth(width - view.getCellLeft());
			 	}
			}
			else {
				 	if (view.getCellLeft() <= 0) fi.addFrameWidth(view.getCellWidth() - (int) Math.floor((double)borderWidth*1.5d));	
				 	else fi.addFrameWidth(view.getCellWidth() - (int) Math.floor(borderWidth*1));	
			 }
			 
			 
			 // The image is placed past the border above and to the left of it: a full border on
			 // an outer edge, half on a shared one, e.g. 0 + 10 = 10 or 401 + 5 = 406.
			 if(view.getCellLeft() <= 0){
			 	fi.addLeft(view.getCellLeft()+borderWidth);
			 }
			 else{
			 	 fi.addLeft(view.getCellLeft()+ borderWidth/2);
			 }
			 

			 if(view.getCellTop() <=0){
				 fi.addTop(view.getCellTop()+ borderWidth);
			 }
			 else{
				 fi.addTop(view.getCellTop()+ (int) Math.floor(borderWidth/2));
			 }
			 // The cell's stored image margins are shifted back by the same amounts as the
			 // positions above.
			 if (view.getCellLeft() <= 0){
				 fi.addLeftMargins(view.getLeftMargin()-borderWidth);
			 }
			 else{
				 fi.addLeftMargins(view.getLeftMargin() - (int) Math.floor(borderWidth/2));
			 }
			 
			 if(view.getCellTop() <= 0){
				 fi.addTopMargins(view.getTopMargin()-borderWidth);
			 }
			 else{
				 fi.addTopMargins(view.getTopMargin()-(int) Math.floor(borderWidth/2));
			 }
			 
			 fi.addVideoDuration(view.getVideoDuration());
			 fi.addVideoAudioVolume(view.getAudioVolume());
			 fi.addRotations((int)view.getRotation());
			 fi.addVideoHasAudio(view.isVideoHasAudio());
			 fi.addExtension(view.getExtensionParam());
			 LogService.log("audio volume", ""+view.getAudioVolume());
		} 
						
		// "".split(" ") gives one empty token, so an empty order counts as unordered, as does a
		// single index.
		String[] orders = getOrder().split(" ");
		LogService.log("ORDERS", getOrder());
		boolean areOrder = orders.length <= 1 ? false : true;
		HashMap<String, String[]> paths = new HashMap<String, String[]>();
		if(areOrder)
		{
			// Ordered mode records the temporary audio path in mergedAudioPath and in the
			// activity's list of media files; renderVideo does the same for the video.
			String audioDestination = Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, getContext()) + File.separator + "merged_audio_"+System.currentTimeMillis()+".aac";
			mergedAudioPath = audioDestination;
			MainActivity.copyOfOriginalMediaFilesList.add(audioDestination);
			String[] renderAudio = buildAudioConcatenatingFFmpegCommand(fi,audioDestination);
			String[] renderVideo = renderVideo(fi, onProgressUpdate, error) ;
			paths.put("video", renderVideo);
			paths.put("audio", renderAudio);
				
		}else{
			String[] renderVideo = renderVideo(fi, onProgressUpdate, error) ;
			paths.put("video", renderVideo);
		}
		
		return paths;
	}

	/**
	 * True as soon as one cell holds a video.
	 */
	public boolean isVideo() {
		boolean isVideo = false;
		for (int i = 0; i < frames.size(); i ++) {
			FrameView view = frames.get(i);
			if (view.isVideo()) {
				isVideo = true;
				break;
			}
		}
		return isVideo;
	}

	/**
	 * True when any cell is a video, an audio file is set, or any cell is a GIF.
	 */
	public boolean isVideoOrAudio() {
		boolean isVideoOrAudio = false;
		for (int i = 0; i < frames.size(); i ++) {
			FrameView view = frames.get(i);
			if (view.isVideo()) {
				isVideoOrAudio = true;
				break;
			}
		}
		return audioPath.equals("")&& !isGIF() ? isVideoOrAudio : true;
		
	}

	/**
	 * The same centering offset dispatchDraw uses: leftover width made even, then halved.
	 */
	public int getLeftDiff() {
		int leftWidth = parentWidth - width;
		if (leftWidth % 2 != 0) leftWidth ++;
		return (int) Math.ceil(leftWidth / 2f);
	}

	public int getTopDiff() {
		int topHeight = parentHeight - height;
		if (topHeight % 2 != 0) topHeight ++;
		return (int) Math.ceil(topHeight / 2f);
	}

	public String getVideoUri() {
		String videoUri = "";
		for (int i = 0; i < frames.size(); i ++) {
			FrameView view = frames.get(i);
			if (view.isVideo()) {
				videoUri = view.getVideoUri();
				break;
			}
		}
		return videoUri;
	}

	/**
	 * Uses the frames list, which follows child order, to look up the selected cell.
	 */
	public boolean isSelectedVideo() {
		FrameView view = frames.get(selectedFrame);

		return view.isVideo();
	}

	/**
	 * Clears frames first so the list does not keep cells that are no longer children.
	 */
	@Override
	public void removeAllViews() {
		frames.clear();
		super.removeAllViews();
	}
	
	/**
	 * The snapshot is taken on a white background so transparent areas come out white; the
	 * background is then made transparent again.
	 */
	@Override
	public Bitmap getDrawingCache() {
		setBackgroundColor(Color.WHITE);
		Bitmap bmp = super.getDrawingCache();
		setBackgroundColor(Color.TRANSPARENT);
		return bmp;
	}

	public String getAudioPath() {
		return audioPath;
	}
	
	/**
	 * This overload also stores the start and end times; the one-argument overload leaves them as
	 * they are.
	 */
	public void setAudioPath(String audioPath,long audioStartTime,long audioEndTime) {
		LogService.log(TAG, "setAudioPath : "+audioPath);
		this.audioPath = audioPath;
		this.audioStartTime = audioStartTime;
		this.audioEndTime = audioEndTime;
	}
	
	public void setAudioPath(String audioPath) {
		LogService.log(TAG, "setAudioPath : "+audioPath);
		this.audioPath = audioPath;
	}
	
	

	public boolean isSequentially() {
		return isSequentially;
	}

	public void setSequentially(boolean isSequentially) {
		this.isSequentially = isSequentially;
	}

	/**
	 * Same count as countVideos, but over the frames list.
	 */
	public int getVideoNr() {
		int nr = 0;
		for(int i=0; i<frames.size(); i++){
			FrameView view = frames.get(i);
			if(view.isVideo()){
				nr = nr + 1;
			}
		}
		return nr;
	}

	/**
	 * Returns the live list, so changes by a caller affect this layout.
	 */
	public ArrayList<FrameView> getFrames() {
		return frames;
	}

	public void setFrames(ArrayList<FrameView> frames) {
		this.frames = frames;
	}

	/**
	 * Builds one ffmpeg command that overlays up to six cells on a border-colored background. Each
	 * cell adds exactly one -i in index order, so ffmpeg input i is cell i and an audio file, if
	 * any, comes right after them. With a play order it also computes start delays, adds
	 * still-frame placeholders, drops audio and writes to a temporary file.
	 */
	public String[] renderVideo(FrameInfo fi, final FinishFragment.OnProgressUpdate onProgressUpdate, final FinishFragment.FFMpegError error) {
		FireBaseHelper.sendLogEvent("rendstart");
		// still images combined with an audio track get looped inputs
		boolean hasAudio = !isVideo() && !audioPath.equals("");
		LogService.log("start end",audioStartTime+" "+audioEndTime);
		try {
			// The first argument of every command is Constant.getProjectDir, so that path is made
			// executable first; a failure here is only logged and the build continues.
			String[] chmodCommand = {"/system/bin/chmod", "777", Constant.getProjectDir(getContext())};
			Process process = new ProcessBuilder(chmodCommand).start();

			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
				FireBaseHelper.sendLogEvent("fail1 ");
			}

			process.destroy();
		} catch (IOException e1) {
			e1.printStackTrace();
			FireBaseHelper.sendLogEvent("fail2");
		}



		// One delay slot per cell, so at most six cells are handled; the switch further down adds
		// no filter graph for any other count.
		final int[] videoDelays = {0, 0, 0, 0, 0, 0};
		String pathOfSound = audioPath;
		String[] orders = getOrder().split(" ");
		LogService.log("ORDERS", getOrder());
		boolean areOrder = orders.length <= 1 ? false : true;
		int frameSize = fi.getElementSize();

		ArrayList<String> command = new ArrayList<String>();
		command.add(Constant.getProjectDir(getContext()));
		int totalLength = 0;
		int audioDuration = 0;
		// Ordered mode plays cells one after another: the total is the sum of durations, and each
		// cell after the first starts when the ones before it end. With order "2 0 1" and
		// durations 3000, 4000 and 5000 ms for cells 0, 1 and 2, the total is 12000, cell 0 starts
		// at 5000 and cell 1 at 8000, while cell 2 starts at 0.
		if (areOrder)
		{
			LogService.log("rendering", "in order");
			LogService.log("FIRSTLENGTH", ""+fi.getDuration(Integer.parseInt(orders[0])));
			totalLength = 0;
			for(int j=0; j<orders.length; j++){
				int in = Integer.parseInt(orders[j]);
				totalLength += fi.getDuration(in);

				if(j > 0){
					videoDelays[in] = totalLength - fi.getDuration(in);
					LogService.log("videoDelays","["+in+"]"+videoDelays[in]);
				}
			}
			LogService.log("rendering", "in order totalLength: "+totalLength);
		}
		else{
			// Unordered cells all start together, so the longest one sets the length.
			int longestIndex = fi.getLongestDurationIndex();
			totalLength = fi.getDuration(longestIndex);
			LogService.log("rendering", "wiht longest value totalLength: "+totalLength);
		}

		// Fallbacks for a length of 0 (only images): the audio file's length, then videoDuration
		// in seconds, 5000 ms by default. isOverride forces videoDuration even when a length was
		// found.
		audioDuration = getAudioDuration();
		if(totalLength == 0 && audioDuration > 0){
			totalLength = audioDuration;
			LogService.log("rendering", "audioDuration totalLength: "+totalLength);
		}
		if(totalLength == 0 || isOverride){
			totalLength = videoDuration*1000;
			LogService.log("rendering", "isOverride totalLength: "+totalLength);
		}
		int longestIndex = 0;
		int maxLength = Integer.MIN_VALUE;
		int minLength = Integer.MAX_VALUE;
		
		// Index of the first cell with the greatest positive duration, or 0 when no cell has a
		// duration; buildApadCommand leaves that cell's audio unpadded.
		for (int i = 0; i < frameSize; i ++) {
			if(i < fi.getElementSize()){
				if(fi.getDuration(i) > 0){
					LogService.log("VIDEO_LENGTH",fi.getDuration(i)+" i: "+i);
					if(fi.getDuration(i) > maxLength){
						maxLength = fi.getDuration(i);
						longestIndex = i;
					}
					else if(fi.getDuration(i) < minLength){
						minLength = fi.getDuration(i);
					}
				}
			}
		}
				
		int frameHeight0 = 0;
		int frameWidth0 = 0;
		int cropX0 = 0;
		int cropY0 = 0;
		int h0 = 0;
		int w0 = 0;
		int xpos0 = 0;
		int ypos0 = 0;
		String rotationString0 = "";
		int numberOfInputs = 0;
		int audioStreams = 0;

		// Cell 0: counts its audio stream if it is a video with sound, then reads its scale, crop
		// and placement from FrameInfo.
		if (frameSize > 0){
			if(fi.getDuration(0) != 0 && fi.videoHasAudio(0)) audioStreams ++;
			frameHeight0 = fi.getFrameScaleHeight(0);
			frameWidth0 = fi.getFrameScaleWidth(0);
			cropX0 = fi.getCropX(0);
			cropY0 = fi.getCropY(0);
			h0 = fi.getCropH(0);
			w0 = fi.getCropW(0);
			xpos0 = fi.getXpos(0);
			ypos0 = fi.getYpos(0);
			int rotation = 0;
			// A duration of 0 marks an image, whose EXIF orientation is added to the user's
			// rotation modulo 360: EXIF 90 plus 270 gives 0, so no turn.
			if(fi.getDuration(0)== 0){
				
				try {
					LogService.log(TAG, "renderVideo: url : "+fi.getUrl(0));
					ExifInterface exif = new ExifInterface(fi.getUrl(0));
					String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orient = Integer.parseInt(exifOrientation);
					LogService.log("Imageorientation", ""+exifOrientation);
					switch (orient) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					rotation += fi.getRotation(0);
					rotation %= 360;
				} catch (IOException e) {
					LogService.log(TAG, e.getLocalizedMessage());
					FireBaseHelper.sendLogEvent("fail3");
				}
			}
			else {
				// For videos getOrientation returns 0, so only the cell's own rotation counts.
				rotation = (getOrientation()+fi.getRotation(0))%360;
				LogService.log(TAG, "renderVideo: rotation "+rotation);
			}
			
			// Rotation is applied as ffmpeg transpose filters: 1 turns 90 degrees clockwise, two
			// of them give 180, and 2 turns 90 counterclockwise. Any other angle leaves the frame
			// as it is.
			switch (rotation) {
			case 90:
				rotationString0 = "transpose=1,";
				break;
			case 180:
				rotationString0 = "transpose=1,transpose=1,";
				break;
			case 270:
				rotationString0 = "transpose=2,";
				break;
			default:
				rotationString0 = "";
			}	
			
			// A GIF input gets -ignore_loop 0 so the GIF demuxer follows the file's own loop
			// setting and does not stop after one pass.
			if(fi.getUrl(0).indexOf(".gif") > 1){
				command.add("-ignore_loop");
				command.add("0");
			}
			else if(hasAudio){
				command.add("-loop");
				command.add("1");
			}
			// Input options must come before their -i; -itsoffset takes seconds, so a 5000 ms
			// delay becomes "5.0".
			if(videoDelays[0] > 0){
				command.add("-itsoffset");
				command.add(""+(videoDelays[0]/1000f));
			}
			

			// A stored extension selects the decoder for this input.
			if(!fi.getExtensions(0).equals("")){
				command.add("-c:v");
				command.add(""+fi.getExtensions(0));
			}
			
			command.add("-i");
			command.add(fi.getUrl(0));

			numberOfInputs ++;
		}

		int frameHeight1 = 0;
		int frameWidth1 = 0;
		int cropX1 = 0;
		int cropY1 = 0;
		int h1 = 0;
		int w1 = 0;
		int xpos1 = 0;
		int ypos1 = 0;
		String rotationString1 = "";

		// Cells 1 to 5 repeat cell 0's steps with their own index, each adding its audio count,
		// rotation and one input.
		if (frameSize > 1) {
			if(fi.getDuration(1) != 0 && fi.videoHasAudio(1)) audioStreams ++;

			frameHeight1 = fi.getFrameScaleHeight(1);
			frameWidth1 = fi.getFrameScaleWidth(1);
			cropX1 = fi.getCropX(1);
			cropY1 = fi.getCropY(1);
			h1 = fi.getCropH(1);
			w1 = fi.getCropW(1);
			xpos1 = fi.getXpos(1);
			ypos1 = fi.getYpos(1);
			
			int rotation = 0;
			if(fi.getDuration(1)== 0){
				try {
					ExifInterface exif = new ExifInterface(fi.getUrl(1));
					String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orient = Integer.parseInt(exifOrientation);
					LogService.log("Imageorientation", ""+exifOrientation);
					LogService.log(TAG, "renderVideo: exifOrientation : "+exifOrientation);
					switch (orient) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					rotation += fi.getRotation(1);
					rotation %= 360;
				} catch (IOException e) {
					LogService.log(TAG, e.getLocalizedMessage());
					FireBaseHelper.sendLogEvent("fail4");
				}
			}
			else {
				rotation = (getOrientation()+fi.getRotation(1))%360; 
				LogService.log(TAG, "renderVideo: rotation2 "+rotation);
			}
			LogService.log(TAG, "renderVideo: rotation2 "+rotation);
			switch (rotation) {
			case 90:
				rotationString1 = "transpose=1,";
				break;
			case 180:
				rotationString1 = "transpose=1,transpose=1,";
				break;
			case 270:
				rotationString1 = "transpose=2,";
				break;
			}
			
			if(fi.getUrl(1).indexOf(".gif") > 1){
				command.add("-ignore_loop");
				command.add("0");
			}
			else if(hasAudio){
				command.add("-loop");
				command.add("1");
			}
			
			if(videoDelays[1] > 0){
				command.add("-itsoffset");
				command.add(""+(videoDelays[1]/1000f));
			}
			

			if(!fi.getExtensions(1).equals("")){
				command.add("-c:v");
				command.add(""+fi.getExtensions(1));
			}
			command.add("-i");
			command.add(fi.getUrl(1));

			numberOfInputs ++;
		}

		int frameHeight2 = 0;
		int frameWidth2 = 0;
		int cropX2 = 0;
		int cropY2 = 0;
		int h2 = 0;
		int w2 = 0;
		int xpos2 = 0;
		int ypos2 = 0;
		String rotationString2 = "";

		if (frameSize > 2) {
			if(fi.getDuration(2) != 0 && fi.videoHasAudio(2)) audioStreams ++;
			frameHeight2 = fi.getFrameScaleHeight(2);
			frameWidth2 = fi.getFrameScaleWidth(2);
			cropX2 = fi.getCropX(2);
			cropY2 = fi.getCropY(2);
			h2 = fi.getCropH(2);
			w2 = fi.getCropW(2);
			xpos2 = fi.getXpos(2);
			ypos2 = fi.getYpos(2);
			int rotation = 0;
			if(fi.getDuration(2)== 0){
				try {
					ExifInterface exif = new ExifInterface(fi.getUrl(2));
					String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orient = Integer.parseInt(exifOrientation);
					LogService.log("Imageorientation", ""+exifOrientation);
					switch (orient) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					rotation += fi.getRotation(2);
					rotation %= 360;
				} catch (IOException e) {
					LogService.log(TAG, e.getLocalizedMessage());
					FireBaseHelper.sendLogEvent("fail5");
				}
			}
			else 	rotation = (getOrientation()+fi.getRotation(2))%360;

			switch (rotation) {
			case 90:
				rotationString2 = "transpose=1,";
				break;
			case 180:
				rotationString2 = "transpose=1,transpose=1,";
				break;
			case 270:
				rotationString2 = "transpose=2,";
				break;
			}
			
			if(fi.getUrl(2).indexOf(".gif") > 1){
				command.add("-ignore_loop");
				command.add("0");
			}
			else if(hasAudio){
				command.add("-loop");
				command.add("1");
			}
			
			if(videoDelays[2] > 0){
				command.add("-itsoffset");
				command.add(""+(videoDelays[2]/1000f));
			}
			

			if(!fi.getExtensions(2).equals("")){
				command.add("-c:v");
				command.add(""+fi.getExtensions(2));
			}
			command.add("-i");
			command.add(fi.getUrl(2));

			numberOfInputs ++;
		}

		int frameHeight3 = 0;
		int frameWidth3 = 0;
		int cropX3 = 0;
		int cropY3 = 0;
		int h3 = 0;
		int w3 = 0;
		int xpos3 = 0;
		int ypos3 = 0;
		String rotationString3 = "";

		if (frameSize > 3) {
			if(fi.getDuration(3) != 0 && fi.videoHasAudio(3)) audioStreams ++;
			frameHeight3 = fi.getFrameScaleHeight(3);
			frameWidth3 = fi.getFrameScaleWidth(3);
			cropX3 = fi.getCropX(3);
			cropY3 = fi.getCropY(3);
			h3 = fi.getCropH(3);
			w3 = fi.getCropW(3);
			xpos3 = fi.getXpos(3);
			ypos3 = fi.getYpos(3);
			int rotation = 0;
			if(fi.getDuration(3)== 0){
				try {
					ExifInterface exif = new ExifInterface(fi.getUrl(3));
					String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orient = Integer.parseInt(exifOrientation);
					LogService.log("Imageorientation", ""+exifOrientation);
					switch (orient) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					rotation += fi.getRotation(3);
					rotation %= 360;
				} catch (IOException e) {
					LogService.log(TAG, e.getLocalizedMessage());
					FireBaseHelper.sendLogEvent("fail6");
				}
			}
			else 	rotation = (getOrientation()+fi.getRotation(3))%360;
			switch (rotation) {
			case 90:
				rotationString3 = "transpose=1,";
				break;
			case 180:
				rotationString3 = "transpose=1,transpose=1,";
				break;
			case 270:
				rotationString3 = "transpose=2,";
				break;
			}
			
			if(fi.getUrl(3).indexOf(".gif") > 1){
				command.add("-ignore_loop");
				command.add("0");
			}
			else if(hasAudio){
				command.add("-loop");
				command.add("1");
			}
			if(videoDelays[3] > 0){
				command.add("-itsoffset");
				command.add(""+(videoDelays[3]/1000f));
			}

			if(!fi.getExtensions(3).equals("")){
				command.add("-c:v");
				command.add(""+fi.getExtensions(3));
			}
			command.add("-i");
			command.add(fi.getUrl(3));

			numberOfInputs ++;
		}

		int frameHeight4 = 0;
		int frameWidth4 = 0;
		int cropX4 = 0;
		int cropY4 = 0;
		int h4 = 0;
		int w4 = 0;
		int xpos4 = 0;
		int ypos4 = 0;
		String rotationString4 = "";

		if (frameSize > 4) {
			if(fi.getDuration(4) != 0 && fi.videoHasAudio(4)) audioStreams ++;
			frameHeight4 = fi.getFrameScaleHeight(4);
			frameWidth4 = fi.getFrameScaleWidth(4);
			cropX4 = fi.getCropX(4);
			cropY4 = fi.getCropY(4);
			h4 = fi.getCropH(4);
			w4 = fi.getCropW(4);
			xpos4 = fi.getXpos(4);
			ypos4 = fi.getYpos(4);
			int rotation = 0;
			if(fi.getDuration(4)== 0){
				try {
					ExifInterface exif = new ExifInterface(fi.getUrl(4));
					String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orient = Integer.parseInt(exifOrientation);
					LogService.log("Imageorientation", ""+exifOrientation);
					switch (orient) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					rotation += fi.getRotation(4);
					rotation %= 360;
				} catch (IOException e) {
					LogService.log(TAG, e.getLocalizedMessage());
					FireBaseHelper.sendLogEvent("fail7");
				}
			}
			else 	rotation = (getOrientation()+fi.getRotation(4))%360;
			switch (rotation) {
			case 90:
				rotationString4 = "transpose=1,";
				break;
			case 180:
				rotationString4 = "transpose=1,transpose=1,";
				break;
			case 270:
				rotationString4 = "transpose=2,";
				break;
			}
			
			if(fi.getUrl(4).indexOf(".gif") > 1){
				command.add("-ignore_loop");
				command.add("0");
			}
			else if(hasAudio){
				command.add("-loop");
				command.add("1");
			}
			if(videoDelays[4] > 0){
				command.add("-itsoffset");
				command.add(""+(videoDelays[4]/1000f));
			}

			if(!fi.getExtensions(4).equals("")){
				command.add("-c:v");
				command.add(""+fi.getExtensions(4));
			}
			command.add("-i");
			command.add(fi.getUrl(4));

			numberOfInputs ++;
		}

		int frameHeight5 = 0;
		int frameWidth5 = 0;
		int cropX5 = 0;
		int cropY5 = 0;
		int h5 = 0;
		int w5 = 0;
		int xpos5 = 0;
		int ypos5 = 0;
		String rotationString5 = "";

		if (frameSize > 5) {
			if(fi.getDuration(5) != 0 && fi.videoHasAudio(5)) audioStreams ++;
			frameHeight5 = fi.getFrameScaleHeight(5);
			frameWidth5 = fi.getFrameScaleWidth(5);
			cropX5 = fi.getCropX(5);
			cropY5 = fi.getCropY(5);
			h5 = fi.getCropH(5);
			w5 = fi.getCropW(5);
			xpos5 = fi.getXpos(5);
			ypos5 = fi.getYpos(5);
			int rotation = 0;
			if(fi.getDuration(5)== 0){
				try {
					ExifInterface exif = new ExifInterface(fi.getUrl(5));
					String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					int orient = Integer.parseInt(exifOrientation);
					LogService.log("Imageorientation", ""+exifOrientation);
					switch (orient) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					}
					rotation += fi.getRotation(5);
					rotation %= 360;
				} catch (IOException e) {
					LogService.log(TAG, e.getLocalizedMessage());
					FireBaseHelper.sendLogEvent("fail8");
				}
			}
			else 	rotation = (getOrientation()+fi.getRotation(5))%360;
			switch (rotation) {
			case 90:
				rotationString5 = "transpose=1,";
				break;
			case 180:
				rotationString5 = "transpose=1,transpose=1,";
				break;
			case 270:
				rotationString5 = "transpose=2,";
				break;
			}
			
			if(fi.getUrl(5).indexOf(".gif") > 1){
				command.add("-ignore_loop");
				command.add("0");
			}
			else if(hasAudio){
				command.add("-loop");
				command.add("1");
			}
			if(videoDelays[5] > 0){
				command.add("-itsoffset");
				command.add(""+(videoDelays[5]/1000f));
			}

			if(!fi.getExtensions(5).equals("")){
				command.add("-c:v");
				command.add(""+fi.getExtensions(5));
			}
			command.add("-i");
			command.add(fi.getUrl(5));

			numberOfInputs ++;
		}

		String colorSource;
		String filterGraph;
		// Each case first appends the optional audio file as the next input, then builds a graph:
		// a color source the size of the content, each cell's rotate-scale-crop chain, and
		// overlays in index order, so later cells lie over earlier ones. Audio filters from
		// buildApadCommand are appended when any audio stream exists.
		switch(frameSize) {
		case 1: {
			LogService.log(TAG, "pathOfSound : "+pathOfSound);
			LogService.log(TAG, "audioStartTime : "+audioStartTime);
			
			if(!pathOfSound.equals("")) {
				command.add("-i");
				command.add(pathOfSound);
				audioStreams ++;
			}
			// The background is ffmpeg's color source at the content size; select=gte(n\,3) passes
			// its frames from the fourth on, and the backslash keeps the comma inside the
			// expression.
			colorSource = "color=color="+fi.getBorderColor()+":size="+fi.getScaleWidth()+"x"+fi.getScaleHeight()+",select=gte(n\\,3)";
			// Rotation comes first so scale and crop act on the turned frame.
			String element1 = rotationString0+"scale="+frameWidth0+":"+frameHeight0+",crop="+w0+":"+h0+":"+cropX0+":"+cropY0;
			filterGraph = colorSource+"[bg];";
			filterGraph += "[0:v]"+element1+"[first];";
			filterGraph += "[bg][first]overlay="+xpos0+":" + ypos0;
			if(audioStreams > 0)
				filterGraph += buildApadCommand(areOrder, audioStreams, longestIndex, fi);
			command.add("-filter_complex");
			command.add(filterGraph);
			break;
		}
		case 2: {
			LogService.log(TAG, "case 2 pathOfSound : "+pathOfSound);
			LogService.log(TAG, "audioStartTime : "+audioStartTime);
			if(!pathOfSound.equals("")) {
				command.add("-i");
				command.add(pathOfSound);
				audioStreams ++;
				numberOfInputs ++;
			}
			colorSource = "color=color="+fi.getBorderColor()+":size="+fi.getScaleWidth()+"x"+fi.getScaleHeight()+",select=gte(n\\,3)";
			String element1 = rotationString0+"scale="+frameWidth0+":"+frameHeight0+",crop="+w0+":"+h0+":"+cropX0+":"+cropY0;
			String element2 = rotationString1+"scale="+frameWidth1+":"+frameHeight1+",crop="+w1+":"+h1+":"+cropX1+":"+cropY1;
			 
			// In ordered mode, each delayed cell's file is added again as an extra input. Only its
			// frame 1 is kept, scaled and cropped like the cell, and overlaid in a chain bg0, bg1
			// and so on; null then renames the last link to bg for the main overlays. The extra
			// input numbers continue after the cells and the audio file: with 3 cells and audio,
			// the first one is [4].
			if(areOrder)
			{
				filterGraph = colorSource+"[bg0];";
				int currentBg = 0;
				for(int j=0; j<frameSize; j++){
					if(videoDelays[j] > 0){
						command.add("-i");
						command.add(fi.getUrl(j));
						filterGraph += "["+numberOfInputs+"]select='eq(n\\,1)'"+",";
						switch(j) {
						case 0:
							filterGraph +=  element1 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos0+":"+ypos0+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 1:			
							filterGraph +=  element2 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos1+":"+ypos1+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						}
						numberOfInputs ++;						
					}
				}
				filterGraph += "[bg"+currentBg+"]null[bg];";
			}
			else {
				filterGraph = colorSource+"[bg];";
			}
			// The live cell streams go on top of the background chain at the same positions as
			// their placeholders.
			filterGraph += "[0:v]"+element1+"[first];";
			filterGraph += "[1:v]"+element2+"[second];";
			filterGraph += "[bg][first]overlay="+xpos0+":"+ypos0+"[bg1];[bg1][second]overlay="+xpos1+":"+ypos1;
			if(audioStreams > 0)
				filterGraph += buildApadCommand(areOrder, audioStreams, longestIndex, fi);
			command.add("-filter_complex");
			command.add(filterGraph);
			break;
		}
			 
		case 3: {
			if(!pathOfSound.equals("")) {
				command.add("-i");
				command.add(pathOfSound);
				audioStreams ++;
				numberOfInputs ++;
			}
			colorSource = "color=color="+fi.getBorderColor()+":size="+fi.getScaleWidth()+"x"+fi.getScaleHeight()+",select=gte(n\\,3)";
			String element1 = rotationString0+"scale="+frameWidth0+":"+frameHeight0+",crop="+w0+":"+h0+":"+cropX0+":"+cropY0;
			String element2 = rotationString1+"scale="+frameWidth1+":"+frameHeight1+",crop="+w1+":"+h1+":"+cropX1+":"+cropY1;
			String element3 = rotationString2+"scale="+frameWidth2+":"+frameHeight2+",crop="+w2+":"+h2+":"+cropX2+":"+cropY2;

			if(areOrder)
			{
				filterGraph = colorSource+"[bg0];";
				int currentBg = 0;
				for(int j=0; j<frameSize; j++){
					if(videoDelays[j] > 0){
						command.add("-i");
						command.add(fi.getUrl(j));
						filterGraph += "["+numberOfInputs+"]select='eq(n\\,1)'"+",";
						switch(j) {
						case 0:
							filterGraph +=  element1 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos0+":"+ypos0+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 1:			
							filterGraph +=  element2 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos1+":"+ypos1+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 2:
							filterGraph +=  element3 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos2+":"+ypos2+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						}
						numberOfInputs ++;						
					}
				}
				filterGraph += "[bg"+currentBg+"]null[bg];";
			}
			else {
				filterGraph = colorSource+"[bg];";
			}
			filterGraph += "[0:v]"+element1+"[first];";
			filterGraph += "[1:v]"+element2+"[second];";
			filterGraph += "[2:v]"+element3+"[third];";
			filterGraph += "[bg][first]overlay="+xpos0+":"+ypos0+"[bg1];[bg1][second]overlay="+xpos1+":"+ypos1+"[bg2];[bg2][third]overlay="+xpos2+":"+ypos2;
			if(audioStreams > 0)
				filterGraph += buildApadCommand(areOrder, audioStreams, longestIndex, fi);
			command.add("-filter_complex");
			command.add(filterGraph);
			break;
		}

		case 4: {
			if(!pathOfSound.equals("")) {
				command.add("-i");
				command.add(pathOfSound);
				audioStreams ++;
				numberOfInputs ++;
			}
			colorSource = "color=color="+fi.getBorderColor()+":size="+fi.getScaleWidth()+"x"+fi.getScaleHeight()+",select=gte(n\\,3)";
			String element1 = rotationString0+"scale="+frameWidth0+":"+frameHeight0+",crop="+w0+":"+h0+":"+cropX0+":"+cropY0;
			String element2 = rotationString1+"scale="+frameWidth1+":"+frameHeight1+",crop="+w1+":"+h1+":"+cropX1+":"+cropY1;
			String element3 = rotationString2+"scale="+frameWidth2+":"+frameHeight2+",crop="+w2+":"+h2+":"+cropX2+":"+cropY2;
			String element4 = rotationString3+"scale="+frameWidth3+":"+frameHeight3+",crop="+w3+":"+h3+":"+cropX3+":"+cropY3;

			if(areOrder)
			{
				filterGraph = colorSource+"[bg0];";
				int currentBg = 0;
				for(int j=0; j<frameSize; j++){
					if(videoDelays[j] > 0){
						command.add("-i");
						command.add(fi.getUrl(j));
						filterGraph += "["+numberOfInputs+"]select='eq(n\\,1)'"+",";
						switch(j) {
						case 0:
							filterGraph +=  element1 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos0+":"+ypos0+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 1:			
							filterGraph +=  element2 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos1+":"+ypos1+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 2:
							filterGraph +=  element3 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos2+":"+ypos2+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 3:
							filterGraph +=  element4 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos3+":"+ypos3+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						}
						numberOfInputs ++;						
					}
				}
				filterGraph += "[bg"+currentBg+"]null[bg];";
			}
			else {
				filterGraph = colorSource+"[bg];";
			}
			filterGraph += "[0:v]"+element1+"[first];";
			filterGraph += "[1:v]"+element2+"[second];";
			filterGraph += "[2:v]"+element3+"[third];";
			filterGraph += "[3:v]"+element4+"[fourth];";
			filterGraph += "[bg][first]overlay="+xpos0+":"+ypos0+"[bg1];[bg1][second]overlay="+xpos1+":"+ypos1+"[bg2];[bg2][third]overlay="+xpos2+":"+ypos2+"[bg3];[bg3][fourth]overlay="+xpos3+":"+ypos3;
			if(audioStreams > 0)
				filterGraph += buildApadCommand(areOrder, audioStreams, longestIndex, fi);
			command.add("-filter_complex");
			command.add(filterGraph);
			break;
		}
		case 5: {
			if(!pathOfSound.equals("")) {
				command.add("-i");
				command.add(pathOfSound);
				audioStreams ++;
				numberOfInputs ++;
			}
			colorSource = "color=color="+fi.getBorderColor()+":size="+fi.getScaleWidth()+"x"+fi.getScaleHeight()+",select=gte(n\\,3)";
			String element1 = rotationString0+"scale="+frameWidth0+":"+frameHeight0+",crop="+w0+":"+h0+":"+cropX0+":"+cropY0;
			String element2 = rotationString1+"scale="+frameWidth1+":"+frameHeight1+",crop="+w1+":"+h1+":"+cropX1+":"+cropY1;
			String element3 = rotationString2+"scale="+frameWidth2+":"+frameHeight2+",crop="+w2+":"+h2+":"+cropX2+":"+cropY2;
			String element4 = rotationString3+"scale="+frameWidth3+":"+frameHeight3+",crop="+w3+":"+h3+":"+cropX3+":"+cropY3;
			String element5 = rotationString4+"scale="+frameWidth4+":"+frameHeight4+",crop="+w4+":"+h4+":"+cropX4+":"+cropY4;

			if(areOrder)
			{
				filterGraph = colorSource+"[bg0];";
				int currentBg = 0;
				for(int j=0; j<frameSize; j++){
					if(videoDelays[j] > 0){
						command.add("-i");
						command.add(fi.getUrl(j));
						filterGraph += "["+numberOfInputs+"]select='eq(n\\,1)'"+",";
						switch(j) {
						case 0:
							filterGraph +=  element1 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos0+":"+ypos0+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 1:			
							filterGraph +=  element2 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos1+":"+ypos1+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 2:
							filterGraph +=  element3 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos2+":"+ypos2+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 3:
							filterGraph +=  element4 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos3+":"+ypos3+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 4:
							filterGraph +=  element5 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos4+":"+ypos4+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						}
						numberOfInputs ++;						
					}
				}
				filterGraph += "[bg"+currentBg+"]null[bg];";
			}
			else {
				filterGraph = colorSource+"[bg];";
			}
			filterGraph += "[0:v]"+element1+"[first];";
			filterGraph += "[1:v]"+element2+"[second];";
			filterGraph += "[2:v]"+element3+"[third];";
			filterGraph += "[3:v]"+element4+"[fourth];";
			filterGraph += "[4:v]"+element5+"[fifth];";
			filterGraph += "[bg][first]overlay="+xpos0+":"+ypos0+"[bg1];[bg1][second]overlay="+xpos1+":"+ypos1+"[bg2];[bg2][third]overlay="+xpos2+":"+ypos2+"[bg3];[bg3][fourth]overlay="+xpos3+":"+ypos3+"[bg4];[bg4][fifth]overlay="+xpos4+":"+ypos4;
			if(audioStreams > 0)
				filterGraph += buildApadCommand(areOrder, audioStreams, longestIndex, fi);
			command.add("-filter_complex");
			command.add(filterGraph);
			break;
		}

		case 6: {
			if(!pathOfSound.equals("")) {
				command.add("-i");
				command.add(pathOfSound);
				audioStreams ++;
				numberOfInputs ++;
			}
			
			colorSource = "color=color="+fi.getBorderColor()+":size="+fi.getScaleWidth()+"x"+fi.getScaleHeight()+",select=gte(n\\,3)";
			String element1 = rotationString0+"scale="+frameWidth0+":"+frameHeight0+",crop="+w0+":"+h0+":"+cropX0+":"+cropY0;
			String element2 = rotationString1+"scale="+frameWidth1+":"+frameHeight1+",crop="+w1+":"+h1+":"+cropX1+":"+cropY1;
			String element3 = rotationString2+"scale="+frameWidth2+":"+frameHeight2+",crop="+w2+":"+h2+":"+cropX2+":"+cropY2;
			String element4 = rotationString3+"scale="+frameWidth3+":"+frameHeight3+",crop="+w3+":"+h3+":"+cropX3+":"+cropY3;
			String element5 = rotationString4+"scale="+frameWidth4+":"+frameHeight4+",crop="+w4+":"+h4+":"+cropX4+":"+cropY4;
			String element6 = rotationString5+"scale="+frameWidth5+":"+frameHeight5+",crop="+w5+":"+h5+":"+cropX5+":"+cropY5;
			
			if(areOrder)
			{
				filterGraph = colorSource+"[bg0];";
				int currentBg = 0;
				for(int j=0; j<frameSize; j++){
					if(videoDelays[j] > 0){
						command.add("-i");
						command.add(fi.getUrl(j));
						filterGraph += "["+numberOfInputs+"]select='eq(n\\,1)'"+",";
						switch(j) {
						case 0:
							filterGraph +=  element1 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos0+":"+ypos0+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 1:			
							filterGraph +=  element2 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos1+":"+ypos1+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 2:
							filterGraph +=  element3 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos2+":"+ypos2+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 3:
							filterGraph +=  element4 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos3+":"+ypos3+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 4:
							filterGraph +=  element5 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos4+":"+ypos4+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						case 5:
							filterGraph +=  element6 +"[ov"+(currentBg+1)+"];";
							filterGraph +=  "[bg"+(currentBg)+"][ov"+(currentBg+1)+"]overlay="+xpos5+":"+ypos5+"[bg"+(currentBg+1)+"];";
							currentBg ++;
							break;
						}
						numberOfInputs ++;						
					}
				}
				filterGraph += "[bg"+currentBg+"]null[bg];";
			}
			else {
				filterGraph = colorSource+"[bg];";
			}
			filterGraph += "[0:v]"+element1+"[first];";
			filterGraph += "[1:v]"+element2+"[second];";
			filterGraph += "[2:v]"+element3+"[third];";
			filterGraph += "[3:v]"+element4+"[fourth];";
			filterGraph += "[4:v]"+element5+"[fifth];";
			filterGraph += "[5:v]"+element6+"[sixth];";
			filterGraph += "[bg][first]overlay="+xpos0+":"+ypos0+"[bg1];[bg1][second]overlay="+xpos1+":"+ypos1+"[bg2];[bg2][third]overlay="+xpos2+":"+ypos2+"[bg3];[bg3][fourth]overlay="+xpos3+":"+ypos3+"[bg4];[bg4][fifth]overlay="+xpos4+":"+ypos4+"[bg5];[bg5][sixth]overlay="+xpos5+":"+ypos5;
			if(audioStreams > 0)
				filterGraph += buildApadCommand(areOrder, audioStreams, longestIndex, fi);
			command.add("-filter_complex");
			command.add(filterGraph);
			break;
		}

		default:
			break;
		}

		// Maps the [out] audio label when several streams are mixed in unordered mode, when a
		// single unordered stream's graph wrote [out] (checked by searching the list's string
		// form), or when one stream exists in ordered mode.
		if(audioStreams > 1 && !areOrder || audioStreams == 1 && !areOrder && Collections.singletonList(command).toString().contains("[out]")
				|| audioStreams == 1 && areOrder){
			command.add("-map");
			command.add("[out]");
		}
		// Extra encoder settings, when provided, are added before the length and output arguments.
		if(customRenderingQuality != null)
			customRenderingQuality.addQualitySettings(command);
		command.add("-threads");
		command.add("0");
		command.add("-t");
		// -t takes whole seconds by integer division, so 7500 ms becomes 7; anything under one
		// second becomes 1.
		if(totalLength / 1000 <= 0)
			totalLength = 1000;
		command.add(""+(totalLength/1000));
		renderedVideoTotalLength = totalLength;
		// Ordered renders drop audio, since the concatenated track is built separately and joined
		// by buildAudioAndVideoMergingCommand.
		if(areOrder)	command.add("-an");	
		command.add("-y");
		if(areOrder) {
			String destination = Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, getContext()) + File.separator + "merged_video_"+System.currentTimeMillis()+".mp4";
			mergedVideoPath = destination;
			MainActivity.copyOfOriginalMediaFilesList.add(destination);
			command.add(destination);
		} else {
			command.add(fi.getVideoPath());
		}
		String[] commands = new String[command.size()];
		commands = command.toArray(commands);
		
		LogService.log("FFMPEG_COMMAND_MERGE", Arrays.asList(commands).toString());
		for (int i = 0; i < commands.length; i++)    
			LogService.log("Command", ""+commands[i]);
		FireBaseHelper.sendLogEvent("rendend");
		return command.toArray(new String[command.size()]);
	}

	public interface OnSelectionListener {
        void onSelected(int position);
    }

	
	/**
	 * Sending "q" to ffmpeg's standard input asks it to stop and finish the file; with no writer
	 * nothing happens.
	 */
	public void quitRendering() throws IOException {
		if (writer != null) {
			writer.write("q");
			writer.flush();
		}
	}
	
	
	
	/**
	 * Length of the audio file in milliseconds, or 0 when no path is set or MediaPlayer cannot
	 * open it.
	 */
	private int getAudioDuration(){
		int duration = 0;
		if(!audioPath.equals("")){
			MediaPlayer mp = MediaPlayer.create(getContext(), Uri.parse(audioPath));
			if(mp != null) {
				duration = mp.getDuration();
				mp.release();
			}
		}
		return duration;
	}

	public String getOrder() {
		return order;
	}

	/**
	 * Always 0 here; renderVideo adds it to each video cell's rotation.
	 */
	public int getOrientation() {
		return 0;
	}
	
	public void setOrder(String order) {
		this.order = order;
	}
	
	public float getAudioVolume() {
		return audioVolume;
	}

	public void setAudioVolume(float audioVolume) {
		LogService.log("VIDEO_LENGTH_COMMAND_AUDIO_SET", ""+audioVolume);
		this.audioVolume = audioVolume;
	}
	public int getVideoDuration() {
		return videoDuration;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
	
	public boolean isOverride() {
		return isOverride;
	}

	public void setOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}
	
	public long getAudioStartTime() {
		return audioStartTime;
	}

	public void setAudioStartTime(long audioStartTime) {
		LogService.log("starttime", ""+audioStartTime);
		this.audioStartTime = audioStartTime;
	}
	
	public long getAudioEndTime() {
		return audioEndTime;
	}

	public void setAudioEndTime(long audioEndTime) {
		LogService.log("endtime", ""+audioEndTime);
		this.audioEndTime = audioEndTime;
	}
	
	public int getSelectedFrame() {
		return selectedFrame;
	}
	
	
	/**
	 * Returns an audio chain starting with ";" that is appended to renderVideo's graph, or "".
	 * A volume below 0 means unset (default -1) and skips the volume filter. Set volumes are
	 * scaled ×5 for cells and ×10 for the audio file. In ordered mode with several streams it
	 * returns "", because that audio is concatenated separately.
	 */
	public String buildApadCommand(boolean areOrder, int audioStreams, int longestIndex, FrameInfo fi) {
		
	String audioinfoCommand = "";
	// Pad output labels indexed by input number; cell i uses padLabels[i] and the audio file uses
	// the one after the last cell.
	String[] padLabels = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n"
	};
	// With several streams in unordered mode, every cell with sound gets an optional volume stage
	// ([i:a] to [ac i]; a volume of 0.2 becomes 1.0). For two cells with sound, cell 1 longest, no
	// volumes and no audio file, the result is ";[0:a]apad[a];[a][1:a]amix=2[out]".
	if(audioStreams > 1){

		if(!areOrder){
		String volumeCommand = "";
		String audioCommand = "";
		int mixInputs = 0;
		for(int i=0; i<getFrames().size(); i++){

			if(i < fi.getVideoHasAudio().size()){
				if(fi.videoHasAudio(i)) {
					mixInputs++;
					
					if(fi.getVideoAudioVolume(i) >= 0)
					volumeCommand += "["+i+":a]volume="+fi.getVideoAudioVolume(i)*5f+"[ac"+i+"];";
					
					// Every stream except the longest cell's is padded with silence, and apad
					// never ends. The longest cell's audio, if it has any, goes last into amix,
					// and the -t in renderVideo caps the length.
					if(i != longestIndex){
						if(fi.getVideoAudioVolume(i) >= 0)
							audioinfoCommand +=  "[ac"+i+"]apad"+"["+padLabels[i]+"];";
						else 
							audioinfoCommand +=  "["+i+":a]apad"+"["+padLabels[i]+"];";
						audioCommand += "["+padLabels[i]+"]";
					}
				}
			}
		}

		// The audio file is input number getFrames().size(); it is padded only when shorter than
		// the longest cell's duration, and otherwise fed to amix as it is.
		if(!audioPath.equals("")){

			mixInputs++;
			if(audioVolume >= 0)
			volumeCommand += "["+getFrames().size()+":a]volume="+audioVolume*10f+"[ac"+getFrames().size()+"];";
			
			if(BitmapUtil.getDuration(audioPath) < fi.getVideoDuration().get(longestIndex)){
				if(audioVolume >= 0)
					audioinfoCommand +=  "[ac"+getFrames().size()+"]apad"+"["+padLabels[getFrames().size()]+"];";
				else
					audioinfoCommand +=  "["+getFrames().size()+":a]apad"+"["+padLabels[getFrames().size()]+"];";
				audioCommand += "["+padLabels[getFrames().size()]+"]";
			}
			else {
				if(audioVolume >= 0)
				audioCommand += "[ac"+getFrames().size()+"]";
				else
					audioCommand +=  "["+getFrames().size()+":a]";
			}
		}

		if(fi.videoHasAudio(longestIndex)) {
			if(fi.getVideoAudioVolume(longestIndex) >= 0)
				audioCommand += "[ac"+longestIndex+"]";
			else
				audioCommand += "["+longestIndex+":a]";
		}
		
		// mixInputs counts every stream fed to amix, including the longest cell.
		audioCommand += "amix="+mixInputs;
		audioCommand += "[out]";
		audioinfoCommand = ";"+volumeCommand+audioinfoCommand+audioCommand;
	}
	}else{
		// With one stream or fewer, or in ordered mode, no mix is built. With no audio file, each
		// cell with sound and a set volume gets a volume filter writing [out]. With an audio file,
		// only its volume stage is emitted, e.g. 0.5 becomes 5.0, and an unset volume emits
		// nothing.
		if(audioPath.equals("")){

		for(int i=0; i<getFrames().size(); i++){
			if(i < fi.getVideoHasAudio().size()){
				if(fi.videoHasAudio(i)) {
					if(fi.getVideoAudioVolume(i) >= 0){
						audioinfoCommand +=  ";["+i+":a]volume="+fi.getVideoAudioVolume(i)*5f+"[out]";
					}
				}

			}
		}
		}else{
			if(audioVolume >= 0){
				audioinfoCommand = ";["+getFrames().size()+":a]volume="+audioVolume*10f+"[out]";
			}
			else 
				audioinfoCommand = "";
		}
	}

	LogService.log("VIDEO_LENGTH_COMMAND", audioinfoCommand);
	return audioinfoCommand;
	
}

	/**
	 * Builds the ordered audio track: one input per video cell, silence of the cell's length for
	 * videos without sound, then all pieces concatenated in play order and written to destination.
	 */
	public String[] buildAudioConcatenatingFFmpegCommand(FrameInfo fi, String destination) {
		ArrayList<String> command = new ArrayList<String>();
		String audioinfoCommand = "";
		String silenceCommand = "";
		command.add(Constant.getProjectDir(getContext()));
		int audioNr = 0;
		
		String[] orders = getOrder().split(" ");
		String[] resTab = new String[orders.length];
		String[] dataTab = new String[resTab.length];
		String[] resFinalTab = new String[resTab.length];
		int length = 0;
		int posIndex = 0;
			// Ranks the cells named in the order by cell index: order "2 0" gives resTab ["1",
			// "0"], so play position 0 takes the second input, which is cell 2.
			for(int j=0; j<getFrames().size(); j++){
				for(int k=0; k<orders.length; k++){
					if(Integer.parseInt(orders[k]) == j){
						resTab[k] = posIndex+"";
						posIndex++;
					}
				}
			}
			
			
			LogService.log("ORDERS", Arrays.asList(orders).toString()+"----->"+Arrays.asList(resTab).toString());
		
		
		// The default length sums every cell's duration in milliseconds, e.g. 3000 + 0 + 5000 =
		// 8000, which becomes -t 8.
		for(int j=0; j<getFrames().size(); j++){
			length += fi.getDuration(j);
		}
		
		for(int i=0; i<getFrames().size(); i++){
			String mime = getMimeType(fi.getUrl(i));
			// A name that gives no MIME type is taken as a video, as the editor's order counts
			// every non-GIF video cell.
			if(fi.getUrl(i) != null && !fi.getUrl(i).isEmpty() && (mime == null || mime.contains("video"))){
				command.add("-i");
				command.add(fi.getUrl(i));
				if(!fi.videoHasAudio(i)){
					dataTab[audioNr] = "[s"+audioNr+"]";
					silenceCommand +="aevalsrc=0:d="+fi.getDuration(i)/1000f+"[s"+audioNr+"];";
				}
				else{
					if(fi.getVideoAudioVolume(i) >= 0){
						audioinfoCommand +=  "["+audioNr+":a]volume="+fi.getVideoAudioVolume(i)*5f+"[ac"+audioNr+"];";
						dataTab[audioNr] = "[ac"+audioNr+"]";
					}
					else 
						dataTab[audioNr] = "["+audioNr+":a]";

				}
				audioNr++;
			}
		}
		
		
		// Reorders the labels by play position; this lines up only when the cells named in the
		// order are exactly the video inputs, taken in index order.
		for(int j=0; j<resTab.length; j++){
			
				resFinalTab[j] = dataTab[Integer.parseInt(resTab[j])];
			
		}
		
		String concatInputs = "";
		for(int j=0; j<resFinalTab.length; j++){
			concatInputs += resFinalTab[j];
		}
		command.add("-filter_complex");
		// concat joins audioNr streams in the order they appear in concatInputs.
		audioinfoCommand += silenceCommand+concatInputs+"concat=n="+audioNr+":v=0:a=1"+"[out]";
		command.add(audioinfoCommand );
		command.add("-map");
		command.add("[out]");
		command.add("-c:v");
		command.add("libx264");
		command.add("-preset");
		command.add("ultrafast");
		command.add("-t");
		int audioDuration = 0;
		
		// isOverride replaces the summed length with videoDuration seconds.
		if(!isOverride) {
			audioDuration = length;
		} else {
			audioDuration = getVideoDuration() * 1000;
		}
		command.add("" + (audioDuration / 1000));
		command.add("-y");
		command.add(destination);
		LogService.log("FFMPEG_COMMAND_AUDIO", "" + Collections.singletonList(command));
		String[] commandAsArray = new String[command.size()];
		commandAsArray = command.toArray(commandAsArray);
		return commandAsArray;
	}
	
	/**
	 * Joins the temporary video from an ordered renderVideo (input 0) with the concatenated audio
	 * (input 1), and optionally the audio file as input 2. Both merged paths must have been set by
	 * an ordered writeVideo.
	 */
	public String[] buildAudioAndVideoMergingCommand(String destination) {
		ArrayList<String> command = new ArrayList<String>();
		command.add(Constant.getProjectDir(getContext()));
		command.add("-i");
		command.add(mergedVideoPath);
		command.add("-i"); 
		command.add(mergedAudioPath);
		
		// An audio file volume is scaled as in buildApadCommand: 0.5 becomes 5.0.
		if (!audioPath.equals("")) {
			command.add("-i");
			command.add(audioPath);
			command.add("-filter_complex");
			
			// amix blends the merged audio track with the background music
			if(audioVolume >= 0)
				command.add("[2:a]volume="+audioVolume*10f+"[ac0];[1:a][ac0]amix=2[out]");
			else
				command.add("[1:a][2:a]amix=2[out]");
			command.add("-map");
			command.add("[out]");
			
		} 
		else {
			// With no audio file, the first stream of the merged audio file is used as the audio.
			command.add("-map");
			command.add("1:0");
		}
		// The first stream of the merged video supplies the picture.
		command.add("-map");
		command.add("0:0");
		command.add("-b:a");
		command.add("256k");
		
		command.add("-preset");
		command.add("ultrafast");
		
		command.add("-threads");
		command.add("0");
		
		// The length is capped only when isOverride is set, to videoDuration seconds.
		if (isOverride()) {
			command.add("-t");
			command.add(""+ getVideoDuration());
		}
		
		command.add("-y"); 
		command.add(destination);
		LogService.log("FFMPEG_COMMAND_VIDEO", "" + Collections.singletonList(command));
		String[] commandAsArray = new String[command.size()];
		commandAsArray = command.toArray(commandAsArray);
		return commandAsArray;
	}
	
	/**
	 * Looks up the MIME type from the URL's extension, e.g. "clip.mp4" gives "video/mp4"; an
	 * unknown extension gives null, which buildAudioConcatenatingFFmpegCommand treats as a video.
	 */
	public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
